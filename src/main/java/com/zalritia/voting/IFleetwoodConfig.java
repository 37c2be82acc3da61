/*
 * Receiver control operations: power down, configure, diagnostic mode on or off, force a pad
 * delivery mode, and reset keypads. Every method except resetKeypads declares a communication
 * exception.
 */
package com.zalritia.voting;

import com.zalritia.voting.comm.OpenPortFailException;
import com.zalritia.voting.comm.ReceiverCommException;

public interface IFleetwoodConfig
{

	void powerDown() throws ReceiverCommException;
	
	void configureReceiver() throws ReceiverCommException ;
	
	void diagnosticMode(boolean enable) throws ReceiverCommException;
	
	void forcePadMode(EIReceiverDeliveryMode mode) throws OpenPortFailException;
	
	void resetKeypads();

}
