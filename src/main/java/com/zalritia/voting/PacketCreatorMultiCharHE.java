/*
 * Turns 64-character hex-text HE RF packets into EIResponseNew objects and passes them to
 * listeners. processPacket first calls validPacket, which runs a size and start check and then
 * accepts the packet if any validator from the pre-validator's createDirectiveValidators accepts
 * it. Only then is the response built: the superclass's makeResponseInstance and the extract
 * methods here read fields at fixed character offsets. For pads past the last gen-1 revision,
 * three more attributes are decoded from the byte at offset 10, and in SMA mode single-character
 * navigation votes are remapped to vote codes. The inner validators read the inherited data and
 * startIndex fields.
 */
package com.zalritia.voting;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

/**
 * Creates response objects from HE RF packets: keypad data, base config,
 * join confirmation and keypad test packets, each 64 characters long.
 */
class PacketCreatorMultiCharHE extends PacketCreatorMultiChar
{
    /**
     * Keypad data and keypad test validators both report the pad-reply directive, so only their
     * packetIsValid checks tell those two packet kinds apart.
     */
    PacketCreatorMultiCharHE()
    {
        addValidator(new KeypadDataPacketValidator());
        addValidator(new BaseConfigPacketValidator());
        addValidator(new KeypadJoinConfirmPacketValidator());
        addValidator(new KeypadTestPacketValidator());
    }

    /**
     * Short-circuits: a failed size and start check gives false before any validator runs, and the
     * first validator that accepts ends the loop with true.
     */
    protected boolean validPacket(String sData, int nStartIndex)
    {
        PacketPreValidator pv = new PacketPreValidator(sData, nStartIndex);

        if( !pv.checkSizeAndStartingBytes() )
        {
            return false;
        }

        Iterator it = pv.createDirectiveValidators().iterator();
        while( it.hasNext() )
        {
            PacketValidator pktValidator = (PacketValidator)it.next();
            if( pktValidator.packetIsValid() )
            {
                return true;
            }
        }

        return false;
    }

    protected byte extractMode(String sData)
    {
        // The keypad test validator compares this value with 9.
        return extractNibble(sData, 0, 6);
    }

    protected int extractPadID(String sData)
    {
        // The group digit at offset 7 is parsed as hex and weighted by 100, then the address at
        // offsets 8 to 9 is added; "203" there gives 2*100 + 0x03 = 203, and "10A" gives 100 + 10
        // = 110.
        int nHundredsOffset = Integer.parseInt(sData.substring(7, 8), 16) * 100;
        return extractPadAddressInGroup(sData) + nHundredsOffset;
    }

    protected int extractPadAddressInGroup(String sData)
    {
        // Two hex characters, so the result is 0 to 255.
        return Integer.parseInt(sData.substring(8, 10), 16);
    }

    protected String extractPadSerialNumber(String sData)
    {
        // Six characters at offsets 12 to 17, with padding trimmed.
        return sData.substring(12, 18).trim();
    }

    protected boolean isJoinConfirmationSet(String sData)
    {
        // Only "1" counts as set; the keypad test validator also accepts "0" and "2", and both of
        // those read as not set.
        return extractJoinConfirmation(sData).equalsIgnoreCase("1");
    }

    protected String extractJoinConfirmation(String sData)
    {
        return sData.substring(23, 24);
    }

    protected String extractResponseData(String sData)
    {
        String sRC = "";

        // Offsets 30 to 53 hold 24 hex characters, which decode to 12 bytes of Cp1252 text.
        byte[] baResponseText = ByteUtil.fromHexString(sData.substring(30, 54));
        try
        {
            sRC = new String(baResponseText, "Cp1252").trim();
        }
        catch (UnsupportedEncodingException uee)
        {
            // Only reached if the runtime has no Cp1252 charset; the checked exception becomes an
            // unchecked one.
            throw new VotingRuntimeException("Unexpected exception UnsupportedEncodingException");
        }

        return sRC;
    }

    //extracts the question number from the response
    protected int extractQuestionNumber(String sData)
    {
        // Big-endian 16-bit value from the bytes at offsets 26 and 28; 0x01 and 0x2C give 1*256 +
        // 44 = 300. Unsigned conversion keeps bytes of 0x80 and above from going negative.
        byte byMSB = extractByte(sData, 0, 26);
        byte byLSB = extractByte(sData, 0, 28);
        return (ByteUtil.byteAsUnsignedToInt(byMSB) * 256) + ByteUtil.byteAsUnsignedToInt(byLSB);
    }

    protected int getPacketSize()
    {
        return 64;
    }

    protected boolean useSerialNumberForGenericPadID()
    {
        return true;
    }

    protected byte extractDirective(String sData)
    {
        // Two hex characters at offsets 2 to 3; Byte.valueOf with radix 16 accepts only 00 to 7F
        // and throws NumberFormatException above that.
        return Byte.valueOf(sData.substring(2, 4), 16).byteValue();
    }
    
    protected String getHexDump(String sData)
    {
        // The packet is already hex text, so it is returned as its own dump.
        return sData;
    }
    
    protected EIResponseNew makeResponseInstance(String sData)
    {
        EIResponseNew eirnReturnMe = super.makeResponseInstance(sData);
        // Sets the directive and the join flag before the attributes are added.
        setDirectiveDataInResponse(sData, eirnReturnMe);
        // Gen-1 pads get none of these attributes, so their answer format later defaults to
        // NUMERIC.
        if( padRevGen2OrGreater(sData) )
        {
            eirnReturnMe.addPadAttribute(new Gen2TestVersion(extractTestVersion(sData)));
            eirnReturnMe.addPadAttribute(extractAnswerFormat(sData));
            eirnReturnMe.addPadAttribute(new NewPacketToggle(extractNewPacketToggle(sData)));
        }

        // Must run after the attributes are added, because it reads the answer-format attribute;
        // run earlier, a 'D' would always be treated as numeric.
        setVoteCodeInResponse(eirnReturnMe);
            
        return eirnReturnMe;
    }

    private void setVoteCodeInResponse(EIResponseNew eirnReturnMe)
    {
        //In mode 3 the nav votes D, U and * are translated to vote codes
        //24 (0x18), 23 (0x17) and 22 (0x16); D only for a numeric answer format.
        if( eirnReturnMe.getMode() == MODE_SMA && eirnReturnMe.getVote().length() == 1 )
        {
            // With no IAnswerFormat attribute the format stays NUMERIC; if several were present,
            // the last one in the array would decide.
            if( eirnReturnMe.getVote().charAt(0) == 'D' )
            {
                AnswerFormat af = AnswerFormat.NUMERIC;
                IPadAttribute[] ipaAttributes = eirnReturnMe.getPadAttributes();
                for( int i = 0; i < ipaAttributes.length; i++ )
                {
                    IPadAttribute locIpa = ipaAttributes[i];
                    if( locIpa instanceof IAnswerFormat )
                    {
                        af = ((IAnswerFormat)locIpa).getAnswerFormat();
                    }
                }

                // For an ALPHA answer format the vote 'D' is left as it is.
                if( af == AnswerFormat.NUMERIC )
                {
/*SLOW*/            Logger.logDiagnosticInfo("Voting", "SMA Mode, HERF, translating nav vote D");
                    eirnReturnMe.setVoteCode(NavigationCommands.CMD_NAV_PREV);
                }
            }
            else if( eirnReturnMe.getVote().charAt(0) == 'U' )
            {
/*SLOW*/        Logger.logDiagnosticInfo("Voting", "SMA Mode, HERF, translating nav vote U");
                eirnReturnMe.setVoteCode(NavigationCommands.CMD_NAV_NEXT);
            }
            else if( eirnReturnMe.getVote().charAt(0) == '*' )
            {
/*SLOW*/        Logger.logDiagnosticInfo("Voting", "SMA Mode, HERF, translating nav vote *");
                eirnReturnMe.setVoteCode(NavigationCommands.CMD_START_ODOMETER);
            }
        }
    }

    private void setDirectiveDataInResponse(String sData, EIResponseNew eirnReturnMe)
    {
        // The directive and join confirmation are stored for every packet; the branches below only
        // log directive 15 and 11 responses.
        eirnReturnMe.setDirective(extractDirective(sData));

        eirnReturnMe.setJoinConfirmation(isJoinConfirmationSet(sData));
        if( eirnReturnMe.getDirective() == EIFleetwoodHECommCtrl.BASE_TO_PC_JOIN_INVITE_COMPLETE )
        {
/*SLOW*/    Logger.logDiagnosticInfo("Voting", "Packet Creator created a directive 15 response object");
        }
        else if( eirnReturnMe.getDirective() == EIFleetwoodHECommCtrl.BASE_TO_PC_PAD_REPLY )
        {
            if( eirnReturnMe.getJoinConfirmation() )
            {
/*SLOW*/        Logger.logDiagnosticInfo("Voting", "Packet Creator created a directive 11 response object with join confirmation set");
            }
            else
            {
/*SLOW*/        Logger.logDiagnosticInfo("Voting", "Packet Creator created a directive 11 response object but was not a join confirmation");
            }
        }
    }

    protected byte extractBatteryLevelPadRevByte(String sData)
    {
        // One hex byte at offsets 4 to 5 packs both the battery level and the pad revision;
        // padRevGen2OrGreater passes it to BatteryLevelPadRevisionRF.parsePadRevision.
        String sBattLevelAndPadRevHex = sData.substring(4, 6);
        byte[] baBattLevelAndPadRev = ByteUtil.fromHexString(sBattLevelAndPadRevHex);
        return baBattLevelAndPadRev[0];
    }

    protected byte extractTestVersion(String sData)
    {
        byte byTestVersion = (byte)0x00;

        // Gen-1 pads have no test version field, so 0 is returned.
        if( !padRevGen2OrGreater(sData) )
        {
            return byTestVersion;
        }

        String sTestVersionAndAnswerThreshold = sData.substring(10, 12);
        byte[] baTestVersionAndAnswerThresh = ByteUtil.fromHexString(sTestVersionAndAnswerThreshold);

        byTestVersion = baTestVersionAndAnswerThresh[0];
        // Keeps bits 0 to 3, so the result is 0 to 15.
        byTestVersion = (byte) (byTestVersion & 0x0F); // 0000 1111

        return byTestVersion;
    }

    protected AnswerFormat extractAnswerFormat(String sData)
    {
        byte byAnswerFormat = (byte)0x00;

        // Gen-1 pads are always treated as numeric.
        if( !padRevGen2OrGreater(sData) )
        {
            return AnswerFormat.NUMERIC;
        }

        String sTestVersionAndAnswerThreshold = sData.substring(10, 12);
        byte[] baTestVersionAndAnswerThresh = ByteUtil.fromHexString(sTestVersionAndAnswerThreshold);

        byAnswerFormat = baTestVersionAndAnswerThresh[0];
        // Bits 4 to 5 give 0 to 3 after the shift; the mask clears the sign bit first, so the
        // shift cannot carry it in.
        byAnswerFormat = (byte) (byAnswerFormat & 0x30); // 0011 0000
        byAnswerFormat = (byte) (byAnswerFormat >> 4);

        // Only 1 means ALPHA; 0, 2 and 3 fall through to NUMERIC. For example, 0x1A masks to 0x10,
        // which shifts to 1 and gives ALPHA.
        if( byAnswerFormat == (byte)0x01 )
        {
            return AnswerFormat.ALPHA;
        }

        return AnswerFormat.NUMERIC;
    }

    protected boolean extractNewPacketToggle(String sData)
    {
        byte bNewPacketToggle = (byte)0x00;

        if( !padRevGen2OrGreater(sData) ) return false;

        String sTestVersionAndAnswerThreshold = sData.substring(10, 12);
        byte[] baTestVersionAndAnswerThresh = ByteUtil.fromHexString(sTestVersionAndAnswerThreshold);

        bNewPacketToggle = baTestVersionAndAnswerThresh[0];
        // Bit 6 alone, so the shifted value is 0 or 1; 0x4F gives true and 0x0F gives false.
        bNewPacketToggle = (byte) (bNewPacketToggle & 0x40); // 0100 0000
        bNewPacketToggle = (byte) (bNewPacketToggle >> 6);

        if( bNewPacketToggle == (byte)0x01 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean padRevGen2OrGreater(String sData)
    {
        // Revision 14 and above count as gen-2, per the comment on the next line.
        int nGen = BatteryLevelPadRevisionRF.parsePadRevision(extractBatteryLevelPadRevByte(sData));
        //pad revision 14 and above
        return nGen > EIFleetwoodHECommCtrl.MAX_GEN1_PAD_REVISION;
    }
    
    protected boolean processPacket(String sData)
    {
        // Validates at index 0, so sData must begin with the packet.
        if( !validPacket(sData, 0) )
        {
            return false;
        }
        
        EIResponseNew eirn = this.makeResponseInstance( sData );
        // A null response is dropped: no listener is told and the packet reports as not processed.
        if( eirn != null )
        {
            this.notifyListeners( eirn );
            return true;
        }
        else
        {
            return false;
        }
    }

    protected class KeypadTestPacketValidator extends PacketValidator
    {

        protected byte getDirective()
        {
            return EIFleetwoodHECommCtrl.BASE_TO_PC_PAD_REPLY;
        }

        // a keypad test packet has mode 9, a low nibble of 0x0F after the
        // serial number and a join confirmation of "0", "1" or "2"
        protected boolean packetIsValid()
        {
            // Both this byte and the mode come from offset 6 relative to startIndex.
            byte byByteAfterSN = extractByte(data, startIndex, 6);
            byte byMode = extractMode(data.substring(startIndex));

            byte byLSNibble = (byte)(byByteAfterSN & 0x0F);

            boolean bModeIsValid = byMode == 0x09;
            boolean bLSNibbleIsValid = byLSNibble == 0x0F;

            String sJoinConfirmation = extractJoinConfirmation(data.substring(startIndex));
            // True only for "0", "1" or "2"; any other character rejects the packet.
            boolean bJoinConfIsValid = !sJoinConfirmation.equals("0") && !sJoinConfirmation.equals("1") && !sJoinConfirmation.equals("2") ? false : true;

            return bModeIsValid && bLSNibbleIsValid && bJoinConfIsValid;
        }
    }

    protected class KeypadJoinConfirmPacketValidator extends PacketValidator
    {

        protected byte getDirective()
        {
            return EIFleetwoodHECommCtrl.BASE_TO_PC_JOIN_INVITE_COMPLETE;
        }

        protected boolean packetIsValid()
        {
            // Makes no field checks of its own.
            return true;
        }
    }

    protected class BaseConfigPacketValidator extends PacketValidator
    {

        protected byte getDirective()
        {
            // The base config directive is the literal 2.
            return 2;
        }

        protected boolean packetIsValid()
        {
            byte byChannel = extractByte(data, startIndex, 8);
            byte byPowerLevel = extractByte(data, startIndex, 10);
            // Offset 62 is the last byte of a 64-character packet and must be 0xFF.
            byte byEndByte = extractByte(data, startIndex, 62);

            // Bytes are signed, so a channel byte of 0x80 or above is negative and fails the 1 to
            // 75 range.
            boolean bBaseChannelIsValid = byChannel >= 1 && byChannel <= 75 ? true : false;
            boolean bPowerLevelIsValid = byPowerLevel >= 0 && byPowerLevel <= 3 ? true : false;
            boolean bEndByteIsValid = byEndByte == (byte)0xFF ? true : false;

            boolean bPacketIsValid = bBaseChannelIsValid && bPowerLevelIsValid && bEndByteIsValid;

            if( !bPacketIsValid )
            {
                // Logs the whole 64-character packet, then each field that failed, each on its own
                // line.
                Logger.logDiagnosticInfo("Voting", "invalid DIRECTIVE_BASE_CONFIG packet:\r\n"
                                            + data.substring(startIndex, startIndex+64));
                
                if( !bBaseChannelIsValid )
                {
                    Logger.logDiagnosticInfo("Voting", 
                                                "invalid packet, !bBaseChannelIsValid: " + ByteUtil.toHexString(byChannel));
                }
                if( !bPowerLevelIsValid )
                {
                    Logger.logDiagnosticInfo("Voting", 
                                                "invalid packet, !bPowerLevelIsValid: " + ByteUtil.toHexString(byPowerLevel));
                }
                if( !bEndByteIsValid )
                {
                    Logger.logDiagnosticInfo("Voting", 
                                                "invalid packet, !bEndByteIsValid: " + ByteUtil.toHexString(byEndByte));
                }
            }

            return bPacketIsValid;
        }
    }

    protected class KeypadDataPacketValidator extends PacketValidator
    {

        protected byte getDirective()
        {
            return EIFleetwoodHECommCtrl.BASE_TO_PC_PAD_REPLY;
        }

        protected boolean packetIsValid()
        {
            byte byByteAfterSN = extractByte(data, startIndex, 6);

            byte byMSNibble = (byte)(byByteAfterSN >> 4);
            // Masking makes the nibble 0 to 15, so the range check below allows only 0 to 9.
            byte byLSNibble = (byte)(byByteAfterSN & 0x0F);

            boolean bDirectiveIsValid = true;
            boolean bLSNibbleIsValid = byLSNibble >= 0 && byLSNibble <= 9 ? true : false;

            byte byBatteryLevel = extractByte(data, startIndex, 8);
            // The signed byte at offset 8 must be 0x00 to 0x64, that is 0 to 100.
            boolean bBatteryLevelIsValid = byBatteryLevel >= 0 && byBatteryLevel <= 100 ? true : false;

            return bDirectiveIsValid && bLSNibbleIsValid && bBatteryLevelIsValid;
        }
    }
}
