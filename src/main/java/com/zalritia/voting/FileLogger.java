/*
 * Writes timestamped lines to a log file in the process working directory. Both constructors end
 * in onCreate, which opens one FileWriter that every later write shares. Each line is flushed as
 * soon as it is written. Diagnostic lines carry the calling thread's name and can be switched off
 * at runtime, and any I/O failure is rethrown as VotingRuntimeException.
 */
package com.zalritia.voting;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class FileLogger extends AbstractLogger implements ILogger
{
	private FileWriter writer;
	private String pathFilename;
	private boolean diagEnabled = true;
	
	/**
	 * The file name is "response." followed by the year, month, day, hour, minute and second from
	 * the Date getters, joined with no separators or padding, then ".log".
	 */
	public FileLogger()
	{
		StringBuffer buff= new StringBuffer();
		Date date = new Date();
		buff.append(date.getYear()); 
		buff.append(date.getMonth());
		buff.append(date.getDate());
		buff.append(date.getHours());
		buff.append(date.getMinutes());
		buff.append(date.getSeconds());
		String s = buff.toString();
		this.onCreate("response." +s +".log");
	}
	

	public FileLogger(String str)
	{
		this.onCreate(str);
	}

	/**
	 * The name is resolved against user.dir. FileWriter(File) truncates any existing file of that
	 * name. If opening fails, construction aborts with a VotingRuntimeException that carries only
	 * the path, not the cause.
	 */
	private void onCreate(String str)
	{
		String currentDir = System.getProperty("user.dir");
		pathFilename = currentDir + File.separator + str;
		
		System.out.println("Logging to " + pathFilename);

		File file = new File(pathFilename);

		try
		{
			writer = new FileWriter(file);
		}
		catch (IOException e)
		{
			throw new VotingRuntimeException("Couldn't construct file writer for " + pathFilename);
		}
	}

	/**
	 * Each line reads "[thread] category :: description". When diagnostics are disabled, the call
	 * writes nothing.
	 */
	public void logDiagnosticInfo(String category, String description)
	{
		if (diagEnabled)
		{
			String threadName = "[" + Thread.currentThread().getName() + "] ";
			writeString(threadName + category + " :: " + description);
		}
	}

	public void setLogDiagnostic(boolean onOff)
	{
		diagEnabled = onOff;
	}

	/**
	 * Every line gets the getTimestamp() prefix and a CRLF ending. The flush after each write puts
	 * the line in the file at once instead of leaving it buffered.
	 */
	private void writeString(String str)
	{
		try
		{
			writer.write(getTimestamp() + str + "\r\n");
			writer.flush();
		}
		catch (IOException e)
		{
			throw new VotingRuntimeException("Couldn't write to " + pathFilename);
		}
	}
		
	public void logString(String str)
	{
		writeString(str);
	}

	/**
	 * Only getMessage() is written, not the stack trace. A throwable with no message logs as
	 * "EXCEPTION:null".
	 */
	public void logExceptionInfo(Throwable e, String description)
	{
		writeString("EXCEPTION:" + e.getMessage() + " :: " + description);
	}

	public boolean diagnosticLoggingEnabled()
	{
		return diagEnabled;
	}

}
