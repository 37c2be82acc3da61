/*
 * Holds two JoinRequestPolling directives, one for before voting and one for during voting, each
 * with a polling interval in milliseconds and a group count. The constructor sets only the
 * during-voting group count, to 5. Only the during-voting setters forward changes to the
 * registered listener, and they do so after storing the new value. The protected getters return
 * the directive objects held here.
 */
package com.zalritia.voting;

public class JoinRequestPollingSettings
{
	/**
	 * The before-voting values are whatever JoinRequestPolling's own constructor sets; this class
	 * does not change them.
	 */
	private EIFleetwoodHECommCtrl.JoinRequestPolling beforeVotingSettings = new EIFleetwoodHECommCtrl.JoinRequestPolling();
	private EIFleetwoodHECommCtrl.JoinRequestPolling duringVotingSettings = new EIFleetwoodHECommCtrl.JoinRequestPolling();
	private IChangeListener changeListener;
	
	public JoinRequestPollingSettings()
	{
		duringVotingSettings.setNumberOfGroupsToPollInBetweenJoinRequestPolling(5);
	}
	
	public int getBeforeVotingJoinRequestPollingIntervalInMsecs()
	{
		return beforeVotingSettings.getJoinRequestPollingIntervalInMsecs();
	}
	public void setBeforeVotingJoinRequestPollingIntervalInMsecs(int nMsecs)
	{
		 beforeVotingSettings.setJoinRequestPollingIntervalInMsecs(nMsecs);
	}
	
	public int getBeforeVotingNumberOfGroupsToPollInBetweenJoinRequestPolling()
	{
		return beforeVotingSettings.getNumberOfGroupsToPollInBetweenJoinRequestPolling();
	}
	
	public void setBeforeVotingNumberOfGroupsToPollInBetweenJoinRequestPolling(int n)
	{
		 beforeVotingSettings.setNumberOfGroupsToPollInBetweenJoinRequestPolling(n);
	}


	public int getDuringVotingJoinRequestPollingIntervalInMsecs()
	{
		return duringVotingSettings.getJoinRequestPollingIntervalInMsecs();
	}
	
	/**
	 * The value is stored before the listener is told, so a listener that reads the getter back
	 * sees the new interval.
	 */
	public void setDuringVotingJoinRequestPollingIntervalInMsecs(int nMsecs)
	{
		 duringVotingSettings.setJoinRequestPollingIntervalInMsecs(nMsecs);
		 if (changeListener !=null)
		 {
			changeListener.setDuringVotingJoinRequestPollingIntervalInMsecs(nMsecs);
		 }
	}
	
	public int getDuringVotingNumberOfGroupsToPollInBetweenJoinRequestPolling()
	{
		return duringVotingSettings.getNumberOfGroupsToPollInBetweenJoinRequestPolling();
	}
	
	public void setDuringVotingNumberOfGroupsToPollInBetweenJoinRequestPolling(int n)
	{
		 duringVotingSettings.setNumberOfGroupsToPollInBetweenJoinRequestPolling(n);
		 if (changeListener !=null)
		 {
			changeListener.setDuringVotingNumberOfGroupsToPollInBetweenJoinRequestPolling(n);
		 }
	}
	
	/**
	 * This returns the held object itself, so edits made through it change these settings without
	 * notifying the listener.
	 */
	protected EIFleetwoodHECommCtrl.JoinRequestPolling getBeforeVotingDirective()
	{
		return beforeVotingSettings;
	}

	protected EIFleetwoodHECommCtrl.JoinRequestPolling getDuringVotingDirective()
	{
		return duringVotingSettings;
	}
	
	/**
	 * There is a single listener slot: a later call replaces the earlier listener, and null stops
	 * notifications.
	 */
	protected void setOnChangeListener(IChangeListener l)
	{
		changeListener = l;
	}
	
	/**
	 * Both values must be positive. For example, an interval of 500 with 0 groups returns false,
	 * and negative values count as off.
	 */
	public boolean getBeforeVotingSettingsNonZero()
	{
		return (beforeVotingSettings.getJoinRequestPollingIntervalInMsecs() > 0) &&
			(beforeVotingSettings.getNumberOfGroupsToPollInBetweenJoinRequestPolling() > 0);
	}
	
	public boolean getDuringVotingSettingsNonZero()
	{
		return (duringVotingSettings.getJoinRequestPollingIntervalInMsecs() > 0) &&
		(duringVotingSettings.getNumberOfGroupsToPollInBetweenJoinRequestPolling() > 0);
	}
	
	
	
	/**
	 * Receives only during-voting changes; the before-voting setters notify no one.
	 */
	public interface IChangeListener
	{
		void setDuringVotingNumberOfGroupsToPollInBetweenJoinRequestPolling(int n);
		void setDuringVotingJoinRequestPollingIntervalInMsecs(int nMsecs);
	}
}
