/*
 * Pairs a test version number with an answer-map byte array; the array is stored and returned by
 * reference, not copied.
 */
package com.zalritia.voting;

public class SmaModeAnswerFormats 
{
  int m_nTestVersion;  
  byte[] m_arrByAnswerMap;
  
  
  public SmaModeAnswerFormats( int nSmaTestVersion, byte[] arrAnswerMap )
  {
    m_nTestVersion = nSmaTestVersion;
    m_arrByAnswerMap = arrAnswerMap;    
  }
  
  
  public byte[] getAnswerMap()
  {
    return m_arrByAnswerMap;
  }
  
  
  public int getTestVersion()
  {
    return m_nTestVersion;
  }
}
