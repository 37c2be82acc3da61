/*
 * Carries a channel number with joined and to-join counts for a join event, plus a response that
 * starts null and is set afterwards through setResponse.
 */
package com.zalritia.voting;

public class OnJoinEventData {

    private int m_nChannelNumber;
    private int m_nJoinedTotal;
    private int m_nTotalJoining;

    private EIResponseNew m_response;

    public OnJoinEventData(int channelNumber, int totalJoined, int totalToJoin) {
        m_nChannelNumber = channelNumber;
        m_nJoinedTotal = totalJoined;
        m_nTotalJoining = totalToJoin;
    }

    public int getChannelNumber() {
        return m_nChannelNumber;
    }

    public int getJoinedTotal() {
        return m_nJoinedTotal;
    }

    public int getTotalJoining() {
        return m_nTotalJoining;
    }

    /**
     * The three ints compare by value but the response by reference, so two events holding
     * different but equal response objects are not equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof OnJoinEventData) {
            OnJoinEventData data = (OnJoinEventData) obj;
            return  ((m_nChannelNumber == data.getChannelNumber())   &&
                     (m_nJoinedTotal   == data.getJoinedTotal())     &&
                     (m_nTotalJoining  == data.getTotalJoining())    &&
                     (m_response       == data.getResponse()));
        }
        return false;
    }

    public EIResponseNew getResponse() {
        return m_response;
    }

    public void setResponse(EIResponseNew response) {
        this.m_response = response;
    }

    /**
     * Copies the ints and shares the same response object, so the copy is equal to the original
     * under equals.
     */
    public OnJoinEventData dup() {
        OnJoinEventData data = new OnJoinEventData(m_nChannelNumber, m_nJoinedTotal, m_nTotalJoining);
        data.setResponse(m_response);
        return data;
    }
}
