/*
 * Decides which pads each join poll covers by alternating between two cycle types. UNJOINED draws
 * batches of unjoined pads only, and ALL draws batches of every pad. The batches object reports
 * each finished cycle through BatchesListener. That report raises a single completed-cycle count
 * held by the outer object, and once the count reaches the current type's limit, the processor
 * moves to the other type. With the defaults, 10 unjoined cycles are followed by 1 all cycle, and
 * the pattern repeats.
 */
package com.zalritia.voting;

import java.util.Vector;

/**
 * 
 * 
 * Processes batches for joining; this object keeps track of the dynamics of
 * when joins are sent, what batches get sent and how many times. 
 * 
 *
 */
class JoinBatchProcessor
{
	/**
	 * The two cycle types each link to the other. m_cycleType always points to one of them and
	 * starts at UNJOINED.
	 */
	public final CycleType UNJOINED = new CycleTypeUnjoined();
	public final CycleType ALL = new CycleTypeAll();
	private PadIDAddressPairBatches m_batches;
	private int m_nCompletedCycles;
	private CycleType m_cycleType = UNJOINED;

	JoinBatchProcessor(PadIDAddressPairBatches batches)
	{
		if (batches == null) throw new IllegalArgumentException("batches arg cannot be null");
		
		
		m_batches = batches;
		// The switch targets are set before the limits. Setting a limit runs checkForSwitch at
		// once, and a switch with no target set would follow a null link.
		m_batches.setListener(new BatchesListener());
		
		UNJOINED.setSwitchCycleTo(ALL);
		UNJOINED.setTotalCyclesBeforeSwitching(10);
		ALL.setSwitchCycleTo(UNJOINED);
		ALL.setTotalCyclesBeforeSwitching(1);
	}

	/**
	 * On entering UNJOINED, setExcludeJoined(true) tells the batches to leave out joined pads.
	 */
	class CycleTypeUnjoined extends CycleType
	{
		public CycleTypeUnjoined()
		{
			super("Unjoined");
		}
		
		public PadIDAddressPair[] getBatch()
		{
			return m_batches.getUnjoinedBatch(); 
		}

		public PadIDAddressPair[] getBatch(int nBatchSize)
		{
			return m_batches.getUnjoinedBatch(nBatchSize);
		}

		protected void onSwitch()
		{
			m_batches.setExcludeJoined(true);
		}
	};  

	/**
	 * On entering ALL, setExcludeJoined(false) brings joined pads back into the batches.
	 */
	class CycleTypeAll extends CycleType
	{
		public CycleTypeAll()
		{
			super("All");
		}
		
		public PadIDAddressPair[] getBatch()
		{
			return m_batches.getBatch();
		}

		public PadIDAddressPair[] getBatch(int nBatchSize)
		{
			return m_batches.getBatch(nBatchSize);
		}

		protected void onSwitch()
		{
			m_batches.setExcludeJoined(false);
		}
	}  
	
	/**
	 * Only completed cycles drive switching. Each one is counted against whichever type is
	 * current, not the instance the call arrives through.
	 */
	class BatchesListener implements PadIDAddressPairBatches.IPadIDAddressPairBatchesListener
	{

		public void onCompleteCycle()
		{
			m_cycleType.incrementCycleCount();
		}

		public void onBatchBuilt(PadIDAddressPair[] batchToPoll, Vector joinedInBatch,
				Vector allJoinedPads)
		{
		}
	}
		
	
	/**
	 * This is an inner class, so every instance reads and writes the outer m_nCompletedCycles and
	 * m_cycleType. checkForSwitch therefore always tests the current type, whichever instance it
	 * is called on.
	 */
	protected abstract class CycleType
	{
		private String m_sDescription;
		private int  m_nCyclesUntilSwitch;
		private CycleType  m_switchTo;
		
		public CycleType(String sDescription)
		{
			m_sDescription = sDescription;
		}

		public void incrementCycleCount()
		{
			m_nCompletedCycles++;
			Logger.logDiagnosticInfo("JoinBatchProcessor", "Completed " + m_cycleType + " cycles: " + m_nCompletedCycles);
			checkForSwitch();			
		}

		/**
		 * The switch fires when the count equals the current type's limit. onSwitch runs on the
		 * newly entered type, then the count resets. Trace with the defaults: after the 10th
		 * unjoined cycle the type becomes ALL, joined pads are included, and the count goes to 0;
		 * after 1 ALL cycle it returns to UNJOINED.
		 */
		private void checkForSwitch()
		{
			if (m_nCompletedCycles == m_cycleType.getCyclesUntilSwitch())
			{
				m_cycleType = m_cycleType.switchTo();
				m_cycleType.onSwitch();
				resetCycleCount();
				Logger.logDiagnosticInfo("JoinBatchProcessor", "Switched cycle type to " + m_cycleType);
			}			
		}

		protected abstract void onSwitch();

		/**
		 * The recheck after zeroing skips a type whose limit is 0. For example, with the UNJOINED
		 * limit at 0, entering UNJOINED sees 0 == 0 and moves straight to ALL, so only ALL cycles
		 * run.
		 */
		private void resetCycleCount()
		{
			m_nCompletedCycles = 0;
			checkForSwitch();			
		}

		public String toString()
		{
			return m_sDescription;
		}

		/**
		 * A new limit takes effect at once. If the current type's new limit equals the cycles
		 * already completed, the switch happens inside this call.
		 */
		protected void setTotalCyclesBeforeSwitching(int nCyclesUntilSwitch)
		{
			m_nCyclesUntilSwitch = nCyclesUntilSwitch;
			checkForSwitch();
		}

		protected int getCyclesUntilSwitch()
		{
			return m_nCyclesUntilSwitch;
		}

		protected CycleType switchTo()
		{
			return m_switchTo;
		}

		protected void setSwitchCycleTo(CycleType switchTo)
		{
			m_switchTo = switchTo;
		}

		protected abstract PadIDAddressPair[] getBatch();
		protected abstract PadIDAddressPair[] getBatch(int nBatchSize);
		
	};  

	int getCompletedCycles()
	{
		return m_nCompletedCycles;
	}

	CycleType getCurrentCycleType()
	{
		return m_cycleType;
	}

	int getTotalUnjoinedCyclesBeforeSwitchingToAllCycles()
	{
		return UNJOINED.getCyclesUntilSwitch();
	}

	int getTotalAllCyclesBeforeSwitchingToUnjoinedCycles()
	{
		return ALL.getCyclesUntilSwitch();
	}

	PadIDAddressPair[] getBatch()
	{
		return m_cycleType.getBatch(); 
	}

	PadIDAddressPair[] getBatch(int nBatchSize)
	{
		return m_cycleType.getBatch(nBatchSize);
	}

	/**
	 * Both limits cannot be zero. With both at zero, checkForSwitch and resetCycleCount would keep
	 * switching back and forth and calling each other without end.
	 */
	void setTotalAllCyclesBeforeSwitchingToUnjoinedCycles(int nCycles)
	{
		if (nCycles < 0)
			throw new IllegalArgumentException("Number of cycles <" + nCycles + 
				"> must be greater than or equal to 0");
		
		if (UNJOINED.m_nCyclesUntilSwitch == 0 && nCycles == 0)
			throw new IllegalStateException("Total ALL cycles and total UNJOINED cycles cannot both be zero.");
		
		ALL.setTotalCyclesBeforeSwitching(nCycles);
	}
	
	void setTotalUnjoinedCyclesBeforeSwitchingToAllCycles(int nCycles)
	{
		if (nCycles < 0)
			throw new IllegalArgumentException("Number of cycles <" + nCycles + 
			"> must be greater than or equal to 0");

		if ((ALL.m_nCyclesUntilSwitch == 0) && (nCycles == 0))
			throw new IllegalStateException("Total ALL cycles and total UNJOINED cycles cannot both be zero.");

		UNJOINED.setTotalCyclesBeforeSwitching(nCycles);
	}	

}
