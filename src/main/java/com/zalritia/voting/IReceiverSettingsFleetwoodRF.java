/*
 * RF settings shared by both models: the delivery mode and the correct answer.
 */
package com.zalritia.voting;

public interface IReceiverSettingsFleetwoodRF extends IReceiverSettingsBase
{
	EIReceiverDeliveryMode getDeliveryMode();
	String getCorrectAnswer();

}
