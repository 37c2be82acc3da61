package com.zalritia.voting;

import static com.zalritia.voting.HEVotingTest.onTheWire;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class DetectReceiverTest {

    static CompletableFuture<ReceiverTypes> detect(VirtualSerialPair pair, ReceiverTypes asType) {
        pair.settings(asType);
        return CompletableFuture.supplyAsync(() -> ReceiverCommFactory.create(asType).detectReceiver(pair.port));
    }

    @Test
    void eachReceiverIsKnownByWhatItSendsAndASilentPortByNothing() throws Exception {
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            CompletableFuture<ReceiverTypes> infrared = detect(pair, ReceiverTypes.INFRARED);
            while (!infrared.isDone()) {
                pair.send("33FD03\r\n");
                Thread.sleep(100);
            }
            assertSame(ReceiverTypes.INFRARED, infrared.get());

            CompletableFuture<ReceiverTypes> k12 = detect(pair, ReceiverTypes.K12RF);
            assertTrue(pair.awaitWritten("02020203"), "base configuration request");
            pair.send("\u0002\u001F" + EIFleetwoodK12CommCtrl.SEND_BASE_CONFIG_RESPONSE_PREFIX + "7 \u0005");
            assertSame(ReceiverTypes.K12RF, k12.get());
            assertEquals(5, ReceiverServices.getReceiverSettings().getBaseChannel());

            CompletableFuture<ReceiverTypes> gen2 = detect(pair, ReceiverTypes.HERF);
            assertTrue(pair.awaitWritten("02020203"), "base configuration request");
            pair.send(onTheWire("02020201" + "0C02" + "0".repeat(50) + "FF"));
            assertSame(ReceiverTypes.GEN2RF, gen2.get());
            assertEquals(12, ReceiverServices.getReceiverSettings().getBaseChannel());
            assertEquals(2, ReceiverServices.getReceiverSettings().getPowerLevel());

            assertNull(detect(pair, ReceiverTypes.HERF).get());
        }
    }
}
