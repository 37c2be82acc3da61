/*
 * Stand-in for the Serialio library's SerialPortLocal: a small replacement
 * that hands the port itself on to jSerialComm (com.fazecast:jSerialComm).
 * Port names are the ones jSerialComm takes: COM3 on Windows; ttyS0,
 * /dev/ttyUSB0 or a pseudo-terminal path on Linux.
 */
package Serialio;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;

/**
 * Opening looks the name up through jSerialComm, opens it and applies the held SerialConfig;
 * configure runs again when the write timeout changes on an open port. Reads never wait and may
 * return zero bytes, while writes block for up to timeoutTx milliseconds. Every call that goes
 * through openPort throws IOException until open succeeds and again after close.
 */
public class SerialPortLocal {
    private SerialConfig config = new SerialConfig();
    private String portName;
    private SerialPort port;
    private int timeoutTx = 0;

    public void setConfig(SerialConfig config) { this.config = config; }

    public SerialConfig getConfig() { return config; }

    public void setPortName(String portName) { this.portName = portName; }

    public String getPortName() { return portName; }

    public void open() throws IOException {
        SerialPort candidate;
        try {
            candidate = SerialPort.getCommPort(portName);
        } catch (RuntimeException e) {
            throw new IOException("No such serial port: " + portName, e);
        }
        if (!candidate.openPort()) {
            throw new IOException("Could not open serial port " + portName);
        }
        port = candidate;
        configure();
    }

    public void close() throws IOException {
        if (port != null) {
            SerialPort closing = port;
            port = null;
            if (!closing.closePort()) {
                throw new IOException("Could not close serial port " + portName);
            }
        }
    }

    public boolean isOpen() { return port != null && port.isOpen(); }

    public void putData(byte[] data) throws IOException {
        if (openPort().writeBytes(data, data.length) != data.length) {
            throw new IOException("Could not write " + data.length + " bytes to " + portName);
        }
    }

    // a port without modem lines, such as a pseudo-terminal, ignores these
    public void setRTS(boolean on) throws IOException {
        if (on) openPort().setRTS(); else openPort().clearRTS();
    }

    public void setDTR(boolean on) throws IOException {
        if (on) openPort().setDTR(); else openPort().clearDTR();
    }

    public boolean sigDSR() throws IOException { return openPort().getDSR(); }

    public int getTimeoutTx() throws IOException { return timeoutTx; }

    public void setTimeoutTx(int millis) throws IOException {
        timeoutTx = millis;
        if (isOpen()) {
            configure();
        }
    }

    public int getHandshake() { return config.getHandshake(); }

    public void setHandshake(int code) { config.setHandshake(code); }

    public void configure() throws IOException {
        SerialPort open = openPort();
        int flow = SerialPort.FLOW_CONTROL_DISABLED;
        if (config.getHandshake() == 1) {
            flow = SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
        } else if (config.getHandshake() == 2) {
            flow = SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED;
        }
        int stopBits = config.stopBitCount() == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT;
        int parity = config.parityCode() == 1 ? SerialPort.ODD_PARITY
                : config.parityCode() == 2 ? SerialPort.EVEN_PARITY : SerialPort.NO_PARITY;
        open.setComPortParameters(config.baudRate(), config.dataBitCount(), stopBits, parity);
        open.setFlowControl(flow);
        open.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 0, timeoutTx);
    }

    public static String[] getPortList() throws IOException {
        SerialPort[] ports = SerialPort.getCommPorts();
        String[] names = new String[ports.length];
        for (int i = 0; i < ports.length; i++) {
            names[i] = ports[i].getSystemPortName();
        }
        return names;
    }

    int available() throws IOException { return openPort().bytesAvailable(); }

    int read(byte[] buffer, int offset, int length) throws IOException {
        int count = openPort().readBytes(buffer, length, offset);
        if (count < 0) {
            throw new IOException("Could not read from serial port " + portName);
        }
        return count;
    }

    private SerialPort openPort() throws IOException {
        if (!isOpen()) {
            throw new IOException("Serial port " + portName + " is not open");
        }
        return port;
    }
}
