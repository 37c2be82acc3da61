/*
 * A callback that receives each JoinRequest, which carries a serial number and a channel.
 */
package com.zalritia.voting;

public interface IJoinRequestListener
{
	public void onRequest(JoinRequest r);
}
