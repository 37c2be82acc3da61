/*
 * A plain value holding a serial number and a channel number, both fixed when the object is built.
 */
package com.zalritia.voting;

public class JoinRequest
{
	private String serialNumber;
	private int channel;
	
	public JoinRequest(String serial, int channel)
	{
		this.serialNumber = serial;
		this.channel = channel;
	}
	
	public String getSerialNumber()
	{
		return serialNumber;
	}
	
	public int getChannelNumber()
	{
		return channel;
	}
	
}
