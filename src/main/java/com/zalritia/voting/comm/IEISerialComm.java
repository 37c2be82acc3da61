package com.zalritia.voting.comm;

/**
 * IEISerialComm is a specification of what the UI and the Library would like from <br>
 * any serial communications system. <br>
 * <p/>
 */
public interface IEISerialComm
{
        public int getPortNumber();

        public void setPortNumber(int portNumber);

        public int getSpaceUsedInRxBuffer();

        //open throws on failure; close reports success with a boolean
        public void open();

        public boolean close();

        public byte readByte();

        public void writeBytes(byte[] packet);

        public void addOnIncomingDataListener(IIncomingDataListener listener);

        public void removeOnIncomingDataListener(IIncomingDataListener listener);

        public void setRTSEnable(boolean bOn);

        public void setDTR(boolean bOn);

        public boolean sigDTR();

        public boolean isPortOpen();

        public int getTimeoutTx();

        public void setTimeoutTx(int nTime);

        //for logging
        public void setOnLogListener(ILogListener listener);

        /**
         * This returns the current log listener, or null. <br>
         * You can preserve the existing log listener before you set your own.
         *
         * @return the ILogListener currently in use, or NULL if none
         */
        public ILogListener getOnLogListener();

        public void clearOnLogListener();

        public boolean getRTSCTSHandshake();

        public void setRTSCTSHandshake();

        public String getPortName();

        public void setPortName(String portName);
}
