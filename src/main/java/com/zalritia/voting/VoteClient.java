/*
 * Holds the settings that IVoteClient exposes (number of questions, highest pad ID, pad-clearing
 * flags, alpha mode, delivery mode, correct answer and serial-numbered pad pairs) and forwards
 * vote results and response errors to the listener given at construction. Setters store their
 * values as given, with no range or null checks and no synchronization.
 */
package com.zalritia.voting;

public class VoteClient implements IVoteClient
{
        /**
         * onVote and onResponseError call this listener directly, so a null listener makes both
         * throw NullPointerException.
         */
        private IVoteListener m_listener;
        /**
         * Zero until setNumberQuestions is called.
         */
        private short m_numberQuestions;
        /**
         * Starts at 1, and setMaxPadID accepts any value, zero or negative included.
         */
        private int m_maxPadID = 1;
        /**
         * Both clearing flags start out false.
         */
        private boolean m_clearPadsOnStopVoting;
        private boolean m_clearPadsOnPadPowerOff;
        /**
         * Alpha mode is on by default.
         */
        private boolean m_alphaMode = true;
        /**
         * TMA delivery is the default.
         */
        private EIReceiverDeliveryMode m_receiverDeliveryMode = EIReceiverDeliveryMode.TMA;
        /**
         * Empty until set, and setCorrectAnswer may store null.
         */
        private String m_correctAnswer = "";
        /**
         * False by default, so the pad pairs below are off until this is set.
         */
        private boolean m_usingSerialNumberedPads;
        /**
         * Null until setPadIDAddressPairs is called; the array is kept and returned by reference,
         * so the caller's later changes to its elements show through.
         */
        private PadIDAddressPair[] m_padIDAddressPairs;

        public VoteClient(IVoteListener listener)
        {
                m_listener = listener;
        }

        public PadIDAddressPair[] getPadIDAddressPairs()
        {
                return m_padIDAddressPairs;
        }

        public boolean getUsingSerialNumberedPads()
        {
                return m_usingSerialNumberedPads;
        }

        public String getCorrectAnswer()
        {
                return m_correctAnswer;
        }

        public EIReceiverDeliveryMode getDeliveryMode()
        {
                return m_receiverDeliveryMode;
        }

        public boolean getAlphaMode()
        {
                return m_alphaMode;
        }

        public boolean getClearPadsOnPadPowerOff()
        {
                return m_clearPadsOnPadPowerOff;
        }

        public boolean getClearPadsOnStopVoting()
        {
                return m_clearPadsOnStopVoting;
        }

        public int getMaxPadID()
        {
                return m_maxPadID;
        }

        public short getNumberQuestions()
        {
                return m_numberQuestions;
        }

        public void onResponseError(Exception e)
        {
                m_listener.onResponseError(e);
        }

        public void onVote(EIResponseNew[] eirns)
        {
                m_listener.onVote(eirns);
        }

        public void setAlphaMode(boolean alphaMode)
        {
                m_alphaMode = alphaMode;
        }

        public void setClearPadsOnPadPowerOff(boolean clearPadsOnPadPowerOff)
        {
                m_clearPadsOnPadPowerOff = clearPadsOnPadPowerOff;
        }

        public void setClearPadsOnStopVoting(boolean clearPadsOnStopVoting)
        {
                m_clearPadsOnStopVoting = clearPadsOnStopVoting;
        }

        public void setCorrectAnswer(String correctAnswer)
        {
                m_correctAnswer = correctAnswer;
        }

        public void setMaxPadID(int maxPadID)
        {
                m_maxPadID = maxPadID;
        }

        public void setNumberQuestions(short numberQuestions)
        {
                m_numberQuestions = numberQuestions;
        }

        public void setPadIDAddressPairs(PadIDAddressPair[] padIDAddressPairs)
        {
                m_padIDAddressPairs = padIDAddressPairs;
        }

        public void setDeliveryMode(EIReceiverDeliveryMode deliveryMode)
        {
                m_receiverDeliveryMode = deliveryMode;
        }

        public void setUsingSerialNumberedPads(boolean usingSerialNumberedPads)
        {
                m_usingSerialNumberedPads = usingSerialNumberedPads;
        }
}
