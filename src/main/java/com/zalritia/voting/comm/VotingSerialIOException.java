/*
 * Unchecked exception that keeps an IOException's message and the exception itself; when it is
 * built from a string, getIOException returns null.
 */
package com.zalritia.voting.comm;

import com.zalritia.voting.VotingRuntimeException;

import java.io.IOException;

public class VotingSerialIOException extends VotingRuntimeException
{
    private IOException m_exception;

    public VotingSerialIOException(IOException e)
    {
        super(e.getMessage());
        m_exception = e;
    }

    public VotingSerialIOException(String sMessage)
    {
        super(sMessage);
    }

    public IOException getIOException()
    {
        return m_exception;
    }
}
