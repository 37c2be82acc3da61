/*
 * A pad attribute that reports battery level as one of four shared BatteryLevel constants, each
 * described by its own name.
 */
package com.zalritia.voting;

public interface IBatteryLevel extends IPadAttribute
{
	public static class BatteryLevel
	{
		private String m_sDescription; 
		/**
		 * BatteryLevel does not override equals and its constructor is public, so comparisons are
		 * by reference and match only these shared instances.
		 */
		public static BatteryLevel LOW = new BatteryLevel("LOW");
		public static BatteryLevel MED = new BatteryLevel("MED");
		public static BatteryLevel HI = new BatteryLevel("HI");
		public static BatteryLevel UNKNOWN = new BatteryLevel("UNKNOWN");
		
		public BatteryLevel(String description)
		{
			m_sDescription = description;
		}
		
		public String toString(){return m_sDescription;}
	}
	
	BatteryLevel getBatteryLevel();
}
