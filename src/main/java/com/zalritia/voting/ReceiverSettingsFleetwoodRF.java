/*
 * Holds the base RF setting shared by the HE and K-12 subclasses: a duplicate-vote delay in
 * milliseconds, which defaults to 2500 and is limited to 0..60000.
 */
package com.zalritia.voting;

public class ReceiverSettingsFleetwoodRF
{
	protected final static int MAX_MSECS_BEFORE_ALLOWING_DUP_VOTE = 60000;

	private int m_nMSecsBeforeAllowingDupVote = 2500;


	public int getMSecsBeforeAllowingDupVote()
	{
		return m_nMSecsBeforeAllowingDupVote;
	}

	/**
	 * Both bounds are accepted. An out-of-range value throws before anything is stored, so the
	 * field never leaves the range.
	 */
	public void setMSecsBeforeAllowingDupVote(int nMSecsBeforeAllowingDupVote) {
		if (nMSecsBeforeAllowingDupVote < 0 ||
			nMSecsBeforeAllowingDupVote > MAX_MSECS_BEFORE_ALLOWING_DUP_VOTE)
		{
			throw new IllegalArgumentException("msec before allowing duplicate votes <" +
				nMSecsBeforeAllowingDupVote + "> must be between 0 and " + MAX_MSECS_BEFORE_ALLOWING_DUP_VOTE +
				", inclusive.");
		}
		m_nMSecsBeforeAllowingDupVote = nMSecsBeforeAllowingDupVote;
	}
}
