/*
 * Wraps one open serial port and acts as its data listener, decoding each readable chunk into a
 * packet map that is handed to the ReportDataService. SerialManageService creates one item per
 * port and registers it as the port's listener. The manager then reads lastReceive to decide when
 * to probe with tryValid, and calls close when the port is dropped. The first packet carrying a
 * gatewayNo fixes gatewayNo for the life of the object, and getGateways exposes it per port name.
 */
package com.selnedor.local.iotlocal.service;

import com.fazecast.jSerialComm.SerialPort;
import com.selnedor.local.iotlocal.common.ReJeeeParseUtils;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

@Setter
@Getter
@ToString
@EqualsAndHashCode
/**
 * Serial management
 */
public class SerialItem implements DataAvailableListener {

    private static final Logger log = LoggerFactory.getLogger(SerialItem.class);

    /**
     * Report url
     */
    String reportUrl;

    /**
     * Serial port object
     */
    SerialPort serialPort;

    /**
     * Last receive
     */
    long lastReceive = 0;

    /**
     * Serial name
     */
    String serialName;

    /**
     * Gateway No
     */
    private String gatewayNo;

    /**
     * Report data service
     */
    ReportDataService reportDataService;

    public SerialItem(SerialPort serialPort, ReportDataService reportDataService) {
        this.serialPort = serialPort;
        // The system port name is captured once here, so the port must be non-null at
        // construction.
        this.serialName = serialPort.getSystemPortName();
        this.reportDataService = reportDataService;
    }

    /**
     * Is it available
     * @return
     */
    public boolean tryValid(){
        // Probe for a silent port: it writes a single byte of value 1 and counts the port as alive
        // only if exactly one byte was accepted; a closed port fails at once.
        if (!this.serialPort.isOpen()) {
            return false;
        }
        byte[] data = new byte[1];
        data[0] = 1;
        return this.write(data) == 1;
    }

    /**
     * Close the serial port
     */
    public void close(){
        this.serialPort.closePort();
    }

    /**
     * Serial write port data
     * @param data
     * @return
     */
    private int write(byte[] data) {
        // A missing or closed port yields -1, which tryValid treats as dead.
        if (this.serialPort !=null && this.serialPort.isOpen()){
            return this.serialPort.writeBytes(data, data.length);
        }
        return -1;
    }

    /**
     * Data Receiving
     */
    @Override
    public void dataAvailable() {
        byte[] bytes = null;
        try{
            bytes = SerialPortManager.readFromPort(serialPort);
            // A null read is logged as a closed port and nothing is reported.
            if (null == bytes) {
                log.error("close serial:{}",serialPort.getSystemPortName());
                return ;
            }
            Map<String, Object> data = ReJeeeParseUtils.decodePackets(bytes);
            // gatewayNo is set only while still null, so later packets naming another gateway do
            // not change it.
            if (null == gatewayNo && null !=data.get("packetInfo")) {
                Map<String, Object> packetInfo = (Map<String, Object>) data.get("packetInfo");
                this.gatewayNo = packetInfo.containsKey("gatewayNo")?packetInfo.get("gatewayNo").toString():null;
            }
            // lastReceive moves only on non-empty decodes, so a port that delivers undecodable
            // data still looks silent to the manager's 10-second check.
            if (!CollectionUtils.isEmpty(data)) {
                this.lastReceive = System.currentTimeMillis();
                this.reportDataService.reportData(data);
            }
        }catch(Exception e){
            // Failures in reading, decoding or reporting are logged with the raw bytes in hex and
            // not passed on to the caller.
            log.error("read exception: {} data:{}",e.getMessage(),bytes == null ? "" : ReJeeeParseUtils.bytesToHexString(bytes));
        }
    }
}
