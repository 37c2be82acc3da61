/*
 * Covers what surrounds vote parsing. A FileLogger receives diagnostic lines during infrared
 * voting, and SerialPortLocal and JavaSerialPortWrapperInternal ports are listed, opened and
 * closed. ResponseBufferMgr parses text directly, keeping a separate partial buffer per location
 * prefix and splitting concatenated HE packets.
 */
package com.zalritia.voting;

import static com.zalritia.voting.InfraredVotingTest.awaitVotes;
import static com.zalritia.voting.InfraredVotingTest.collectingClient;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zalritia.voting.comm.JavaSerialPortWrapperInternal;

import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

class LoggingPortsAndOfflineParsingTest {

    @Test
    void aFileLoggerRecordsTheLibrarysDiagnosticLines() throws Exception {
        FileLogger log = new FileLogger("target/diagnostic-test.log");
        Logger.addLogger(log);
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            pair.settings(ReceiverTypes.INFRARED);
            VoteCache votes = new VoteCache();
            VoteClient client = collectingClient(votes);
            ReceiverServices.enableVoting(client);
            pair.send("33FD03\r\n");
            awaitVotes(votes, 1);
            ReceiverServices.disableVoting(client);
        } finally {
            // Removing the logger in finally keeps it from receiving lines from later tests, even
            // when an assertion fails.
            Logger.removeLogger(log);
        }
        String written = Files.readString(Path.of("target/diagnostic-test.log"));
        assertTrue(written.contains("enableVoting called"));
        // Raw input is logged with CR and LF written as <CR> and <LF>, as
        // IRPacketUtil.decorateCRLF does.
        assertTrue(written.contains("Raw input: 33FD03<CR><LF>"));
    }

    @Test
    void theAvailablePortsAreListedPortsThatOpenAndAreClosedAgain() throws Exception {
        List<String> listed = Arrays.asList(SerialPortLocal.getPortList());
        // Every port the library reports must appear in the SerialPortLocal list and must open and
        // close.
        for (Object name : ReceiverServices.getAvailablePorts()) {
            assertTrue(listed.contains(name));
            SerialPortLocal port = new SerialPortLocal();
            port.setPortName((String) name);
            port.open();
            port.close();
        }
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            JavaSerialPortWrapperInternal port = new JavaSerialPortWrapperInternal(new SerialConfig());
            port.setPortName(pair.port);
            assertTrue(port.open());
            // close must succeed both without a listener and with the one started by
            // openAndStartListener.
            assertTrue(port.close(), "closed without a listener");
            assertFalse(port.isPortOpen());
            assertTrue(port.openAndStartListener());
            assertTrue(port.close(), "closed with its listener");
            assertFalse(port.isPortOpen());
        }
    }

    @Test
    void responsesAreParsedPerLocation() {
        ResponseBufferMgr mgr = new ResponseBufferMgr(PacketCreatorFactory.SINGLE_CHAR_PAD_ID);

        assertEquals(1, mgr.handleResponse("33FD03\r\n", false)[0].getPadID());
        // Text before the comma names a location. The incomplete packet is held in that location's
        // buffer, and nothing is returned yet.
        assertNull(mgr.handleResponse("room2,33FC", false));
        // With the second argument true, the same layout yields the serial number 123456.
        assertEquals("123456", mgr.handleResponse("room3,12345603\r\n", true)[0].getPadSerialNumber());
        // Completes the room2 packet as 33FC02, giving pad 2, vote 2.
        EIResponseNew[] completed = mgr.handleResponse("room2,02\r\n", false);
        assertEquals(2, completed[0].getPadID());
        assertEquals(2, completed[0].getVoteCode());
        // Three buffers: the unprefixed one, room2 and room3.
        assertEquals(3, mgr.getBufferCount());

        String testPacket = "020BD49F010000000000000000000000" + "0".repeat(32);
        // Two 64-character packets in one string with no delimiter are split apart; the second has
        // mode nibble 9.
        EIResponseNew[] he = new ResponseBufferMgr(PacketCreatorFactory.MULTI_CHAR_HE)
                .handleResponse(HEVotingTest.keypadPacket(1, "A1B2C3", false, 1, "1") + testPacket, false);
        assertEquals(2, he.length, "a keypad test packet after a keypad data packet");
        assertEquals(9, he[1].getMode());
    }
}
