package com.zalritia.voting;

import com.zalritia.voting.comm.IEISerialComm;
import com.zalritia.voting.comm.IIncomingDataListener;
import com.zalritia.voting.comm.OpenPortFailException;
import com.zalritia.voting.comm.VotingSerialIOException;

/**
 * Comm control <=> GUI glue for the Kenka receiver.
 */
public class EIKenkaCommCtrl  extends ReceiverComm implements IIncomingDataListener
{
        private int m_nIsReceiverSendingUpper = -1;


        private long m_lTimeOfLastProcessedPacket = 0;

        /** object that knows how to decode input from the pad */
        private ResponseBufferNew m_responseBuffer = null;

        /** run time mode, pad id or serial number mode */
        private int m_mode;
        private boolean m_bEventOccurred;
        private boolean m_bDetectionSuccessful = true;
        
		/**
		 * member var added to support pad->address mapping
		 */
		private PadIDAddressPair m_arrPadIdAddressPairs[] = null;

        // filters out repeated responses that arrive within the timeout
        private EIResponseDupFilter m_dupFilter = 
        	new EIResponseDupFilter(250);

	    private boolean m_bDetectionComplete = false;


        /**
         * ctor
         * @param iesc a pointer to the initialized serial port control class
         */
        public EIKenkaCommCtrl(IEISerialComm iesc)
        {
                if(null != iesc)
                {
                        m_commCtrl = iesc;
                }
                else
                {
                        throw new IllegalArgumentException("ctrl parameter"
                        + " was illegally null");
                }

                // default to pad id mode
                setUsingSerialNumberedPads(false);
        }


        public void setUsingSerialNumberedPads(boolean bUsingSerialNumberedPads)
        {
            if(false == bUsingSerialNumberedPads)
            {
            	m_responseBuffer = new ResponseBufferNew(new PacketCreatorPadID(),true);
                m_mode = 80;
            }
            else
            {
            	PacketCreatorSerialNum pcsn = new PacketCreatorSerialNum();
            	// pad id address pairs for pad serial number mode
        		pcsn.setPadIDAddressPairs(m_arrPadIdAddressPairs);
            	m_responseBuffer = new ResponseBufferNew(pcsn,true);

                m_mode = 81;
            }
        }
        
        
        // set a different set of pad id address pairs.
        public void setPadIDAddressPairs(
			PadIDAddressPair arrPadIdAddressPairs[]
			)
        {
			m_arrPadIdAddressPairs = arrPadIdAddressPairs;
		}




        /**
         * Read all data currently available in the receive buffer.
         *
         * @return the received bytes as a string
         */
        public String handleInput()
        {
        	
        	String sTemp = "";
        	int nLength = m_commCtrl.getSpaceUsedInRxBuffer();
        	
        	byte bytes[] = new byte[nLength];
        	for ( int i=0; i < nLength ; i++ )
        	{
        		byte by = m_commCtrl.readByte();
        		bytes[i] = by;
        	}
        	sTemp = new String(bytes);
        	return sTemp;
        }
        
        
        

        /**
         * setup for communcations.
         */
        public void openCommPort() throws OpenPortFailException
        {
            if(null == m_commCtrl)
            {
                throw new VotingRuntimeException("Unexpected exception:"
                + " m_commCtrl is null");
			}
			else
			{
				Logger.logDiagnosticInfo(
					"Voting", 
					"In open serial port method - m_commCtrl not null"
					);
            }

			String sCommPort = 
				ReceiverServices.getReceiverSettings().getPortName();
			
			// is a port open that differs from the 
			// comm port the model should be using
			boolean bOpenPortDiffers = 
				m_commCtrl.isPortOpen()
				&&
				!m_commCtrl.getPortName().equalsIgnoreCase( sCommPort );
			
			if( bOpenPortDiffers )
			{
				m_commCtrl.close();
			}

			// not opened?
			boolean bPortIsNotOpen = !m_commCtrl.isPortOpen();
        	if( bPortIsNotOpen )
            {
                m_commCtrl.setPortName(sCommPort);

				Logger.logDiagnosticInfo(
					"Voting", 
					"Attempting to open serial port "
					+
					sCommPort
					);

                try
                {
                    m_commCtrl.open();
                }
                catch (VotingSerialIOException e)
                {
					throw new OpenPortFailException(
						e, 
						"Attempt to open serial port "
						+
						sCommPort
						+ 
						" threw an exception"
						);
                }
				onCommOpen();
            }
        }



		protected void onCommOpen()
		{
			super.onCommOpen();
			
            m_commCtrl.setDTR(true);
            m_commCtrl.setRTSEnable(true);
            
            m_commCtrl.addOnIncomingDataListener(this);
		}
		
        /**
         * close the port if it is open.
         */
        public void closeCommPort()
        {
    		if( m_commCtrl.isPortOpen())
            {
                m_commCtrl.close();
            }
        }


        public void reset()
        {
                // empty the cache
                m_responseBuffer.clear();
        }

        public boolean startVoting(IVoteClient client)
		throws 
		OpenPortFailException, 
		InterruptionOfReceiverDetectionException
        {
                boolean bUsingSerialNumberedPads = false;

                // are we detecting a receiver right now?
                if(currentlyDetectingReceiver() == true)
                {
					throw new InterruptionOfReceiverDetectionException();
                }
				
				// supports the id->address map feature
				m_arrPadIdAddressPairs = client.getPadIDAddressPairs();

                bUsingSerialNumberedPads = client.getUsingSerialNumberedPads();
				setUsingSerialNumberedPads(bUsingSerialNumberedPads);

                // clear the cache
                reset();

                // get a handle to the comm port
                String sCommPort = 
					ReceiverServices.getReceiverSettings().getPortName();

				if( m_commCtrl.isPortOpen() )
				{
					m_commCtrl.close();
				}
				
				m_commCtrl.setPortName(sCommPort);

				// open and listen
				openCommPort();
                m_commCtrl.addOnIncomingDataListener(this);
				
                return true;

        }



        /**
         * stop voting, close the port, and stop listening
         *
         */
        public void stopVoting()
        {
            closeCommPort();
        }



        /**
         * make sure we stop listening
         */
        private void removeOnComEvent()
        {
			m_commCtrl.removeOnIncomingDataListener(this);
        }




        /**
         * Is the pad currently voting? true while the port is open.
         *
         * @return whether the port is open
         */
        public boolean isVoting()
        {
                return m_commCtrl.isPortOpen();
        }


        /**
        * get run time mode
        *
        * return mode, pad id or serial number mode
        */
        public int getMode()
        {
                return m_mode;
        }


		public void onIncomingData()
		{
				onComm();
		}


        /**
         * Read the input data and either pass it to the detection processor
         * or process it as responses.
         */
        public void onComm()
        {
                try
                {
						// read the bytes
        				String sReceivedData = handleInput();

						Logger.logDiagnosticInfo("Voting", 
								"onComm event. Raw input: "
								+ IRPacketUtil.decorateCRLF( sReceivedData )
								);

						m_bEventOccurred = true;

						if ( ( getCurrentProcessor() != null ) && ( !getCurrentProcessor().isFinished() ) )
						{
							
							Logger.logDiagnosticInfo(
								"Voting", 
								"Receiver Detection"
								);

							Logger.logDiagnosticInfo(
								"Voting", 
								"Data: "
								+
								sReceivedData
								);
							
							getCurrentProcessor().processInput(sReceivedData);

							m_bDetectionSuccessful = true;

							Logger.logDiagnosticInfo(
								"Voting", 
								"Detection complete"
								);
						}
						// normal business rules
						else
						{
							if ( (null != sReceivedData) && (sReceivedData.length() > 0) )
							{
									doDefaultResponseProcessing(sReceivedData);
							}
					}

			}
			catch ( RuntimeException e )
			{
				m_receiverEventMgr.notifyClientsOfResponseError(e);
			}
        }

        protected void doDefaultResponseProcessing(String sReceivedData)
        {
                EIResponseNew rn[] = m_responseBuffer.processResponse(sReceivedData);

						EIResponseList list = new EIResponseList( rn );
						
						if ( !list.isEmpty() )
						{
							Logger.logDiagnosticInfo(
								"Voting", 
								"onComm event. Number of response objects: "
								+
								list.getLength()
								);


                            injectPadIDs(list.getResponseArray());
							// This just filters out duplicates	
							removeDuplicateResponses(list);

							m_receiverEventMgr.notifyClientsOfVote(
								list.getResponseArray()
								);

						}
						else
						{
							Logger.logDiagnosticInfo(
								"Voting", 
								"onComm event. Null response objects."
								);
						}
		}
                
                
        private void removeDuplicateResponses(EIResponseList list)
        {
			for ( int i = 0; i <= list.getLength() - 1; i++ )
			{
				EIResponseNew resp = list.getResponseAtIndex(i);
				boolean bDup = m_dupFilter.isResponseDuplicate(resp);
				if ( bDup )
				{
					list.removeResponseAtIndex(i);
					i--;
				}
			}
        }


		/**
		 * array of EIResponse values to inject the PadID values too.  If we
		 * have pad id address pairs set then we'll inject, else no op.
		 */
        protected void injectPadIDs(EIResponseNew arrEIResponse[])
        {    
			int i;
			
			if( m_arrPadIdAddressPairs == null )
			{
				return;
			}

			for( i=0; i<arrEIResponse.length; i++ )
			{
				EIResponseNew resp = arrEIResponse[i];
				String sSerial = resp.getPadSerialNumber();
				
				// search to see if we have this as a pair
				for( int j=0; j < m_arrPadIdAddressPairs.length; j++ )
				{
					PadIDAddressPair pair = m_arrPadIdAddressPairs[j];
					
					// need a match to one of the pairings
					if ( pair.getPadIDAsString().equalsIgnoreCase( sSerial ) )
					{
						// found a match
						resp.setPadID(pair.getPadAddress());
						if( Logger.diagnosticLoggingEnabled() )
						{
							Logger.logDiagnosticInfo( 
								"Voting", 
								"injecting PadID"
								);
							Logger.logDiagnosticInfo( 
								"Voting", 
								resp.dump()
								);
						}
						break;
						
					}
				}
			}
        }




        /**
        write data to this port.
        @param sData String
        */
        public void setOutput(String sData)
        {
                Logger.logDiagnosticInfo(
					"Voting", 
					"Transmitting bytes: "
					+ 
					sData
					);

                byte bytes[] = sData.getBytes();

                m_commCtrl.writeBytes(bytes);
        }






        /**
         * attempt to detect the K12R on the specified port.
         *
         * @param nPort number associated with the desired com port.
         * @return ReceiverTypes value representing the type of receiver detected
         */
        public ReceiverTypes detectReceiver(int nPort)
        {
        	return detectReceiver("COM" + nPort);
        }





       /*
        * Condensed version of the K12R detection algorithm since only one
        * retry needs to be attempted.
        *
        * @return null if detection was not successful, ReceiverTypes.INFRARED if successful.
        */
	    public synchronized ReceiverTypes detectReceiver(String sPort)
        {
        	boolean bDetectionSuccessful = false;
	        ReceiverDataProcessor _detectionProcessor = null; 

			try
			{
					ReceiverServices.getReceiverSettings().setCommPort(sPort, false);

					_detectionProcessor = requestToUsePort(KenkaReceiverDetectionProcessor.class);

					if(null != _detectionProcessor)
					{
							if(m_commCtrl.isPortOpen())
							{
									if(!m_commCtrl.getPortName().equalsIgnoreCase(sPort))
									{
											m_commCtrl.close();
											m_commCtrl.setPortName(sPort);
											openCommPort();
									}
							}
							// open a new port
							else
							{
									m_commCtrl.setPortName(sPort);
									openCommPort();
							}


							openCommPort();

							Logger.logDiagnosticInfo(
								"Voting", 
								"setRTSEnable(false)"
								);

							m_commCtrl.setRTSEnable(false);

							wait(1000);	// wait a second for a call back

							bDetectionSuccessful = _detectionProcessor.isFinished();
							Logger.logDiagnosticInfo(
								"Voting", 
								"Detection Success: "
								+
								String.valueOf(bDetectionSuccessful)
								);
							
							// returned successful
							if(true == bDetectionSuccessful)
							{
									Logger.logDiagnosticInfo(
										"Voting", 
										"setRTSEnable(true)"
										);
									m_commCtrl.setRTSEnable(true);

									Logger.logDiagnosticInfo(
										"Voting", 
										"transmitting key to be encrypted"
										);
									ReceiverServices.transmitEncryptionKeyToReceiver();
									Logger.logDiagnosticInfo(
										"Voting", 
										"Return from transmitting key to be encrypted"
										);
							}
					}
			}// try
			catch(InterruptedException e)
			{
					Logger.logExceptionInfo(
						e, 
						" the Kenka Receiver could not be detected: threading issuse"
						);
			}
			catch(Exception e)
			{
					Logger.logExceptionInfo(
						e, 
						"the Kenka Receiver could not be detected."
						);
			}
			finally
			{
					try
					{

							// finish the process
							if(_detectionProcessor != null)
							{	
									_detectionProcessor.finish();
							}

							// make sure that RTS is enabled
							m_commCtrl.setRTSEnable(true);

							if(m_commCtrl.isPortOpen())
							{	
									closeCommPort();
							}
					}
					catch(RuntimeException e)
					{
							Logger.logExceptionInfo(
								e, 
								"could not close serial port in finally of detectReceiver()"
								);
					}
			}

			if(bDetectionSuccessful)
			{
					return ReceiverTypes.INFRARED;
			}
			else
			{
					return null;
			}
        }




        /**
         * version information is not available for this receiver.
         */
        public ReceiverVersion getReceiverVersion()
        {
                return null;
        }


        public int getMaxPadsSupported()
        {
                throw new VotingRuntimeException("Max pads supported is not " +
                        "implemented in this class, this method should not be" +
                        " called for infrared gear at the time this method was" +
                        " implemented.");
        }

        
 
               
        /**
         * wait for the voting process to end or the timeout period
         *
         * @return true if waiting is complete successfully
         */
	    public boolean waitForVotingToStop(int nTimeout)
        {
                Logger.logDiagnosticInfo(
					"Voting", 
					"Waiting for port to close. Timeout: " 
					+ nTimeout
					);
                return waitForPortToClose(nTimeout);

        }
		
		
		protected static class KenkaReceiverDetectionProcessor extends ReceiverDetectionProcessor
		{
				public boolean responseConfirmsReceiverDetection(String data) 
				{
					// any response counts as detection
					boolean bDetectionSuccess = true;
					Logger.logDiagnosticInfo("Voting", "Receiver Found");
					return bDetectionSuccess;
				}

		}

}
