/*
 * Extends the shared RF settings with one flag for a duplicate-response filter, which is stored
 * and returned without any checks.
 */
package com.zalritia.voting;

public class ReceiverSettingsFleetwoodK12RF extends ReceiverSettingsFleetwoodRF
{
	private boolean m_bUseDuplicateResponseFilter;


	public boolean getUseDuplicateResponseFilter()
	{
		return m_bUseDuplicateResponseFilter;
	}

	public void setUseDuplicateResponseFilter(boolean bUseDuplicateResponseFilter)
	{
		m_bUseDuplicateResponseFilter = bUseDuplicateResponseFilter;
	}
}
