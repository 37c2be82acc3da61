/*
 * A pad attribute that reports the pad's answer format.
 */
package com.zalritia.voting;

public interface IAnswerFormat extends IPadAttribute
{
	AnswerFormat getAnswerFormat();
}
