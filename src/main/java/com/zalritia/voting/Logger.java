package com.zalritia.voting;

import com.zalritia.voting.comm.ILogListener;

import java.util.Vector;

/**
 * Class to aggregate and manage all classes that implement the ILogger interface.
 */
public class Logger implements ILogListener {

    /**
     * A list of classes that implement the ILogger interface.
     */
    private Vector m_loggers = new Vector();

    /**
     * A singleton instance of this class.
     */
    private static Logger m_instance = new Logger();

    /**
     * Returns a singleton instance of this class.
     * 
     * @return Singleton instance of this class.
     */
    public static Logger getInstance() {
        return m_instance;
    }

    /**
     * Adds a logger to the list of classes that implement the ILogger interface.
     * 
     * @param logger
     *            Logger.
     */
    public static void addLogger(ILogger logger) {
        m_instance._addLogger(logger);
    }

    /**
     * Adds a logger to the list of classes that implement the ILogger interface.
     * 
     * @param logger
     *            Logger.
     */
    private void _addLogger(ILogger logger) {
        m_loggers.addElement(logger);
    }

    /**
     * Removes a logger from the list of classes that implement the ILogger interface.
     * 
     * @param logger
     *            Logger.
     */
    public static void removeLogger(ILogger logger) {
        m_instance._removeLogger(logger);
    }

    /**
     * Removes a logger from the list of classes that implement the ILogger interface.
     * 
     * @param logger
     *            Logger.
     */
    private void _removeLogger(ILogger logger) {
        m_loggers.removeElement(logger);
    }

    /**
     * Passes diagnostic information to all registered loggers.
     * 
     * @param strClass
     *            Class that generated the log entry.
     * @param strInfo
     *            Diagnostic information.
     */
    public static void logDiagnosticInfo(String strClass, String strInfo) {
        m_instance._logDiagnosticInfo(strClass, strInfo);
    }

    /**
     * Passes diagnostic information to all registered loggers.
     * 
     * @param strClass
     *            Class that generated the log entry.
     * @param strInfo
     *            Diagnostic information.
     */
    private void _logDiagnosticInfo(String strClass, String strInfo) {
        for (int i = 0; i < m_loggers.size(); i++) {
            ((ILogger) m_loggers.elementAt(i)).logDiagnosticInfo(strClass, strInfo);
        }
    }

    /**
     * Passes a string to all registered loggers.
     * 
     * @param strLog
     *            Log entry.
     */
    public static void logString(String strLog) {
        m_instance._logString(strLog);
    }

    /**
     * Passes a string to all registered loggers.
     * 
     * @param strLog
     *            Log entry.
     */
    private void _logString(String strLog) {
        for (int i = 0; i < m_loggers.size(); i++) {
            ((ILogger) m_loggers.elementAt(i)).logString(strLog);
        }
    }

    /**
     * Logs information about an exception.
     * 
     * @param exception
     *            Thrown exception.
     * @param strMessage
     *            Message associated with the exception.
     */
    public static void logExceptionInfo(Throwable exception, String strMessage) {
        m_instance._logExceptionInfo(exception, strMessage);
    }

    /**
     * Logs information about an exception.
     * 
     * @param exception
     *            Thrown exception.
     * @param strMessage
     *            Message associated with the exception.
     */
    private void _logExceptionInfo(Throwable exception, String strMessage) {
        for (int i = 0; i < m_loggers.size(); i++) {
            ((ILogger) m_loggers.elementAt(i)).logExceptionInfo(exception, strMessage);
        }
    }

    /**
     * Called when a new log entry is reported.
     * 
     * @param strLogEntry
     *            A new log entry.
     */
    public void onLog(String strLogEntry) {
        _logDiagnosticInfo("IEISerialComm", strLogEntry);
    }

    /**
     * Returns whether we should continue to log diagnostic information.
     * 
     * @return TRUE = diagnostic logging is enabled, FALSE = diagnostic logging is disabled.
     */
    public static boolean diagnosticLoggingEnabled() {
        return m_instance._diagnosticLoggingEnabled();
    }

    /**
     * Returns whether we should continue to log diagnostic information.
     * 
     * @return TRUE = diagnostic logging is enabled, FALSE = diagnostic logging is disabled.
     */
    private boolean _diagnosticLoggingEnabled() {
        boolean bLoggingEnabled = false;
        for (int i = 0; i < m_loggers.size(); i++) {
            ILogger logger = (ILogger) m_loggers.elementAt(i);
            bLoggingEnabled = bLoggingEnabled || logger.diagnosticLoggingEnabled();
        }
        return bLoggingEnabled;
    }
}
