/*
 * Gives logger subclasses shared timestamp and zero-padding helpers.
 */
package com.zalritia.voting;

public class AbstractLogger
{
	protected String getTimestamp()
	{
		return Timestamp.getTimestamp();
	}

	String pad(int i, int nSize)
	{
		return StringUtil.padWithLeadingZeros(i, nSize);
	}

}
