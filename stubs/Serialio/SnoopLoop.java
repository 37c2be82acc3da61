/*
 * Stand-in for the Serialio library's SnoopLoop: waits for bytes on a
 * SnoopInputStream (a port that jSerialComm serves) and hands them to its
 * SnoopLoopListener.
 */
package Serialio;

import java.io.IOException;

public class SnoopLoop {
    private final SnoopLoopListener listener;
    private final SnoopInputStream in;
    private byte[] readBuffer;

    public SnoopLoop(SnoopLoopListener listener, SnoopInputStream in, int initialBufferSize) {
        this.listener = listener;
        this.in = in;
        this.readBuffer = new byte[initialBufferSize];
    }

    public void setReadBuffer(byte[] buffer) { readBuffer = buffer; }

    // waits until nBytes are available or releaseMs has passed, then hands on what is there
    public void waitFor(int releaseMs, int nBytes) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + releaseMs;
        while (in.available() < nBytes && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        if (in.available() > 0) {
            int count = in.read(readBuffer, 0, readBuffer.length);
            if (count > 0) {
                listener.snoopLoopEvent(readBuffer, count);
            }
        }
    }
}
