package com.zalritia.voting.comm;

public interface ILogListener
{
  /**
   * Receives a log message.
   *
   * @param st the message
   */
  void onLog(String st);
}
