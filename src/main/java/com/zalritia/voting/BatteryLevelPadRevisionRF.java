/*
 * Splits one status byte into a battery level from its top two bits and a pad revision from its
 * low six bits, and holds both for dumping and comparison. parseByte drives the two static parsers
 * and stores their results through the setters.
 */
package com.zalritia.voting;

public class BatteryLevelPadRevisionRF implements IBatteryLevel, IPadRevision {
	
	private IBatteryLevel.BatteryLevel m_batteryLevel = IBatteryLevel.BatteryLevel.UNKNOWN;
	private byte m_byPadRevision = 0;
		
	public IBatteryLevel.BatteryLevel getBatteryLevel() {
		return m_batteryLevel;
	}

	public void setBatteryLevel(IBatteryLevel.BatteryLevel batteryLevel) {
		m_batteryLevel = batteryLevel;
	}

	public byte getPadRevisionByte() {
		return m_byPadRevision;
	}

	public String getPadRevision() {
		return Byte.toString(getPadRevisionByte());
	}
	
	public void setPadRevision(byte padRevision) {
		// The range matches the six-bit field, so any value from parsePadRevision passes.
		if(padRevision < 0 || padRevision > 63) {
			throw new IllegalArgumentException("Illegal pad revision: " + padRevision + ". Pad revision must be between 0 and 63 inclusive.");
		}
		m_byPadRevision = padRevision;
	}

	public void parseByte(byte by) {
		setBatteryLevel(parseBatteryLevel(by));
		setPadRevision(parsePadRevision(by));
	}
	
	public static byte parsePadRevision(byte by) {
		// Keeps the low six bits; e.g. 0xC5 & 0x3F = 0x05, giving revision 5.
		return (byte)(by & 0x3f);
	}
	
	public static IBatteryLevel.BatteryLevel parseBatteryLevel(byte by) {
		// The cast makes the masked value comparable with the byte case labels; e.g. 0xC5 & 0xC0 =
		// 0xC0, which gives HI.
		switch ((byte)(by & 0xC0)) {
			case (byte)0x80:
				// 0x80 is treated as medium battery rather than low battery

			case (byte)0x40:
				return IBatteryLevel.BatteryLevel.MED;

			case (byte)0xC0:
				return IBatteryLevel.BatteryLevel.HI;

			case (byte)0x00:
			default:
				return IBatteryLevel.BatteryLevel.LOW;
		}
	}

	public String dump()
	{
		return "battery=" + getBatteryLevel().toString() +
		", padRev=" + getPadRevision();
	}
	
	/**
	 * Only the interfaces that the other object implements are compared: battery levels by
	 * reference and revisions by their decimal strings.
	 */
	public boolean dataEqualTo(IPadAttribute that) {
		boolean bEqual = true;
		boolean bInsDetected = false;
		boolean bPadRevisionDetected = false;
		
		if (that instanceof IBatteryLevel) {
			bInsDetected = true;
			IBatteryLevel thatInfo = (IBatteryLevel)that;
			bEqual = (this.m_batteryLevel == thatInfo.getBatteryLevel()) && bEqual;
		}
		
		if (that instanceof IPadRevision) {
			bPadRevisionDetected = true;
			IPadRevision thatInfo = (IPadRevision)that;
			bEqual = this.getPadRevision().equals(thatInfo.getPadRevision()) && bEqual;
		}		
		
		if (bInsDetected == false && bPadRevisionDetected == false) {
			// if that didn't contain any IBatteryLevel or IPadRevision info, don't consider it equal 
			bEqual = false;
		}
		
		return bEqual;
	}
}
