package com.zalritia.voting;

/**
 * Constant instances for the receiver delivery modes, SMA or TMA.
 * 
 * References:
 * SMA, single message address
 * TMA, two message address
 * 
 */
public final class EIReceiverDeliveryMode
{
	/**
	 * Two message address.
	 */
	public static final EIReceiverDeliveryMode TMA = 
		new EIReceiverDeliveryMode();

	/**
	 * Single message address.
	 */
	public static final EIReceiverDeliveryMode SMA = 
		new EIReceiverDeliveryMode();

}
