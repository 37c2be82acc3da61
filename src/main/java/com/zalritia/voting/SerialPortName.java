/*
 * Holds a serial port name, built either from a Windows COM number between 1 and 96 or from any
 * non-empty string, and can turn a COM-style name back into its number.
 */
package com.zalritia.voting;

public class SerialPortName
{
  private String portName;


  public SerialPortName(int windowsPortNumber)
  {
    if (invalidWindowsPortNumber(windowsPortNumber))
      throw new IllegalArgumentException("port number must be between 1 and 96, inclusive");
    // For example, 5 gives "COM5".
    portName = "COM" + windowsPortNumber;
  }


  private boolean invalidWindowsPortNumber(int nPort)
  {
    return (nPort < 1 || nPort > 96);
  }


  public SerialPortName(String portName)
  {
    if (portName == null || portName.equals(""))
      throw new IllegalArgumentException("port name cannot be null or empty");
    this.portName = portName;
  }


  public int getWindowsPortNumber()
  {
    if (portName == null)
      throw new RuntimeException("port name is null");
    // A name such as "COM" has no digits after the prefix, so it is rejected here before parsing.
    if (portName.length() < 4)
      throw new RuntimeException("port name is not Windows compatible");
    if (portName.substring(0, 3).equalsIgnoreCase("COM"))
    {
      // For example, "com12" gives 12 because the prefix check ignores case, while "COM97" is
      // rejected below and "COMx" makes parseInt throw NumberFormatException.
      int nRet = Integer.parseInt(portName.substring(3));
      if (!invalidWindowsPortNumber(nRet))
        return nRet;
      else
        throw new RuntimeException("port name is not Windows compatible");
    }
    else
      throw new RuntimeException("port name is not Windows compatible");
  }


  public String getPortName()
  {
    return portName;
  }

}
