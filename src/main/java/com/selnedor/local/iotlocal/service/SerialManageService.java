/*
 * Runs a background thread, started from initBean, that rescans the serial ports every five
 * seconds. It keeps one SerialItem open for each port whose name starts with the configured
 * prefix. New matching ports are opened at the configured baud rate and report to SensorService.
 * Ports that vanished, or that were silent for over ten seconds and fail a write probe, are queued
 * in closeSerial and released by closeItems at the end of the pass. getGateways also reads
 * openSerial on request threads; both maps are ConcurrentHashMaps.
 */
package com.selnedor.local.iotlocal.service;

import com.fazecast.jSerialComm.SerialPort;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SerialManageService implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(SerialManageService.class);

    @Autowired
    SensorService sensorService;

    /**
     * Serial rate
     */
    @Value("${iot.selnedor.serial.baudrate}")
    private int baudrate;

    /**
     * The prefix of serial name
     */
    @Value("${iot.selnedor.serial.prefix}")
    private String serialPrefix;


    /**
     * Opened serial list
     */
    private Map<String,SerialItem> openSerial = new ConcurrentHashMap<>(10);

    /**
     * Closed serial list
     */
    private Map<String,SerialItem> closeSerial = new ConcurrentHashMap<>(10);

    /**
     * Run
     */
    @Override
    public void run() {
        log.info("int serial listener ");
        // Loops for the life of the process; an interrupt is only logged and the loop continues.
        while (true) {
            try {
                Thread.sleep(5*1000);
            } catch (InterruptedException e) {
                log.error("sleep error: {}",e);
            }
            List<String> portNames =SerialPortManager.findPorts();
            // If the scan finds no ports at all, the pass is skipped and open items stay as they
            // are.
            if (CollectionUtils.isEmpty(portNames)){
                continue;
            }
            // indexOf == 0 is a prefix test: with prefix ttyUSB, ttyUSB0 matches and ttyS0 does
            // not.
            Set<String> validSerials = portNames.stream().filter(item->item.indexOf(serialPrefix) == 0).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(validSerials)) {
                // Ports exist but none match, so every open item is queued and closed.
                closeSerial.putAll(openSerial);
                closeItems();
                continue;
            }
            validSerials.forEach(item->{
                // Ports that are already open are left alone; return only skips this item inside
                // the lambda.
                if(this.openSerial.containsKey(item)){
                    return;
                }
                log.info("open serail :{}",item);
                // The port is opened, wrapped and given its listener before it is stored, so any
                // item in openSerial already has a listener.
                SerialPort serialPort = SerialPortManager.openPort(item, baudrate);
                SerialItem serialItem = new SerialItem(serialPort,sensorService);
                SerialPortManager.addListener(serialPort, serialItem);
                this.openSerial.put(item, serialItem);
            });
            this.openSerial.forEach((serialName, serial) -> {
                // A vanished port is queued but still goes through the probe below; queuing it
                // twice is harmless because closeSerial is keyed by name.
                if (!validSerials.contains(serialName)){
                    closeSerial.put(serialName,serial);
                }
                //Connectivity detection
                if (System.currentTimeMillis() - serial.lastReceive > 10*1000) {
                  // Silence for over 10000 ms triggers the write probe, for example when the last
                  // data came 12 s ago; a new item has lastReceive 0, so it is probed on its first
                  // pass.
                  if ((!serial.tryValid())){
                        this.closeSerial.put(serialName,serial);
                    }
                }
            });
            //RELEASE PORT
            closeItems();
        }
    }

    /**
     * Removes each queued name from openSerial and closes its port, then empties the queue so the
     * next pass starts clean.
     */
    public void closeItems() {
        if (closeSerial.isEmpty()){
            return;
        }
        closeSerial.keySet().stream().forEach(item-> {
            SerialItem serialItem = this.openSerial.remove(item);
            serialItem.close();
            log.info("close serial: {}",item);
        });
        closeSerial.clear();
    }

    @PostConstruct
    public  void initBean() {
        // Starts the serial-io polling thread after injection, so sensorService is set before any
        // item is created.
        Thread thread = new Thread(this);
        thread.setName("serial-io");
        thread.start();
    }


    /**
     * Builds a new map of port name to gateway number; a port whose item has not yet seen a
     * gatewayNo maps to null.
     */
    public Map<String,String> getGateways() {
        Map<String,String> gateways = new HashMap<>(2);
        this.openSerial.forEach((serialName, serialItem) -> {
            gateways.put(serialName,serialItem.getGatewayNo());
        });
        return gateways;
    }
}
