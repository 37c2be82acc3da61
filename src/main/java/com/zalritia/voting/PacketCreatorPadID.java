/*
 * Parses 8-character packets. These begin with "33", "01" or "02", followed by two uppercase hex
 * ID characters, a vote character at offset 5, and CR LF at offsets 6 to 7. The two-character ID
 * becomes an integer pad ID through convertNonSerialCharIDToIntID, and
 * convertNonSerialIntIDToCharID maps an integer back to that form.
 */
package com.zalritia.voting;

/**
 * Handles incoming packets that identify the pad by a two-character
 * hex pad ID instead of a serial number.
 */
public class PacketCreatorPadID extends PacketCreatorSingleChar
{
    protected final boolean validPacket(String sData, int nStartIndex)
    {
        char c1 = sData.charAt(nStartIndex + 0);
        char c2 = sData.charAt(nStartIndex + 1);
        boolean bStartsWithCorrectBytes = false;
        if (c1 == '3' && c2 == '3')
        {
            bStartsWithCorrectBytes = true;
        }
        else if (c1 == '0' && (c2 == '2' || c2 == '1'))
        {
            bStartsWithCorrectBytes = true;
        }

        char c3 = sData.charAt(nStartIndex + 2);
        char c3b = sData.charAt(nStartIndex + 3);
        boolean bContainsCorrectBytes = false;
        // Only the digits 0 to 9 and the uppercase letters A to F pass; lowercase hex is rejected.
        if (((c3 >= 0x30 && c3 <= 0x39) || (c3 >= 0x41 && c3 <= 0x46))
            && ((c3b >= 0x30 && c3b <= 0x39) || (c3b >= 0x41 && c3b <= 0x46)))
        {
            bContainsCorrectBytes = true;
        }

        boolean bEndsWithCorrectBytes = false;
        if (bStartsWithCorrectBytes && bContainsCorrectBytes)
        {
            // The CR LF is read only after the earlier checks pass, so an invalid start skips
            // these reads; characters 4 and 5 are never checked.
            char c4 = sData.charAt(nStartIndex + 6);
            char c5 = sData.charAt(nStartIndex + 7);
            if (c4 == '\r' && c5 == '\n')
            {
                bEndsWithCorrectBytes = true;
            }
        }

        return (bStartsWithCorrectBytes && bContainsCorrectBytes && bEndsWithCorrectBytes);
    }

    protected final int extractPadIdentifier(String sData)
    {
        StringBuffer sbID = new StringBuffer();
        // Reads offsets 2 and 3 from index 0, so sData must be a single packet that starts at its
        // first character.
        sbID.append(sData.charAt(2));
        sbID.append(sData.charAt(3));
        return convertNonSerialCharIDToIntID(sbID.toString());
    }

    protected final String extractVoteCode(String sData)
    {
        // Characters that translateResponse does not map give the vote code "0".
        char cVote = sData.charAt(5);
        int nTranslatedValue = translateResponse(cVote);
        return String.valueOf(nTranslatedValue);
    }

    protected int getUnencPacketSize()
    {
        return 8;
    }

    protected boolean getUseSerialAsGeneric()
    {
        return false;
    }

    protected String extractPadSerialNumber(String sData)
    {
        // The "serial" here is the same two ID characters.
        return sData.substring(2, 4);
    }

    // Maps an integer pad ID to its two-character hex pad ID:
    // the ID is shifted by 2 (down or up depending on ID % 4) and
    // subtracted from 256.
    public static String convertNonSerialIntIDToCharID(int nIntID)
    {
        int nTemp = nIntID;
        // For example, 5 has 5 % 4 = 1, so it becomes 7, and 256 - 7 = 249 gives byte 0xF9; 4 has
        // 4 % 4 = 0, so it becomes 2 and gives 0xFE.
        if (nTemp % 4 % 3 == 0)
        {
            nTemp = nTemp - 2;
        }
        else
        {
            nTemp = nTemp + 2;
        }
        // The byte cast keeps only the low 8 bits of the result.
        byte byCharID = (byte)(256 - nTemp);
        return ByteUtil.toHexString(byCharID);
    }

    public static int convertNonSerialCharIDToIntID(String sID)
    {
        if (sID == null)
        {
            throw new IllegalArgumentException("null parameter is illegal");
        }

        if (sID.length() != 2)
        {
            throw new IllegalArgumentException("sID argument must be 2 characters in length.");
        }

        byte[] baBeforeConversion = ByteUtil.fromHexString(sID);
        int nTemp = ByteUtil.byteAsUnsignedToInt(baBeforeConversion[0]);

        int nAfterConversion = 0;
        nAfterConversion = 256 - nTemp;
        // Undoes the forward mapping: 0xF9 is 249, 256 - 249 = 7, and 249 % 4 = 1, so 2 is
        // subtracted to give 5; 0xFE is 254, which gives 2 + 2 = 4.
        if (nTemp % 4 >= 2)
        {
            nAfterConversion = nAfterConversion + 2;
        }
        else
        {
            nAfterConversion = nAfterConversion - 2;
        }

        return (int)nAfterConversion;
    }
}
