/*
 * Starts socat to join two pseudo-terminals. The first goes to the library as its comm port, and
 * the test keeps the second, writing to it through send. A daemon thread copies whatever the
 * library writes into a shared buffer. awaitWritten and eventually poll that buffer every 20 ms
 * until the expected bytes appear or TIMEOUT_MS passes.
 */
package com.zalritia.voting;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A socat pseudo-terminal pair standing in for the receiver's cable: the library opens
 * {@link #port}, the test plays the receiver on the far end.
 */
final class VirtualSerialPair implements AutoCloseable {
    static final long TIMEOUT_MS = 30000;

    final String port;
    private final Process socat;
    private final FileOutputStream out;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Index into receivedHex just past the last match, so each awaitWritten must find its bytes
     * after those matched by the one before.
     */
    private int matchedUpTo;

    VirtualSerialPair() throws IOException {
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0")
                .redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(socat.getInputStream()));
        List<String> ptys = new ArrayList<>();
        // With -d -d, socat logs a "PTY is" line for each end. Reading stops after two such lines
        // or at the end of its output, and in that second case ptys.get throws.
        for (String line; ptys.size() < 2 && (line = log.readLine()) != null; ) {
            if (line.contains("PTY is ")) {
                // 7 is the length of "PTY is ", so the path starts right after it.
                ptys.add(line.substring(line.indexOf("PTY is ") + 7).trim());
            }
        }
        port = ptys.get(0);
        FileInputStream in = new FileInputStream(ptys.get(1));
        out = new FileOutputStream(ptys.get(1));
        // Keeps draining socat's log so that its output pipe cannot fill up and stall socat.
        daemon(() -> {
            while (log.readLine() != null) {
            }
        });
        daemon(() -> {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                // Locked against receivedHex, which copies the buffer on the test thread.
                synchronized (received) {
                    received.write(buffer, 0, n);
                }
            }
        });
    }

    /** Reset ReceiverServices and ReceiverEventMgr, then give the library settings for this pair's port. */
    ReceiverSettings settings(ReceiverTypes type) {
        return settings(type, new ReceiverSettings());
    }

    ReceiverSettings settings(ReceiverTypes type, ReceiverSettings settings) {
        ReceiverEventMgr.dropAllClientsAndReset();
        ReceiverServices.killInstance();
        settings.setReceiverType(type, false);
        settings.setCommPort(port, false);
        ReceiverServices.setReceiverSettings(settings);
        return settings;
    }

    void send(String text) throws IOException {
        send(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    void send(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    /** Everything the library has written so far, as upper-case hex. */
    String receivedHex() {
        synchronized (received) {
            return ByteUtil.toHexString(received.toByteArray());
        }
    }

    /** Waits until the library writes the given bytes (hex) after those matched before. */
    boolean awaitWritten(String hex) {
        return eventually(() -> {
            String written = receivedHex();
            // A match counts only at an even index, where it starts on a byte boundary. For
            // example, when "A0" is searched in received "1A0B", it is found at index 1, which
            // straddles two bytes, so it is skipped.
            for (int at = written.indexOf(hex, matchedUpTo); at >= 0; at = written.indexOf(hex, at + 1)) {
                if (at % 2 == 0) {
                    // Moving past the match keeps the same bytes from satisfying a later wait.
                    matchedUpTo = at + hex.length();
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Returns false on timeout or interrupt instead of throwing.
     */
    static boolean eventually(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    public void close() {
        socat.destroy();
    }

    private interface IOAction {
        void run() throws IOException;
    }

    private static void daemon(IOAction action) {
        Thread t = new Thread(() -> {
            try {
                action.run();
            } catch (IOException ignored) {
                // the pair was closed
            }
        });
        // The threads are daemons, so readers blocked on the pair never keep the JVM running after
        // the tests.
        t.setDaemon(true);
        t.start();
    }
}
