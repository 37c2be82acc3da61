/*
 * Holds HE RF receiver settings on top of the shared duplicate-vote delay: join-invite batching
 * and timing, join timeouts, answer formats, Gen2 and Wi-Fi avoidance options, a thousands digit
 * and join-request polling settings. Most setters check a range and throw IllegalArgumentException
 * before storing. The during-voting wait between joins and the during-voting polling settings are
 * kept in step in both directions. Both directions use 450 ms per polled group beyond the first
 * two, and both do nothing while the polling interval or group count is zero.
 */
package com.zalritia.voting;

import java.util.Vector;

public class ReceiverSettingsFleetwoodHERF extends ReceiverSettingsFleetwoodRF
{
	private int m_nJoinInviteBatchSizeDuringVoting 	= 	50;
	/**
	 * Default 3500 ms. The polling listener can overwrite it whenever the during-voting polling
	 * settings change while join requests are enabled.
	 */
	private int m_nMSecsToWaitBetweenJoinDuringVoting =3500;

	private KeypadMaskHERF m_keypadMask = new KeypadMaskHERF();

	public final static int  MAX_MSECS_BETWEEN_JOINS_DURING_VOTING =  60000;

	private Vector m_smaAnswerFormats = new Vector();
	private int m_nJoinDirectiveTimeoutInMSec = 60000;
	private int m_nUnjoinedCyclesInBetweenWholeRosterCycles = 10;
	private EIFleetwoodHECommCtrl.Gen2Options m_gen2Options = new EIFleetwoodHECommCtrl.Gen2Options();
	private int m_nGen2JoinDirectiveTimeoutInMSecs = 6000;
	private boolean m_pollForJoinRequests;
	private EIFleetwoodHECommCtrl.BaseCommandWifiAvoidance m_baseCommandWifiAvoidance = null;
	private boolean m_useWifiAvoidConfigInSMAAnswerFormatUpload;
	private int thousandsDigit;
	private JoinRequestPollingSettings m_joinRequestPollingSettings = new JoinRequestPollingSettings();

    public ReceiverSettingsFleetwoodHERF() {
        super();

        // Registers the listener whose callbacks recompute the wait between joins from the
        // during-voting group count and interval. Without it, a change made directly on the
        // polling settings would leave the stored wait stale.
        m_joinRequestPollingSettings.setOnChangeListener(new DuringVotingPollingLinker());
    }

    public int getJoinInviteBatchSizeDuringVoting()
	{
		return m_nJoinInviteBatchSizeDuringVoting;
	}

	public void setJoinInviteBatchSizeDuringVoting(int nJoinInviteBatchSizeDuringVoting) {
		if (nJoinInviteBatchSizeDuringVoting < 0 || nJoinInviteBatchSizeDuringVoting > 50)
		{
			throw new IllegalArgumentException("batch size <" + nJoinInviteBatchSizeDuringVoting +
				"> must be greater than or equal to 0 and less than or equal to the maximum <" +
				50 + ">");
		}
		m_nJoinInviteBatchSizeDuringVoting = nJoinInviteBatchSizeDuringVoting;
	}

    /**
     * Derives the before-voting delay from the before-voting directive through
     * calculateBetweenBatchesDelay. It returns 0 when those settings do not report as non-zero.
     */
    protected int getMSecsToWaitBetweenJoinsBeforeVoting() {
        JoinRequestPollingSettings ss = getJoinRequestPollingSettings();

        if (ss.getBeforeVotingSettingsNonZero()) {
            return calculateBetweenBatchesDelay(ss.getBeforeVotingDirective());
        }
        else {
            return 0;
        }
    }

	public int getMSecsToWaitBetweenJoinsDuringVoting() {
		return m_nMSecsToWaitBetweenJoinDuringVoting;
	}

	public void setMSecsToWaitBetweenJoinsDuringVoting(int nMSecsToWaitBetweenJoinDuringVoting) {
		if (nMSecsToWaitBetweenJoinDuringVoting < 0 || nMSecsToWaitBetweenJoinDuringVoting > MAX_MSECS_BETWEEN_JOINS_DURING_VOTING)
		{
			throw new IllegalArgumentException("msec to wait between join invites during voting <" +
				nMSecsToWaitBetweenJoinDuringVoting + "> must be greater than or equal to 0 and " +
				"less than or equal to " + MAX_MSECS_BETWEEN_JOINS_DURING_VOTING);
		}
		m_nMSecsToWaitBetweenJoinDuringVoting = nMSecsToWaitBetweenJoinDuringVoting;

		// Pushes the new wait back into the group count so both stay consistent. For example, a
		// wait of 3500 with a 500 ms interval gives (3500-500)/450 + 2 = 6 + 2 = 8 groups.
		syncJoinRequestPollingGroupsIfJoinRequestsEnabled();
	}

	public KeypadMaskHERF getKeypadMask()
	{
		return m_keypadMask;
	}

	public void setKeypadMask(KeypadMaskHERF keypadMask)
	{
		m_keypadMask = keypadMask;
	}

	public void addSMAModeAnswerFormat(SmaModeAnswerFormats saf)
	{
		m_smaAnswerFormats.addElement(saf);
	}

	public void clearSMAModeAnswerFormats()
	{
		m_smaAnswerFormats.removeAllElements();
	}

	/**
	 * Returns the live Vector rather than a copy, so changes a caller makes alter these settings
	 * directly.
	 */
	public Vector getSMAModeAnswerFormats()
	{
		return m_smaAnswerFormats;
	}

	public int getJoinDirectiveTimeoutInMSec() {
		return m_nJoinDirectiveTimeoutInMSec;
	}

	public void setJoinDirectiveTimeoutInMSec(int nJoinDirectiveTimeoutInMSec)
	{
		if (nJoinDirectiveTimeoutInMSec < 6000)
		{
			throw new IllegalArgumentException("Timeout cannot be less than " +
				6000 + " msecs");
		}
		m_nJoinDirectiveTimeoutInMSec = nJoinDirectiveTimeoutInMSec;
	}

	public int getGen2JoinDirectiveTimeoutInMSec()
	{
		return m_nGen2JoinDirectiveTimeoutInMSecs;
	}

	public void setGen2JoinDirectiveTimeoutInMSec(int gen2JoinDirectiveTimeoutInMSecs)
	{
		if (gen2JoinDirectiveTimeoutInMSecs < 6000)
		{
			throw new IllegalArgumentException("Timeout cannot be less than " +
				6000 + " msecs");
		}
		m_nGen2JoinDirectiveTimeoutInMSecs = gen2JoinDirectiveTimeoutInMSecs;
	}

	public int getUnjoinedCyclesInBetweenWholeRosterCycles()
	{
		return m_nUnjoinedCyclesInBetweenWholeRosterCycles;
	}

	public void setUnjoinedCyclesInBetweenWholeRosterCycles(int nUnjoinedCyclesInBetweenWholeRosterCycles)
	{
		if (nUnjoinedCyclesInBetweenWholeRosterCycles < 0)
		{
			throw new IllegalArgumentException("Unjoined cycles must be greater than or equal to 0");
		}
		m_nUnjoinedCyclesInBetweenWholeRosterCycles = nUnjoinedCyclesInBetweenWholeRosterCycles;
	}

	public EIFleetwoodHECommCtrl.Gen2Options getGen2Options()
	{
		return m_gen2Options;
	}

	public boolean getPollForJoinRequests()
	{
		return m_pollForJoinRequests;
	}

	public void setPollForJoinRequests(boolean poll)
	{
		m_pollForJoinRequests = poll;
	}

	public JoinRequestPollingSettings getJoinRequestPollingSettings(){
		return m_joinRequestPollingSettings;
	}

	public EIFleetwoodHECommCtrl.BaseCommandWifiAvoidance getWifiAvoidanceConfiguration()
	{
		return m_baseCommandWifiAvoidance;
	}

	public void setWifiAvoidanceConfiguration(EIFleetwoodHECommCtrl.BaseCommandWifiAvoidance config)
	{
		m_baseCommandWifiAvoidance = config;
	}

	public boolean getUseWifiAvoidConfigInSMAAnswerFormatUpload()
	{
		return m_useWifiAvoidConfigInSMAAnswerFormatUpload;
	}

	public void setUseWifiAvoidConfigInSMAAnswerFormatUpload(boolean val)
	{
		m_useWifiAvoidConfigInSMAAnswerFormatUpload = val;
	}

    public int getThousandsDigit() {
        return thousandsDigit;
    }

    public void setThousandsDigit(int digit) {
        if (digit < 0 || digit > 3) {
            throw new IllegalArgumentException("Thousands digit must be between 0 and 3, inclusive");
        }

        this.thousandsDigit = digit;
    }

	private void syncMSecsBetweenIfJoinRequestsEnabled() {
		if (this.joinRequestsDisabled()) {
			return;
		}

		// Reverse of the group sync: wait = 450*(groups-2) + interval. For example, 8 groups at
		// 500 ms give 3200, which can differ from a wait set earlier because the group count was
		// rounded down.
		m_nMSecsToWaitBetweenJoinDuringVoting = calculateBetweenBatchesDelay(m_joinRequestPollingSettings.getDuringVotingDirective());
	}

	/**
	 * Gives the wait a polling directive implies: 450 ms for each polled group beyond the first
	 * two, plus the polling interval. For example, 4 groups at 1000 ms give 450*2 + 1000 = 1900.
	 */
	private int calculateBetweenBatchesDelay(EIFleetwoodHECommCtrl.JoinRequestPolling joinRequestPolling) {
		// delay in msecs for each polled group beyond the first two
		final int perBatchDelay = 50 + 250 + 150;

		return perBatchDelay * (joinRequestPolling.getNumberOfGroupsToPollInBetweenJoinRequestPolling() - 2) +
			joinRequestPolling.getJoinRequestPollingIntervalInMsecs();
	}

	/**
	 * A zero during-voting interval or a zero group count counts as polling being off, and then
	 * both sync methods leave every value untouched.
	 */
	private boolean joinRequestsDisabled() {
		return m_joinRequestPollingSettings.getDuringVotingJoinRequestPollingIntervalInMsecs() == 0 ||
			m_joinRequestPollingSettings.getDuringVotingNumberOfGroupsToPollInBetweenJoinRequestPolling() == 0;
	}

	private void syncJoinRequestPollingGroupsIfJoinRequestsEnabled() {
		if (this.joinRequestsDisabled()) {
			return;
		}

		// delay in msecs for each polled group beyond the first two
		final int perBatchDelay = 50 + 250 + 150;

		// Integer division rounds toward zero, and Math.max keeps the result at least 2. For
		// example, a wait of 500 with a 1400 ms interval gives -900/450 + 2 = 0, which is raised
		// to 2.
		m_joinRequestPollingSettings.setDuringVotingNumberOfGroupsToPollInBetweenJoinRequestPolling(
			Math.max(2,
				(m_nMSecsToWaitBetweenJoinDuringVoting - m_joinRequestPollingSettings.getDuringVotingJoinRequestPollingIntervalInMsecs())
					/ perBatchDelay + 2)
		);
	}



	/**
	 * A non-static inner class, so its callbacks reach this settings object. It ignores the value
	 * passed in and recomputes from the settings' current values.
	 */
	public class DuringVotingPollingLinker implements JoinRequestPollingSettings.IChangeListener {
		@Override public void setDuringVotingNumberOfGroupsToPollInBetweenJoinRequestPolling(int ignored) {
			syncMSecsBetweenIfJoinRequestsEnabled();
		}

		@Override public void setDuringVotingJoinRequestPollingIntervalInMsecs(int ignored) {
			syncMSecsBetweenIfJoinRequestsEnabled();
		}
	}
}
