/*
 * A Decrypt variant that cuts the raw text into fixed 16-character chunks and appends the first
 * two decrypted values as hex, using a fixed shift step of 2 and 4 cycles.
 */
package com.zalritia.voting;

public class FleetwoodHERFDecrypt extends Decrypt
{
	
	public FleetwoodHERFDecrypt(int bitShift)
	{
		super(bitShift);
	}

	protected byte getDeltaLeftShift()
	{
		return 2;
	}

	protected int getNumCycles()
	{
		return 4;
	}

	/**
	 * For example, 32 characters give two chunks, [0,16) and [16,32). A length of 20 throws before
	 * any chunk is made, and an empty string gives an empty array.
	 */
	protected String[] getPacketChunks(String rawData)
	{
		if (rawData.length() % 16 != 0)
		{
			throw new IllegalArgumentException("unexpected length of string to decrypt - must be multiple of 16. Raw string is: " + rawData);
		}

		String[] retVal = new String[rawData.length() / 16];

		int i = 0;
		int j = 0;

		for (i = 0; i < rawData.length() / 16; i++)
		{
			retVal[i] =  rawData.substring(j + 0, j + 16);

			j += 16;
		}

		return retVal;

	}

	/**
	 * Each long is cast to int, so only its low 32 bits reach the hex output.
	 */
	protected void appendDecryption(StringBuffer buff)
	{
		long[] vals = getDecrypted();

		buff.append(ByteUtil.toHexString(ByteUtil.toByteArray((int) vals[0])));
		buff.append(ByteUtil.toHexString(ByteUtil.toByteArray((int) vals[1])));
	}

}
