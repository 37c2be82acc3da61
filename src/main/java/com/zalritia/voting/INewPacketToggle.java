/*
 * A pad attribute that exposes a single boolean toggle value.
 */
package com.zalritia.voting;

public interface INewPacketToggle extends IPadAttribute
{
	boolean getToggle();
}
