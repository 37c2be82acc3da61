/*
 * Tests K12RF voting. k12Packet builds a 29-byte keypad data packet as hex, and the tests send
 * unencrypted runs of these packets with no delimiter, then check which ones become votes. One
 * test covers TMA polling with a bad start byte and a clear-pads acknowledgement among the
 * packets, and also parses the same bytes offline. The other covers the SMA clear-pads frames and
 * the duplicate response filter.
 */
package com.zalritia.voting;

import static com.zalritia.voting.InfraredVotingTest.awaitVotes;
import static com.zalritia.voting.InfraredVotingTest.collectingClient;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class K12VotingTest {

    /** A K-12 keypad data packet, as hex, laid out as PacketCreatorMultiCharK12 documents. */
    static String k12Packet(String startByte, int mode, int padID, int question, String answer) {
        // 00 fills the battery and revision byte and the mode digit sits at position 6. Then come
        // the hundreds digit, the address, 16 unused characters, the question, the 12-byte answer
        // padded with spaces, and 0000, 58 characters in all. Pad 150 gives 1 and 32, since 50 is
        // 0x32.
        return startByte + "0B00" + mode + (padID / 100) + ByteUtil.toHexString((byte) (padID % 100))
                + "0".repeat(16) + ByteUtil.toHexString(ByteUtil.getMSB((short) question))
                + ByteUtil.toHexString(ByteUtil.getLSB((short) question))
                + ByteUtil.toHexString(String.format("%-12s", answer).getBytes()) + "0000";
    }

    @Test
    void k12PacketsReachTheListenerAndOthersGiveNoVote() throws Exception {
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            pair.settings(ReceiverTypes.K12RF);
            VoteCache votes = new VoteCache();
            VoteClient client = collectingClient(votes);
            client.setNumberQuestions((short) 5);
            client.setMaxPadID(150);
            ReceiverServices.enableVoting(client);

            // A maximum pad ID of 150 needs two polling groups of 100 IDs each, hence groups 1 and
            // 2.
            assertTrue(pair.awaitWritten("0203020103"), "start polling groups 1 and 2");
            assertTrue(pair.awaitWritten("0206000100052300"), "polling options: TMA, 5 questions, power, alpha");

            // The test expects votes from only the last two packets. The first has start byte 03
            // and the second is a mode 9 clear-pads acknowledgement; then TMA pad 5 answers B, and
            // SMA pad 150 answers 3 on question 2.
            String packets = k12Packet("03", 2, 5, 1, "A") + k12Packet("02", 9, 5, 1, "A")
                    + k12Packet("02", 2, 5, 1, "B") + k12Packet("02", 3, 150, 2, "3");
            pair.send(ByteUtil.fromHexString(packets));
            EIResponseNew[] got = awaitVotes(votes, 2);

            assertEquals(2, got.length);
            assertEquals(5, got[0].getPadID());
            // K12 pads carry no serial, so the generic identifier is the pad ID as text.
            assertEquals("5", got[0].getGenericPadIdentifier());
            assertEquals(1, got[0].getQuestionNumber());
            assertEquals("B", got[0].getVote());
            assertEquals(2, got[0].getVoteCode());
            assertEquals(150, got[1].getPadID());
            assertEquals(2, got[1].getQuestionNumber());
            assertEquals(3, got[1].getVoteCode());

            // Parsing the same hex string without a port yields the same two responses.
            EIResponseNew[] offline = new ResponseBufferMgr(PacketCreatorFactory.MULTI_CHAR_K12).handleResponse(packets, false);
            assertEquals(2, offline.length);
            assertEquals(150, offline[1].getPadID());

            ReceiverServices.disableVoting(client);
            assertTrue(ReceiverServices.getInstance().waitForVotingToStop(10));
        }
    }

    @Test
    void smaModeClearsThePadsAndTheDuplicateFilterDropsRepeats() throws Exception {
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            // The filter is turned on so that a repeat of an identical packet is dropped.
            pair.settings(ReceiverTypes.K12RF).getReceiverSettingsFleetwoodK12RF().setUseDuplicateResponseFilter(true);
            VoteCache votes = new VoteCache();
            VoteClient client = collectingClient(votes);
            client.setDeliveryMode(EIReceiverDeliveryMode.SMA);
            client.setNumberQuestions((short) 1);
            ReceiverServices.enableVoting(client);

            assertTrue(pair.awaitWritten("0203020101"), "start polling group 1");
            assertTrue(pair.awaitWritten("0206000000012B00"), "clear answers on");
            assertTrue(pair.awaitWritten("0206000000010300"), "clear answers off");
            assertTrue(pair.awaitWritten("0206000000012300"), "polling options: SMA, alpha");

            String vote = k12Packet("02", 3, 7, 1, "C");
            // The second C packet repeats the first and is dropped, so C and E give the two votes,
            // codes 3 and 5.
            pair.send(ByteUtil.fromHexString(vote + vote + k12Packet("02", 3, 7, 1, "E")));
            EIResponseNew[] got = awaitVotes(votes, 2);
            assertEquals(2, got.length);
            assertEquals(3, got[0].getVoteCode());
            assertEquals(5, got[1].getVoteCode());
            ReceiverServices.disableVoting(client);
        }
    }
}
