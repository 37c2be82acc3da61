/*
 * Implements a TEA-style block cipher over pairs of 32-bit words held in longs. Subclasses decide
 * how a hex frame is split into chunks and how each decrypted pair is written out. A key is loaded
 * either as four words or by number from a built-in table. decrypt and encrypt run the rounds and
 * leave their result in per-instance arrays, which the packet methods read right after each call.
 * Every call overwrites those same arrays, so calls on one instance rely on running one at a time.
 */
package com.zalritia.voting;

public abstract class Decrypt {

	/**
	 * Added to the round sum once per encrypt cycle and subtracted once per decrypt cycle.
	 */
	private static final long DELTA = 0x9E3779B9L;

	/**
	 * Result of the last decrypt call, each word in the low 32 bits; overwritten on every call.
	 */
	long m_arrLongDecypted[] = new long[2];	
	/**
	 * Encrypt updates v0 with words 0 and 1 and then v1 with words 2 and 3; decrypt uses the same
	 * pairs in reverse order.
	 */
	long arrLongKey[] = new long[4];	
	/**
	 * Result of the last encrypt call; overwritten on every call.
	 */
	long m_arrLongEncypted[] = new long[2];	

	public Decrypt(long lWord0, long lWord1, long lWord2, long lWord3) {

		setKey(lWord0, lWord1, lWord2, lWord3);
		
	}
	
	public Decrypt(int nKeyNumber) {
		// validateKey admits 0 to 19, 50 and 1000 to 1002, and each of these has a table entry, so
		// the lookup below finds a key for any number that passes.
		if(validateKey(nKeyNumber) == false) {
			throw new RuntimeException("Invalid key: " + nKeyNumber);
		}
		// Clears the key words before the lookup; the boolean result of setKey(int) is not checked
		// here.
		setKey(0l, 0l, 0l, 0l);
		setKey(nKeyNumber);
	}

	/*
	 *   
	 * Method to set the key once we have it
	 *   
	 * @param  lWord0 - key word 0
	 *   
	 * @param  lWord1 - key word 1
	 *   
	 * @param  lWord2 - key word 2
	 *   
	 * @param  lWord3 - key word 3
	 *   
	 */


	public void setKey(long lWord0, long lWord1, long lWord2, long lWord3)
	{
		arrLongKey[0] = lWord0;
		arrLongKey[1] = lWord1;
		arrLongKey[2] = lWord2;
		arrLongKey[3] = lWord3;
	
	}
	
	/*
	 * 
	 * Returns an array containing the two 32 bit words decrypted by
	 * the decoding cipher.
	 * 
	 */
	public long[] getDecrypted() {
		// Returns the field itself, so its contents change on the next decrypt call.
		return m_arrLongDecypted;
	}

	/*
	 * 
	 * Returns an array containing the two 32 bit words that were encrypted by
	 * the decoding cipher.
	 * 
	 */
	public long[] getEncrypted() {
		// Returns the field itself, so its contents change on the next encrypt call.
		return m_arrLongEncypted;
	}
	
	/*
	 * 
	 * Decrypts two 32 bit words
	 * 
	 * @param  lWord0 - word 0
	 *   
	 * @param  lWord1 - word 1
	 *   
	 */

	public void decrypt(long lWord0, long lWord1) 
	{

		long lV1, lMix, lShift, lTemp, lSum, lV0;

		int nCycles = getNumCycles(); // number of cycles
		lShift = (long) 0;
		lShift = lShift | getDeltaLeftShift();	// Going to shift left <n> instead of mulitply
		// With 32 cycles and a shift of 5, the sum starts at DELTA×32 mod 2^32, which is where
		// encrypt's sum ends after its 32 additions; a subclass must keep 2^shift equal to the
		// cycle count for decrypt to undo encrypt.
		lSum = (long)((DELTA << (lShift)) & (long)0xffffffffL);
		// Masking keeps only the low 32 bits so each word acts as unsigned 32-bit; every later
		// step re-masks, so that addition and subtraction wrap at 2^32.
		lV0 = (long)(lWord0 & (long) 0xffffffffL);
		lV1 = (long)(lWord1 & (long) 0xffffffffL);

		while (nCycles-- > 0) 
		{
			
			// Undoes encrypt's second half-round first, rebuilding the mix from v0 with key words
			// 2 and 3.
			lTemp = (long)(((lV0 << 4) & (long) 0xffffffffL) + arrLongKey[2]);
			lTemp = (long)((lTemp & (long) 0xffffffffL) ^ ((lV0 + lSum) & (long) 0xffffffffL));
			// The value is non-negative here, so >> on the long acts as an unsigned shift.
			lMix = (long)((lV0 >> 5) & (long) 0xffffffffL);	
			lMix = (long)((lMix + arrLongKey[3]) & (long) 0xffffffffL);	
			lMix = (long)((lTemp ^ lMix) & (long) 0xffffffffL);	
	
			// Subtraction can go negative, and the mask wraps it; e.g. 1 - 3 becomes 0xFFFFFFFE.
			lTemp = (long)(lV1 - lMix) & (long) 0xffffffffL;	
			lV1 = (long)(lTemp & (long) 0xffffffffL);				

			// Then undoes the first half-round, using the restored v1 with key words 0 and 1.
			lTemp = (long)(((lV1 << 4) & 0xffffffffL) + arrLongKey[0]);		
			lTemp = (long)((lTemp & (long) 0xffffffffL) ^ ((lV1 + lSum) & (long) 0xffffffffL));																						
			lMix = (long)((lV1 >> 5) & (long) 0xffffffffL);
			lMix = (long)((lMix + arrLongKey[1]) & (long) 0xffffffffL);					
			lMix  = (long)((lTemp ^ lMix) & (long) 0xffffffffL);					
		
			lTemp = (long)(lV0 - lMix) & (long) 0xffffffffL;						
			lV0 = (long)(lTemp & (long) 0xffffffffL);				

			// The sum drops only after both half-rounds, mirroring encrypt, which raises it before
			// them.
			lSum = (long)((lSum - DELTA) & (long)0xffffffffL);			

		} //end of loop

		m_arrLongDecypted[0] = lV0;
		m_arrLongDecypted[1] = lV1;		

	}
	
	public void encrypt(long lWord0, long lWord1) 
	{

		long lV1, lMix, lTemp, lSum, lV0;

		int nCycles = getNumCycles(); // number of cycles
		// Starts at zero and gains DELTA at the top of each cycle, so the first round already uses
		// DELTA.
		lSum = 0x0;
		lV0 = (long)(lWord0 & (long) 0xffffffffL);
		lV1 = (long)(lWord1 & (long) 0xffffffffL);

		while (nCycles-- > 0) 
		{
			lSum = (long)((lSum + DELTA) & (long)0xffffffffL);

			// First half-round: mixes v1 shifted left 4 and right 5 with key words 0 and 1 and the
			// sum, then adds the result to v0.
			lTemp = (long)(((lV1 << 4) & 0xffffffffL) + arrLongKey[0]);		
			lTemp = (long)((lTemp & (long) 0xffffffffL) ^ ((lV1 + lSum) & (long) 0xffffffffL));																						
			lMix = (long)((lV1 >> 5) & (long) 0xffffffffL);	
			lMix = (long)((lMix + arrLongKey[1]) & (long) 0xffffffffL);	
			lMix = (long)((lTemp ^ lMix) & (long) 0xffffffffL);	
	
			lTemp = (long)(lV0 + lMix) & (long) 0xffffffffL;	
			lV0 = (long)(lTemp & (long) 0xffffffffL);				

			// Second half-round uses the freshly updated v0 with key words 2 and 3 to update v1.
			lTemp = (long)(((lV0 << 4) & (long) 0xffffffffL) + arrLongKey[2]);
			lTemp = (long)((lTemp & (long) 0xffffffffL) ^ ((lV0 + lSum) & (long) 0xffffffffL));
			lMix = (long)((lV0 >> 5) & (long) 0xffffffffL);	
			lMix = (long)((lMix + arrLongKey[3]) & (long) 0xffffffffL);					
			lMix  = (long)((lTemp ^ lMix) & (long) 0xffffffffL);					
		
			lTemp = (long)(lV1 + lMix) & (long) 0xffffffffL;						
			lV1 = (long)(lTemp & (long) 0xffffffffL);				

		} //end of loop

		m_arrLongEncypted[0] = lV0;
		m_arrLongEncypted[1] = lV1;

	}
	
	/**
	 * Must equal log2 of getNumCycles() for decrypt to start from the sum that encrypt ends with.
	 */
	protected byte getDeltaLeftShift() {
		return (byte)(0x5);
	}

	/**
	 * Round count shared by encrypt and decrypt.
	 */
	protected int getNumCycles() {
		return 32;
	}


	/*
	 *   
	 * Decrypts full encrypted frame, split by getPacketChunks() into
	 * 8 byte blocks
	 *   
	 * @param  sPacketsEncrypted - cyphertext in hex
	 *   
	 * @return upper-case decrypted frame
	 *   
	 */

	public String decryptPackets(String sPacketsEncrypted) {
		
		// Each 32-bit word is 8 hex chars, so a chunk needs 16.
		int nWordLength = 8;
		StringBuffer INPUT = new StringBuffer();
		
		String cInputBuffer[] = getPacketChunks(sPacketsEncrypted);
		
		for(int niterate = 0; niterate < cInputBuffer.length; niterate++)
		{
			// Chunks shorter than 16 chars are skipped without error, and chars past the sixteenth
			// are ignored; e.g. a 20-char chunk uses only its first 16.
			if(cInputBuffer[niterate].length() < nWordLength * 2) {
				continue;
			}
			
			 String nword1 = cInputBuffer[niterate].substring(0, nWordLength);
			 String nword2 = cInputBuffer[niterate].substring(nWordLength, nWordLength + nWordLength);
			 long arrLong1;
			 long arrLong2;
			 // Long.parseLong with radix 16 throws NumberFormatException on a non-hex char; 8 hex
			 // digits fit a positive long.
			 arrLong1 = Long.parseLong(nword1, 16);
			 arrLong2 = Long.parseLong(nword2, 16);					 
			 decrypt(arrLong1, arrLong2);
			 
			 // Must follow decrypt at once, since the subclass reads the pair that decrypt just
			 // stored and the next chunk overwrites it.
			 appendDecryption(INPUT);
		}
		
		String sReturn = INPUT.toString();

		sReturn = sReturn.toUpperCase();		
		
		return sReturn;
	}

	/**
	 * Receives the output buffer after each chunk's decrypt call, with that chunk's words in
	 * m_arrLongDecypted.
	 */
	protected abstract void appendDecryption(StringBuffer INPUT);

	/*
	 * 
	 * Converts the normal, or wirefield format of a frame (16 base frame)
	 * to an N array of two words in hex (a packet)
	 * 
	 */
	protected abstract String[] getPacketChunks(String sPacketsEncrypted);

	/*
	 *   
	 * Encrypts full string by chopping up input string into 8
	 * byte blocks and encrypting each block 
	 *   
	 * @param  sPacketsToEncrypt - plaintext in hex
	 *   
	 * @return upper-case encrypted frame in hex
	 *   
	 */

	public String encryptPackets(String sPacketsToEncrypt) 
	{
		int nWordLength = 8;
		StringBuffer sbReturn = new StringBuffer();
		
		String cInputBuffer[] = getPacketChunks(sPacketsToEncrypt);
		
		for(int niterate = 0; niterate < (cInputBuffer.length); niterate++)
		{
		
		  // As in decryptPackets, short chunks are skipped and chars past the sixteenth are
		  // ignored.
		  if(cInputBuffer[niterate].length() < nWordLength * 2) {
		      continue;
		  }
		
		  String nword1Orig = cInputBuffer[niterate].substring(0,nWordLength);
		  String nword2Orig  = cInputBuffer[niterate].substring(nWordLength,nWordLength + nWordLength);
		
		  long nword1 = Long.parseLong(nword1Orig, 16);
		  long nword2 = Long.parseLong(nword2Orig, 16);
		
		  encrypt(nword1, nword2);
		
		  String sOutput1;
		  String sOutput2;

		  // The int cast keeps the low 32 bits, and toByteArray with toHexString gives 8
		  // zero-padded upper-case hex chars; e.g. 0x1A becomes 0000001A, so each chunk yields 16
		  // chars.
		  sOutput1 = ByteUtil.toHexString(ByteUtil.toByteArray((int) m_arrLongEncypted[0]));

		  sOutput2 = ByteUtil.toHexString(ByteUtil.toByteArray((int) m_arrLongEncypted[1]));

		  // Word 0 goes before word 1, the order in which they were read.
		  sbReturn.append(sOutput1);
		  sbReturn.append(sOutput2);
		  
		}

		String sReturn = sbReturn.toString();
		sReturn = sReturn.toUpperCase();

		return sReturn;
	}
	
	/*
	 * Selects one of the built-in keys; returns false if no key is known for nKeyNumber.
	 */
	public boolean setKey(int nKeyNumber) 
	{
		boolean bSuccess = false;
		// Starts all zero; a number that matches no case leaves word 0 at zero, which the check
		// below reads as failure.
		long arrLongKeys[] = new long[4];		

		// Main range, 0 to 19, from getMinKey and getMaxKey.
		if((nKeyNumber >= getMinKey()) && (nKeyNumber <= getMaxKey())) {
			switch(nKeyNumber) {
				case 0:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;
					
				case 1:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;
					
				case 2:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;
					
				case 3:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;
					
				case 4:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;			
					
				case 5:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;			
					
				case 6:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;			
					
				case 7:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;

				case 8:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;			
					
				case 9:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;					

				case 10:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;

				case 11:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;

				case 12:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;

				case 13:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;

				case 14:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;		

				case 15:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;				

				case 16:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;				

				case 17:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;				

				case 18:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;	

				case 19:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;	
			}
		} // end if key in main range
		else if(nKeyNumber >= 50) {
			// Only 50 and 1000 to 1002 have entries here; other numbers of 50 or more, and 20 to
			// 49 or negatives, which reach neither switch, return false and leave the current key
			// as it was.
			switch(nKeyNumber) {
				case 50:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;				

				case 1000:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;				

				case 1001:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;	

				case 1002:			
					arrLongKeys[0] = 0x12345678l;
					arrLongKeys[1] = 0x12345678l;
					arrLongKeys[2] = 0x12345678l;
					arrLongKeys[3] = 0x12345678l;
					break;				
			} // end switch
		} // end if key in special or test range

		
		// Success rests on word 0 being set, which every listed case does; only then are the four
		// words copied into arrLongKey.
		if(arrLongKeys[0] != 0l) {
		 	bSuccess = true;
			setKey(arrLongKeys[0], arrLongKeys[1], arrLongKeys[2],arrLongKeys[3]);
		}
		
		return bSuccess;	
	} // end function setKey
	

	/**
	 * These bounds feed both setKey(int) and validateKey, so changing them changes which numbers
	 * reach the main switch.
	 */
	public static int getMinKey() {
		return 0;
	}

	public static int getMaxKey() {
		return 19;
	}

	/**
	 * The test bounds are read only by validateKey; setKey(int) matches 1000 to 1002 through its
	 * own cases.
	 */
	public static int getMinTestKey() {
		return 1000;
	}

	public static int getMaxTestKey() {
		return 1002;
	}

	public boolean validateKey(int nKeyNumber) {
		// Accepts exactly the numbers setKey(int) has entries for: 0 to 19, 50, and 1000 to 1002.
		return ((nKeyNumber >= getMinKey()) && (nKeyNumber <= getMaxKey()))
			|| (nKeyNumber == 50)
			|| ((nKeyNumber >= getMinTestKey()) && (nKeyNumber <= getMaxTestKey()));
	}
}
