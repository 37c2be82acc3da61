package com.zalritia.voting;

/**
 * Common base of the receiver settings interfaces.
 */
public interface IReceiverSettingsBase
{
	
}
