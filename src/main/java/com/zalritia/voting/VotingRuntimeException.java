package com.zalritia.voting;

/**
 * Voting-related runtime exceptions.
 */
public class VotingRuntimeException extends RuntimeException
{
  /**
   * Construct the exception with a message.
   *
   * @param ex message
   */
  public VotingRuntimeException(String ex)
  {
    super(ex);
  }
}
