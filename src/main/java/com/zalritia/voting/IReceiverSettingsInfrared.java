package com.zalritia.voting;

/**
 * Settings specific to infrared modes of operation, including joins by serial number.
 */
public interface IReceiverSettingsInfrared extends IReceiverSettingsBase
{
	boolean getUsingSerialNumberedPads();
	PadIDAddressPair[] getPadIDAddressPairs();
}
