/*
 * Parses 10-character packets made of a six-character serial at offsets 0 to 5, a vote character
 * at offset 7 and CR LF at offsets 8 to 9. When a PadIDAddressPair list is set, only packets whose
 * serial matches an entry's ID string are accepted; with no list, the delimiter alone decides.
 */
package com.zalritia.voting;

public class PacketCreatorSerialNum extends PacketCreatorSingleChar
{
    private PadIDAddressPair[] m_padIDAddressPairs;

    protected final boolean validPacket(String sData, int nStartIndex)
    {
        if (sData == null)
        {
            Logger.logDiagnosticInfo("IRSerialPacketCreator", "invalid packet: null data");
            return false;
        }

        if (sData.length() < getUnencPacketSize())
        {
            Logger.logDiagnosticInfo("IRSerialPacketCreator", "invalid packet: not enough data");
            return false;
        }

        // The start index must leave room for one full 10-character packet; otherwise the charAt
        // calls below could run past the end.
        int nLastStartIndex = sData.length() - getUnencPacketSize();
        if (nStartIndex < 0 || nStartIndex > nLastStartIndex)
        {
            Logger.logDiagnosticInfo("IRSerialPacketCreator", "invalid packet: invalid start index");
            return false;
        }

        String sDecorateMe = sData.substring(nStartIndex);
        Logger.logDiagnosticInfo("IRSerialPacketCreator", 
                                    "validating packet <" + IRPacketUtil.decorateCRLF(sDecorateMe) + ">");

        boolean bContainsCorrectBytes = false;
        if (sData.charAt(nStartIndex + 8) == '\r' && sData.charAt(nStartIndex + 9) == '\n')
        {
            bContainsCorrectBytes = true;
        }
        if (!bContainsCorrectBytes)
        {
            Logger.logDiagnosticInfo("IRSerialPacketCreator", "invalid packet: incorrect delimiter");
            return false;
        }

        // A null list accepts any packet with the right delimiter.
        if (m_padIDAddressPairs == null)
        {
            Logger.logDiagnosticInfo("IRSerialPacketCreator", "valid packet: correct delimiter, no serial list to compare against");
            return true;
        }

        String sUnencPacket = sData.substring(nStartIndex, nStartIndex + getUnencPacketSize());
        String sPadSerialNum = extractPadSerialNumber(sUnencPacket);

        for (int nTemp = 0; nTemp < m_padIDAddressPairs.length; nTemp++)
        {
            // Matching ignores case, so "a1b2c3" matches "A1B2C3".
            if (m_padIDAddressPairs[nTemp].getPadIDAsString().equalsIgnoreCase(sPadSerialNum))
            {
                Logger.logDiagnosticInfo("IRSerialPacketCreator", "valid packet: correct delimiter, valid serial number");
                return true;
            }
        }

        Logger.logDiagnosticInfo("IRSerialPacketCreator", "invalid packet: correct delimiter, invalid serial number");
        return false;
    }

    protected final int extractPadIdentifier(String sData)
    {
        // Pads here are identified by serial, so the integer ID is always 0.
        return 0;
    }

    protected final String extractVoteCode(String sData)
    {
        // The vote character sits at offset 7; characters that translateResponse does not map give
        // "0".
        char cVote = sData.charAt(7);
        int nTranslatedValue = translateResponse(cVote);
        return String.valueOf(nTranslatedValue);
    }

    protected int getUnencPacketSize()
    {
        return 10;
    }

    protected boolean getUseSerialAsGeneric()
    {
        return true;
    }

    protected String extractPadSerialNumber(String sData)
    {
        return sData.substring(0, 6);
    }

    protected PadIDAddressPair[] getPadIDAddressPairs()
    {
        return m_padIDAddressPairs;
    }

    protected void setPadIDAddressPairs(PadIDAddressPair[] padIDAddressPairs)
    {
        m_padIDAddressPairs = padIDAddressPairs;
    }
}
