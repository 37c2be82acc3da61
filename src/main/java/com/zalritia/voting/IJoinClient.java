package com.zalritia.voting;

/**
 *	The functions in this interface must be implemented by any class that is used to enable
 *	joins.
 */
public interface IJoinClient extends IJoinObserver
{
	boolean getUsingSerialNumberedPads();
	PadIDAddressPair[] getPadIDAddressPairs();
}
