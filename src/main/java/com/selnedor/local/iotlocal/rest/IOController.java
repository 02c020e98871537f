/*
 * Exposes the sensor HTTP API under /api/sensor and allows cross-origin requests. The read
 * endpoints return the gateway number per open serial port and the recently seen devices that are
 * not yet bound. The binding endpoint replaces SensorService's whitelist and persists it. Every
 * endpoint except test wraps its answer in the two-key map from getResult.
 */
package com.selnedor.local.iotlocal.rest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnedor.local.iotlocal.service.SensorService;
import com.selnedor.local.iotlocal.service.SerialManageService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("/api/sensor")
public class IOController {

    private static final Logger log = LoggerFactory.getLogger(IOController.class);

    @Autowired
    SensorService sensorService;

    @Autowired
    SerialManageService serialManageService;

    /**
     * Request key whose array value lists the device ids to bind; binding rejects a body without
     * it.
     */
    private static  String DEVICE_ID_KEY = "deviceIds";

    @PostMapping("test")
    public String getTestReport(@RequestBody Map<String, Object> data){
        log.info("get report: {}",new JSONObject(data));
        // Only reports whether a non-empty body arrived; nothing is stored.
        return (data == null  || data.isEmpty()) ? "failure" : "success";
    }

    @GetMapping("gateways")
    public Map<String, Object> gateway(){
        return getResult(true,serialManageService.getGateways());
    }

    /**
     * wait list
     * @return
     */
    @GetMapping("list")
    public Map<String, Object> list(){
        // Devices seen in the last ten minutes that are not whitelisted; the call also prunes
        // stale entries.
        return getResult(true, sensorService.getWaitBindList());
    }

    /**
     * bind
     * @param data
     * @return
     */
    @PostMapping("binding")
    public Map<String, Object> binding(@RequestBody Map<String, Object> data){
        JSONObject jsonObject = new JSONObject(data);
        if (!jsonObject.containsKey(DEVICE_ID_KEY)) {
            return getResult(false,"unknown key: "+ DEVICE_ID_KEY);
        }
        JSONArray items = jsonObject.getJSONArray(DEVICE_ID_KEY);
        // Non-string entries are dropped and strings are trimmed, so [" a1 ", 5] binds only "a1".
        List<String> deviceIds = items.stream().filter(item-> item instanceof String).map(item->item.toString().trim()).collect(Collectors.toList());
        try {
            // The list replaces the whole whitelist, so an empty array unbinds every device; an
            // IOException comes from the file write, which happens after the in-memory set has
            // already changed.
            sensorService.addWhiteList(deviceIds);
        } catch (IOException e) {
            return getResult(false, e.getMessage());
        }
        // Echoes the original request body, not the filtered ids.
        return getResult(true,data);
    }

    /**
     * Shared envelope: success flag plus payload, which on failure is an error message string.
     */
    public Map<String, Object> getResult(boolean success, Object data) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", success);
        result.put("data", data);
        return result;
    }
}
