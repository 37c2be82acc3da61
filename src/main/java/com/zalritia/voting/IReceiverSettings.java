/*
 * Receiver configuration: receiver type, com port (set by number or by name), pad behaviour flags,
 * base channel, power level, joined count, and access to the settings for each receiver model. The
 * setters for port, receiver type and power level each take a persist flag alongside the new
 * value. onReceiverDetectionInProcess is a notification hook with no return value.
 */
package com.zalritia.voting;

public interface IReceiverSettings
{
	ReceiverTypes getReceiverType();
	int getComPort();
	String getPortName();
	boolean getFleetwoodPadsPowerOn();
	boolean getFleetwoodPadsAutoSendKeypress();
	boolean getFleetwoodPadsPadLockout();
	boolean getFleetwoodPadsDisplayDiagnostic();
	boolean getFleetwoodPadsQCMode();
	boolean getIndicateCorrectAnswerOnPads();
	boolean getFleetwoodPadsMaskResponses();
	int getBaseChannel();
	int getPowerLevel();
	void setBaseChannel(int nBaseChannel);
	void setCommPort(int nPort, boolean persist);
	void setCommPort(String port, boolean persist);
	void setReceiverType(ReceiverTypes type, boolean persist);
	void onReceiverDetectionInProcess();
	int getNumJoined();
	void setPowerLevel(byte powerLevel, boolean persist);
	ReceiverSettingsFleetwoodHERF getReceiverSettingsFleetwoodHERF();
	ReceiverSettingsFleetwoodK12RF getReceiverSettingsFleetwoodK12RF();

}
