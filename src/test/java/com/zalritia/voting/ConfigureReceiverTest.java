/*
 * Checks the exact frames, as hex, that directive calls write to a virtual serial port, once for a
 * GEN2RF receiver and once for a K12RF one. Some calls go through ReceiverServices and others
 * through the concrete comm controller returned by getInstance. The frames are awaited in the
 * order the calls are made, and a call that writes two frames, such as powerDown, has both checked
 * in turn.
 */
package com.zalritia.voting;

import static com.zalritia.voting.InfraredVotingTest.collectingClient;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfigureReceiverTest {

    @Test
    void heDirectivesAreWrittenToTheReceiver() throws Exception {
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            pair.settings(ReceiverTypes.GEN2RF);

            // forcePadMode writes the polling options at once, before any configuration or voting
            // call.
            ReceiverServices.forcePadMode(EIReceiverDeliveryMode.SMA);
            assertTrue(pair.awaitWritten("02050A11010000"), "polling options: SMA");
            ReceiverServices.configureReceiver();
            assertTrue(pair.awaitWritten("02050D010303FF"), "configuration: channel 1, power 3, all groups");
            ReceiverServices.powerDown();
            assertTrue(pair.awaitWritten("02050A10020000"), "pads off");
            assertTrue(pair.awaitWritten("02050A11020000"), "pads on");
            ReceiverServices.resetKeypads();
            assertTrue(pair.awaitWritten("02050A190A0000"), "clear answers on");
            assertTrue(pair.awaitWritten("02050A11020000"), "clear answers off");

            VoteClient client = collectingClient(new VoteCache());
            ReceiverServices.enableVoting(client);
            assertTrue(pair.awaitWritten("0203020100"), "start polling");
            // The cast holds because getInstance returns the controller for the GEN2RF type set
            // above; priority and global messages are called on that controller rather than
            // through ReceiverServices.
            EIFleetwoodHECommCtrl comm = (EIFleetwoodHECommCtrl) ReceiverServices.getInstance();
            comm.sendPriority(true);
            assertTrue(pair.awaitWritten("0204180200"), "priority on");
            comm.sendGlobalMessage("HELLO");
            // HELLO appears as its ASCII bytes 48 45 4C 4C 4F after the directive header.
            assertTrue(pair.awaitWritten("020E190048454C4C4F"), "global message");
            ReceiverServices.disableVoting(client);
            assertTrue(comm.waitForVotingToStop(10));
        }
    }

    @Test
    void k12DirectivesAreWrittenToTheReceiver() throws Exception {
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            pair.settings(ReceiverTypes.K12RF);

            ReceiverServices.forcePadMode(EIReceiverDeliveryMode.SMA);
            assertTrue(pair.awaitWritten("0206000000000300"), "polling options: SMA");
            ReceiverServices.configureReceiver();
            assertTrue(pair.awaitWritten("02020301"), "channel 1");
            assertTrue(pair.awaitWritten("02030201070206000000010300"), "all groups, QC mode off");
            ReceiverServices.powerDown();
            assertTrue(pair.awaitWritten("0206000000010200"), "pads off");
            assertTrue(pair.awaitWritten("0206000000010300"), "pads on");
            ReceiverServices.diagnosticMode(true);
            assertTrue(pair.awaitWritten("02030201070206000100011300"), "diagnostics on");

            EIFleetwoodK12CommCtrl comm = (EIFleetwoodK12CommCtrl) ReceiverServices.getInstance();
            comm.sendQCModeCmd(true);
            assertTrue(pair.awaitWritten("0206000000014300"), "QC mode on");
            comm.startPadDump(12);
            // The pad number 12 is written as its byte 0C.
            assertTrue(pair.awaitWritten("0202010C"), "dump pad 12");
            // No voting was enabled in this test, so the port is closed directly instead of
            // through disableVoting.
            comm.closeCommPort();
        }
    }
}
