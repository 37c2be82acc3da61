/*
 * Scans a hex-character stream for fixed-size packets and turns each valid one into an
 * EIResponseNew. createPackets cuts the stream at the given index, getValidPackets slides along it
 * collecting packet-sized slices that validPacket accepts, and parsePackets converts them and
 * notifies listeners. The constructor registers patchListener, so every response lands in its list
 * and createPackets drains that list as its return value. Subclasses supply the packet size, the
 * field extractors and validPacket, which can use PacketPreValidator and the validators keyed by
 * directive byte.
 */
package com.zalritia.voting;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class for analyzing multi-byte packets from an encoded stream.
 */

abstract class PacketCreatorMultiChar extends PacketCreator {

    /**
     * Validators are shared instances; createDirectiveValidators overwrites their data on each
     * call, so a result must be used before the next packet is checked.
     */
    private ArrayList validators = new ArrayList();

    protected void addValidator(PacketValidator validator) {
        validators.add(validator);
    }

    protected void clearValidators() {
        validators.clear();
    }

    protected PatchListener patchListener = new PatchListener();

    protected static final byte MODE_ACK = (byte) 0x09;
    protected static final byte MODE_SMA = (byte) 0x03;
    protected static final byte MODE_TMA = (byte) 0x02;

    /**
     * Each subclass validator names the directive byte it handles; setData must run before
     * packetIsValid so the validator has the packet text and offset.
     */
    protected abstract class PacketValidator {

        protected String data;
        protected int startIndex;

        protected abstract byte getDirective();

        protected void setData(String data, int startIndex) {
            this.data = data;
            this.startIndex = startIndex;
        }

        protected abstract boolean packetIsValid();
    }

    protected class PacketPreValidator {

        private String data;
        private int startIndex;

        protected PacketPreValidator(String data, int startIndex) {
            this.data = data;
            this.startIndex = startIndex;
        }

        /**
         * Checks in order that the data is not null, that at least getPacketSize characters remain
         * after startIndex, and that the first byte is 0x02, logging the reason for the first
         * failure.
         */
        protected boolean checkSizeAndStartingBytes() {
            if (data == null) {
                Logger.logDiagnosticInfo("Voting", "invalid packet, no packet given - object is null");
                return false;
            }
            if ((data.length() - startIndex) < getPacketSize()) {
                Logger.logDiagnosticInfo("Voting", "invalid packet, wrong size: " + (data.length() - startIndex));
                return false;
            }
            if (!(extractByte(data, startIndex, 0) == (byte) 0x02)) {
                Logger.logDiagnosticInfo("Voting", "invalid packet, wrong starting byte: "
                        + ByteUtil.toHexString(extractByte(data, startIndex, 0)));
                return false;
            }
            return true;
        }

        /**
         * Collects each registered validator whose directive equals this packet's directive byte,
         * loading it with this packet first; an empty list means no validator handles that
         * directive.
         */
        protected ArrayList createDirectiveValidators() {
            ArrayList dirValidators = new ArrayList();
            byte dir = getDirectiveByte();
            Iterator it = validators.iterator();
            while (it.hasNext()) {
                PacketValidator pVal = (PacketValidator) it.next();
                if (pVal.getDirective() == dir) {
                    pVal.setData(data, startIndex);
                    dirValidators.add(pVal);
                }
            }

            return dirValidators;
        }

        /**
         * Offset 2 counts hex characters, so this reads characters 2 and 3, the packet's second
         * byte.
         */
        protected byte getDirectiveByte() {
            return extractByte(data, startIndex, 2);
        }

    }

    PacketCreatorMultiChar() {
        this.addResponseListener(patchListener);
    }

    /**
     * Resets the processed count, parses only when at least one packet size of characters remains
     * after messageIndex, and returns every response patchListener holds, or null if it holds
     * none.
     */
    public EIResponseNew[] createPackets(StringBuffer sbData, int messageIndex) {
        m_nNumProcessedChars = 0;
        EIResponseNew[] responses = null;

        if ((sbData.length() - messageIndex) >= getPacketSize()) {
            parsePackets(getValidPackets(sbData.toString().substring(messageIndex)));
        }

        responses = patchListener.getResponseArray();

        return responses;
    }

    protected void parsePackets(ArrayList validPackets) {
        EIResponseNew[] responses = convertValidPacketsToResponseObs(validPackets);

        if (responses != null && responses.length > 0) {
            for (int i = 0; i < responses.length; i++) {
                notifyListeners(responses[i]);
            }
        }
    }

    /**
     * Slides through the text one character at a time until a valid packet is found, then jumps a
     * full packet. With a packet size of 32 and 40 characters whose packet starts at offset 3,
     * indexes 0 to 2 are skipped, the packet is taken, nIndex becomes 35 and the loop stops with 5
     * characters left.
     */
    private final ArrayList getValidPackets(String packets) {
        // convert the string to readable packets
        int nIndex = 0;
        ArrayList validPackets = new ArrayList();
        while ((packets.length() - nIndex) >= getPacketSize()) {
            if (validPacket(packets, nIndex)) {
                validPackets.add(packets.substring(nIndex, nIndex + getPacketSize()));
                nIndex += getPacketSize();
            } else if (packets.substring(4, 12).compareTo("020F00000000") == 0) {
                // special case: substitute a blank 020F packet
                validPackets.add("020F0000000000000000000000000000");
                nIndex += getPacketSize();
            } else {
                nIndex++;
            }
        }// end while

        // The count is relative to the cut string and includes skipped characters; a trailing
        // partial packet is not counted, and the count stays 0 when nothing is consumed.
        if (nIndex > 0) {
            m_nNumProcessedChars = nIndex;
        }

        return validPackets;
    }

    protected abstract boolean validPacket(String packets, int nIndex);

    /**
     * Returns null for a null or empty list, else one response per packet in the same order,
     * logging each packet's hex dump first.
     */
    private final EIResponseNew[] convertValidPacketsToResponseObs(ArrayList validPackets) {
        EIResponseNew[] responses = null;
        if (null != validPackets && validPackets.size() > 0) {
            responses = new EIResponseNew[validPackets.size()];
            for (int i = 0; i < validPackets.size(); i++) {
                String sSingleValidPacket = (String) validPackets.get(i);
                Logger.logDiagnosticInfo("Voting", "sSingleValidPacket:\r\n" + getHexDump(sSingleValidPacket));
                EIResponseNew nResponse = makeResponseInstance(sSingleValidPacket);
                responses[i] = nResponse;
            }
        }
        return responses;
    }

    /**
     * Fills the response from the subclass extractors and attaches the battery level and pad
     * revision parsed from one byte of the packet.
     */
    protected EIResponseNew makeResponseInstance(String sSingleValidPacket) {
        EIResponseNew nResponse = new EIResponseNew(extractResponseData(sSingleValidPacket),
                extractPadSerialNumber(sSingleValidPacket), extractQuestionNumber(sSingleValidPacket),
                extractPadID(sSingleValidPacket), extractMode(sSingleValidPacket), useSerialNumberForGenericPadID());
        nResponse.addPadAttribute(extractBatteryLevelPadRev(sSingleValidPacket));

        return nResponse;
    }

    protected abstract String getHexDump(String packet);

    protected abstract boolean useSerialNumberForGenericPadID();

    protected abstract byte extractDirective(String packet);

    protected abstract boolean isJoinConfirmationSet(String packet);

    protected abstract byte extractMode(String packet);

    protected abstract int extractPadID(String packet);

    protected abstract int extractQuestionNumber(String packet);

    protected abstract String extractPadSerialNumber(String packet);

    protected abstract String extractResponseData(String packet);

    /**
     * startIndex plus nIndex is a character offset; the two characters there go through
     * ByteUtil.fromHexString and the first resulting byte is returned, so nIndex 4 gives the third
     * byte.
     */
    protected byte extractByte(String packet, int startIndex, int nIndex) {
        String subSingleValidPacket = packet.substring(nIndex + startIndex, nIndex + 2 + startIndex);
        byte[] temp = ByteUtil.fromHexString(subSingleValidPacket);
        return temp[0];
    }

    protected byte extractNibble(String packet, int startIndex, int nIndex) {
        String subSingleValidPacket = packet.substring(nIndex + startIndex, nIndex + 1 + startIndex);
        return ByteUtil.fromHexNibble(subSingleValidPacket.charAt(0));
    }

    protected BatteryLevelPadRevisionRF extractBatteryLevelPadRev(String packet) {
        byte batRevByte = extractBatteryLevelPadRevByte(packet);
        BatteryLevelPadRevisionRF batRev = new BatteryLevelPadRevisionRF();
        batRev.parseByte(batRevByte);
        return batRev;
    }

    protected abstract byte extractBatteryLevelPadRevByte(String packet);

    /**
     * Responses are added and drained under a lock on the list; getResponseArray returns null when
     * empty, otherwise copies in arrival order and clears, so each response is returned once.
     */
    static class PatchListener implements IResponseListener {

        private ArrayList responses = new ArrayList();

        public void onResponse(EIResponseNew response) {
            synchronized (responses) {
                responses.add(response);
            }
        }

        public EIResponseNew[] getResponseArray() {
            synchronized (responses) {
                if (responses.isEmpty()) {
                    return null;
                }
                EIResponseNew[] arr = new EIResponseNew[responses.size()];
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = (EIResponseNew) responses.get(i);
                }
                responses.clear();
                return arr;
            }
        }
    }
}
