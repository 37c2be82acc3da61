/*
 * Stand-in for the Serialio library's SerInputStream: an InputStream over an
 * open SerialPortLocal, which hands the reading on to jSerialComm.
 */
package Serialio;

import java.io.IOException;
import java.io.InputStream;

public class SerInputStream extends InputStream {
    private final SerialPortLocal port;

    public SerInputStream(SerialPortLocal port) { this.port = port; }

    public int available() throws IOException { return port.available(); }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        return port.read(buffer, offset, length);
    }

    // waits for one byte; -1 once the port is closed
    public int read() throws IOException {
        byte[] one = new byte[1];
        while (port.isOpen()) {
            if (read(one, 0, 1) == 1) {
                return one[0] & 0xFF;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IOException("Interrupted while waiting for a byte", e);
            }
        }
        return -1;
    }
}
