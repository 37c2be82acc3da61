/*
 * Maps one of four short codes to a new packet creator instance: pad ID, serial number, multi-char
 * K12 or multi-char HE.
 */
package com.zalritia.voting;

public class PacketCreatorFactory {

    public static final short SINGLE_CHAR_PAD_ID    = 500;
    public static final short SINGLE_CHAR_SERIAL_NUM= 501;
    public static final short MULTI_CHAR_K12        = 502;
    public static final short MULTI_CHAR_HE         = 503;

    /**
     * Each call builds a fresh creator; any other code, such as 504, falls through the switch and
     * returns null, so callers must check the result.
     */
    public static PacketCreator create(int nPacketCreatorNeeded) {
        PacketCreator packetCreator = null;
        switch(nPacketCreatorNeeded) {
            case SINGLE_CHAR_PAD_ID:
                packetCreator = new PacketCreatorPadID();
                break;
            case SINGLE_CHAR_SERIAL_NUM:
                packetCreator = new PacketCreatorSerialNum();
                break;
            case MULTI_CHAR_K12:
                packetCreator = new PacketCreatorMultiCharK12();
                break;
            case MULTI_CHAR_HE:
                packetCreator = new PacketCreatorMultiCharHE();
                break;
        }
        return packetCreator;
    }
}
