package com.zalritia.voting;

/**
 * 
 *
 *	Any class that wishes to receive event notifications that pertain to voting events should
 *	implement this interface.
 *
 */
public interface IVoteListener
{
	void onVote(EIResponseNew[] responses);
	void onResponseError(Exception e);
}
