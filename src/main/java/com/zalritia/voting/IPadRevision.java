/*
 * A pad attribute that reports the pad's revision as a string.
 */
package com.zalritia.voting;

public interface IPadRevision extends IPadAttribute
{
	String getPadRevision();
}
