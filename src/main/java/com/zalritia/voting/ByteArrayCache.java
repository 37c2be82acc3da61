package com.zalritia.voting;

import java.util.Vector;

public class ByteArrayCache {

	private Vector m_vector;
	private int m_currentArrayOffset = 0;
	
	public ByteArrayCache() {
		m_vector = new Vector();
	}

	public void add(byte[] abyb) {
		if (abyb != null && abyb.length > 0) {
			m_vector.addElement(abyb);
		}
	}
	
	/*
	 * Removes and returns all bytes in the cache.
	 */
	public byte[] getBytes() {
		return getBytesUpTo(length());
	}

	private byte[] getBytes(int nLength, boolean bPeek, int nOffset) 
	{
		//if we aren't peeking, throw an exception if offset > 0, because
		//that functionality is currently untested.
		if(bPeek == false && nOffset > 0) {
			throw new RuntimeException("Removing bytes with an offset is not supported yet. It could be, but needs unit tests to make sure it works right.");
		}

		if (nLength < 0 || nOffset < 0 || nOffset > length()) {
			nLength = 0;
		} else if(nLength + nOffset > length()) {
			nLength = length() - nOffset;
		}
		
		byte[] abyteReturn = new byte[nLength];																
		int nFrameIndex = 0 + nOffset + m_currentArrayOffset;
		int nArrayIndex = 0;		
		int nArrayOffset = nFrameIndex;
		int nReturnArrayOffset = 0;
		byte[] abyb = null;
		while(nReturnArrayOffset <= abyteReturn.length-1) {
			abyb = null;
			while(abyb == null) {
				abyb = (byte[])m_vector.elementAt(nArrayIndex);
				if (nArrayOffset > abyb.length-1) {
					//skip this array
					nArrayOffset = nArrayOffset - abyb.length;
					abyb = null;
					nArrayIndex++;
					if (nArrayIndex > m_vector.size()-1) {
						throw new RuntimeException("Error in normalizing return byte array size");
					}									
				}
			}							
			int nNumBytesToCopy = Math.min(abyteReturn.length - nReturnArrayOffset,					
										   abyb.length - nArrayOffset);
			System.arraycopy(abyb, nArrayOffset, abyteReturn, nReturnArrayOffset, nNumBytesToCopy);
			nReturnArrayOffset += nNumBytesToCopy;
			nFrameIndex += nNumBytesToCopy;
			nArrayOffset += nNumBytesToCopy;
		}	
		
		if (bPeek == false) {	
			if (abyb != null && nArrayOffset > abyb.length - 1) {
				//bump the array index up to the next byte array
				nArrayIndex++;
				nArrayOffset=0;
			}
			//completely grabbed all of these arrays so remove them from the vector, but not the last
			//array because it isn't necessarily used up all the way in the array
			for(int i=0; i < nArrayIndex; i++) {
				m_vector.removeElementAt(0);
			}
			m_currentArrayOffset = nArrayOffset;
		}				
		return abyteReturn;
	}
	
	/**
	 * Return up to nNumBytes from the cache, if there are that many bytes available.
	 * Otherwise returns whatever bytes are in the cache.
	 */
	public byte[] getBytesUpTo(int nNumBytes) {
		return getBytes(nNumBytes, false, 0);
	}

	/**
	 * Return exactly nNumBytes if available, otherwise nothing.
	 */
	public byte[] getBytesAllOrNothing(int nNumBytes) {
		if (nNumBytes > length()) {
			// We do not have at least nNumBytes available. It is "nothing" in the sense
			// that we are returning zero bytes, in return for a request for more bytes than
			// we have available. ("All or nothing")
			return getBytesUpTo(0);
		} else {
			// We have at least nNumBytes available, so return exactly nNumBytes.
			return getBytesUpTo(nNumBytes);
		}
	}

	/*
	 * Returns up to nNumBytes from the cache without removing them.
	 */
	public byte[] peekBytes(int nNumBytes) {
		return getBytes(nNumBytes, true, 0);
	}

	/**
	 * 
	 * Returns array containing elements from the ByteArrayCache object.
	 * 
	 * 
	 * @param nOffset  the amount you want to offset your peek. an
	 *  offset of zero is like calling peekBytes(int nNumBytes), with a
	 *  larger nOffset, the byte array will start at a larger index
	 */
	public byte[] peekBytes(int nLength, int nOffset) {
		return getBytes(nLength, true, nOffset);
	}

	/*
	 * Returns the number of bytes in the cache.
	 */
	public int length() {		
		int nReturn = 0;
		for (int i=0; i < m_vector.size(); i++) {
			nReturn += ((byte[])m_vector.elementAt(i)).length;
			if (i == 0) {
				nReturn -= m_currentArrayOffset;
			}
		}
		return nReturn;
	}

	/*
	 * Returns as many bytes as possible that are available in this cache
	 * such that the number of bytes returned is a multiple of the given
	 * multiple parameter. Returns an empty byte[] if the number of 
	 * available bytes is less than the given multiple.
	 */

	public byte[] getBytesMultipleOf(int nMultiple) {
		int nNum = ((this.length() < nMultiple) ? 0 : 
						(this.length()/nMultiple)*nMultiple);
		return getBytesUpTo(nNum);
	}

	/*
	 * Returns number of bytes available. Alias for length().
	 */
	public int getSize() {
		return length();
	}
}
