package com.zalritia.voting;

import com.zalritia.voting.comm.IEISerialComm;
import com.zalritia.voting.comm.OpenPortFailException;
import com.zalritia.voting.comm.ReceiverCommException;
import com.zalritia.voting.comm.ReceiverDirectiveK12RF;

public class EIFleetwoodK12CommCtrl
	extends EIFleetwoodCommCtrl
	implements IFleetwoodConfig {
	
	private static final int MAX_PAD_ID = 300;
	public static final byte PACKET_TMA_MODE = 2;
	public static final byte PACKET_SMA_MODE = 3;
	public static final byte PACKET_CLEARPADS_ACK = 9;
	public static final int PACKET_LENGTH = 29;
	
	public static final String SEND_BASE_CONFIG_RESPONSE_REV_03 = "Base Configuration Data....";
	public static final String SEND_BASE_CONFIG_RESPONSE_PREFIX = "zalriTia Base Rev ";

	private static final boolean CLEAR_ANSWERS_ON = true;
	private static final boolean CLEAR_ANSWERS_OFF = !CLEAR_ANSWERS_ON;
	private static final boolean ALPHA_OFF = false;

	protected short m_nNumQuestions = 1;
	private boolean m_bClearPadsOnStopVoting = false;
	private ReceiverComm.ReceiverDataProcessor m_voteProcessor;

	private EIReceiverDeliveryMode m_deliveryMode = EIReceiverDeliveryMode.TMA;

	// This sleep is how long to wait between trips around the polling group loop (on the
	// receiver).  During this time, the receiver may have one, several, or zero conversations
	// with polling groups.  0 conversations in the time interval indicates a noncommunicating set of pads.
	protected int m_nPollingGroupSleepIntervalMSecs = 1200;

	public byte m_byPollingGroups = 1; // 1 = poll only the group that has pad IDs 1 to 100
	public int m_nTotalPollingGroups;

	protected EIFleetwoodK12CommCtrl() {
		super();
		setPollingGroupsFromMaxPadIDInUse(300);
	}

	/**
	 * Creates an EIFleetwoodK12CommCtrl.
	 */
	public EIFleetwoodK12CommCtrl(IEISerialComm commCtrl) {
		super(commCtrl);
		setPollingGroupsFromMaxPadIDInUse(300);
	}

	public final void startPadDump (final int padID) {
		if (isPortOpen() ) {
			m_commCtrl.writeBytes
				(new byte[]{(byte) 0x02,
						    PACKET_TMA_MODE,
						    0x01,
						    (byte) padID });
		}
	}
	
	public final void configureReceiver (byte channel, byte repeaterID)
		throws ReceiverCommException {
		
		ReceiverComm.ReceiverDataProcessor processor = null;
		
		try {
			processor = requestToUsePort(K12ConfigurationProcessor.class);
		
			if (processor != null && isPortOpen() ) {
				m_commCtrl.writeBytes
				(new byte[]{(byte) 0x02,
						    PACKET_TMA_MODE,
						    0x03,
						    (byte) channel });
			}

		} finally {
			if (processor != null) {
				processor.finish();
			}
		}
	}
	/**
	 * Method sendPollingOptions.
	 * @param opt
	 */
	public void sendPollingOptions(K12RFPollingOptions opt) {
		byte deliveryMode = translateDeliveryMode(opt.getDeliveryMode());
		byte nOptions0 = deliveryMode;
		byte nOptions1Flags = 0;
		byte nOptions2Flags = 0;
		byte[] abyNumQuestions = formatNumQuestionsForRFReceiver(opt.getNumQuestions());			
		if (abyNumQuestions.length != 2) {
			throw new VotingRuntimeException("Internal error: unexpected byte array length returned from formatNumQuestionsForRFReceiver.");
		}
		
		if (opt.getPowerOn())
			nOptions1Flags |= 0x01;
		if (opt.getQCModeBackdoorOn())
			nOptions1Flags |= 0x02;
		if (opt.getKeypadLockoutOn())
			nOptions1Flags |= 0x04;
		if (opt.getClearAnswersOn())
			nOptions1Flags |= 0x08;
		if (opt.getDisplayDiagnosticOn())
			nOptions1Flags |= 0x10;
		if (opt.getAlphaOn())
			nOptions1Flags |= 0x20;
		if (opt.getQCModeOn())
			nOptions1Flags |= 0x40;
		if (opt.getTransceiverOn())
			nOptions1Flags |= 0x80;
			
		if (opt.getClearPadsOnPadPowerOff()) {
			nOptions2Flags |= 0x01;
		}
		
		sendDirective(
			(byte)0x00, 
			new byte[] {
				nOptions0,
				abyNumQuestions[0],
				abyNumQuestions[1],
				nOptions1Flags,
				nOptions2Flags } );
	}

	public byte configureTMAMode () {
		return 1;
	}

	public byte configureSMAMode() {
		return 0;
	}

	public boolean parseSendBaseConfigResponse(String stream) {

		boolean bResult = false;
		resetBaseConfigData();
		try {
			if (stream != null) {
				// ? Does there need to be removal of the 'stop' and 'enq' characters?????
				stream = new String(ByteUtil.fromHexString(stream));
				if (stream.indexOf(SEND_BASE_CONFIG_RESPONSE_REV_03) > -1) {
					bResult = true;
					m_nMajorRev = 3;
				}
				else if (stream.indexOf(SEND_BASE_CONFIG_RESPONSE_PREFIX) > -1) {
					bResult = parseRevAndChannel
						(stream, SEND_BASE_CONFIG_RESPONSE_PREFIX.length() + 2);
				}
			}	
			else {
				bResult = false;
			}	
		} catch (Exception ex) {
			Logger.logExceptionInfo(ex, "Unexcepted exception trying to parse "+stream);
		}
		
		return bResult;
	}
	
	protected void resetBaseConfigData() {
		super.resetBaseConfigData();
		ReceiverServices.getReceiverSettings().setBaseChannel(-1);
	}
	
	/*
	 * Parses the revision number and, for rev 7 and later, the one-character
	 * base channel that follows it after a space.
	 */
	private boolean parseRevAndChannel (String sResponse, int nStartToParseFrom) {

		String sTemp = sResponse.substring(nStartToParseFrom);
		String sRev = null, sChannel = null;
		boolean bResult = false;
		int nIndex = sTemp.indexOf(" ");
		if (nIndex > -1) {
			sRev = sTemp.substring(0,nIndex);
			sChannel = sTemp.substring(nIndex+1);
			sChannel = StringUtil.stripChar(sChannel, ' ');

		}
		else {
			sRev = sTemp;
			sChannel = "";
		}

		try {
			m_nMajorRev = Integer.parseInt(sRev);
			if (m_nMajorRev >= 7) {
				if (sChannel.length()==1) {
					m_nBaseID = (int) sChannel.charAt(0);
					ReceiverServices.getReceiverSettings().setBaseChannel(
						(char) sChannel.charAt(0));
					bResult = true;
				}
			}
			else if(m_nMajorRev >= 3)
				bResult = true;
		} catch (Exception ex) {
			// Assume parsing failed
			Logger.logDiagnosticInfo("Voting", "Could not parse rev number <"+sRev+">");
		}

		return bResult;
	}

	/**
	 * Returns the input unchanged; subclasses may override this.
	 */
	protected String getHexDump(String sInput) {
			return sInput;
	}

	public boolean startVoting(IVoteClient client)
		throws ReceiverCommException, InterruptionOfReceiverDetectionException {

		if (currentlyDetectingReceiver()) {
			throw new InterruptionOfReceiverDetectionException();
		}
		
		m_deliveryMode = client.getDeliveryMode();
		m_nNumQuestions = client.getNumberQuestions();
		m_bClearPadsOnStopVoting = client.getClearPadsOnStopVoting();
	
		m_voteProcessor = 
			requestToUsePort(K12VoteProcessor.class);
		
		if (m_voteProcessor == null) {
			throw new VotingRuntimeException("Unexpected exception. Should never happen.");
		}

		setPollingGroupsFromMaxPadIDInUse(client.getMaxPadID());
		
		startPolling();
		if (m_deliveryMode == EIReceiverDeliveryMode.SMA) {
			clearPads(client);
		}
		
		K12RFPollingOptions opt = buildPollingOptions(client.getDeliveryMode(), CLEAR_ANSWERS_OFF, client.getAlphaMode());
		opt.setClearPadsOnPadPowerOff(client.getClearPadsOnPadPowerOff());
		sendPollingOptions(opt);	
 		return true;
	}

	public void stopVoting() {
		if (m_voteProcessor != null) {
			m_voteProcessor.finish();
		}
		if (m_bClearPadsOnStopVoting && m_deliveryMode == EIReceiverDeliveryMode.SMA) {
			clearPads (null);
		}
		closeCommPort();		
	}

	private void stopPadAckMsgs (EIReceiverDeliveryMode deliveryMode) {
		sendPollingOptions(
				deliveryMode , 
				CLEAR_ANSWERS_OFF, 
				ALPHA_OFF );
	}
	public void closeCommPort() {
		if (m_nOpenPortHandle > 0) {
			Logger.logDiagnosticInfo("Voting", "In close comm port method - handle" + String.valueOf(m_nOpenPortHandle));
			m_commCtrl.close();
			m_nOpenPortHandle = -1;
			Logger.logDiagnosticInfo("Voting", "In close comm port method - handle after close" + String.valueOf(m_nOpenPortHandle));
		}
	}
	protected void sendPollingOptions(
		EIReceiverDeliveryMode deliveryMode,
		boolean bClearAnswersOn,
		boolean bAlphaOn) {
		sendPollingOptions(buildPollingOptions(deliveryMode, bClearAnswersOn, bAlphaOn));	
	}

	protected K12RFPollingOptions buildPollingOptions(
		EIReceiverDeliveryMode deliveryMode,
		boolean bClearAnswersOn,
		boolean bAlphaOn) {
		K12RFPollingOptions opt = new K12RFPollingOptions();
		opt.setReceiverDeliveryMode(deliveryMode);
		opt.setNumQuestions(m_nNumQuestions);
		
		opt.setPowerOn(ReceiverServices.getReceiverSettings().getFleetwoodPadsPowerOn());
		opt.setKeypadLockoutOn(ReceiverServices.getReceiverSettings().getFleetwoodPadsPadLockout());
		opt.setClearAnswersOn(bClearAnswersOn);
		opt.setDisplayDiagnosticOn(ReceiverServices.getReceiverSettings().getFleetwoodPadsDisplayDiagnostic());
		opt.setAlphaOn(bAlphaOn);
		opt.setQCModeOn(ReceiverServices.getReceiverSettings().getFleetwoodPadsQCMode());
		return opt;
	}

	/**
	 * This method clears the pads by sending polling options with clear
	 * answers on (SMA mode unless a client is given), then turning it off again.
	 * <p>
	 */
	protected void clearPads (IVoteClient client) {
		
		try {
			EIReceiverDeliveryMode deliveryMode = ReceiverComm.DELIVERY_MODE_SMA;
			boolean bAlphaOn = ALPHA_OFF;
			
			if (client != null) {
				deliveryMode = client.getDeliveryMode();
				bAlphaOn = client.getAlphaMode();
			}
			
			sendPollingOptions(deliveryMode, CLEAR_ANSWERS_ON, bAlphaOn);
			Thread.sleep(getTimeDelayMsecForReceiverToTalkToAllGroups());
			stopPadAckMsgs(deliveryMode);
			Thread.sleep(800);
		}
		catch (InterruptedException e) {
			throw new VotingRuntimeException("Unexpected InterruptedException");
		}
	}	
	
	private int getTimeDelayMsecForReceiverToTalkToAllGroups() {
		return m_nPollingGroupSleepIntervalMSecs * m_nTotalPollingGroups;
	}

	public boolean isVoting() {
		return isPortOpen();
	}

	protected static byte[] formatNumQuestionsForRFReceiver(short nNumQuestions) {
			
		byte abyNumQuestions[] = new byte[2];
		abyNumQuestions[0] = ByteUtil.getMSB(nNumQuestions);
		abyNumQuestions[1] = ByteUtil.getLSB(nNumQuestions);
		return abyNumQuestions;
	}
	public void resetKeypads() {
		// Nothing to do.
	}
		
	/**
	 * Polls all groups in SMA mode, sending the pads power off and then
	 * power on, waiting for the receiver to reach all groups after each.
	 * <p>
	 */
	public void powerDown() throws ReceiverCommException {
		ReceiverComm.ReceiverDataProcessor procDummy = null;
		try {
			procDummy = requestToUsePort(K12ConfigurationProcessor.class);
	
			if (procDummy != null) {
				startPollingForAllGroups();
				K12RFPollingOptions opt = new K12RFPollingOptions();
				
				opt.setReceiverDeliveryMode(ReceiverComm.DELIVERY_MODE_SMA);
				opt.setNumQuestions((short) 1);
				opt.setKeypadLockoutOn(false);
				opt.setClearAnswersOn(false);
				opt.setDisplayDiagnosticOn(false);
				opt.setAlphaOn(false);
				opt.setQCModeOn(false);
				
				opt.setPowerOn(false);
				sendPollingOptions(opt);
				Thread.sleep(getTimeDelayMsecForReceiverToTalkToAllGroups());
				opt.setPowerOn(true);
				sendPollingOptions(opt);
				Thread.sleep(getTimeDelayMsecForReceiverToTalkToAllGroups());
			}
		}
		catch (InterruptedException e) {
			throw new VotingRuntimeException("Unexpected InterruptedException");
		}
		finally {
			if (procDummy != null) {
				procDummy.finish();
			}
			closeCommPort();
		}
	}
	
	/**
	 * Sends SMA polling options to all groups with the given QC mode.
	 * <p>
	 */
	public void sendQCModeCmd (boolean qcModeOn)
		throws ReceiverCommException {
		ReceiverComm.ReceiverDataProcessor procDummy = null;
		
		try {
			procDummy = requestToUsePort(K12ConfigurationProcessor.class);
	
			
			if (procDummy != null && isPortOpen() ) {
				startPollingForAllGroups();
				
				K12RFPollingOptions opt = new K12RFPollingOptions();
				
				opt.setReceiverDeliveryMode(ReceiverComm.DELIVERY_MODE_SMA);
				opt.setNumQuestions((short) 1);
				
				opt.setPowerOn(true);
				opt.setKeypadLockoutOn(false);
				opt.setClearAnswersOn(false);
				opt.setDisplayDiagnosticOn(false);
				opt.setAlphaOn(false);
				opt.setQCModeOn(qcModeOn);
				sendPollingOptions(opt);
			}
		}
		finally {
			if (procDummy != null) {
				procDummy.finish();
			}
		}
	}

	public ReceiverTypes detectReceiver(int nComPortNumber) {
		return detectReceiver("COM" + nComPortNumber);
	}

	public synchronized ReceiverTypes detectReceiver(String sCommPortName) {
		boolean bFound = false;
		ReceiverComm.ReceiverDataProcessor processor = null;
		
		try {
			ReceiverServices.getReceiverSettings().setCommPort(sCommPortName, false);
			m_commCtrl.setPortName(sCommPortName);
			processor = requestToUsePort(K12RFReceiverDetectionProcessor.class);
			
			if (processor != null) {
				// Ask the receiver for its base configuration, then give the
				// detection processor time to confirm the response.
				super.sendBaseConfiguration();
				wait(1000);
				bFound = processor.isFinished();
				Logger.logDiagnosticInfo("Voting", "K12 found: "  + String.valueOf(bFound));
				if (bFound) {
					startPolling();					
				}
			}			
		}
		catch (InterruptedException e) {
			Logger.logExceptionInfo(e, "the wait for a response back from the receiver was illegally interrupted");
		}		
		catch (Exception e) {
			Logger.logExceptionInfo(e, "the EIFLeetwood K12 Receiver could not be detected.");
		} 
		finally {
			if (processor != null) {
				processor.finish();
			}
			if (isPortOpen()) {
				closeCommPort();
			}
		} 

		return bFound ? ReceiverTypes.K12RF : null;
	}
	
	protected void setPadIDAddressPairs(PadIDAddressPair[] apair) {
		// No-op.
	}


	public void configureReceiver() throws ReceiverCommException {
		Logger.logDiagnosticInfo("Voting", "Config receiver: opening comm port");
		openCommPort();
		try {
			Logger.logDiagnosticInfo("Voting", "Config receiver: Configuring base channel");
			configureReceiver ((byte) ReceiverServices.getReceiverSettings().getBaseChannel(), (byte) 0);		
			Thread.sleep(1500);
			Logger.logDiagnosticInfo("Voting", "Config receiver: Sending QC Mode");
			sendQCModeCmd(ReceiverServices.getReceiverSettings().getFleetwoodPadsQCMode());
			Logger.logDiagnosticInfo("Voting", "Config receiver: Configure Receiver complete");
		}
		catch (InterruptedException e) {
			throw new VotingRuntimeException("Unexpected InterruptedException");
		}
		finally {
			closeCommPort();
		}
		
	}

	public void diagnosticMode (boolean bDisplayDiagnostic)
	throws ReceiverCommException {
		
		try {
			openCommPort();
			startPollingForAllGroups();
			
			K12RFPollingOptions opt = new K12RFPollingOptions();
			opt.setReceiverDeliveryMode(ReceiverComm.DELIVERY_MODE_TMA);
			opt.setNumQuestions((short) 1);
	
			opt.setPowerOn(true);
			opt.setKeypadLockoutOn(false);
			opt.setClearAnswersOn(false);
			opt.setDisplayDiagnosticOn(bDisplayDiagnostic);
			opt.setAlphaOn(false);
			opt.setQCModeOn(false);
	
			sendPollingOptions(opt);
		}
		finally {
			closeCommPort();
		}
	}
	
	private void startPollingForAllGroups() {
		setPollingGroupsFromMaxPadIDInUse(MAX_PAD_ID);
		startPolling();
	}

	/**
	 * This method will force the connected pads into TMA or SMA.
	 * <p>
	 */
	 
	public void forcePadMode (EIReceiverDeliveryMode deliveryMode)
		throws OpenPortFailException {
		
		EIFleetwoodK12CommCtrl.K12RFPollingOptions opt = null;
		
		try {
			openCommPort();
			opt = new K12RFPollingOptions();

			opt.setAlphaOn(false);
			opt.setClearAnswersOn(false);
			opt.setReceiverDeliveryMode(deliveryMode);
			opt.setNumQuestions((short) 0);
			opt.setClearPadsOnPadPowerOff(false);
	
			opt.setDisplayDiagnosticOn(false);
			opt.setKeypadLockoutOn(false);
			opt.setPowerOn(true);
			opt.setQCModeOn(false);
			sendPollingOptions(opt);
		}
		finally {
			closeCommPort();
		}
	}
		
	

	public void startPolling() {
		sendDirective(new BaseCommandStartPollingK12());
	}         

	/**
	 * This method resets the polling groups based on the highest pad ID in
	 * use, enabling polling for every group up to and including the one that
	 * contains it.  Each group covers 100 pad IDs.
	 * 
	 * Note: The min pad ID in use (1) and the max pad ID in use 
     *       (see EIFleetwoodK12CommCtrl.MAX_PAD_ID) are inclusive.
	 * 
	 * <p>
	 */
	void setPollingGroupsFromMaxPadIDInUse (int nMaxPadIDInUse) {

		if (nMaxPadIDInUse < 1 || nMaxPadIDInUse > MAX_PAD_ID) {
			throw new IllegalArgumentException("nMaxPadIDInUse must be between " +
				1 + " and " + MAX_PAD_ID + ", inclusive");
		}
			
		// Includes the group in which the highest target pad is located.
		int nHighestGroupIndex = (nMaxPadIDInUse - 1) / 100;
		byte byGroupsToPoll = 0;

		// Make sure that all the groups up to and including the highest
		// numbered group are turned on.
		for (int i = nHighestGroupIndex; i >= 0; i--) {
			byGroupsToPoll |= ByteUtil.intToByteBitmap(i);
		}	
		m_nTotalPollingGroups = nHighestGroupIndex + 1;
		m_byPollingGroups = byGroupsToPoll;

	}

	public int getMaxPadsSupported() {
		return MAX_PAD_ID;
	}
	
	protected int getMSecsBeforeAllowingDupVote() {
		return ReceiverServices.getReceiverSettingsFleetwoodK12RF().getMSecsBeforeAllowingDupVote();
	}
	
	protected boolean getUseDuplicateResponseFilter() {
		return ReceiverServices.getReceiverSettingsFleetwoodK12RF().getUseDuplicateResponseFilter();
	}

	public boolean waitForVotingToStop(int nSecondsTimeout) {
		Logger.logDiagnosticInfo("Voting", "Waiting for port to close. Timeout: " + nSecondsTimeout);
		return waitForPortToClose(nSecondsTimeout);
	}
	
	protected EIResponseDupFilter getDuplicateResponseFilter() {
		if (getUseDuplicateResponseFilter()) {
			if (m_responseFilter == null) {
				int nTimeToAllowSameResponse = getMSecsBeforeAllowingDupVote();
				m_responseFilter = new EIResponseDupFilter(nTimeToAllowSameResponse);
			}
		}
		else {
			m_responseFilter = null;
		}
		
		return m_responseFilter;
	}
	
	public class BaseCommandStartPollingK12 extends BaseCommand {
	
		/* Bit 0: enable polling 1st to 100th pads
		* Bit 1: enable polling 101st to 200th pads
		* Bit 2: enable polling 201st to 300th pads 
		*/
		public byte[] getQualifyingBytes() {
			return new byte[] {
				(byte) 0x01,
				m_byPollingGroups};
		}
		
	}
	public static class K12RFPollingOptions
		extends ReceiverDirectiveK12RF  {
		
		private EIReceiverDeliveryMode m_receiverDeliveryMode = EIReceiverDeliveryMode.TMA;
		private short m_nNumQuestions = 1;
		private boolean m_bPowerOn = true;
		private boolean m_bKeypadLockoutOn = false;
		private boolean m_bClearAnswersOn = false;
		private boolean m_bDisplayDiagnosticOn = false;
		private boolean m_bAlphaOn = true;
		private boolean m_bQCModeOn = false;
		private boolean m_bQCModeBackdoorOn = true;
		private boolean m_bClearPadsOnPadPowerOff = false;
		private DirectiveK12RFDecorator m_decorators;
		
		/**
		 * Returns the receiverDeliveryMode.
		 * @return EIReceiverDeliveryMode
		 */
		public EIReceiverDeliveryMode getDeliveryMode() {
			return m_receiverDeliveryMode;
		}
		
		/**
		 * Returns the number of possible questions.
		 * @return short
		 */
		public short getNumQuestions() {
			return m_nNumQuestions;
		}
	
		/**
		 * Returns the powered on mode for pads.
		 * @return boolean
		 */
		public boolean getPowerOn() {
			return m_bPowerOn;
		}
		/**
		 * Gets flag to turn on keypad lockout.
		 * @return boolean
		 */
		public boolean getKeypadLockoutOn() {
			return m_bKeypadLockoutOn;
		}
	
		/**
		 * Returns the clearAnswersOn.
		 * @return boolean
		 */
		public boolean getClearAnswersOn() {
			return m_bClearAnswersOn;
		}
	
		/**
		 * Gets flag to display diagnostic mode on each pad as they connect to
		 * the receiver.
		 * @return boolean
		 */
		public boolean getDisplayDiagnosticOn() {
			return m_bDisplayDiagnosticOn;
		}
	
		/**
		 * Gets flag to turn on alphanumeric mode.
		 * @return boolean
		 */
		public boolean getAlphaOn() {
			return m_bAlphaOn;
		}
	
		/**
		 * Returns the QC Mode flag.
		 * @return boolean
		 */
		public boolean getQCModeOn() {
			return m_bQCModeOn;
		}
	
		/**
		 * Transceiver mode is never turned on for these options.
		 * @return false
		 */
		public boolean getTransceiverOn() {
			return false;
		}
	
		/**
		 *
		 * Sets flag to turn on alphanumeric mode.
		 */
		public void setAlphaOn(boolean m_bAlphaOn) {
			this.m_bAlphaOn = m_bAlphaOn;
		}
	
		/**
		 *
		 * Sets the clearAnswersOn.
		 */
		public void setClearAnswersOn(boolean m_bClearAnswersOn) {
			this.m_bClearAnswersOn = m_bClearAnswersOn;
		}
		/**
		 *
		 * Sets flag to display diagnostic mode on each pad as they connect to
		 * the receiver.
		 */
		public void setDisplayDiagnosticOn(boolean m_bDisplayDiagnosticOn) {
			this.m_bDisplayDiagnosticOn = m_bDisplayDiagnosticOn;
		}
		/**
		 *
		 * Sets flag to turn on keypad lockout.
		 */
		public void setKeypadLockoutOn(boolean m_bKeypadLockoutOn) {
			this.m_bKeypadLockoutOn = m_bKeypadLockoutOn;
		}
		/**
		 *
		 * Sets the powered on mode for pads.
		 */
		public void setPowerOn(boolean m_bPowerOn) {
			this.m_bPowerOn = m_bPowerOn;
		}
		
		/**
		 *
		 * Sets the QC Mode flag.
		 */
		public void setQCModeOn(boolean m_bQCModeOn) {
			this.m_bQCModeOn = m_bQCModeOn;
		}
	
		/**
		 *
		 * Sets the number of possible questions.
		 */
		public void setNumQuestions(short nNumQuestions) {
			this.m_nNumQuestions = nNumQuestions;
		}
	
		/**
		 *
		 * Sets the receiverDeliveryMode.
		 */
		public void setReceiverDeliveryMode(EIReceiverDeliveryMode receiverDeliveryMode) {
			this.m_receiverDeliveryMode = receiverDeliveryMode;
		}
	
		public boolean getQCModeBackdoorOn() {
			return m_bQCModeBackdoorOn;
		}
	
		
		/**
		 * Returns whether pads are cleared when pad power is turned off.
		 * @return boolean
		 */
		public boolean getClearPadsOnPadPowerOff() {
			return m_bClearPadsOnPadPowerOff;
		}
	
	
		/**
		 * Sets whether pads are cleared when pad power is turned off.
		 */
		public void setClearPadsOnPadPowerOff(boolean bClearPadsOnPadPowerOff) {
			this.m_bClearPadsOnPadPowerOff = bClearPadsOnPadPowerOff;
		}
	
	}
	protected static class K12ConfigurationProcessor 
		extends ReceiverComm.ReceiverDataProcessor {
	}
	
	protected static class K12RFReceiverDetectionProcessor
	extends ReceiverComm.ReceiverDetectionProcessor {
	
		public boolean responseConfirmsReceiverDetection(String sResponse) {
			Logger.logDiagnosticInfo("Voting",  "Inside K12RFReceiverDetectionProcessor");
			Logger.logDiagnosticInfo("Voting",  "Input: " + sResponse);
			try {
				Logger.logDiagnosticInfo("Voting",  "Dump : " + new String(ByteUtil.fromHexString(sResponse)));
			} catch (Exception ignored) {
			}
			boolean bResult = false;
			if (getReceiverComm().parseSendBaseConfigResponse(sResponse)) {
				bResult = true;
			}
			Logger.logDiagnosticInfo("Voting", "K12RF responseConfirmsReceiverDetection: " + String.valueOf(bResult));
			return bResult;
		}
		private EIFleetwoodK12CommCtrl getReceiverComm() {
			return (EIFleetwoodK12CommCtrl) m_receiverComm;
			
		}
	}
	
	protected static class K12VoteProcessor extends ReceiverFleetwoodVoteProcessor {
		
		protected PacketCreator getPacketCreator() {
			return new PacketCreatorMultiCharK12();
		}
		
		public boolean isInterruptible() {
			return false;
		}
		protected void processResponse(EIResponseNew response) {
			if (responseIsNotDuplicate(response)) {
				m_receiverEventMgr.notifyClientsOfVote(new EIResponseNew[]{response});				
			}
			else {
				Logger.logDiagnosticInfo("Voting", "Duplicate vote DROPPED: " + response.dump());
			}
		}
		
		private boolean responseIsNotDuplicate(EIResponseNew response) {
			boolean bResult = true;
			EIResponseDupFilter dupFilter = getFilter();
			if (dupFilter != null) {
				bResult = !dupFilter.isResponseDuplicate(response);
			}
			return bResult;
		}
		private EIResponseDupFilter getFilter() {
			return ((EIFleetwoodCommCtrl) m_receiverComm).getDuplicateResponseFilter();
		}
	}


}
