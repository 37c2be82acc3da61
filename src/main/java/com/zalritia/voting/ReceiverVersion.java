package com.zalritia.voting;

public class ReceiverVersion
{
	/**
	 * Creates a version that has a major revision of zero (0) and a minor revision
	 * of 0.
	 */
	public ReceiverVersion()
	{
		super();
	}
	
	/**
	 * Creates a version that has major revision <code>nMajorRev</code> and a minor
	 * revision of <code>nMinorRev</code>.
	 */
	public ReceiverVersion(int nMajorRev, int nMinorRev)
	{
		m_nMajorRev = nMajorRev;
		m_nMinorRev = nMinorRev;
	}
	
	/**
	 * Creates a version based on what's in <code>sVersion</code> provided
	 * it consists of an integer and optionally a period followed by another integer.
	 * Examples: <br>
	 *     2 (creates a version that's the same as new ReceiverVersion(2, 0)) <br>
	 *     3.8 (creates a version that's the same as new ReceiverVersion(3, 8)) <br>
	 *
	 * @throws IllegalArgumentException if sVersion is null or doesn't conform to the
	 *     <i>integer</i> or <i>integer</i><b>.</b><i>integer</i> pattern
	 */
	public ReceiverVersion(String sVersion)
	{
		if (sVersion == null)
		{
			throw illegalStringConstructorException();
		}
		String[] versions = StringUtil.split(sVersion, ".");
		if (versions.length > 2)
		{
			throw illegalStringConstructorException();
		}
		if (versions.length >= 1)
		{
			if (versions[0].length() == 0)
			{
				versions[0] = "0";
			}
			m_nMajorRev = Integer.parseInt(versions[0]);
			if (versions.length == 2)
			{
				if (versions[1].length() == 0)
				{
					versions[1] = "0";
				}
				m_nMinorRev = Integer.parseInt(versions[1]);
			}
		}	
		else
		{
			throw illegalStringConstructorException();
		}
	}
	
	/** 
	 * Returns an IllegalArgumentException with text indicating that a non-null
	 * String containing one integer and optionally followed by a period character
	 * and another integer was expected.
	 */
	private IllegalArgumentException illegalStringConstructorException()
	{
		return new IllegalArgumentException("sVersion must be a non-null String " +
			"containing one integer or two integers separated by one period");
	}
	
	public int getMajorRevision()
	{
		return m_nMajorRev;
	}
	
	public int getMinorRevision()
	{
		return m_nMinorRev;
	}

	/**
	 * Returns the major revision number, a dot separator ("."), and the minor revision number
	 * as a String.
	 */
    public String toString()
	{
		return this.getAsString();
	}

	/**
	 * Returns the major revision number, a dot separator ("."), and the minor revision number
	 * as a String.
	 */
	public String getAsString()
	{
		return(m_nMajorRev + "." + StringUtil.padWithLeadingZeros(this.getMinorRevision(), 2));
   	}

	private int m_nMajorRev = 0;
	private int m_nMinorRev = 0;
}
