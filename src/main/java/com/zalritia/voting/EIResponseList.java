/*
 * Holds response objects in a Vector so callers can drop entries by index and then read back an
 * array of what remains; a null input array yields an empty list.
 */
package com.zalritia.voting;

import java.util.Vector;

/**
 * serves as a wrapper for a list of response objects
 */
public class EIResponseList
{
	private EIResponseList()
	{
		// hidden default ctor
	}

	public EIResponseList(EIResponseNew arrResps[])
	{
		m_responses = new Vector();
		if( arrResps != null )
		{
			for( int i=0; i<arrResps.length; i++ )
			{
				m_responses.addElement(arrResps[i]);
			}
		}
	}

	public int getLength()
	{
		int nElements = m_responses.size();
		return nElements;
	}
	
	public boolean isEmpty()
	{
		return m_responses.size() == 0 ;
	}
	
	public EIResponseNew[] getResponseArray()
	{
		EIResponseNew arrRespObjs[] = new EIResponseNew[getLength()];
		// The array is sized to the current count, so it reflects any removals made so far and is
		// new on each call.
		m_responses.copyInto(arrRespObjs);
		return arrRespObjs;
	}
	
	public EIResponseNew getResponseAtIndex(int iIndex)
	{
		return (EIResponseNew)m_responses.elementAt(iIndex);
	}
	
	public void removeResponseAtIndex(int iIndex)
	{
		// Later elements shift down one index, so a loop removing while it scans must step its
		// index back.
		m_responses.removeElementAt(iIndex);
	}
	
	private Vector m_responses;
	
}
