package com.zalritia.voting;

/**
 * 
 * This interface is the union of the settings and listener interfaces needed for voting.
 * 
 */
public interface IVoteClient extends 
	IReceiverSettingsInfrared, 
	IReceiverSettingsFleetwoodHERF, 
	IReceiverSettingsFleetwoodK12RF, 
	IVoteListener
{
	
}
