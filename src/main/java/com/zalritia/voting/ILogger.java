/*
 * Logging contract: plain strings, exception notes, category-tagged diagnostics, and a query for
 * whether diagnostics are on.
 */
package com.zalritia.voting;

public interface ILogger
{
	void logDiagnosticInfo(String category, String description);

	void logString(String str);

	void logExceptionInfo(Throwable e, String description);

	boolean diagnosticLoggingEnabled();
}
