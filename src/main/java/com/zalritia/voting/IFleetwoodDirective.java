/*
 * A directive identified by a one-byte ID together with its qualifying bytes.
 */
package com.zalritia.voting;

public interface IFleetwoodDirective 
{

	public byte[] getQualifyingBytes();

	public byte getID();

}
