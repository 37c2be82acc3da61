package com.zalritia.voting;

/**
 * This interface controls the engagement of the joining feature of the receiver.
 */
public interface IReceiverJoinServices
{
	void disableJoin();
	void enableJoin(IJoinClient client) throws InterruptionOfReceiverDetectionException;
	void addOnJoinEvent(IJoinObserver observer);
	void removeOnJoinEvent(IJoinObserver observer);
	boolean areJoinsActive();
	boolean resetNumJoinedResponsePads();
	int getJoinedCount();
	boolean hasJoinClients();

}
