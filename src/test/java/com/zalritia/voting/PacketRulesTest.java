/*
 * Unit tests of the voting library's packet rules: pad ID conversion, round trips through the
 * Kenka and HE ciphers, the ByteArrayCache, how the HERF comm control cuts a byte stream into
 * packets, the response duplicate filter and the codes given to keypad answers. Packets are built
 * with keypadPacket and turned into wire bytes with onTheWire, both from HEVotingTest.
 */
package com.zalritia.voting;

import static com.zalritia.voting.HEVotingTest.keypadPacket;
import static com.zalritia.voting.HEVotingTest.onTheWire;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PacketRulesTest {

    /**
     * Only IDs 1 and 2 are pinned to their two-character forms here; every ID from 1 to 250 must
     * survive the trip to characters and back unchanged.
     */
    @Test
    void padIDsConvertToTheirCharacterIDsAndBack() {
        assertEquals("FD", PacketCreatorPadID.convertNonSerialIntIDToCharID(1));
        assertEquals("FC", PacketCreatorPadID.convertNonSerialIntIDToCharID(2));
        for (int id = 1; id <= 250; id++) {
            assertEquals(id, PacketCreatorPadID.convertNonSerialCharIDToIntID(PacketCreatorPadID.convertNonSerialIntIDToCharID(id)));
        }
    }

    /**
     * Kenka takes its block as two longs holding 32 bits each. The HE check also requires the wire
     * form to differ from the plain packet.
     */
    @Test
    void bothCiphersDecryptWhatTheyEncrypt() {
        KenkaDecrypt kenka = new KenkaDecrypt(0);
        kenka.encrypt(0x33FD0300L, 0x9ABCDEF0L);
        long[] encrypted = kenka.getEncrypted().clone();
        kenka.decrypt(encrypted[0], encrypted[1]);
        assertArrayEquals(new long[] {0x33FD0300L, 0x9ABCDEF0L}, kenka.getDecrypted());

        String packet = keypadPacket(105, "A1B2C3", false, 3, "B");
        FleetwoodHERFDecrypt he = new FleetwoodHERFDecrypt(0);
        String wire = he.encryptPackets(packet);
        assertFalse(wire.equals(packet));
        assertEquals(packet, he.decryptPackets(wire));
    }

    /**
     * Six bytes arrive in arrays of 3, 2 and 1. peekBytes(2, 3) reads two bytes from offset 3,
     * giving 4 and 5. After getBytesUpTo(4) consumes four bytes, a peek for 10 gives just the 2
     * that are left. getBytesAllOrNothing(3) then returns an empty array and leaves both bytes for
     * getBytes.
     */
    @Test
    void theByteCachePeeksAndTakesAcrossArrays() {
        ByteArrayCache cache = new ByteArrayCache();
        cache.add(new byte[] {1, 2, 3});
        cache.add(new byte[] {4, 5});
        cache.add(new byte[] {6});

        assertArrayEquals(new byte[] {1, 2, 3, 4}, cache.peekBytes(4));
        assertArrayEquals(new byte[] {4, 5}, cache.peekBytes(2, 3));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, cache.getBytesUpTo(4));
        assertEquals(2, cache.getSize());
        assertArrayEquals(new byte[] {5, 6}, cache.peekBytes(10));
        assertArrayEquals(new byte[0], cache.getBytesAllOrNothing(3));
        assertArrayEquals(new byte[] {5, 6}, cache.getBytes());
        assertEquals(0, cache.getSize());
    }

    /**
     * These packets are 34 bytes on the wire. The stream is a stray 0x55, then one packet cut to
     * 32 bytes, then a whole packet, so 1 + 32 + 34 = 67 bytes, and only the whole packet may come
     * out. Fed as 20 bytes and then 14, a packet appears only once its last byte has arrived.
     */
    @Test
    void heBytesResynchroniseAfterAMissingDelimiterAndWaitForAWholePacket() {
        EIFleetwoodHECommCtrl comm = (EIFleetwoodHECommCtrl) ReceiverCommFactory.create(ReceiverTypes.HERF);
        String lost = keypadPacket(1, "A1B2C3", false, 1, "1");
        String kept = keypadPacket(2, "D4E5F6", false, 1, "2");
        byte[] lostWithoutDelimiter = Arrays.copyOf(onTheWire(lost), 32);
        byte[] keptOnTheWire = onTheWire(kept);

        byte[] stream = new byte[1 + 32 + 34];
        stream[0] = 0x55;
        System.arraycopy(lostWithoutDelimiter, 0, stream, 1, 32);
        System.arraycopy(keptOnTheWire, 0, stream, 33, 34);
        assertEquals(List.of(kept), comm.convertBytesToPackets(stream));

        assertEquals(List.of(), comm.convertBytesToPackets(Arrays.copyOf(keptOnTheWire, 20)));
        assertEquals(List.of(kept), comm.convertBytesToPackets(Arrays.copyOfRange(keptOnTheWire, 20, 34)));
    }

    /**
     * Duplicates are judged by content, since a new but equal object is caught. A response from
     * the same serial that differs only in its first argument replaces the stored one, so the
     * first response passes again. Purging with the serial in lower case still removes it. The 400
     * ms sleep outlasts the 300 given to the filter.
     */
    @Test
    void theDuplicateFilterDropsRepeatsUntilTheyTimeOutOrArePurged() throws Exception {
        EIResponseDupFilter filter = new EIResponseDupFilter(300);
        EIResponseNew one = new EIResponseNew("1", "A1B2C3", 1, 5, (byte) 2, true);

        assertFalse(filter.isResponseDuplicate(one));
        assertTrue(filter.isResponseDuplicate(new EIResponseNew("1", "A1B2C3", 1, 5, (byte) 2, true)));
        assertFalse(filter.isResponseDuplicate(new EIResponseNew("2", "A1B2C3", 1, 5, (byte) 2, true)));
        assertFalse(filter.isResponseDuplicate(one), "a newer vote from the same pad replaces the older");

        filter.purgeResponsesFromSerialNumber("a1b2c3");
        assertFalse(filter.isResponseDuplicate(one));

        Thread.sleep(400);
        assertFalse(filter.isResponseDuplicate(one), "timed out");
    }

    /**
     * "0" gives 10, "B" gives 2 and "J" gives 0, and surrounding spaces are trimmed; "K", the
     * two-character "12" and "x" all give OUT_OF_RANGE.
     */
    @Test
    void votesConvertToVoteCodes() {
        EIResponseNew r = EIResponseNew.sampleUnitTestInstance();
        assertEquals(10, r.convertNumericResponse("0"));
        assertEquals(1, r.convertNumericResponse(" 1 "));
        assertEquals(9, r.convertNumericResponse("9"));
        assertEquals(2, r.convertNumericResponse("B"));
        assertEquals(0, r.convertNumericResponse("J"));
        assertEquals(EIResponseNew.OUT_OF_RANGE, r.convertNumericResponse("K"));
        assertEquals(EIResponseNew.OUT_OF_RANGE, r.convertNumericResponse("12"));
        assertEquals(EIResponseNew.OUT_OF_RANGE, r.convertNumericResponse("x"));
    }
}
