/*
 * Drives GEN2RF voting end to end. keypadPacket builds a plain HE keypad data packet as hex, and
 * onTheWire encrypts it with key 0 and appends the FF FF delimiter. The tests send these through a
 * virtual serial pair and check both the votes and the frames the library writes. They cover TMA
 * voting with the duplicate-vote wait, the upload of SMA answer formats and of the correct answer,
 * and SMA start when the settings return no format list.
 */
package com.zalritia.voting;

import static com.zalritia.voting.InfraredVotingTest.awaitVotes;
import static com.zalritia.voting.InfraredVotingTest.collectingClient;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class HEVotingTest {

    /** A plain HE keypad data packet (directive 0B), hex, battery high and pad revision 20. */
    static String keypadPacket(int padID, String serial, boolean joinConfirmation, int question, String answer) {
        // In hex characters: 02, directive 0B, D4 (bits 7-6 are 11 for a high battery, bits 5-0
        // are 20 for the revision), mode 2, hundreds digit, address in group, 00, the
        // six-character serial, five zeros, join flag, 00, four-character question, 24 characters
        // of answer padded with spaces, and ten zeros, 64 in all. For pad 105 and question 3 this
        // gives 1, 05 and 0003.
        return "020BD42" + (padID / 100) + ByteUtil.toHexString((byte) (padID % 100)) + "00" + serial + "00000"
                + (joinConfirmation ? "1" : "0") + "00" + ByteUtil.toHexString(ByteUtil.getMSB((short) question))
                + ByteUtil.toHexString(ByteUtil.getLSB((short) question))
                + ByteUtil.toHexString(String.format("%-12s", answer).getBytes()) + "0000000000";
    }

    /** What an HE receiver sends for a plain packet: the packet encrypted with key 0, then FF FF. */
    static byte[] onTheWire(String plainPacket) {
        return ByteUtil.fromHexString(new FleetwoodHERFDecrypt(0).encryptPackets(plainPacket) + "FFFF");
    }

    @Test
    void keypadPacketsReachTheListenerAndStopVotingOptionsAreWritten() throws Exception {
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            // The thousands digit 1 adds 1000 to the pad ID built from the packet, so pad 105 is
            // reported as 1105.
            ReceiverSettingsFleetwoodHERF heSettings = pair.settings(ReceiverTypes.GEN2RF).getReceiverSettingsFleetwoodHERF();
            heSettings.setThousandsDigit(1);
            heSettings.setMSecsBeforeAllowingDupVote(200);
            VoteCache votes = new VoteCache();
            VoteClient client = collectingClient(votes);
            ReceiverServices.enableVoting(client);

            assertTrue(pair.awaitWritten("02050D01030001"), "configuration: channel 1, power 3, group 1");
            assertTrue(pair.awaitWritten("02050A11420000"), "polling options: TMA, thousands digit 1");
            assertTrue(pair.awaitWritten("0203020100"), "start polling with key 0");

            pair.send(onTheWire(keypadPacket(105, "A1B2C3", false, 3, "2")));
            EIResponseNew vote = awaitVotes(votes, 1)[0];
            assertEquals("A1B2C3", vote.getPadSerialNumber());
            assertEquals(1105, vote.getPadID());
            assertEquals(3, vote.getQuestionNumber());
            assertEquals(2, vote.getVoteCode());
            BatteryLevelPadRevisionRF battery = (BatteryLevelPadRevisionRF) vote.getPadAttributes()[0];
            assertSame(IBatteryLevel.BatteryLevel.HI, battery.getBatteryLevel());
            assertEquals(20, battery.getPadRevisionByte());
            // Sleeping 300 ms outlasts the 200 ms duplicate wait set above, so the identical
            // packet that follows is accepted as a new vote.
            Thread.sleep(300);
            pair.send(onTheWire(keypadPacket(105, "A1B2C3", false, 3, "2")));
            assertEquals(2, awaitVotes(votes, 1)[0].getVoteCode(), "the same vote again once the wait has passed");

            ReceiverServices.disableVoting(client);
            assertTrue(pair.awaitWritten("02050A1102"), "stop-voting options");
            assertTrue(ReceiverServices.getInstance().waitForVotingToStop(10));
            assertTrue(ReceiverServices.getInstance().waitForPortToClose(10));
        }
    }

    @Test
    void smaAnswerFormatsAndTheCorrectAnswerAreUploaded() throws Exception {
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            // The override makes pads show the correct answer, which the correct-answer frames
            // later in this test depend on.
            pair.settings(ReceiverTypes.GEN2RF, new ReceiverSettings() {
                public boolean getIndicateCorrectAnswerOnPads() {
                    return true;
                }
            }).getReceiverSettingsFleetwoodHERF().addSMAModeAnswerFormat(
                    new SmaModeAnswerFormats(1, new byte[] {1, 3, 0, 1}));
            VoteClient client = collectingClient(new VoteCache());
            client.setDeliveryMode(EIReceiverDeliveryMode.SMA);
            ReceiverServices.enableVoting(client);

            // The format bytes 1, 3, 0, 1 appear packed as 71 in the uploaded frame.
            assertTrue(pair.awaitWritten("028115010004710000"), "answer formats of test version 1");
            assertTrue(pair.awaitWritten("020414230004"), "SMA options: one test version, upload formats");
            ReceiverServices.disableVoting(client);
            assertTrue(ReceiverServices.getInstance().waitForVotingToStop(10));

            client.setDeliveryMode(EIReceiverDeliveryMode.TMA);
            // Vote code 3 is sent as the letter C, padded with eleven spaces (20) to 12
            // characters.
            client.setCorrectAnswer("3");
            ReceiverServices.enableVoting(client);
            assertTrue(pair.awaitWritten("020E170043" + "20".repeat(11)), "correct answer C");
            ReceiverServices.disableVoting(client);
            // This frame is written when voting is disabled, after the correct answer set for this
            // session.
            assertTrue(pair.awaitWritten("02021602"), "show the correct answer on the pads");
            assertTrue(ReceiverServices.getInstance().waitForVotingToStop(10));
        }
    }

    @Test
    void smaVotingStartsWhenTheSettingsHoldNoAnswerFormatList() throws Exception {
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            // Returning null checks that SMA start writes its options and starts polling without a
            // format list instead of failing.
            ReceiverSettingsFleetwoodHERF noFormats = new ReceiverSettingsFleetwoodHERF() {
                public Vector getSMAModeAnswerFormats() {
                    return null;
                }
            };
            pair.settings(ReceiverTypes.GEN2RF, new ReceiverSettings() {
                public ReceiverSettingsFleetwoodHERF getReceiverSettingsFleetwoodHERF() {
                    return noFormats;
                }
            });
            VoteClient client = collectingClient(new VoteCache());
            client.setDeliveryMode(EIReceiverDeliveryMode.SMA);
            ReceiverServices.enableVoting(client);

            assertTrue(pair.awaitWritten("020414200000"), "SMA options: one test version, no formats");
            assertTrue(pair.awaitWritten("0203020100"), "start polling");
            ReceiverServices.disableVoting(client);
            assertTrue(ReceiverServices.getInstance().waitForVotingToStop(10));
        }
    }
}
