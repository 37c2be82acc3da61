/*
 * Wraps one serial port so that callers get booleans, -1, null or TriState.ERROR instead of
 * exceptions, and the last failure's message can be read from getExceptionMessage. Received data
 * is pushed to the caller: after openAndStartListener, a listener thread polls the port and copies
 * each received batch into a notification thread's cache. Every 10 ms the notification thread
 * drains that cache into onIncomingDataFromListener, which swaps in a new receive buffer and
 * signals the incoming-data listener, which then pulls bytes with readByte. writeBytes and polling
 * share one mutex, and close sets the abort flag and waits for the listener thread before it
 * closes the port.
 */
package com.zalritia.voting.comm;

import Serialio.SerInputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;
import Serialio.SnoopInputStream;
import Serialio.SnoopLoop;
import Serialio.SnoopLoopListener;

import com.zalritia.voting.ByteArrayCache;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class JavaSerialPortWrapperInternal {
    /**
     * Every port operation goes through this instance, which onCreate assigns from either
     * constructor.
     */
    private SerialPortLocal m_port;

    public static final String DEFAULT_EXCEPTION_MESSAGE = "<No exception message has been recorded>";

    /**
     * Inclusive index of the last valid byte in m_streamData; with the cursor at 0 the starting -1
     * makes getSpaceUsedInRxBuffer report 0 before any data arrives.
     */
    private int m_streamEndIndex = -1;
    /**
     * Index of the next byte readByte returns; each delivery resets it to the delivery's offset.
     */
    private int m_streamCurIndex = 0;

    /**
     * Buffer from the most recent delivery; each delivery replaces the reference and resets both
     * indexes.
     */
    private byte[] m_streamData;
    private boolean m_bIssueRxDataEvent;
    private EISnoopListener m_listener;
    private ILogListener m_logListener;
    private IIncomingDataListener m_incomingDataListener;
    private IOException m_IOException;
    /**
     * Holds the message of the most recent failure; it is overwritten by later failures but never
     * cleared by a success, and can become null when the stored Throwable had no message.
     */
    private String m_sThrowableMessage = DEFAULT_EXCEPTION_MESSAGE;
    /**
     * Shared by writeBytes and the listener's poll so that a write never overlaps the SnoopLoop
     * wait.
     */
    private Object m_readWriteMutex = new Object();
    /**
     * Suffix counter that gives each listener thread a distinct name; the counter below does the
     * same for notification threads.
     */
    private static int m_nListenerThreadInc = 0;
    private static int m_nListenerNotificationThreadInc = 0;

    public JavaSerialPortWrapperInternal(SerialConfig config) {
        // Configuration is applied to the new port here, before anything can open it.
        SerialPortLocal port = createSerialPortInstance();
        port.setConfig(config);
        onCreate(port);
    }

    private SerialPortLocal createSerialPortInstance() {
        return new SerialPortLocal();
    }

    public JavaSerialPortWrapperInternal(SerialPortLocal port) {
        onCreate(port);
    }

    protected void onCreate(SerialPortLocal port) {
        m_port = port;
    }

    /**
     * Returns the digits after the first three characters when the name contains "COM", otherwise
     * -1; "COM3" gives 3, while "xCOM3" parses "M3", fails, logs and gives -1.
     */
    public int getPortNumber() {
        int nPortNumber;
        String sPortName = m_port.getPortName();
        if (sPortName == null) {
            nPortNumber = -1;
        } else {
            if (sPortName.indexOf("COM") > -1) {
                try {
                    nPortNumber = Integer.parseInt(
                            sPortName.substring("COM".length()));
                } catch (Exception e) {
                    nPortNumber = -1;
                    log("Could not parse serial port number out of port name: "
                            + sPortName);
                }
            } else {
                nPortNumber = -1;
            }
        }
        return nPortNumber;
    }

    /**
     * Logging is silent when no log listener is set.
     */
    private void log(String sLog) {
        if (m_logListener != null) {
            m_logListener.onLog(sLog);
        }
    }

    public void setPortNumber(int nPortNumber) {
        // For example, 5 becomes the name "COM5".
        String sPortNumberName = "COM" + nPortNumber;
        m_port.setPortName(sPortNumberName);
    }

    public int getSpaceUsedInRxBuffer() {
        // Counts unread bytes: after a delivery of 4 bytes at offset 0, end is 3, and one read
        // leaves 3 + 1 - 1 = 3.
        int nUsed = m_streamEndIndex + 1 - m_streamCurIndex;
        return nUsed;
    }

    /**
     * Any Throwable from opening or draining the port gives false, and its message is stored.
     */
    public boolean open() {
        boolean bOpen;
        try {
            m_port.open();
            // Bytes already waiting are discarded before the listener is started, so the listener
            // sees only data that arrives after the open.
            trashAnyDataOnThePort();
            bOpen = true;
        } catch (Throwable e) {
            bOpen = false;
            storeThrowable(e);
        }
        return bOpen;
    }

    /**
     * Call only after a successful open, because the thread reads from the port; each call starts
     * a new thread and replaces m_listener.
     */
    public void startListener() {
        m_listener = new EISnoopListener(this);
        m_listener.start();
    }

    public boolean openAndStartListener() {
        boolean bSuccess;
        try {
            // The listener is started only when the open succeeded.
            if (!open()) {
                bSuccess = false;
            } else {
                startListener();
                bSuccess = true;
            }
        } catch (Throwable e) {
            bSuccess = false;
            storeThrowable(e);
        }
        return bSuccess;
    }

    private void storeThrowable(Throwable t) {
        // A null Throwable leaves the stored message unchanged.
        if (t != null)
            storeThrowableMessage(t.getMessage());
    }

    private void storeThrowableMessage(String sMessage) {
        m_sThrowableMessage = sMessage;
    }

    private void trashAnyDataOnThePort() throws IOException {
        SerInputStream serIn = new SerInputStream(m_port);
        // Reads once, sized by what available reports at this moment.
        int nTrash = serIn.available();
        if (nTrash > 0) {
            log("Trashing bytes: Reading in and trashing " + nTrash +
                    " bytes already on the port when opened");
            byte bytes[] = new byte[nTrash];
            serIn.read(bytes, 0, nTrash);
        }
    }

    /**
     * Returns false only when closing the port throws IOException; if no listener was ever
     * started, the port is closed at once.
     */
    public boolean close() {
        boolean bError = false;
        try {
            int nLogCountPause = 20;
            // Starting the counter at the threshold makes the first pass log; after that it logs
            // every 20 sleeps of 100 ms, about every 2 seconds.
            int nLoopsPaused = nLogCountPause;
            while (m_listener != null && m_listener.isAlive()) {
                try {
                    if (nLoopsPaused >= nLogCountPause) {
                        log("Waiting for SnoopListener thread to abort");
                        nLoopsPaused = 0;
                    }
                    // abort is set again on each pass until the thread has exited.
                    m_listener.abort();
                    Thread.sleep(100);
                    nLoopsPaused++;
                } catch (InterruptedException ie) {
                    logException(ie, "Unexcepted exception sleeping for listener thread to abort.");
                }
            }
            log("SnoopListener thread dead. Closing serial port.");
            m_port.close();
        } catch (IOException ioe) {
            bError = true;
            storeThrowable(ioe);
        }
        return !bError;
    }

    /**
     * Writes the stack trace and the message as one log entry.
     */
    private void logException(Exception e, String sMessage) {
        StringWriter sWriter = new StringWriter();
        PrintWriter w = new PrintWriter(sWriter);
        e.printStackTrace(w);
        // The listener is read once into a local, so a concurrent clearOnLogListener between the
        // check and the call cannot leave it null.
        ILogListener l = m_logListener;
        String sStackTrace = sWriter.toString();
        if (l != null) {
            l.onLog(sStackTrace + " :: " + sMessage);
        }
    }

    /**
     * Returns null and records the reason when no buffer exists, the buffer is empty, or the
     * cursor has passed the end index; otherwise it returns the next byte and advances the cursor.
     */
    public SignedByte readByte() {
        SignedByte signedByte;
        if (m_streamData == null) {
            storeThrowableMessage("Attempting to read byte when " +
                    "no data is available [m_streamData is null].");
            signedByte = null;
        } else if (m_streamData.length == 0) {
            storeThrowableMessage("Attempting to read byte " +
                    "when no data is available " +
                    "[m_streamData length is zero].");
            signedByte = null;
        } else if (m_streamCurIndex > m_streamEndIndex) {
            storeThrowableMessage("Attempting to read byte when " +
                    "no data is available [m_streamData curIndex > endIndex].");
            signedByte = null;
        } else {
            byte nByte = m_streamData[m_streamCurIndex++];
            signedByte = new SignedByte(nByte);
        }
        return signedByte;
    }

    public boolean writeBytes(SignedByte[] signedBytes) {
        boolean bValid;
        try {
            // Holding the mutex makes the write wait until the listener leaves its waitFor call.
            synchronized (m_readWriteMutex) {
                byte[] bytes = getBytes(signedBytes);
                m_port.putData(bytes);
                bValid = true;
            }
        } catch (IOException e) {
            bValid = false;
            // Only IOException is converted to false; a null element in the array throws
            // NullPointerException to the caller.
            storeThrowable(e);
        }
        return bValid;
    }

    private byte[] getBytes(SignedByte[] signedBytes) {
        byte[] bytes = new byte[signedBytes.length];
        for (int n = 0; n < signedBytes.length; n++) {
            // The cast loses nothing, because SignedByte limits values to -128..127.
            bytes[n] = (byte) signedBytes[n].getValue();
        }
        return bytes;
    }

    /**
     * Runs on the notification thread; it marks bytes nOffset through nOffset + nSize - 1 as
     * readable, clamped to the array; with length 5, offset 2 and size 10, the end becomes 11 and
     * is clamped to 4.
     */
    protected void onIncomingDataFromListener(byte[] streamData, int nSize, int nOffset) {
        m_streamData = streamData;
        m_streamEndIndex = nOffset + nSize - 1;
        m_streamCurIndex = nOffset;
        if (m_streamEndIndex > streamData.length - 1) {
            m_streamEndIndex = streamData.length - 1;
        }
        // The listener is signalled only after the indexes are set, so a readByte made during the
        // callback sees the new data.
        if (m_incomingDataListener != null) {
            m_incomingDataListener.onIncomingData();
        }
    }

    public boolean setRTSEnable(boolean bRTSEnable) {
        boolean bValid;
        try {
            m_port.setRTS(bRTSEnable);
            bValid = true;
        } catch (IOException ioe) {
            storeThrowable(ioe);
            bValid = false;
        }
        return bValid;
    }

    public boolean setDTR(boolean bDTR) {
        boolean bValid;
        try {
            m_port.setDTR(bDTR);
            bValid = true;
        } catch (IOException ioe) {
            storeThrowable(ioe);
            bValid = false;
        }
        return bValid;
    }

    /**
     * Reports the DSR input line, with ERROR when the query throws.
     */
    public TriState sigDTR() {
        TriState triState;
        try {
            if (m_port.sigDSR()) {
                triState = TriState.TRUE;
            } else {
                triState = TriState.FALSE;
            }
        } catch (IOException ioe) {
            storeThrowable(ioe);
            triState = TriState.ERROR;
        }
        return triState;
    }

    public boolean isPortOpen() {
        return m_port.isOpen();
    }

    public String getExceptionMessage() {
        return m_sThrowableMessage;
    }

    public int getTimeoutTx() {
        int nTimeout;
        try {
            nTimeout = m_port.getTimeoutTx();
        } catch (IOException ie) {
            // -1 marks a failed query, and its message is stored.
            nTimeout = -1;
            storeThrowable(ie);
        }
        return nTimeout;
    }

    public boolean setTimeoutTx(int nTimeoutMS) {
        boolean bValid;
        try {
            m_port.setTimeoutTx(nTimeoutMS);
            bValid = true;
        } catch (IOException e) {
            bValid = false;
            storeThrowable(e);
        }
        return bValid;
    }

    public void addOnIncomingDataListener(IIncomingDataListener l) {
        // A single slot: adding a listener replaces any earlier one.
        m_incomingDataListener = l;
    }

    public void removeOnIncomingDataListener(IIncomingDataListener l) {
        // The argument is ignored; whatever listener is set is cleared.
        m_incomingDataListener = null;
    }

    public void setOnLogListener(ILogListener l) {
        m_logListener = l;
    }

    public void clearOnLogListener() {
        m_logListener = null;
    }

    public ILogListener getOnLogListener() {
        return m_logListener;
    }

    public boolean getRTSCTSHandshake() {
        boolean bHandshake = false;
        int nHandshake = m_port.getHandshake();
        // 2 is the RTS/CTS handshake mode
        if (nHandshake == 2) {
            bHandshake = true;
        }
        return bHandshake;
    }

    public boolean setRTSCTSHandshake() {
        boolean bValid;
        // The mode is stored even when the port is closed; configure is called only for an open
        // port, and only its IOException gives false.
        m_port.setHandshake(2);
        try {
            if (m_port.isOpen()) {
                m_port.configure();
            }
            bValid = true;
        } catch (IOException e) {
            storeThrowable(e);
            bValid = false;
        }
        return bValid;
    }

    public String getPortName() {
        return m_port.getPortName();
    }

    public void setPortName(String sPortName) {
        m_port.setPortName(sPortName);
    }

    /**
     * Thread that owns the SnoopLoop: snoopLoopEvent collects buffer and counts, and
     * pollSerialPort hands copies to the notification thread.
     */
    protected static class EISnoopListener extends Thread implements SnoopLoopListener {
        protected SnoopLoop m_spy;

        /**
         * volatile so that abort(), called from close's thread, is seen by this loop and by the
         * notification thread's loop.
         */
        private volatile boolean m_bAbort;
        private int m_offset;
        private byte[] m_streamData;
        /**
         * Byte count reported since the last hand-off, reset after each copy.
         */
        private int m_streamCnt;
        NotificationThread m_notificationThread;

        private final JavaSerialPortWrapperInternal wrapper;

        public EISnoopListener(JavaSerialPortWrapperInternal wrapper) {
            super("JSP-SnoopListener-Thread-" +
                    m_nListenerThreadInc++);
            this.wrapper = wrapper;
        }

        public void abort() {
            m_bAbort = true;
        }

        public void run() {
            try {
                // The SnoopLoop reads from the wrapper's port through a new SerInputStream.
                m_spy = new SnoopLoop(this, new SnoopInputStream(new SerInputStream(wrapper.m_port)), 100);

                // The read buffer is sized from the port configuration's receive length.
                int nBufferSize = wrapper.m_port.getConfig().getRxLen();

                m_spy.setReadBuffer(new byte[nBufferSize]);
                m_bAbort = false;
                // The notification thread is started before polling, so copies from the first poll
                // already have a consumer.
                m_notificationThread = new NotificationThread(this);
                m_notificationThread.start();
                while (!m_bAbort) {
                    pollSerialPort();
                }
            } catch (IOException ioe) {
                // An IOException or an interrupt ends polling after it is logged.
                wrapper.logException(ioe, "Unexcepted exception");
            } catch (InterruptedException ie) {
                wrapper.logException(ie, "Unexcepted exception");
            }
        }

        protected void pollSerialPort() throws IOException, InterruptedException {
            int nReleaseTime = 10;
            int nNumBytesReady = 100;

            // waitFor runs while the shared mutex is held, so writeBytes blocks for the length of
            // each wait.
            synchronized (wrapper.m_readWriteMutex) {
                m_spy.waitFor(nReleaseTime, nNumBytesReady);
            }
            // Give a waiting write its turn at the mutex
            Thread.sleep(1);
            if (m_streamData != null && m_streamCnt > 0) {
                // A fresh copy gives the notification thread an array separate from the read
                // buffer set on m_spy.
                byte[] streamData = new byte[m_streamCnt];
                // Copy array segment into byte[]
                System.arraycopy(m_streamData, 0, streamData, 0, m_streamCnt);
                m_notificationThread.addBytes(streamData);

                // Now reset the counter
                m_streamCnt = 0;
            }
        }

        /**
         * Adds to the count instead of replacing it, so several events before one hand-off add up;
         * the buffer reference kept is the latest one.
         */
        public void snoopLoopEvent(byte[] streamData, int nAvailableCount) {
            wrapper.log("SnoopListener byte count/buffer size: " + nAvailableCount + "/" + streamData.length);
            m_streamData = streamData;
            m_streamCnt = m_streamCnt + nAvailableCount;
        }

        /**
         * Separates delivery to the wrapper from port polling, with its own mutex that guards only
         * the byte cache.
         */
        static class NotificationThread extends Thread {
            private ByteArrayCache m_byteCache;
            private Object m_byteCacheMutex;
            private final EISnoopListener listener;

            public NotificationThread(EISnoopListener listener) {
                super("JSP-SnoopListener-NotificationThread-" +
                        m_nListenerNotificationThreadInc++);
                this.listener = listener;
                m_byteCache = new ByteArrayCache();
                m_byteCacheMutex = new Object();
            }

            public void run() {
                // Stops on the same abort flag as its listener, so close ends both threads.
                while (!listener.m_bAbort) {
                    byte[] peekBytes;
                    synchronized (m_byteCacheMutex) {
                        // A peek of one byte only checks whether anything is cached; the second
                        // lock below takes the cached bytes, which are delivered at offset 0.
                        peekBytes = m_byteCache.peekBytes(1);
                    }
                    if (peekBytes.length > 0) {
                        byte[] streamData;
                        synchronized (m_byteCacheMutex) {
                            streamData = m_byteCache.getBytes();
                        }
                        listener.wrapper.onIncomingDataFromListener(streamData, streamData.length, 0);
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ie) {
                        listener.wrapper.logException(ie, "Unexcepted exception");
                    }
                }
            }

            /**
             * Called from the listener thread, which is why the cache access is locked.
             */
            public void addBytes(byte[] streamData) {
                synchronized (m_byteCacheMutex) {
                    m_byteCache.add(streamData);
                }
            }
        }
    }
}
