/*
 * Common contract for pad attributes: a text dump, plus an equality check on data only against
 * another attribute.
 */
package com.zalritia.voting;

public interface IPadAttribute
{
	String dump();
	boolean dataEqualTo(IPadAttribute another);
}
