/*
 * Stand-in for the Serialio library's SnoopInputStream: the stream a SnoopLoop
 * watches; the bytes come from jSerialComm through SerInputStream.
 */
package Serialio;

import java.io.FilterInputStream;
import java.io.InputStream;

public class SnoopInputStream extends FilterInputStream {
    public SnoopInputStream(InputStream in) { super(in); }
}
