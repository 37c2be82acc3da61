package com.zalritia.voting;

import java.util.Vector;

/**
 * Shared duplicate filtering logic.  This logic filters
 *	responses into 3 categories, 
 * 1) new data, passed. 
 * 2) duplicate data, the same pad sending up the same response.
 *	3) timedout, responses which have reached the timeout threshold.
 * 
 */
class EIResponseDupFilter
{
	private EIResponseDupFilter()
	{
	}



	/**
	 * creates an instance with the following property
	 * @param nTimeoutThresholdInMsecs amount of time in msecs to pass before allowing
	 *  a response to be seen as non duplicate.
	 */
	EIResponseDupFilter(int nTimeoutThresholdInMsecs)
	{
		m_nTimeoutInMsecs = nTimeoutThresholdInMsecs;
		
		if( m_nTimeoutInMsecs < 0 )
		{		
			throw new IllegalArgumentException("Timeout threshold <"
				+ nTimeoutThresholdInMsecs 
				+
				"> must be greater than or equal to 0."
				);
		}
		
		Logger.logDiagnosticInfo(
			"DupFilter", 
			"Duplicate filter msecs before allowing dup vote: "
			+ 
			m_nTimeoutInMsecs
			);
	}


	/**
	 * tests whether the given response duplicates a stored one that has not
	 * timed out yet; timed out entries and older entries of the same pad are
	 * purged from the vector.  A non duplicate response is stored.
	 * 
	 * @param resp The response whose data will be tested
	 * @return true if duplicate found
	 */
	boolean isResponseDuplicate(EIResponseNew resp)
	{
		boolean bDuplicate = false;
		ResponseAndTime evalResp = 
			new ResponseAndTime(resp, System.currentTimeMillis());
	
		// for performance we remove old entries when we process
		for(int i=0; i<m_responses.size(); i++)
		{
			ResponseAndTime existingResp = (ResponseAndTime)m_responses.elementAt(i);
			// too old?
			long lMSecsSinceExisting = 
				System.currentTimeMillis()
				-
				existingResp.getSysMsecs();
			
			boolean bTooOld = 
				( lMSecsSinceExisting >= m_nTimeoutInMsecs );
	
			if( bTooOld )
			{
				// purge old data from the list
				m_responses.removeElementAt(i);
				// reset the pointer
				i--;
				continue;
			}
	
			// duplicate? 
			if( existingResp.getResp().dataEqualTo(evalResp.getResp()) )
			{
				Logger.logDiagnosticInfo(
					 "DupFilter", 
					 "Dup Found"
					);
	
				Logger.logDiagnosticInfo(
					 "DupFilter", 
					 "Previous: "
					 + 
					 existingResp.dump()
					 );
	
				Logger.logDiagnosticInfo(
					 "DupFilter", 
					 "Current : "
					 + 
					 evalResp.dump()
					 );
	
				bDuplicate = true;
				break;
			}

			// same pad with different data, remove the old entry
			if( existingResp.getResp().getPadID() == evalResp.getResp().getPadID() )
			{
				m_responses.removeElementAt(i);
				// reset the pointer
				i--;
			}
			
		}

		if( !bDuplicate )
		{
			// add it in
			m_responses.addElement(evalResp);
		}

		return bDuplicate;
	}


   /**
	* removes any responses with a matching serial number from the vector.
	* @param sSerialNumber serial number to purge
	*/
	void purgeResponsesFromSerialNumber(String sSerialNumber)
	{
		if( sSerialNumber == null )
		{
			throw new IllegalArgumentException("serial number param must not be null");
		}
		
		for( int i=0; i<m_responses.size(); i++ )
		{
			ResponseAndTime respTime = (ResponseAndTime)m_responses.elementAt(i);
			String sTestSerialNumber = respTime.getResp().getPadSerialNumber();
			
			if( sTestSerialNumber.equalsIgnoreCase(sSerialNumber) )
			{
				// purge old data from the list
				m_responses.removeElementAt(i);
				
				// reset the pointer
				i--;
			}
		}
	}


	// instance data members
	private Vector m_responses = new Vector();
	
	// max idle time between responding device before we allow them to 
	// give us data again
	private int m_nTimeoutInMsecs;
	
	private class ResponseAndTime
	{
		ResponseAndTime(EIResponseNew resp, long lSysMsecs)
		{
			m_resp = resp;
			m_lSysMsecs = lSysMsecs;
		}
		
		String dump()
		{
			return 
				"<"
				+
				m_lSysMsecs
				+
				"> | "
				+
				m_resp.dump();
		}
		
		protected long getSysMsecs()
		{
			return m_lSysMsecs;
		}
		
		protected EIResponseNew getResp()
		{
			return m_resp;
		}
		
		private EIResponseNew m_resp;
		private long m_lSysMsecs;
	}


}
