/*
 * Runs a join session on a GEN2RF receiver against a two-pad roster. Invites name the pads not yet
 * joined, and a keypad packet from a roster pad with the join flag set counts as a join. A packet
 * from a serial outside the roster raises a JoinRequest event instead. RosterClient supplies the
 * roster and records the last join event for the test thread to poll.
 */
package com.zalritia.voting;

import static com.zalritia.voting.HEVotingTest.keypadPacket;
import static com.zalritia.voting.HEVotingTest.onTheWire;
import static com.zalritia.voting.VirtualSerialPair.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class HEJoinTest {

    static class RosterClient implements IJoinClient {
        /**
         * volatile so that the value written by the onJoin callback is seen by the eventually loop
         * that polls it.
         */
        volatile OnJoinEventData lastJoin;

        public boolean getUsingSerialNumberedPads() {
            return true;
        }

        public PadIDAddressPair[] getPadIDAddressPairs() {
            return new PadIDAddressPair[] {new PadIDAddressPair("A1B2C3", (short) 1), new PadIDAddressPair("D4E5F6", (short) 2)};
        }

        public void onJoin(OnJoinEventData data) {
            lastJoin = data;
        }

        public void onResponseError(Exception e) {
            e.printStackTrace();
        }

        public void onJoinStarted() {
        }

        public void onJoinStopped() {
        }
    }

    @Test
    void invitesNameTheUnjoinedPadsAndRequestsFromOutsideTheRosterAreHeard() throws Exception {
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            pair.settings(ReceiverTypes.GEN2RF);
            Vector<JoinRequest> requests = new Vector<>();
            ReceiverEventMgr.instance().addOnJoinRequestEvent(requests::add);
            RosterClient client = new RosterClient();
            ReceiverServices.enableJoin(client);

            // Both roster pads are unjoined at first, so the invite carries count 02 and each
            // serial followed by its address, 0001 and 0002.
            assertTrue(pair.awaitWritten("020C0F02A1B2C30001D4E5F60002"), "invite naming both pads");
            // The join-confirmation flag is set, so this packet joins A1B2C3.
            pair.send(onTheWire(keypadPacket(1, "A1B2C3", true, 0, "")));
            pair.send(onTheWire("020F" + "0".repeat(60)));
            assertTrue(eventually(() -> client.lastJoin != null && client.lastJoin.getJoinedTotal() == 1));
            assertEquals(2, client.lastJoin.getTotalJoining());
            assertEquals(1, ReceiverServices.getNumJoinedResponsePads());
            // After the join only D4E5F6 is left, so the next invite shrinks to count 01.
            assertTrue(pair.awaitWritten("02070F01D4E5F60002"), "invite naming only the unjoined pad");

            // Same packet shape, but the flag is clear and the serial is not on the roster.
            pair.send(onTheWire(keypadPacket(1, "777777", false, 0, "")));
            assertTrue(eventually(() -> !requests.isEmpty()));
            assertEquals("777777", requests.get(0).getSerialNumber());

            ReceiverServices.disableJoin(client);
            EIFleetwoodHECommCtrl comm = (EIFleetwoodHECommCtrl) ReceiverServices.getInstance();
            assertTrue(eventually(() -> !comm.m_joinThread.isAlive()));
            assertTrue(ReceiverServices.getInstance().waitForPortToClose(10));
            // The joined count outlives disableJoin and goes back to 0 only through
            // resetNumJoinedResponsePads.
            ReceiverServices.resetNumJoinedResponsePads();
            assertEquals(0, ReceiverServices.getNumJoinedResponsePads());
        }
    }
}
