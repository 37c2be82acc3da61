/*
 * Tests infrared voting and holds helpers that the other test classes import. collectingClient
 * wraps a VoteCache in a VoteClient whose listener adds each vote batch to the cache, and
 * awaitVotes polls that cache. The tests send ASCII packets ended by CR LF through a virtual
 * serial pair, with voting enabled and disabled around each case. They cover the duplicate filter,
 * navigation-command translation, serial-numbered pads, packets encrypted with key 0 and the
 * key-select command.
 */
package com.zalritia.voting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class InfraredVotingTest {

    static VoteClient collectingClient(VoteCache votes) {
        return new VoteClient(new IVoteListener() {
            public void onVote(EIResponseNew[] responses) {
                // Votes arrive from the library's side, so the cache's thread-safe adder is used.
                votes.addResponsesThreadSafe(responses);
            }

            public void onResponseError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /** Waits for n votes and hands them over; fails on a timeout. */
    static EIResponseNew[] awaitVotes(VoteCache votes, int n) {
        // Waits until the count reaches at least n, not exactly n. Later checks read index 0 of a
        // fresh call, so they rely on getResponsesThreadSafe handing back only votes not yet
        // taken.
        assertTrue(VirtualSerialPair.eventually(() -> votes.getResponsesCountThreadSafe() >= n),
                "expected " + n + " votes, got " + votes.getResponsesCountThreadSafe());
        return votes.getResponsesThreadSafe();
    }

    @Test
    void padVotesReachTheListenerAndARepeatWithin250msIsDropped() throws Exception {
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            pair.settings(ReceiverTypes.INFRARED);
            VoteCache votes = new VoteCache();
            VoteClient client = collectingClient(votes);
            ReceiverServices.enableVoting(client);

            // The second identical packet falls within 250 ms of the first and is dropped, so the
            // three packets give two votes.
            pair.send("33FD03\r\n33FD03\r\n");
            pair.send("33FC02\r\n");
            EIResponseNew[] got = awaitVotes(votes, 2);

            assertEquals(2, got.length);
            assertEquals(1, got[0].getPadID());
            assertEquals(1, got[0].getVoteCode());
            assertEquals(2, got[1].getPadID());
            assertEquals(2, got[1].getVoteCode());

            EIResponseNew[] nav = {
                new EIResponseNew("6", "", 0, 1, (byte) 0, false), new EIResponseNew("7", "", 0, 1, (byte) 0, false),
                new EIResponseNew("8", "", 0, 1, (byte) 0, false), new EIResponseNew("9", "", 0, 1, (byte) 0, false)};
            // translateCommands rewrites the vote codes of the given responses in place: votes 6,
            // 7, 8 and 9 become 22, 24, 23 and 20.
            ReceiverServices.translateCommands(nav);
            assertArrayEquals(new int[] {22, 24, 23, 20},
                    new int[] {nav[0].getVoteCode(), nav[1].getVoteCode(), nav[2].getVoteCode(), nav[3].getVoteCode()});

            ReceiverServices.disableVoting(client);
            assertTrue(ReceiverServices.getInstance().waitForVotingToStop(10));
        }
    }

    @Test
    void serialNumberedPadsGetTheirPadIDsAndEncryptedPacketsAreDecoded() throws Exception {
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            pair.settings(ReceiverTypes.INFRARED);
            VoteCache votes = new VoteCache();
            VoteClient client = collectingClient(votes);
            client.setUsingSerialNumberedPads(true);
            client.setPadIDAddressPairs(new PadIDAddressPair[] {new PadIDAddressPair("123456", (short) 7)});
            ReceiverServices.enableVoting(client);

            // 654321 is not on the roster, while 123456 maps to address 7; the test expects the
            // first vote to be the roster pad's.
            pair.send("65432103\r\n12345602\r\n");
            EIResponseNew serial = awaitVotes(votes, 1)[0];
            assertEquals("123456", serial.getGenericPadIdentifier());
            assertEquals(7, serial.getPadID());
            assertEquals(2, serial.getVoteCode());

            ReceiverServices.disableVoting(client);
            client.setUsingSerialNumberedPads(false);
            ReceiverServices.enableVoting(client);
            // The plain packet from the first test, padded with zeros to 16 characters and
            // encrypted with key 0, must decode to pad 1, vote 1.
            pair.send(new KenkaDecrypt(0).encryptPackets("33FD030000000000") + "\r\n");
            EIResponseNew decoded = awaitVotes(votes, 1)[0];
            assertEquals(1, decoded.getPadID());
            assertEquals(1, decoded.getVoteCode());
            ReceiverServices.disableVoting(client);

            client.setUsingSerialNumberedPads(true);
            client.setPadIDAddressPairs(new PadIDAddressPair[] {new PadIDAddressPair("012345", (short) 8)});
            ReceiverServices.enableVoting(client);
            // The serial must keep its leading zero to match the roster entry 012345.
            pair.send(new KenkaDecrypt(0).encryptPackets("0123450200000000") + "\r\n");
            EIResponseNew leadingZero = awaitVotes(votes, 1)[0];
            assertEquals(8, leadingZero.getPadID());
            assertEquals(2, leadingZero.getVoteCode());
            ReceiverServices.disableVoting(client);
        }
    }

    @Test
    void theKeySelectCommandIsWrittenToTheReceiver() throws Exception {
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            pair.settings(ReceiverTypes.INFRARED);
            VoteClient client = collectingClient(new VoteCache());
            ReceiverServices.enableVoting(client);

            ReceiverServices.transmitEncryptionKeyToReceiver();

            // The command is compared as the hex of its ASCII bytes, and the current key stays 0
            // afterward.
            assertTrue(pair.awaitWritten(ByteUtil.toHexString("ee00fd45\r\n".getBytes())));
            assertEquals(0, ReceiverServices.getCurrentEncryptionKey());
            ReceiverServices.disableVoting(client);
        }
    }
}
