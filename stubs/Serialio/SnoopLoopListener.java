/*
 * Stand-in for the Serialio library's SnoopLoopListener: told by SnoopLoop
 * of the bytes read from a port that jSerialComm serves.
 */
package Serialio;

public interface SnoopLoopListener {
    void snoopLoopEvent(byte[] buffer, int count);
}
