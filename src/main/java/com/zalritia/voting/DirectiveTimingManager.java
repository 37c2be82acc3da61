package com.zalritia.voting;

import java.util.Enumeration;
import java.util.Hashtable;

/*
 * 
 * DirectiveTimingManager
 *  
 * Provides mSec-level timing granularity when executing the same
 * directive multiple times.
 * 
 */

public class DirectiveTimingManager {

	private Hashtable m_htTimesOfLastDirectives;
	
	public DirectiveTimingManager() {
		m_htTimesOfLastDirectives = new Hashtable();
	}
	

	/*
	 * 
	 * Saves the current time in milliseconds for this directive so we can ensure
	 * an appropriate amount of time passes in between issuing
	 * successive instances of the same directive.
	 * 
	 * @param bDirective the byte value of the directive
	 * 
	 * 
	 */

	public void setTimeInMillisecondsOfLastDirective(byte bDirective) {
		m_htTimesOfLastDirectives.put(new Byte(bDirective), new Long(System.currentTimeMillis()));
		
	}
	
	/*
	 * 
	 * Returns the time in milliseconds of the last recorded use of this directive,
	 * or 0 if none was recorded
	 * 
	 */
	public long getTimeInMillisecondsOfLastDirective(byte bDirective) {
		if (m_htTimesOfLastDirectives.get(new Byte(bDirective)) == null) {
			m_htTimesOfLastDirectives.put(new Byte(bDirective), new Long(0L));
		}
		return ((Long)m_htTimesOfLastDirectives.get(new Byte(bDirective))).longValue();
	}
	
	/*
	 * 
	 * Sleeps as necessary to ensure nMSecs worth of time has passed
	 * since the last use of the this directive.
	 * 
	 * For example, if a directive was last executed 200 mSec ago and
	 * nMSec = 500, then we would sleep for 300.
	 * 
	 */
	
	public void ensureMSecSinceDirective(byte bDirective, int nMSec) 
	{
		
		while (getTimeToSleep(bDirective, nMSec) > 0) {
			
			try {
				Thread.sleep(getTimeToSleep(bDirective, nMSec));
			} catch (InterruptedException ie) {
				Logger.logExceptionInfo(ie, "Unexpected InterruptedException");
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/*
	 * 
	 * Returns the number of mSec to sleep to ensure nMSec has passed since the last use of this directive.
	 * 
	 * Minimum return value is 0.
	 * 
	 */
	private long getTimeToSleep(byte bDirective, int nMSec) {
		long lTimeInMilliSecondsOfLastDirective = getTimeInMillisecondsOfLastDirective(bDirective);

		// If this is positive, then we haven't waited enough time; if this
		// isn't positive, then we've waited enough time.
		long lNumMSecsToSleep = nMSec - (System.currentTimeMillis() - lTimeInMilliSecondsOfLastDirective);
		if (lNumMSecsToSleep < 0) {
			lNumMSecsToSleep = 0;
		} 
		return lNumMSecsToSleep;
	}
	
	/*
	 * 
	 * Returns the most recent sent directive
	 * 
	 */
	public byte getMostRecentDirective() {
		byte nReturn = -128;
		long lMax = Long.MIN_VALUE;
		
		Enumeration en = m_htTimesOfLastDirectives.keys();
		while (en.hasMoreElements()) {
			Byte atByteKey = (Byte)en.nextElement();
			long lCompare = ((Long)m_htTimesOfLastDirectives.get(atByteKey)).longValue();
			if (lCompare > lMax) {
				nReturn = atByteKey.byteValue();
				lMax = lCompare;
			}
		}
		return nReturn;
	}

	/*
	 * 
	 * Sleeps as necessary to ensure nMSecs worth of time has passed
	 * since the last use of the most recent directive.
	 * 
	 */
	public void ensureMSecSinceMostRecentDirective(int nMSec) {
		ensureMSecSinceDirective(getMostRecentDirective(), nMSec);
	}
}
