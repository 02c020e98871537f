package com.selnedor.local.iotlocal.service;

import java.util.Map;

/**
 * Report data interface
 */
public interface ReportDataService {

    /**
     * Report data
     * @param maps
     */
    void reportData(Map<String, Object> maps);
}
