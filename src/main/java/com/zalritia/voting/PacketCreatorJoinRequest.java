/*
 * Recognizes join request packets in the HE multi-character stream and passes each accepted one to
 * join request listeners instead of producing vote responses. processPacket validates the packet,
 * builds a JoinRequest from its serial number and group address, and forwards it only when its
 * channel equals the receiver's base channel.
 */
package com.zalritia.voting;

import java.util.ArrayList;
import java.util.Iterator;

class PacketCreatorJoinRequest extends PacketCreatorMultiCharHE {

    private ArrayList joinRequestListeners = new ArrayList();

    /**
     * Removes any validators registered by the parent constructor, leaving just the join request
     * validator, keyed to directive 0x0B.
     */
    PacketCreatorJoinRequest() {
        clearValidators();
        addValidator(new JoinRequestPacketValidator());
    }

    protected class JoinRequestPacketValidator extends PacketCreatorMultiChar.PacketValidator {
        protected byte getDirective() {
            return (byte) 0x0B;
        }

        protected boolean packetIsValid() {
            return true;
        }
    }

    private JoinRequest makeJoinRequestInstance(String sSingleValidPacket) {
        String deviceId = extractPadSerialNumber(sSingleValidPacket);
        int group = extractPadAddressInGroup(sSingleValidPacket);
        if (group == 0xFF) {
            group = 0; // 0xFF is treated as group 0
        }
        JoinRequest jr = new JoinRequest(deviceId, group);
        return jr;
    }

    /**
     * Returns true for every valid packet even when the request is denied, and false only when
     * validation fails; a channel of 0 or below is always denied.
     */
    protected boolean processPacket(String packet) {
        if (validPacket(packet, 0)) {
            Logger.logDiagnosticInfo("JoinRequest", "packet:\r\n" + getHexDump(packet));
            JoinRequest jr = makeJoinRequestInstance(packet);

            int channelNumber = ReceiverServices.getReceiverSettings().getBaseChannel();
            if (jr.getChannelNumber() > 0 && jr.getChannelNumber() == channelNumber) {
                notifyJoinRequestListeners(jr);
            } else {
                Logger.logDiagnosticInfo("JoinRequest", "Denying request. No channel or channel doesn't match: <"
                        + jr.getChannelNumber() + ">");
            }
            return true;
        }
        return false;
    }

    protected void notifyJoinRequestListeners(JoinRequest jr) {
        Iterator listenerIterator = joinRequestListeners.iterator();
        while (listenerIterator.hasNext()) {
            ((IJoinRequestListener) listenerIterator.next()).onRequest(jr);
        }
    }

    protected void addJoinRequestListener(IJoinRequestListener listener) {
        if (listener != null) {
            joinRequestListeners.add(listener);
        }
    }
}
