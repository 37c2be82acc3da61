/*
 * Keeps a two-byte lock mask for a keypad, where each Key constant names the bits it owns in one
 * of the two bytes. Callers set or clear bits with the lock and unlock methods, read the mask with
 * getBytes and test a key with isKeyLocked, which diagnosticDump and asciiRender use to draw the
 * pad as text with locked keys crossed out.
 */
package com.zalritia.voting;

/**
 * This class represents the bit mask used to lock certain keys on/off on a high end RF pad. Use this mask to either
 * lock the entire pad, or selected keys in order to prevent certain actions.
 */
public class KeypadMaskHERF {
    /**
     * Keys 0 through 7 take one bit each of the first byte, low to high; the one-argument
     * constructor leaves their second byte at zero.
     */
    public static final Key KEY_0 = new Key((byte) 0x01, "0");
    public static final Key KEY_1 = new Key((byte) 0x02, "1");
    public static final Key KEY_2 = new Key((byte) 0x04, "2");
    public static final Key KEY_3 = new Key((byte) 0x08, "3");
    public static final Key KEY_4 = new Key((byte) 0x10, "4");
    public static final Key KEY_5 = new Key((byte) 0x20, "5");
    public static final Key KEY_6 = new Key((byte) 0x40, "6");
    public static final Key KEY_7 = new Key((byte) 0x80, "7");
    // second byte
    public static final Key KEY_8 = new Key((byte) 0x00, (byte) 0x01, "8");
    public static final Key KEY_9 = new Key((byte) 0x00, (byte) 0x02, "9");

    private byte m_byOne = 0;
    private byte m_byTwo = 0;

    /**
     * Returns a new array in the order first byte, second byte, so changing it does not touch the
     * mask.
     */
    public byte[] getBytes() {
        return new byte[] { m_byOne, m_byTwo };
    }

    /**
     * Setting -1 turns on all eight bits of each byte, including bits that no Key constant here
     * uses.
     */
    public void lockAll() {
        m_byOne = (byte) -1;
        m_byTwo = (byte) -1;
    }

    public void unlockAll() {
        m_byOne = 0;
        m_byTwo = 0;
    }

    public void lockKey(Key key) {
        m_byOne |= key.m_byteOne;
        m_byTwo |= key.m_byteTwo;
    }

    /**
     * Clears only the key's bits; a byte in which the key has no bits is left unchanged because
     * its complement is all ones.
     */
    public void unlockKey(Key key) {
        m_byOne &= ~key.m_byteOne;
        m_byTwo &= ~key.m_byteTwo;
    }

    public void lockKeys(Key[] keys) {
        for (int i = 0; i < keys.length; i++) {
            lockKey(keys[i]);
        }
    }

    public void unlockKeys(Key[] keys) {
        for (int i = 0; i < keys.length; i++) {
            unlockKey(keys[i]);
        }
    }

    /**
     * Only keys 0 to 9 are drawn through asciiRender; the other labels are fixed text and look the
     * same whether locked or not.
     */
    public String diagnosticDump() {
        String strOut = "";
        // @formatter:off
        strOut = "  " + asciiRender(KEY_1) + "  |  " + asciiRender(KEY_2) + "  |  " + asciiRender(KEY_3) + "  \r\n" +
                 "  " + asciiRender(KEY_4) + "  |  " + asciiRender(KEY_5) + "  |  " + asciiRender(KEY_6) + "  \r\n" +
                 "  " + asciiRender(KEY_7) + "  |  " + asciiRender(KEY_8) + "  |  " + asciiRender(KEY_9) + "  \r\n" +
                 "  -  " + "|  " + asciiRender(KEY_0) + "  |  " + "." + "  " + "\r\n" +
                 "  J  " + "|" + "  *  " + "|" + "  C" + "  \r\n" +
                 "  <  " + "|" + "  S  " + "|" + "  >" + "  \r\n" +
                 "\r\n" +
                 "   " + "   power      \r\n";
        // @formatter:on
        return strOut;
    }

    protected String asciiRender(Key key) {
        String strRender = key.m_sDump;
        if (isKeyLocked(key)) {
            char[] lockedRender = new char[strRender.length()];
            for (int i = 0; i < strRender.length(); i++) {
                if (strRender.charAt(i) == ' ' || strRender.charAt(i) == '|') { // space or |
                    lockedRender[i] = strRender.charAt(i);
                } else {
                    lockedRender[i] = 'x';
                }
            }
            return new String(lockedRender);
        }
        return strRender;
    }

    /**
     * Tests one byte only: the first when the key has any bit there, else the second, and the key
     * counts as locked only if all its bits in that byte are set. For KEY_8 the first byte is
     * zero, so it checks that m_byTwo & 0x01 equals 0x01.
     */
    public boolean isKeyLocked(Key key) {
        int tempCheckOne = (int) (m_byOne & key.m_byteOne);
        int tempCheckTwo = (int) (m_byTwo & key.m_byteTwo);
        if (key.m_byteOne != 0) {
            return (tempCheckOne == key.m_byteOne);
        } else {
            return tempCheckTwo == key.m_byteTwo;
        }
    }

    public static class Key {
        private byte m_byteOne = 0;
        private byte m_byteTwo = 0;
        private String m_sDump = "";

        public Key(byte byteOne, String keyAsciiDump) {
            m_byteOne = byteOne;
            m_sDump = keyAsciiDump;
        }

        public Key(byte byteOne, byte byteTwo, String keyAsciiDump) {
            m_byteOne = byteOne;
            m_byteTwo = byteTwo;
            m_sDump = keyAsciiDump;
        }

        public String toString() {
            return m_sDump;
        }
    }

}
