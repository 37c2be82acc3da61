package com.zalritia.voting;

/**
 * 
 * Allows printing of diagnostic messages to the console.
 *
 */
public class ConsoleLogger extends AbstractLogger 
implements ILogger
{
	
	private boolean m_bLogDiagnostic = true;
	
	/* (non-Javadoc)
	 * @see com.zalritia.voting.ILogger#logDiagnosticInfo(java.lang.String, java.lang.String)
	 */
	public void logDiagnosticInfo(String sTag, String sMessage)
	{
		if (m_bLogDiagnostic == true) {
			String sThreadInfo = "[" + Thread.currentThread().getName() + "] ";
		
			writeString(sThreadInfo + sTag + " :: " + sMessage);
		}
	}

	public void logString(String s) {
		writeString(s);
	}

	private void writeString(String s) {
		System.out.println(getTimestamp() + s);
	}

	/**
	 * logs an exception info
	 * @param throwable Exception or Error to be logged
	 * @param sUserMessage additional message information
	 */
	public void logExceptionInfo(Throwable throwable, String sUserMessage)
	{
		writeString(sUserMessage);
		throwable.printStackTrace();
	}		

	public void setLogDiagnostic(boolean b)
	{
		m_bLogDiagnostic = b;	
	}
	
	public boolean diagnosticLoggingEnabled()
	{
		return m_bLogDiagnostic;
	}
	
	
}
