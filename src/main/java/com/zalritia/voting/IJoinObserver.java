package com.zalritia.voting;

// all functions in this interface should be overridden for detecting new joins
public interface IJoinObserver
{
	void onJoin(OnJoinEventData data);
	void onResponseError(Exception e);
	void onJoinStarted();
	void onJoinStopped();
}
