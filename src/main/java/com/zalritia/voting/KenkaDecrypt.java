/*
 * A Decrypt variant for line-based packets. It splits the input on CR and LF, and for each
 * decryption appends the first decrypted value as hex, cut to the configured packet size minus two
 * and ended with CRLF.
 */
package com.zalritia.voting;

import java.util.StringTokenizer;
import java.util.Vector;

public class KenkaDecrypt extends Decrypt
{
	private int m_nUnencryptedPacketSize;
	
	public KenkaDecrypt(int nDeltaBitShift)
	{
		super(nDeltaBitShift);
	}
	
	/**
	 * StringTokenizer treats CR and LF as separate delimiters and drops empty tokens, so
	 * "A\r\n\r\nB" yields exactly two chunks.
	 */
	protected String[] getPacketChunks(String sPackets)
	{
		Vector returnVec = new Vector();
		StringTokenizer st = new StringTokenizer(sPackets, "\r\n", false);

		while(st.hasMoreTokens())
		{
			returnVec.addElement(st.nextToken());
		}

		String[] returnvals = new String[returnVec.size()];

		for (int i = 0; i < returnvals.length; i++)
		{
			returnvals[i] = (String) returnVec.elementAt(i);
		}
		return returnvals;
	}

	protected void appendDecryption(StringBuffer str)
	{
		long[] decrypted = getDecrypted();

		// %08x pads to at least 8 hex digits. For example, a packet size of 8 keeps the first 6.
		// setUnencryptedPacketSize must be called first: the default of 0 gives substring(0, -2),
		// which throws.
		str.append(String.format("%08x", decrypted[0]).substring(0, m_nUnencryptedPacketSize - 2) + "\r\n");

	}

	public void setUnencryptedPacketSize(int packetSize)
	{
		m_nUnencryptedPacketSize = packetSize;
	}
	
}
