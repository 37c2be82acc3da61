/*
 * A pad attribute that reports an integer test version.
 */
package com.zalritia.voting;

public interface ITestVersion extends IPadAttribute
{
	int getTestVersion();
}
