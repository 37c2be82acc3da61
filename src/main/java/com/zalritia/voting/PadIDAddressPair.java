/*
 * Holds one pad's hex ID as three bytes and as the original string, along with its numeric address
 * and its join state. A join request set by markJoinRequested is cleared by markJoined or expires
 * after three onJoinInvite calls.
 */
package com.zalritia.voting;

public class PadIDAddressPair
{
    private byte[] m_arrByPadID = new byte[3];
    private short m_nPadAddress;
    private boolean m_bJoined = false;
    private String m_sPadID = null;

    public PadIDAddressPair(String sPadID, short nPadAddress)
    {
        try
        {
            // Packs the ID big-endian into three bytes, so "1A2B3C" gives 0x1A, 0x2B, 0x3C; any
            // bits above 24 are dropped.
            int nPadIDHex = Integer.parseInt(sPadID, 16);
            m_arrByPadID[0] = (byte)((nPadIDHex & 0xFF0000) >> 16);
            m_arrByPadID[1] = (byte)((nPadIDHex & 0x00FF00) >> 8);
            m_arrByPadID[2] = (byte)( nPadIDHex & 0x0000FF);
            m_sPadID = sPadID;
        }
        catch (NumberFormatException nfe)
        {
            throw new IllegalArgumentException("Invalid sPadID parameter - must be valid HEX string");
        }

        m_nPadAddress = nPadAddress;
    }

    public short getPadAddress()
    {
        return m_nPadAddress;
    }

    public byte[] getPadID()
    {
        return m_arrByPadID;
    }

    public String getPadIDAsString()
    {
        return m_sPadID;
    }

    public void markJoined()
    {
        m_bJoined = true;
        joinRequested = false;
    }

    public boolean isJoined()
    {
        return m_bJoined;
    }

    public void markNotJoined()
    {
        m_bJoined = false;
    }

    private boolean joinRequested;
    
    public void markJoinRequested()
    {
        joinRequested = true;
        // counted down on each join invite; after three invites without
        // a join the request is turned off again
        invitesBeforeTurningOffRequest = 3;
    }

    public boolean getJoinRequested()
    {
        return joinRequested;
    }

    public byte getAddressGroup()
    {
        return getAddressMSB();
    }

    public byte getAddressMSB()
    {
        // Groups run in blocks of 100 starting at 1: address 100 gives group 0 and LSB 100, and
        // address 101 gives group 1 and LSB 1.
        return (byte)((m_nPadAddress-1)/100);
    }

    public byte getAddressLSB()
    {
        return (byte)(m_nPadAddress-getAddressGroup()*100);
    }
    
    private int invitesBeforeTurningOffRequest;

    public void onJoinInvite()
    {
        // Counts down only while a request is pending; after three invites the count reaches 0 and
        // the request is cleared.
        if(getJoinRequested())
            invitesBeforeTurningOffRequest--;
        if(invitesBeforeTurningOffRequest == 0)
            joinRequested = false;
    }

}
