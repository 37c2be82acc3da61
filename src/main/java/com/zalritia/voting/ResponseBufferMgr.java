/*
 * Routes incoming response text to one ResponseBufferNew per location, kept in a Hashtable keyed
 * by the location string, so partial packets from different locations build up separately. The
 * constructor creates the buffer for the fixed "Local" location with the given packet type.
 * handleResponse separates the location with UnprocessedLocationData and falls back to Local when
 * there is none. It creates a buffer the first time any other location appears.
 */
package com.zalritia.voting;

import java.util.Hashtable;

public class ResponseBufferMgr
{
	private Hashtable m_htBuffers;
	private short m_nPacketType = -1;
	private static final String LOCATION_DATA_DELIMITER = ",";

    public ResponseBufferMgr(short packetType)
	{
		m_htBuffers = new Hashtable();

		this.addBuffer(this.getLocalLocation(), packetType);
		m_nPacketType = packetType;
	}

	/** The Packet Type doesn't matter here since all packets are the same as far as location data goes*/
	public final EIResponseNew[] handleResponse(String response, boolean infrared)
	{
		EIResponseNew[] eir = null;
		String sLoc = null;

		UnprocessedLocationData uld = new UnprocessedLocationData(response);
		sLoc = uld.getLocation();
		response = uld.getUnprocessedData();

		if (sLoc == null || sLoc.length() == 0)
		{
			sLoc = this.getLocalLocation();
		}

        ResponseBufferNew buffer = this.getResponseBuffer(sLoc, infrared);

        if (buffer != null)
		{
			eir = buffer.processResponse(response);
		}
		return eir;
	}

	public String getLocalLocation()
	{
		return "Local";
	}

	protected final ResponseBufferNew getResponseBuffer(String sLoc, boolean infrared)
	{
		ResponseBufferNew buffer = null;

		if (null != sLoc && sLoc.length() > 0)
		{
			buffer = (ResponseBufferNew)m_htBuffers.get(sLoc);
			// The first data from a new location creates its buffer, typed 501 when infrared and
			// 500 otherwise.
			if (null == buffer)
			{
				this.addIRBuffer(sLoc, infrared);

				buffer = (ResponseBufferNew)m_htBuffers.get(sLoc);
			}
		}
		return buffer;
	}

    private final void addBuffer(String sLoc, short packetType)
	{
        // Only the buffer for the Local location gets true as its second argument.
        ResponseBufferNew buffer = new ResponseBufferNew(packetType, sLoc.compareTo(this.getLocalLocation()) == 0);

		m_htBuffers.put(sLoc, buffer);
	}
	
	private final void addIRBuffer(String sLoc, boolean infrared)
	{
		if (infrared)
		{
			//assume this is an IR receiver
			this.addBuffer(sLoc, (short) 501);
		}
		else
		{
			this.addBuffer(sLoc, (short) 500);
		}        
		
	}


	/**
	 * Keeps the Local buffer object but empties it, and drops every other buffer.
	 */
	public final void reset() {
		ResponseBufferNew rbn = (ResponseBufferNew)m_htBuffers.get(this.getLocalLocation());
		m_htBuffers.clear();
		if (rbn != null) {
			rbn.clear();
			m_htBuffers.put(this.getLocalLocation(), rbn);
		}
	}

	public int getBufferCount()
	{
		return m_htBuffers.size();
	}

	public static class UnprocessedLocationData
	{
		private String m_sLocation = "";
		private String m_sUnprocessedData;

		public UnprocessedLocationData(String response)
		{
				// Splits at the last comma, so "A,B,C" gives location "A,B" and data "C". With no
				// comma the index is -1, which leaves the location empty and the whole string as
				// data.
				int nLastDelim = response.lastIndexOf(ResponseBufferMgr.LOCATION_DATA_DELIMITER, response.length());

				if (nLastDelim > -1)
				{
						m_sLocation = response.substring(0, nLastDelim);
				}

				m_sUnprocessedData = response.substring(nLastDelim + 1, response.length());
		}

		public String getLocation()
		{
			return m_sLocation;
		}

		public String getUnprocessedData()
		{
			return m_sUnprocessedData;
		}
	}
}
