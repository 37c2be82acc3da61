/*
 * A checked exception with a fixed message stating that voting or joining cannot start while
 * receiver detection is running.
 */
package com.zalritia.voting;

public class InterruptionOfReceiverDetectionException extends Exception
{

	public InterruptionOfReceiverDetectionException()
	{
		super(
			"Receiver detection is currently running. Attempts to start voting or joining are not allowed during this time.");
	}

}
