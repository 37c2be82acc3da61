/*
 * Manages one shared receiver connection and routes join, voting, port probing, pad configuration
 * and encryption commands to it. Every operation first calls instance(), which creates the
 * connection from the current settings' receiver type and replaces it whenever that type changes.
 * Features are used only when the connection implements the matching interface
 * (IReceiverJoinServices, IFleetwoodConfig, EIKenkaCommCtrl); otherwise the call does nothing. The
 * settings object is shared static state and must be non-null before any method reaches
 * instance(). The nested EncryptionServices builds key commands and keeps the current key index.
 */
package com.zalritia.voting;

import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import com.zalritia.voting.comm.JavaSerialPortWrapper;
import com.zalritia.voting.comm.OpenPortFailException;
import com.zalritia.voting.comm.ReceiverCommException;
import com.zalritia.voting.comm.VotingSerialIOException;

import java.io.IOException;
import java.util.ArrayList;

/**Services relating to receivers.*/
public class ReceiverServices {
	/**
	 * Current connection; set lazily by instance() or directly by overrideReceiverComm.
	 */
	private static ReceiverComm m_receiverComm = null;
	private static IReceiverSettings m_receiverSettings = new ReceiverSettings();
	/**
	 * Receiver type the current connection was built for; instance() compares it with the settings
	 * to decide whether to rebuild.
	 */
	private static ReceiverTypes m_receiverType = null;

	    public static void setReceiverSettings(IReceiverSettings settings) {
        m_receiverSettings = settings;
    }

	    public static IReceiverSettings getReceiverSettings() {
        return m_receiverSettings;
    }

	    /**getInstance returns the current static instance, if it exists, without changing it.*/
    public static ReceiverComm getInstance() {
		return m_receiverComm;
	}
	
	/**
	 * Rebuilds the connection on first use or when the settings report a different type, e.g.
	 * INFRARED cached but settings now say another type, so the old connection is discarded. If
	 * the factory returns null, m_receiverComm stays null and is rebuilt on the next call.
	 */
	protected static ReceiverComm instance() {
	    ReceiverTypes newReceiverType = m_receiverSettings.getReceiverType();
        if (m_receiverComm == null || m_receiverType != newReceiverType) {
            m_receiverType = newReceiverType;
    		m_receiverComm = ReceiverCommFactory.create(m_receiverType);
            if (m_receiverComm != null) {
                Logger.logDiagnosticInfo("ReceiverServices", "ReceiverServices, created new ReceiverComm instance: " + m_receiverComm.getClass().getName());
            }
    	}
        return m_receiverComm;
    }

	/**
	 * Clears both fields, so setReceiverSettings must supply settings again before any method that
	 * calls instance().
	 */
	protected static void killInstance() {
		m_receiverComm = null;
		m_receiverSettings = null;
	}
	
    /**
     * An injected connection survives the next instance() call only while m_receiverType still
     * equals the settings' type.
     */
    public static void overrideReceiverComm(ReceiverComm instance) {
        m_receiverComm = instance;
    }

    /**
     * Setting a type that differs from the settings makes the next instance() call replace the
     * current connection.
     */
    public static void overrideReceiverType(ReceiverTypes newType) {
        m_receiverType = newType;
    }

	/**enableJoin starts a join operation. 
	 * @throws ReceiverCommException */
	public static void enableJoin(IJoinClient joinClient)
	throws ReceiverCommException {
	    // If receiver detection interrupts the start, the settings object decides the outcome;
	    // ReceiverSettings throws a RuntimeException there.
	    try {
    		if (instance() instanceof IReceiverJoinServices) {
    			instance().openCommPort();
                Logger.logDiagnosticInfo("ReceiverServices", "enableJoin called. joinClient class: " + joinClient.getClass().getName());
                // The client is registered as a join observer before joining is enabled on the
                // receiver, so it is already listening when join events arrive.
                ReceiverServices.addOnJoinEvent(joinClient);	                
                ((IReceiverJoinServices) instance()).enableJoin(joinClient);
    		} else {
    			Logger.logDiagnosticInfo("ReceiverServices", "enableJoin called, but instance does not implement IReceiverJoinServices");
    		}
	    } catch (InterruptionOfReceiverDetectionException e) {
            m_receiverSettings.onReceiverDetectionInProcess();
	    }
    }

	/**disableJoin stops a join operation*/
	public static void disableJoin(IJoinClient joinClient) {
		Logger.logDiagnosticInfo("ReceiverServices", "disableJoin called.");
		if (instance() instanceof IReceiverJoinServices) {
		    ReceiverServices.removeOnJoinEvent(joinClient);
            // Joining is switched off on the receiver only after the last client is removed, so
            // several clients can share one join session.
            if (!((IReceiverJoinServices) instance()).hasJoinClients()) {
                ((IReceiverJoinServices) instance()).disableJoin();
            }
		}
    }

	public static void addOnJoinEvent(IJoinObserver pObserver) {
	    if (instance() instanceof IReceiverJoinServices) {
            Logger.logDiagnosticInfo("ReceiverServices", "Adding join observer: " + pObserver);
            IReceiverJoinServices instanceNew = (IReceiverJoinServices) instance();
            instanceNew.addOnJoinEvent(pObserver);
            // An observer added while joins are already running gets the join-started notification
            // through ReceiverEventMgr, as it would have at the start.
            if (instanceNew.areJoinsActive()) {
                ReceiverEventMgr.instance().notifyClientsOfJoinStarted();
            }
	    }
    }

	public static void removeOnJoinEvent(IJoinObserver pObserver){
	    // A null observer is ignored rather than passed on.
	    if ((instance() instanceof IReceiverJoinServices) && (pObserver != null)) {
            Logger.logDiagnosticInfo("ReceiverServices", "Removing join observer: " + pObserver);
            ((IReceiverJoinServices) instance()).removeOnJoinEvent(pObserver);
	    }
    }

    /**
     * Opens the port, then enables voting; returns false when receiver detection interrupts and
     * the settings' handler returns normally.
     */
    public static boolean enableVoting(IVoteClient client) throws ReceiverCommException {
        boolean newShouldSend = false;
        try {
            instance().openCommPort();
            Logger.logDiagnosticInfo("ReceiverServices", "enableVoting called. voteClient class: " + client.getClass().getName());
            newShouldSend = instance().enableVoting(client);
        } catch (InterruptionOfReceiverDetectionException e) {
            m_receiverSettings.onReceiverDetectionInProcess();
        }
        return newShouldSend;
    }

    public static void disableVoting(IVoteClient client) {
        Logger.logDiagnosticInfo("ReceiverServices", "disableVoting called. voteClient class: " + client.getClass().getName());
        instance().disableVoting(client);
    }

    
    /**
     * Gets the available COM ports.
     * @return The available COM ports in an ArrayList
     */
    public static ArrayList getAvailablePorts() {
        String[] ports;
        try {
            // A failure to list ports becomes an unchecked RuntimeException carrying the original
            // message.
            ports = SerialPortLocal.getPortList();
        } catch (IOException e) {
            throw new RuntimeException("IOException occurred trying to enumerate ports. Message: <" + e.getLocalizedMessage() + ">");
        }
        SerialConfig sConfig = new SerialConfig();
        // One wrapper is reused for every port; only its name changes between probes.
        JavaSerialPortWrapper testPort = new JavaSerialPortWrapper(sConfig);
        ArrayList availablePorts = new ArrayList();
        for (int i = 0; i < ports.length; i++) {
            String currentPort = ports[i];
            String availableMsg = "not available";
            testPort.setPortName(currentPort);
            try {
                // A port counts as available only if it opens. The finally block closes it whether
                // or not open succeeded, so it never stays held.
                testPort.open();
                availablePorts.add(currentPort);
                availableMsg = "available";
            } catch (VotingSerialIOException e) {
                // port was not available
            } finally {
                testPort.close();
            }
            Logger.logDiagnosticInfo("ReceiverServices", "Port " + currentPort + " " + availableMsg);
        }
        
        return availablePorts;
    }
    
    /**
     * Gets the available COM ports.
     * @return The available COM ports in an integer array.
     */
    public static int[] getAvailableComPorts() {
        // Converts each available port name to its Windows port number, keeping the order, e.g.
        // ["COM1","COM4"] becomes [1,4].
        ArrayList availablePorts = getAvailablePorts();
        int[] availableComPorts = new int[availablePorts.size()];
        for (int i = 0; i < availablePorts.size(); i++) {
            String currentPort = (String) availablePorts.get(i);
            SerialPortName currentPortName = new SerialPortName(currentPort);
            availableComPorts[i] = currentPortName.getWindowsPortNumber();
        }
        return availableComPorts;
    }

	public static void powerDown() throws ReceiverCommException {
		// instance() has just stored the connection in m_receiverComm, so the cast works on the
		// same object. The three methods that follow use the same pattern.
		if (instance() instanceof IFleetwoodConfig) {
			((IFleetwoodConfig) m_receiverComm).powerDown();
		}
	}

	public static void resetKeypads() {
		if (instance() instanceof IFleetwoodConfig) {
			((IFleetwoodConfig) m_receiverComm).resetKeypads();
		}
	}

	public static void diagnosticMode(boolean diagnosticMode) throws ReceiverCommException {
		if (instance() instanceof IFleetwoodConfig) {
			((IFleetwoodConfig) m_receiverComm).diagnosticMode(diagnosticMode);
		}
	}

	public static void configureReceiver() throws ReceiverCommException {
		if (instance() instanceof IFleetwoodConfig) {
			((IFleetwoodConfig) m_receiverComm).configureReceiver();
		}
	}

	public static int getCurrentEncryptionKey() {
		return ReceiverServices.EncryptionServices.getCurrentEncryptionKeyIndex();
	}

	/**Sends receiver the last-set encryption key
	 *
	 */
	public static void transmitEncryptionKeyToReceiver() {
		EncryptionServices.transmitEncryptionKeyToReceiver();
	}

	/**
	 * prepCommandForReceiver adds the hex representation of the key
	 * index into CONST_COMMAND_REPLACE for the given command and returns it
	 * @param command
	 * @param keyIndex
	 * @return
	 */
	protected static String prepCommandForReceiver(String command, int keyIndex) {
        return EncryptionServices.prepCommandForReceiver(command, keyIndex);
    }

	/**
	 * Returns 0 when the receiver does not support joining.
	 */
	public static int getNumJoinedResponsePads() {
		int nJoinedResponsePads = 0;
		if (instance() instanceof IReceiverJoinServices) {
			Logger.logDiagnosticInfo("ReceiverServices", "getting join stats");
			nJoinedResponsePads = ((IReceiverJoinServices) instance()).getJoinedCount();
		}
		return nJoinedResponsePads;
	}

	public static void resetNumJoinedResponsePads() {
		if (instance() instanceof IReceiverJoinServices) {
			Logger.logDiagnosticInfo("ReceiverServices", "resetting join stats");
			((IReceiverJoinServices) instance()).resetNumJoinedResponsePads();
		}
	}

	/** Only translates the EIKenkaCommCtrl for now
	 * @param responses Array of responses to translate
	 */
	public static void translateCommands(EIResponseNew[] responses) {
		// Only EIKenkaCommCtrl receivers are remapped. Codes 6, 7 and 8 become navigation
		// commands, anything above 8 becomes CMD_UNKNOWN_COMMAND, and codes up to 5 stay
		// unchanged. For example, 7 becomes CMD_NAV_PREV and 12 becomes CMD_UNKNOWN_COMMAND.
		if (instance() instanceof EIKenkaCommCtrl) {
			for (int i = 0; i < responses.length; i++) {
				EIResponseNew currResp = responses[i];
				if (currResp.getVoteCode() == 6) {
					currResp.setVoteCode(NavigationCommands.CMD_START_ODOMETER);
				} else if (currResp.getVoteCode() == 7) {
					currResp.setVoteCode(NavigationCommands.CMD_NAV_PREV);
				} else if (currResp.getVoteCode() == 8) {
					currResp.setVoteCode(NavigationCommands.CMD_NAV_NEXT);
				} else if (currResp.getVoteCode() > 8) {
					currResp.setVoteCode(NavigationCommands.CMD_UNKNOWN_COMMAND);
				}
			}
		}
	}

	public static void forcePadMode(EIReceiverDeliveryMode padMode) throws OpenPortFailException {
		if (instance() instanceof IFleetwoodConfig) {
			((IFleetwoodConfig) m_receiverComm).forcePadMode(padMode);
		}
	}

	public static ReceiverSettingsFleetwoodHERF getReceiverSettingsFleetwoodHERF() {
		return m_receiverSettings.getReceiverSettingsFleetwoodHERF();
	}

	public static ReceiverSettingsFleetwoodK12RF getReceiverSettingsFleetwoodK12RF() {
		return m_receiverSettings.getReceiverSettingsFleetwoodK12RF();
    }
	/**EncryptionServices offers support for base station encryption.*/
	protected static class EncryptionServices {
		private static final int DEFAULT_ENCRYPTION_KEY_INDEX = 0;
		/**
		 * Shared key index. A parsed handshake response sets it, and
		 * transmitEncryptionKeyToReceiver resets it to the default.
		 */
		private static int m_nCurrentEncryptionKeyIndex = DEFAULT_ENCRYPTION_KEY_INDEX;

		private static final String CONST_HANDSHAKE_START = "dd";
		private static final String CONST_KEYSELECT_START = "ee";
		private static final String CONST_KEYBLOCK_START = "ff";
		private static final String CONST_ERROR_START = "fe"; //unused

		/**
		 * Placeholder inside the command templates that prepCommandForReceiver replaces with the
		 * two-digit hex key index.
		 */
		public static final String CONST_COMMAND_REPLACE = "||";
		public static final String CONST_HANDSHAKE_CMD = CONST_HANDSHAKE_START + "9e1ffa" + "\r\n";
		public static final String CONST_KEYSELECT_CMD = CONST_KEYSELECT_START + CONST_COMMAND_REPLACE + "fd45" + "\r\n";
		public static final String CONST_KEYBLOCK_CMD  = CONST_KEYBLOCK_START +  CONST_COMMAND_REPLACE + "02ab" + "\r\n";

		private static void sendReceiverCommand(String initCommand, int newKeyIndex) {

			String newCommand = prepCommandForReceiver(initCommand, newKeyIndex);

			// Commands reach the receiver only when it is an EIKenkaCommCtrl; other receiver types
			// receive nothing.
			if (instance() instanceof EIKenkaCommCtrl) {
			    ((EIKenkaCommCtrl) instance()).setOutput(newCommand);
			}
		}

		public static void sendReceiverHandshake() {
			sendReceiverCommand(CONST_HANDSHAKE_CMD, DEFAULT_ENCRYPTION_KEY_INDEX);
		}

		public static void sendReceiverKeySelect(int keyIndex) {
			sendReceiverCommand(CONST_KEYSELECT_CMD, keyIndex);
		}

		public static void sendReceiverKeyBlock(int keyIndex) {
			sendReceiverCommand(CONST_KEYBLOCK_CMD, keyIndex);
		}

		/**
		 * Resets the index to the default before sending, so the key-select command always carries
		 * index 0, giving "ee00fd45\r\n".
		 */
		public static void transmitEncryptionKeyToReceiver() {
			setCurrentEncryptionKeyToDefault();
			sendReceiverKeySelect(m_nCurrentEncryptionKeyIndex);
		}

		protected static void setCurrentEncryptionKeyToDefault() {
			m_nCurrentEncryptionKeyIndex = DEFAULT_ENCRYPTION_KEY_INDEX;
		}

		/**prepCommandForReceiver adds the hex representation of the key
		 * index into CONST_COMMAND_REPLACE for the given command and returns it
		 * @param initCommand
		 * @param encryptionKeyIndex
		 * @return
		 */
		protected static String prepCommandForReceiver(String initCommand, int encryptionKeyIndex) {
			String result = null;
			// Pads to at least two hex digits: 5 gives "05" and 10 gives "0a". Values above 255
			// yield more digits ("12c" for 300), and negative values yield eight ("ffffffff" for
			// -1).
			String hexString = Integer.toHexString(encryptionKeyIndex);
			if (hexString.length() < 2) hexString = "0" + hexString;
			result = StringUtil.replaceStringInString(initCommand, CONST_COMMAND_REPLACE, hexString);
			return result;
		}

		/**
		 * processCommandResponse
		 * @param sInput the current receiver input
		 * @return true if sInput matches the expected encryption response,
         * please see the constants for the proper response formats
		 */
		public static boolean processCommandResponse(String sInput, int encryptionKeyIndex) {

			boolean bParsed = false;

			if (sInput != null) {
				String sInputTrimmed = sInput.trim();
				// Inputs shorter than eight characters after trimming are rejected. The first two
				// characters select the response type, compared ignoring case.
				if ( sInputTrimmed.length() >= 8) {
					String curCommandType = sInputTrimmed.substring(0, 2);
					if (curCommandType.equalsIgnoreCase(CONST_HANDSHAKE_START)) {
						bParsed = true;
						String curKeyIndex = "";
						int hexPos = CONST_HANDSHAKE_START.length();
						// The two characters after the handshake prefix are read as a hex key
						// index, e.g. "dd0a..." sets the index to 10. If they are not hex, the
						// result is false and the index is left unchanged.
						curKeyIndex = sInputTrimmed.substring(hexPos, hexPos+2);
						if ((curKeyIndex != null) && (curKeyIndex.length() > 0)) {
							try {
								m_nCurrentEncryptionKeyIndex = Integer.parseInt(curKeyIndex, 16);
							} catch (NumberFormatException e) {
								bParsed = false;
							}
						}
					} else if (curCommandType.equalsIgnoreCase(CONST_KEYSELECT_START)) {
						// Key-select and key-block responses are accepted on their prefix alone;
						// nothing after the prefix is checked.
						bParsed = true;
					} else if (curCommandType.equalsIgnoreCase(CONST_KEYBLOCK_START)) {
						bParsed = true;
					}
				}
			}

			return bParsed;
		}

		public static int getCurrentEncryptionKeyIndex() { return m_nCurrentEncryptionKeyIndex; }
	}
}
