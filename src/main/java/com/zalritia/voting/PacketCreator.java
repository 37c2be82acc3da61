/*
 * Base for turning buffered pad data into response objects: subclasses implement createPackets and
 * getPacketSize, record in m_nNumProcessedChars how many characters they consumed, and hand each
 * response to registered listeners in the order the listeners were added.
 */
package com.zalritia.voting;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class for converting raw pad data to one or more complete packets.
 */

abstract class PacketCreator {

    protected int m_nNumProcessedChars = 0;
    private ArrayList responseListeners = new ArrayList();

    public abstract EIResponseNew[] createPackets(StringBuffer buffer, int index);

    protected abstract int getPacketSize();

    protected void notifyListeners(EIResponseNew response) {
        Iterator listenerIterator = responseListeners.iterator();
        while (listenerIterator.hasNext()) {
            ((IResponseListener) listenerIterator.next()).onResponse(response);
        }
    }

    /**
     * A null listener is skipped rather than stored.
     */
    protected void addResponseListener(IResponseListener listener) {
        if (listener != null) {
            responseListeners.add(listener);
        }
    }

    protected boolean processPacket(String packet) {
        return false;
    }
}
