package com.selnedor.local.iotlocal.service;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Serial port access on jSerialComm
 */
public class SerialPortManager {

    /**
     * System names of the serial ports present
     * @return
     */
    public static List<String> findPorts() {
        return Arrays.stream(SerialPort.getCommPorts()).map(SerialPort::getSystemPortName).collect(Collectors.toList());
    }

    /**
     * Open a serial port; it is returned unopened when it can't be opened
     * @param name
     * @param baudrate
     * @return
     */
    public static SerialPort openPort(String name, int baudrate) {
        SerialPort serialPort = SerialPort.getCommPort(name);
        serialPort.setBaudRate(baudrate);
        // openPort reports failure only by returning false, so callers tell an open port by
        // isOpen().
        serialPort.openPort();
        return serialPort;
    }

    /**
     * Hand the port a listener for available data
     * @param serialPort
     * @param listener
     */
    public static void addListener(SerialPort serialPort, DataAvailableListener listener) {
        serialPort.addDataListener(new SerialPortListener(listener));
    }

    /**
     * Read the bytes available now
     * @param serialPort
     * @return null when the port can't be read
     */
    public static byte[] readFromPort(SerialPort serialPort) {
        // jSerialComm gives -1 here for a closed or failed port. A count of 0 gives an empty
        // array, not null.
        int available = serialPort.bytesAvailable();
        if (available < 0) {
            return null;
        }
        byte[] bytes = new byte[available];
        // A negative count means the read failed.
        return serialPort.readBytes(bytes, available) < 0 ? null : bytes;
    }
}
