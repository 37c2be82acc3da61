/*
 * Stand-in for the Serialio library's SerialConfig: a small replacement that
 * holds the settings the library's callers pass; SerialPortLocal hands them on
 * to jSerialComm (com.fazecast:jSerialComm).
 *
 * Codes, as this stand-in reads them:
 *   bit rate   0=300 1=600 2=1200 3=2400 4=4800 5=9600 6=14400 7=19200
 *              8=28800 9=38400 10=57600 11=115200
 *   data bits  0=5 1=6 2=7 3=8
 *   stop bits  0=one 1=two
 *   parity     0=none 1=odd 2=even
 *   handshake  0=none 1=XON/XOFF 2=RTS/CTS
 */
package Serialio;

public class SerialConfig {
    private static final int[] BIT_RATES = {300, 600, 1200, 2400, 4800, 9600, 14400, 19200, 28800, 38400, 57600, 115200};

    private int bitRate = 5;
    private int dataBits = 3;
    private int stopBits = 0;
    private int parity = 0;
    private int handshake = 0;
    private int rxLen = 4096;

    public void setBitRate(int code) { bitRate = code; }

    public void setDataBits(int code) { dataBits = code; }

    public void setStopBits(int code) { stopBits = code; }

    public void setParity(int code) { parity = code; }

    public void setHandshake(int code) { handshake = code; }

    public int getHandshake() { return handshake; }

    public void setRxLen(int len) { rxLen = len; }

    public int getRxLen() { return rxLen; }

    int baudRate() { return BIT_RATES[bitRate]; }

    int dataBitCount() { return dataBits + 5; }

    int stopBitCount() { return stopBits + 1; }

    int parityCode() { return parity; }
}
