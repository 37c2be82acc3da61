package com.zalritia.voting;

/*
 *  A Utility class with numerous methods for manipulating bytes
 */
public class ByteUtil {

	/**
	 *  This table contains the hexadecimal values (digits) for a single nibble in
	 *  their decimal format. Typically you would construct an array for each
	 *  byte; the hex value for the high nibble is calculated by using the high nibble
	 *  as an index to this table and likewise for the low nibble.
	 */
	public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
						'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	
	/**
	 *  Converts a byte array into a string of hex characters (0-9A-F) 
	 *  representing the byte array. Each byte in the byte array yields two 
	 *  hex characters. For example, given the byte array (0x03, 0xAB, 0x37) we 
	 *  would return the string "03AB37".
	 *  @param  aByteArray  byte array
	 *  @return  String representation of the hex characters making up the byte array
	 */
	public static String toHexString(byte[] aByteArray) {
		if (aByteArray == null) throw new IllegalArgumentException("byte array argument cannot be null");      		
			
		int nNumBytes = aByteArray.length;  
		char[] bufferWk = new char[nNumBytes * 2];    // double the buffer; 2 nibbles per byte
		
		int i=0;
		int bufIndex=0;						
		while (i < nNumBytes) {
			byte oneByte = aByteArray[i++];
			bufferWk[bufIndex++] = HEX_DIGITS[(oneByte >>> 4) & 0xF];
			bufferWk[bufIndex++] = HEX_DIGITS[oneByte & 0xF];
		}
		return new String(bufferWk);				  
	}
	
	/**
	 * Converts a single byte into a string of two hex characters (0-9A-F) 
	 * representing the byte.
	 *  @param  b the byte
	 *  @return  String representation of the hex characters making up the byte
	 */
	public static String toHexString(byte b) 
	{
		return toHexString(new byte[]{b}); 		
	}
	
   /**
    * 
    *  Converts an upper-case hex character (0-9A-F) into a byte value.
    *  @param c a hex character, i.e. one char from a representation 
    *  of a byte,as might be returned from this class' toHexString(byte[]) method
	*  @return a byte value, from 0X0 to 0XF, i.e.,, between 0 and 15 decimal
    */
	public static byte fromHexNibble(char c) throws CharOutOfRangeException
	{
		byte by;
		
		if(c >= '0' && c <= '9') // 0-9
		{        
           by = (byte)(c - 0X30);
		}
		else if(c >= 'A' && c <= 'F') // A-F
		{
			by = (byte)(c - 0X37);
		}
		else
		{
	    	throw new CharOutOfRangeException("Invalid char: " + c);
		}
		
		return by;
	}
	
	/**
	 *  Converts a string of hex characters (0-9A-F) representing a series of bytes
	 *  into a byte array. 
	 *  <p> 
	 *  Each byte in the array is represented by a pair of hex characters; the
	 *  string passed in must have an even number of hex characters. For example,
	 *  given the string "03AB37" we would return the byte array (0x03, 0xAB, 0x37);
	 *  
	 *  @param  sHexChars  string-encoded hex bytes
	 *  @return  byte array of same number of bytes as there are hex char pairs 
	 *  @throws IllegalArgumentException sHexChars is null or has odd length
	 */
	public static byte[] fromHexString(String sHexChars) {
	
		if (sHexChars == null) {
			throw new IllegalArgumentException("sHexChars cannot be null");
		}
		
		if (sHexChars.length() % 2 != 0) {
			throw new IllegalArgumentException("Length of string must be divisible by two.");
		}

		byte[] bufferWk;

      String sUpperCase = sHexChars.toUpperCase();

		bufferWk = new byte[sUpperCase.length() / 2];

		byte by;

		for(int i = 0; i < sUpperCase.length() / 2; i++)
		{
			by = 0;
			
			// this is the high nibble
			byte byHighNibble = fromHexNibble(sUpperCase.charAt(i * 2));
			byte byHigh = (byte)(by | (byHighNibble << 4));
			
			// this is the low nibble
			byte byLowNibble = fromHexNibble(sUpperCase.charAt(i * 2 + 1));
			byte byValue = (byte)(byHigh | byLowNibble); 
			
			bufferWk[i] = byValue;
			
		}
		
		return bufferWk;
		
	}
	
	/*
	 * Converts an int into a 4-byte big-endian array.
	 */
	public static byte[] toByteArray(int nInt) {	
		byte[] abyteReturn = new byte[4];
		abyteReturn[3] = (byte)nInt;
		abyteReturn[2] = (byte)(nInt >> 8);
		abyteReturn[1] = (byte)(nInt >> 16);
		abyteReturn[0] = (byte)(nInt >> 24);
		return abyteReturn;
	}
	
	/*
	 * Returns the byte interpreted as unsigned (0-255).
	 */
	public static int byteAsUnsignedToInt(byte by) {
		
		int nReturn = by;
		if (nReturn < 0) {
			nReturn += 0x100;
		}
		return nReturn;
	}
		
	/*
	 * Returns a byte with only bit nExponent set.
	 */
	public static byte intToByteBitmap(int nExponent) {
		if (nExponent < 0 || nExponent > 7) {
			throw new IllegalArgumentException("exponent must be between 0 and 7, inclusive");
		}
		return (byte)Math.pow(2,nExponent);			
	}
	
	public static short intToShortBitmap(int nExponent) {
		if (nExponent < 0 || nExponent > 15) {
			throw new IllegalArgumentException("exponent must be between 0 and 15, inclusive");
		}
		return (short)Math.pow(2,nExponent);			
	}
	
	/*
	 * Returns the most significant byte of the short.
	 */
	public static byte getMSB(short s) {
		return (byte)((s >> 8) & 0xff);
	}
	
	/*
	 * Returns the least significant byte of the short.
	 */
	public static byte getLSB(short s) {
		return (byte)((s) & 0xff);
	}	
}
