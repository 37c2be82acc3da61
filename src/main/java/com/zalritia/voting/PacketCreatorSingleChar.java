package com.zalritia.voting;

public abstract class PacketCreatorSingleChar extends PacketCreator
{
    public boolean m_bEncryptionStateKnown = false;
    public boolean m_bEncryptionEnabled = false;

    // Constants

    private static final int DEC_QUES_NUM = 7;
    private static final int INC_QUES_NUM = 8;
    private static final int BEGIN_AUTO_INCREMENT = 6;

    // Member variables

    private KenkaDecrypt m_decrypter;

    // Public methods

    public EIResponseNew[] createPackets(StringBuffer sbData, int nStartIndex)
    {
        EIResponseNew [] eaReturnMe = null;
        String sValidCodes = null;
        String sPartialResult = stripNullChars(sbData.toString());

        analyzeEncryptionState(sPartialResult);
        if (!m_bEncryptionStateKnown) {
            return null;
        }

        m_nNumProcessedChars = 0;

        if (sPartialResult.length() - nStartIndex >= getPacketSize())
        {
            sValidCodes = sPartialResult.substring(nStartIndex);
            eaReturnMe = convertValidPacketsToResponseObs(getValidPackets(sValidCodes));
        }
        return eaReturnMe;
    }

    // Protected methods

    //strip all the NULL characters from a string

    protected String stripNullChars(String s)
    {
        return StringUtil.stripChar(s, '\0');
    }

    protected void analyzeEncryptionState(String sData)
    {
        // see if the encryption state is already known for this device ...
        if (m_bEncryptionStateKnown) {
            // if it is, no reason to keep analyzing the device
            return;
        }
        
        char[] chars = new char[2];
        int nFirstEndIndex = -1;
        int nSecondEndIndex = -1;

        // look for '\r\n' to determine end index(es) for packets
        // if a single packet size of 18 bytes or greater is found, assume the device is encrypting
        for (int n=0; n<=sData.length()-chars.length; n++)
        {
            sData.getChars(n, n+chars.length, chars, 0);
            if ((chars[0] == '\r') && (chars[1] == '\n'))
            {
                // found a possible endIndex, determine if this is the 1st or 2nd
                if (nFirstEndIndex == -1)
                {
                    // found the 1st endIndex
                    nFirstEndIndex = n;
                }
                else
                {
                    // have the 1st endIndex, check if we have the 2nd yet
                    if (nSecondEndIndex == -1)
                    {
                        // found the 2nd endIndex
                        nSecondEndIndex = n;
                    }
                    else
                    {
                        // already found both endIndexes
                        break;
                    }
                }
            }
        }

        // determine whether or not encryption is known yet
        if (nFirstEndIndex == -1)
        {
            // no endIndexes have been found yet, analysis of device cannot be made
            m_bEncryptionStateKnown = false;
        }
        else
        {
            // 1st endIndex found, but no 2nd ...
            if (nSecondEndIndex == -1)
            {
                // this packet size has been seen less than twice, so
                // determine whether we have at least one complete encrypted
                // packet of data yet; if so, assume we're seeing encrypted packets
                
                if (nFirstEndIndex == getUnencPacketSize()-chars.length)
                {
                    // analyze the first packet
                    if (validPacket(sData, 0)) {
                        // we're seeing unencrypted packets
                        m_bEncryptionStateKnown = true;
                        m_bEncryptionEnabled = false;
                    }
                }
                else if (nFirstEndIndex >= getEncPacketSize()-chars.length)
                {
                    // we're seeing encrypted packets
                    m_bEncryptionStateKnown = true;
                    m_bEncryptionEnabled = true;
                }
            }
            else
            {
                // 1st and 2nd endIndexes have been found
                if ((nFirstEndIndex < 0) || (nSecondEndIndex < 0))
                {
                    // should never get here
                    throw new RuntimeException("Unexpected internal exception occurred");
                }
                else
                {
                    int nPacketSize = nSecondEndIndex-nFirstEndIndex;
                    if (nPacketSize == getUnencPacketSize())
                    {
                        // we're seeing unencrypted packets
                        m_bEncryptionStateKnown = true;
                        m_bEncryptionEnabled = false;
                    }
                    else if (nPacketSize == getEncPacketSize())
                    {
                        // we're seeing encrypted packets
                        m_bEncryptionStateKnown = true;
                        m_bEncryptionEnabled = true;
                    }
                }
            }
        }
    }

    protected int getEncPacketSize()
    {
        return 18;
    }

    protected abstract int getUnencPacketSize();

    protected int getPacketSize()
    {
        if (!m_bEncryptionStateKnown)
        {
            // should never get here
            throw new RuntimeException("Internal error. Cannot access packet size until state of encryption is known.");
        }
        else if (!m_bEncryptionEnabled)
        {
            return getUnencPacketSize();
        }
        else
        {
            return getEncPacketSize();
        }
    }

    //
    // take a character that the pad produces and translate into a simple integer
    //
    protected final int translateResponse(char cResponse)
    {
        int nReturnMe = 0;

        switch (cResponse)
        {
            case '0': nReturnMe = 4; break;
            case '1': nReturnMe = 3; break;
            case '2': nReturnMe = 2; break;
            case '3': nReturnMe = 1; break;
            case '4': nReturnMe = 8; break;
            case '5': nReturnMe = 7; break;
            case '6': nReturnMe = 6; break;
            case '7': nReturnMe = 5; break;
            case 'A': nReturnMe = 10; break;
            case 'B': nReturnMe = 9; break;
        }

        return nReturnMe;
    }

    public char translateUserResponseToPacketVoteChar(int userResponse)
    {
        switch(userResponse)
        {
            case 1:
                return '3';
            case 2:
                return '2';
            case 3:
                return '1';
            case 4:
                return '0';
            case 5:
                return '7';
            case 6:
                return '6';
            case 7:
                return '5';
            case 8:
                return '4';
            case 9:
                return 'B';
            case 10:
                return 'A';
        }

        return 0x00;
    }

    protected String getValidPackets(String str)
    {
        String sReturnMe = "";

        int nCurrIndex = 0;
        int nPacketLength = getPacketSize();

        while (str.length() - nCurrIndex >= nPacketLength)
        {
            String sProposedPacket = decryptDataIfEncrypted(str.substring(nCurrIndex, nCurrIndex + nPacketLength));
            if ((sProposedPacket.length() > 0) && validPacket(sProposedPacket, 0))
            {
                sReturnMe = sReturnMe + sProposedPacket;
                nCurrIndex = nCurrIndex + nPacketLength;
            }
            else
                nCurrIndex++;
        }

        if (nCurrIndex > 0) m_nNumProcessedChars = nCurrIndex-1;
        return sReturnMe;
    }

    protected abstract boolean validPacket(String str, int nStartIndex);

    //INPUT: a string of concatenated valid unencrypted packets

    protected final EIResponseNew[] convertValidPacketsToResponseObs(String sData)
    {
        EIResponseNew[] eaReturnMe = null;

        if ((null == sData) || (sData.length() <= 0)) return null;

        int nUnencSize = getUnencPacketSize();
        if (sData.length() % nUnencSize != 0) return null;

        int nNumElements = sData.length() / nUnencSize;

        eaReturnMe = new EIResponseNew[nNumElements];

        for (int nTemp = 0; nTemp < nNumElements; nTemp++)
        {
            int nStartIndex = nTemp * nUnencSize;
            String sStr = sData.substring(nStartIndex, nStartIndex + nUnencSize);

            eaReturnMe[nTemp] = new EIResponseNew(
                                    /*vote code*/        extractVoteCode(sStr), 
                                    /*serial*/           extractPadSerialNumber(sStr), 
                                    /*mode*/             0,
                                    /*id*/               extractPadIdentifier(sStr), 
                                    /*serialnumberhex*/  (byte)0, 
                                    /*use generic*/      getUseSerialAsGeneric());
        }

        return eaReturnMe;
    }

    protected abstract boolean getUseSerialAsGeneric();

    protected abstract String extractPadSerialNumber(String sData);

    protected abstract int extractPadIdentifier(String sData);

    protected abstract String extractVoteCode(String sData);

    protected String decryptDataIfEncrypted(String sData)
    {
        String sReturnMe = sData;
        
        if (m_bEncryptionEnabled)
        {
            if (m_decrypter == null)
            {
                int currCrptKey = ReceiverServices.getCurrentEncryptionKey();
                m_decrypter = new KenkaDecrypt(currCrptKey);
            }
            m_decrypter.setUnencryptedPacketSize(getUnencPacketSize());
            sReturnMe = m_decrypter.decryptPackets(sData);
        }
        return sReturnMe;
    }
}
