/*
 * Adapts an internal serial port object to IEISerialComm and turns its failure results (false,
 * null, -1 or a tri-state other than TRUE or FALSE) into VotingSerialIOException with the internal
 * exception message attached. Each call forwards to m_internalJSP, which is built from either a
 * Serialio config or a local port. open normally also starts the incoming-data listener, but
 * subclasses can call openWithoutStartingListener, which sets a flag around open so that the plain
 * open path is taken. Listener, log, port-name, close and open-state calls pass straight through
 * without checks.
 */
package com.zalritia.voting.comm;

public class JavaSerialPortWrapper implements IEISerialComm
{
        JavaSerialPortWrapperInternal m_internalJSP;
        /**
         * Read by open to choose its path; it is true only while openWithoutStartingListener is
         * running.
         */
        private boolean m_bOverrideStartListener = false;

        public JavaSerialPortWrapper(Serialio.SerialConfig serialPort)
        {
                m_internalJSP = new JavaSerialPortWrapperInternal(serialPort);
        }

        public JavaSerialPortWrapper(Serialio.SerialPortLocal serialPort)
        {
                m_internalJSP = new JavaSerialPortWrapperInternal(serialPort);
        }

        public int getPortNumber()
        {
                return m_internalJSP.getPortNumber();
        }

        public void setPortNumber(int port)
        {
                m_internalJSP.setPortNumber(port);
        }

        public int getSpaceUsedInRxBuffer()
        {
                return m_internalJSP.getSpaceUsedInRxBuffer();
        }

        public void open()
        {
                // Both paths report failure by returning false, which is turned into an exception
                // here instead of being returned.
                boolean bRet = (!m_bOverrideStartListener)//when override, use a different open
                        ? m_internalJSP.openAndStartListener()
                        : m_internalJSP.open();
                if (!bRet)
                {
                        throw getVotingSerialIOException("Could not open serial port.");
                }
        }

        //opens the port without starting the incoming-data listener
        protected void openWithoutStartingListener()
        {
                m_bOverrideStartListener = true;
                // The finally clears the flag even if open throws, so a failed open here does not
                // make later open calls skip the listener.
                try
                {
                        open();
                }
                finally
                {
                        m_bOverrideStartListener = false;
                }
        }


        public boolean close()
        {
                // Unlike the other operations, close reports failure through its return value
                // instead of an exception.
                return m_internalJSP.close();
        }

        public byte readByte()
        {
                SignedByte sb = m_internalJSP.readByte();
                // A null SignedByte is the internal signal that the read failed.
                if (sb == null)
                {
                        throw getVotingSerialIOException("Exception reading next byte.");
                }
                else
                {
                        // The cast to byte keeps only the low 8 bits of the value.
                        return (byte) sb.getValue();
                }
        }

        private VotingSerialIOException getVotingSerialIOException(String sContext)
        {
                // A null context becomes empty, so the message starts with the internal part
                // instead of "null"; for example, "Could not open serial port. Internal exception
                // message: <text>".
                if (sContext == null)
                        sContext = "";
                VotingSerialIOException vsioe = new VotingSerialIOException(sContext
                                + " Internal exception message: <"
                                + m_internalJSP.getExceptionMessage() + ">");
                return vsioe;
        }

        public void writeBytes(byte[] arrBytes)
        {
                // Each byte is wrapped in its own SignedByte in the same order, so an empty array
                // writes nothing and a null array throws NullPointerException at length.
                SignedByte[] arrCommSignedBytes = new SignedByte[arrBytes.length];
                for (int i = 0; i < arrBytes.length; i++)
                {
                        byte aByte = arrBytes[i];
                        arrCommSignedBytes[i] = new SignedByte(aByte);
                }
                if (!m_internalJSP.writeBytes(arrCommSignedBytes))
                {
                        throw getVotingSerialIOException("Exception writing bytes.");
                }
        }

        public void addOnIncomingDataListener(IIncomingDataListener listener)
        {
                m_internalJSP.addOnIncomingDataListener(listener);
        }

        public void removeOnIncomingDataListener(IIncomingDataListener listener)
        {
                m_internalJSP.removeOnIncomingDataListener(listener);
        }

        public void setRTSEnable(boolean bOn)
        {
                if (!m_internalJSP.setRTSEnable(bOn))
                {
                        throw getVotingSerialIOException("Exception setting RTS.");
                }
        }

        public void setDTR(boolean bOn)
        {
                if (!m_internalJSP.setDTR(bOn))
                {
                        throw getVotingSerialIOException("Exception setting DTR.");
                }
        }

        public boolean sigDTR()
        {
                TriState state = m_internalJSP.sigDTR();
                // Any other state, null included, means the internal query failed, so it throws.
                if (state == TriState.TRUE) return true;
                else if (state == TriState.FALSE) return false;
                else throw getVotingSerialIOException("Exception getting DTR.");
        }

        public boolean isPortOpen()
        {
                return m_internalJSP.isPortOpen();
        }

        public int getTimeoutTx()
        {
                int nTimeout = m_internalJSP.getTimeoutTx();
                // -1 is the internal failure value; any other number, zero included, is returned
                // as it is.
                if (nTimeout == -1)
                {
                        throw getVotingSerialIOException("Exception getting timeout TX.");
                }
                else
                {
                        return nTimeout;
                }
        }

        public void setTimeoutTx(int nTime)
        {
                if (!m_internalJSP.setTimeoutTx(nTime))
                {
                        throw getVotingSerialIOException("Exception setting timeout TX.");
                }
        }

        public void setOnLogListener(ILogListener lis)
        {
                m_internalJSP.setOnLogListener(lis);
        }

        public void clearOnLogListener()
        {
                m_internalJSP.clearOnLogListener();
        }

        public ILogListener getOnLogListener()
        {
                return m_internalJSP.getOnLogListener();
        }

        public boolean getRTSCTSHandshake()
        {
                return m_internalJSP.getRTSCTSHandshake();
        }

        /**
         * Takes no argument and throws if the internal call returns false.
         */
        public void setRTSCTSHandshake()
        {
                if (!m_internalJSP.setRTSCTSHandshake())
                {
                        throw getVotingSerialIOException("Exception setting RTS/CTS handshake.");
                }
        }

        public String getPortName()
        {
                return m_internalJSP.getPortName();
        }

        public void setPortName(String portName)
        {
                m_internalJSP.setPortName(portName);
        }
}
