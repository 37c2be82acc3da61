/*
 * Holds receiver settings in memory, starting from fixed defaults: channel 1, COM1, power level 3,
 * INFRARED receiver, pad power on, other pad flags off. Setters store values directly and ignore
 * their engageBase argument. Detection-in-progress is reported by throwing, so ReceiverServices
 * callers see an unchecked exception.
 */
package com.zalritia.voting;

public class ReceiverSettings implements IReceiverSettings {

    private int m_baseChannel = 1;
    /**
     * Stores the port as a SerialPortName, so both the name and its Windows port number can be
     * read from it.
     */
    private SerialPortName m_comPort = new SerialPortName("COM1");
    private boolean m_autoSendKeypress = false;
    private boolean m_displayDiagnostic = false;
	private boolean m_maskResponses = false;
	private boolean m_padLockout = false;
    private boolean m_padPowerOn = true;
    private boolean m_padQCMode = false;
    private boolean m_indicateCorrectAnswerOnPads = false;
    private int m_numberJoined = 0;
    private int m_powerLevel = 3;
	private ReceiverSettingsFleetwoodHERF m_receiverSettingsFleetwoodHERF = new ReceiverSettingsFleetwoodHERF();
	private ReceiverSettingsFleetwoodK12RF m_receiverSettingsFleetwoodK12RF = new ReceiverSettingsFleetwoodK12RF();
	private ReceiverTypes m_receiverType = ReceiverTypes.INFRARED;

	public int getBaseChannel() {
		return m_baseChannel;
    }

	public int getComPort() {
		return this.m_comPort.getWindowsPortNumber();
    }

	public String getPortName() {
		return this.m_comPort.getPortName();
    }

	public boolean getFleetwoodPadsAutoSendKeypress() {
		return m_autoSendKeypress;
    }

	public boolean getFleetwoodPadsDisplayDiagnostic() {
		return m_displayDiagnostic;
    }

	/**
	 * Overwrites the field with false on each call, so this getter always returns false.
	 */
	public boolean getFleetwoodPadsMaskResponses() {
		// masked responses are always reported as off
		m_maskResponses = false;
		return m_maskResponses;
    }

	public boolean getFleetwoodPadsPadLockout() {
		return m_padLockout;
    }

	public boolean getFleetwoodPadsPowerOn() {
		return m_padPowerOn;
    }

	public boolean getFleetwoodPadsQCMode() {
		return m_padQCMode;
    }

	public boolean getIndicateCorrectAnswerOnPads() {
		return m_indicateCorrectAnswerOnPads;
    }

	public int getNumJoined() {
		return m_numberJoined;
    }

	public int getPowerLevel() {
		return m_powerLevel;
	}

	public ReceiverSettingsFleetwoodHERF getReceiverSettingsFleetwoodHERF() {
		return this.m_receiverSettingsFleetwoodHERF;
	}

	public ReceiverSettingsFleetwoodK12RF getReceiverSettingsFleetwoodK12RF() {
	    return this.m_receiverSettingsFleetwoodK12RF;
	}

	public ReceiverTypes getReceiverType() {
		return m_receiverType;
    }

	public void onReceiverDetectionInProcess() {
	    // ReceiverServices calls this after receiver detection interrupts an enable; throwing here
	    // turns that case into an unchecked failure.
	    throw new RuntimeException("A recent call to engage the base failed because receiver detection is currently running.");
    }

	public void setBaseChannel(int baseChannel) {
		this.m_baseChannel = baseChannel;
    }

	/**
	 * Builds the port name from its number, e.g. 3 becomes "COM3", and delegates to the String
	 * overload.
	 */
	public void setCommPort(int windowsPortNumber, boolean engageBase) {
		setCommPort("COM" + windowsPortNumber, engageBase);
    }

	public void setCommPort(String portName, boolean engageBase) {
		this.m_comPort = new SerialPortName(portName);
    }

	public void setPowerLevel(byte powerLevel, boolean engageBase) {
		// The byte is widened to int, so values from -128 to 127 are stored unchanged.
		this.m_powerLevel = powerLevel;
	}

	public void setReceiverType(ReceiverTypes receiverType, boolean engageBase) {
		// ReceiverServices.instance() compares against this value, so changing it makes the next
		// service call create a new connection.
		this.m_receiverType = receiverType;
    }
}
