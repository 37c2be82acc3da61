/*
 * An immutable pad attribute holding a test-version number. dataEqualTo compares only that number
 * and accepts any ITestVersion implementation; any other argument, including null, is unequal.
 */
package com.zalritia.voting;

public class Gen2TestVersion implements ITestVersion
{

	private int m_nTestVersion;
	
	public Gen2TestVersion(int nTestVersion)
	{
		m_nTestVersion = nTestVersion;
	}
		
	public int getTestVersion()
	{
		return m_nTestVersion;
	}

	public String dump()
	{
		return "testVer=" + m_nTestVersion;
	}

	public boolean dataEqualTo(IPadAttribute another)
	{
		if (another instanceof ITestVersion)
			return ((ITestVersion)another).getTestVersion() == getTestVersion();
		else
			return false;
	}


}
