/*
 * Unit-checks join roster cycling and the byte layouts of HE and K12 directives without a serial
 * port. PadIDAddressPairBatches and JoinBatchProcessor choose which pads each invite names. Static
 * builders and setters on the comm controllers pack invites, question types and polling groups.
 */
package com.zalritia.voting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JoinAndDirectiveRulesTest {

    static PadIDAddressPair pad(String serial, int address) {
        return new PadIDAddressPair(serial, (short) address);
    }

    @Test
    void batchesCycleTheRosterAndPutJoinRequestedPadsFirst() {
        PadIDAddressPair a = pad("00000A", 1), b = pad("00000B", 2), c = pad("00000C", 3);
        PadIDAddressPairBatches batches = new PadIDAddressPairBatches();
        batches.addPairs(new PadIDAddressPair[] {a, b, c});

        // Batches wrap around the roster: first a, b, then c, a.
        assertArrayEquals(new PadIDAddressPair[] {a, b}, batches.getBatch(2));
        assertArrayEquals(new PadIDAddressPair[] {c, a}, batches.getBatch(2));
        c.markJoinRequested();
        // A join-requested pad moves to the front, and the rest of the batch resumes the cycle at
        // b.
        assertArrayEquals(new PadIDAddressPair[] {c, b}, batches.getBatch(2));
        // 51 exceeds the 50-pad batch limit.
        assertThrows(IllegalArgumentException.class, () -> batches.getBatch(51));
    }

    @Test
    void theJoinProcessorSwitchesBetweenUnjoinedAndWholeRosterCycles() {
        PadIDAddressPair a = pad("00000A", 1), b = pad("00000B", 2), c = pad("00000C", 3);
        PadIDAddressPairBatches batches = new PadIDAddressPairBatches();
        batches.addPairs(new PadIDAddressPair[] {a, b, c});
        JoinBatchProcessor processor = new JoinBatchProcessor(batches);
        processor.setTotalAllCyclesBeforeSwitchingToUnjoinedCycles(1);
        processor.setTotalUnjoinedCyclesBeforeSwitchingToAllCycles(1);
        a.markJoined();

        // With both counts at 1 the processor alternates. It gives a cycle of unjoined pads (a is
        // joined), then the whole roster, then unjoined pads again.
        assertArrayEquals(new PadIDAddressPair[] {b, c}, processor.getBatch());
        assertArrayEquals(new PadIDAddressPair[] {a, b, c}, processor.getBatch());
        assertArrayEquals(new PadIDAddressPair[] {b, c}, processor.getBatch());

        processor.setTotalAllCyclesBeforeSwitchingToUnjoinedCycles(0);
        // Setting one count to 0 is allowed while the other is nonzero; setting both to 0 throws.
        assertThrows(IllegalStateException.class, () -> processor.setTotalUnjoinedCyclesBeforeSwitchingToAllCycles(0));
    }

    @Test
    void joinInvitesNameSerialGroupAndAddressOfAtMostFiftyPads() {
        byte[] invite = EIFleetwoodHECommCtrl.buildJoinInviteQualifyingBytes(
                new PadIDAddressPair[] {pad("A1B2C3", 105), pad("D4E5F6", 100)});
        // Count 02, then each serial and two bytes. 105 gives 01 05 and 100 gives 00 64, so
        // addresses 1 to 100 stay in group 00 and the group byte rises only past 100.
        assertEquals("02A1B2C30105D4E5F60064", ByteUtil.toHexString(invite));

        PadIDAddressPair[] tooMany = new PadIDAddressPair[51];
        for (int i = 0; i < tooMany.length; i++) {
            // Six-character hex serials from 100000 upward, one pad more than an invite holds.
            tooMany[i] = pad(Integer.toHexString(0x100000 + i), i + 1);
        }
        assertThrows(IllegalArgumentException.class, () -> EIFleetwoodHECommCtrl.buildJoinInviteQualifyingBytes(tooMany));
    }

    @Test
    void questionTypesArePackedFourToAByteAfterThreeHeaderBytes() {
        byte[] formatted = EIFleetwoodHECommCtrl.getFormattedQuestionTypes(new byte[] {1, 3, 0, 1, 3, 2});
        assertEquals(128, formatted.length);
        // The result is a fixed 128 bytes, and the types start at index 3, where 1, 3, 0, 1 pack
        // into 0x71. Six types fill only indexes 3 and 4, so index 5 stays 0.
        assertEquals((byte) 0x71, formatted[3]);
        assertEquals((byte) 0xC0, formatted[4]);
        assertEquals(0, formatted[5]);
    }

    @Test
    void k12PollingGroupsCoverEveryGroupUpToTheHighestPadID() {
        EIFleetwoodK12CommCtrl comm = (EIFleetwoodK12CommCtrl) ReceiverCommFactory.create(ReceiverTypes.K12RF);
        // Each row holds the maximum pad ID, the group bitmask and the group count. There is one
        // group per hundred IDs, so 101 needs groups 1 and 2 (mask 3) and 300 needs three (mask
        // 7); IDs outside 1 to 300 throw.
        int[][] expected = {{1, 1, 1}, {100, 1, 1}, {101, 3, 2}, {300, 7, 3}};
        for (int[] e : expected) {
            comm.setPollingGroupsFromMaxPadIDInUse(e[0]);
            assertEquals(e[1], comm.m_byPollingGroups);
            assertEquals(e[2], comm.m_nTotalPollingGroups);
        }
        assertThrows(IllegalArgumentException.class, () -> comm.setPollingGroupsFromMaxPadIDInUse(0));
        assertThrows(IllegalArgumentException.class, () -> comm.setPollingGroupsFromMaxPadIDInUse(301));
    }
}
