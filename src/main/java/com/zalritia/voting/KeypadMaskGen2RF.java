/*
 * Extends the high end RF keypad mask with six more keys whose bits sit in the second mask byte,
 * from 0x04 up to 0x80 above keys 8 and 9, and redraws the diagnostic picture in this pad's
 * layout.
 */
package com.zalritia.voting;

public class KeypadMaskGen2RF extends KeypadMaskHERF {
    public static final Key KEYS_ARROWS_JUMP = new Key((byte) 0x00, (byte) 0x04, "  <  | jmp |  >  ");
    public static final Key KEY_PLUS_MINUS   = new Key((byte) 0x00, (byte) 0x08, "+ -");
    public static final Key KEY_SYM           = new Key((byte) 0x00, (byte) 0x10, "sym");
    public static final Key KEY_CLEAR         = new Key((byte) 0x00, (byte) 0x20, "clear");
    public static final Key KEY_SEND          = new Key((byte) 0x00, (byte) 0x40, "send");
    public static final Key KEY_POWER_JOIN    = new Key((byte) 0x00, (byte) 0x80, "pwr/join");

    /**
     * Each key goes through asciiRender, so a locked key keeps its spaces and '|' but has every
     * other character turned to 'x'; with KEYS_ARROWS_JUMP locked the top row reads "  x  | xxx |
     * x  ".
     */
    public String diagnosticDump() {
        String strOut = "";
        // @formatter:off
        strOut =    asciiRender(KEYS_ARROWS_JUMP) + "\r\n" +
                    "  " + asciiRender(KEY_1) + "  |  " + asciiRender(KEY_2) + "  |  " + asciiRender(KEY_3) + "  \r\n" +
                    "  " + asciiRender(KEY_4) + "  |  " + asciiRender(KEY_5) + "  |  " + asciiRender(KEY_6) + "  \r\n" +
                    "  " + asciiRender(KEY_7) + "  |  " + asciiRender(KEY_8) + "  |  " + asciiRender(KEY_9) + "  \r\n" +
                    " "   + asciiRender(KEY_PLUS_MINUS) + " |  " + asciiRender(KEY_0) + "  | " + asciiRender(KEY_SYM) + " \r\n" +
                    " "   + asciiRender(KEY_CLEAR) + "  |  " + asciiRender(KEY_SEND) + "  \r\n" +
                    "     " + asciiRender(KEY_POWER_JOIN) + "    \r\n"; 
        // @formatter:on
        return strOut;
    }

}
