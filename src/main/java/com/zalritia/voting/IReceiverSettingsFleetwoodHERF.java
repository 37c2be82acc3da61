/*
 * Settings for this receiver model; it adds nothing beyond the delivery mode and correct answer it
 * inherits.
 */
package com.zalritia.voting;

public interface IReceiverSettingsFleetwoodHERF extends IReceiverSettingsFleetwoodRF
{
	

}
