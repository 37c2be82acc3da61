/*
 * Three consecutive mode codes. valid accepts exactly those: 0x51 passes, while 0x4F and 0x53
 * fail.
 */
package com.zalritia.voting;

public class KenkaCommCtrlMode
{
	public final static int NON_SERIAL_NUM = 0x50;
	public final static int SERIAL_NUM = 0x51;
	public final static int REMOTE_RESPONSE = 0x52;
	
	public static boolean valid(int nMode)
	{
		return (nMode >= NON_SERIAL_NUM && nMode <= REMOTE_RESPONSE);
	}

}
