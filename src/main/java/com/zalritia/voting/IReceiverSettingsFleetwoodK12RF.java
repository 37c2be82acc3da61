/*
 * Extends the RF settings with question count, pad-clearing flags, alpha mode and the highest pad
 * ID.
 */
package com.zalritia.voting;

public interface IReceiverSettingsFleetwoodK12RF extends IReceiverSettingsFleetwoodRF
{
	short getNumberQuestions();
	boolean getClearPadsOnStopVoting();
	boolean getClearPadsOnPadPowerOff();
	boolean getAlphaMode();
	int getMaxPadID();
	String getCorrectAnswer();
}
