package com.zalritia.voting.comm;

public interface IIncomingDataListener 
{
  /** This is the library notifying you (the listener) that 
   * there is at least 1 byte waiting to be read from the serial port.
   */
  void onIncomingData();
}
