/*
 * Unchecked error that ByteUtil.fromHexNibble raises for a non-hex character.
 */
package com.zalritia.voting;

public class CharOutOfRangeException extends RuntimeException 
{
	public CharOutOfRangeException(String sMessage)
	{
		super(sMessage);
	}

}
