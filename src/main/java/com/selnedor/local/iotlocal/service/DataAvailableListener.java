package com.selnedor.local.iotlocal.service;

/**
 * Port data available listener
 */
public interface DataAvailableListener {

    /**
     * Data available listener
     */
    void dataAvailable();
}
