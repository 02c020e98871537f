/*
 * Turns jSerialComm data-available events into a bare callback to the DataAvailableListener given
 * at construction, which must then read the bytes itself.
 */
package com.selnedor.local.iotlocal.service;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialPortListener implements SerialPortDataListener {

    private static final Logger log = LoggerFactory.getLogger(SerialPortListener.class);

    private DataAvailableListener mDataAvailableListener;

    public SerialPortListener(DataAvailableListener mDataAvailableListener) {
        this.mDataAvailableListener = mDataAvailableListener;
    }

    @Override
    public int getListeningEvents() {
        // Subscribing only to data-available events means serialEvent runs when bytes arrive.
        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
    }

    @Override
    public void serialEvent(SerialPortEvent serialPortEvent) {
        // With a null listener, events are dropped; the event object is never forwarded.
        if (this.mDataAvailableListener != null) {
            this.mDataAvailableListener.dataAvailable();
        }
    }
}
