package com.zalritia.voting;

/**
 * Creates response objects from K-12 RF keypad data packets. K-12 packets are
 * not encrypted, have no FF FF delimiter and are
 * EIFleetwoodK12CommCtrl.PACKET_LENGTH (29) bytes, 58 hex characters, long.
 * The fields stand where the HE packet carries them (hex-character positions):
 * 0-1 start byte 02; 2-3 directive (0B keypad data); 4-5 battery level
 * (bits 7-6) and pad revision (bits 5-0); 6 mode (2 TMA, 3 SMA, 9 clear-pads
 * acknowledgement); 7 hundreds digit of the pad ID; 8-9 pad address in group;
 * 10-25 unused; 26-29 question number; 30-53 response text (12 bytes);
 * 54-57 unused. K-12 pads have no serial number: the pad ID is the generic
 * pad identifier. The responses are made as for HE packets, SMA navigation
 * votes included.
 */
class PacketCreatorMultiCharK12 extends PacketCreatorMultiCharHE
{
    /** Letter answers mapped to digits as on a numeric keypad: A to I give 1 to 9, J gives 0. */
    static final char[][] ALPHA_TO_NUM_MAP = {
        {'A', '1'}, {'B', '2'}, {'C', '3'}, {'D', '4'}, {'E', '5'},
        {'F', '6'}, {'G', '7'}, {'H', '8'}, {'I', '9'}, {'J', '0'}
    };

    PacketCreatorMultiCharK12()
    {
        clearValidators();
        addValidator(new K12KeypadDataPacketValidator());
    }

    protected int getPacketSize()
    {
        return EIFleetwoodK12CommCtrl.PACKET_LENGTH * 2;
    }

    protected boolean useSerialNumberForGenericPadID()
    {
        return false;
    }

    protected String extractPadSerialNumber(String sData)
    {
        return "";
    }

    protected class K12KeypadDataPacketValidator extends PacketValidator
    {
        protected byte getDirective()
        {
            return EIFleetwoodHECommCtrl.DIRECTIVE_KEYPAD_DATA;
        }

        // only TMA and SMA votes count; a clear-pads acknowledgement gives no vote
        protected boolean packetIsValid()
        {
            byte byMode = extractNibble(data, startIndex, 6);
            return byMode == MODE_TMA || byMode == MODE_SMA;
        }
    }
}
