/*
 * Holds the device whitelist and a map of recently seen sensors, and forwards readings from
 * whitelisted sensors to a remote HTTP endpoint. At startup initBean ensures the config file
 * exists, builds a RestTemplate with one-second timeouts and loads the whitelist from the file's
 * JSON array. Decoded serial packets enter through reportData, which checks the gateway info, then
 * passes each sensor entry through isSensor. That call records the device's last-seen time for
 * getWaitBindList, and only whitelisted devices reach sendRequest. addWhiteList replaces the
 * whitelist and rewrites the file through syncConfig.
 */
package com.selnedor.local.iotlocal.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@Setter
@Getter
@ToString
@EqualsAndHashCode
/**
 * Report data service
 */
@Service
public class SensorService implements ReportDataService {

    /**
     * Log
     */
    private static final Logger log = LoggerFactory.getLogger(SensorService.class);

    /**
     * Date format
     */
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Report url
     */
    @Value("${iot.selnedor.reporturl}")
    private String reportUrl;

    /**
     * White list
     */
    private Set<String> whitelist = new HashSet<>(10);//白名单

    /**
     * Equipment list with last seen time
     */
    private Map<String, Long> sensorList = new ConcurrentHashMap<>(10);

    /**
     * Time after which an unseen device leaves the equipment list
     */
    private Long TIMEOUT = 10 * 60 * 1000L;

    /**
     * Remote report template
     */
    private RestTemplate restTemplate;

    /**
     * Last send time
     */
    private long lastSend = 0;

    /**
     * Remote interface 404 flag
     */
    private boolean is404 = false;

    /**
     * File store path
     */
    @Value("${iot.selnedor.configpath:./config.json}")
    private String configFile;

    /**
     * Runs once after injection; if it creates the file, the file is empty, and initConfigs treats
     * that as an empty whitelist.
     */
    @PostConstruct
    public void initBean() throws IOException {
        File file = new File(this.configFile);
        if (!file.exists()){
            file.createNewFile();
        }
        // sendRequest uses this template, which stays null until this point.
        this.restTemplate =new RestTemplate(getFactory());
        initConfigs();
    }

    /**
     * Connection configure
     * @return
     */
    private SimpleClientHttpRequestFactory getFactory() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // Both timeouts are 1000 ms, so a stalled report endpoint holds the calling thread about a
        // second per connect or read before sendRequest logs the failure.
        factory.setConnectTimeout(1 * 1000);
        factory.setReadTimeout(1 * 1000);
        return factory;
    }

    /**
     * add white list
     * @param device
     * @throws IOException
     */
    public void addWhiteList(final List<String> device) throws IOException {
        // Clearing first makes this a replacement: passing ["a","b"] after ["c"] leaves exactly
        // {a, b}, and null or empty input leaves the set empty; null items are skipped and the
        // rest are trimmed.
        this.whitelist.clear();
        if (!CollectionUtils.isEmpty(device)) {
            device.forEach(item->{
                if (null != item) {
                    this.whitelist.add(item.trim());
                }
            });
        }
        // Persisting after the in-memory change means the file reloaded at the next start holds
        // the same ids.
        syncConfig();
    }

    /**
     * Waiting for binding lists
     * @return
     */
    public Set<String> getWaitBindList(){
        // Entries older than TIMEOUT (600000 ms, ten minutes) are removed as a side effect, so a
        // device last seen 11 minutes ago disappears here.
        Iterator<Map.Entry<String, Long>> iterator = sensorList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            if (System.currentTimeMillis() - entry.getValue().longValue() > this.TIMEOUT) {
                iterator.remove();
            }
        }
        // Returns a new set of the remaining seen devices minus the whitelisted ones, so bound
        // devices never appear as waiting.
        return this.sensorList.keySet().stream().filter(item -> !this.whitelist.contains(item)).collect(Collectors.toSet());
    }


    /**
     * init white list when start
     * @return
     */
    @SneakyThrows
    public Set<String> initConfigs() {
        try {
            FileReader fileReader = new FileReader(configFile);
            char[] chars = new char[1024];
            int len;
            StringBuffer sb = new StringBuffer();
            // Reads the whole file in 1024-char chunks, copying only the len chars that each read
            // filled.
            while ((len = fileReader.read(chars)) != -1){
                for(int i = 0;i<len;i++){
                    sb.append(chars[i]);
                }
            }
            fileReader.close();
           String content = sb.toString().trim();
            // An empty or whitespace-only file yields an empty set and leaves the whitelist
            // untouched.
            if (StringUtils.isEmpty(content)){
                return new HashSet<>();
            }
            // The content must be a JSON array; only string entries are added, trimmed, so [" x ",
            // 3] loads just "x".
            JSONArray array = JSONArray.parseArray(sb.toString());
            if (array == null || array.isEmpty()) {
                return new HashSet<>();
            }
            array.forEach(item->{
                if (null != item && item instanceof String) {
                    this.whitelist.add(item.toString().trim());
                }
            });
            // Returns the live whitelist set itself, not a copy.
            return this.whitelist;
        } catch (Throwable e) {
            // Rethrown unchanged; @SneakyThrows lets checked exceptions pass without a throws
            // clause, and from initBean they abort bean creation.
            throw e;
        }
    }

    /**
     * Refresh the whitelist information on the local disk
     * @throws IOException
     */
    public void syncConfig() throws IOException {
        File file = new File(this.configFile);
        if (!file.exists()){
            file.createNewFile();
        }
        FileWriter fileWriter =new FileWriter(file);
        // Overwrites the file with the whole set as a JSON array such as ["a1","b2"], the format
        // that initConfigs reads back.
        fileWriter.write(JSONObject.toJSONString(this.whitelist));
        fileWriter.close();
    }

    /**
     * Report Data
     * @param packets
     */
    @Override
    public void reportData(Map<String, Object> packets) {
        long now = System.currentTimeMillis();
        // Null or empty packets are logged and dropped.
        if (null== packets || packets.isEmpty()) {
            log.error("packet empty error ");
            return;
        }
        JSONObject object = new JSONObject(packets);
        // A packetInfo section, when present, must carry a gatewayNo, or the whole packet is
        // rejected; packets without packetInfo pass this check.
        if (object.containsKey("packetInfo")){
            if (!isGateway(object.getJSONObject("packetInfo"))){
                log.error("packet error : {}",object);
                return;
            }
        }
        // When a single sensorInfo is accepted it is sent and the method returns, so any
        // sensorInfos is ignored; a rejected sensorInfo falls through to the array.
        if (object.containsKey("sensorInfo") && isSensor(object.getJSONObject("sensorInfo"))){
            sendRequest(object.getJSONObject("sensorInfo"));
            return;
        }
        if (object.containsKey("sensorInfos")){
            JSONArray sensors = object.getJSONArray("sensorInfos");
            // Each entry is checked on its own; a rejected one is logged and skipped without
            // stopping the rest.
            for(int i =0;i<sensors.size();i++) {
                JSONObject sensorInfo = sensors.getJSONObject(i);
                if(!isSensor(sensorInfo)){
                    log.error("sensor error : {}",sensorInfo);
                    continue;
                }
                sendRequest(sensorInfo);
            }
        }
    }

    /**
     * Report data
     * @param sensorInfo
     * @return
     */
    public String sendRequest(JSONObject sensorInfo){
        // Builds the outgoing body: deviceNo becomes deviceId, the send time is formatted as
        // yyyy-MM-dd HH:mm:ss, and temperature and humidity are copied as strings from sensorData.
        JSONObject data = new JSONObject(4);
        data.put("deviceId",sensorInfo.getString("deviceNo"));
        data.put("time", formatter.format(new Date()));
        JSONObject sensorData = sensorInfo.getJSONObject("sensorData");
        data.put("temperature",sensorData.getString("temperature"));
        data.put("humidity",sensorData.getString("humidity"));
        long start =System.currentTimeMillis();
        try {
            // Any exception, including timeouts and the HTTP error statuses that RestTemplate
            // raises, is logged and turned into the return value "exception", so reportData never
            // sees a failure.
            String result = restTemplate.postForObject(this.reportUrl,data,String.class);
            log.info("report rs:{} cost: {} data: {}",result,System.currentTimeMillis()-start,data);
            return result;
        } catch (Exception e) {
            log.error("report failure  data:{} ",data);
        }
        return "exception";
    }

    /**
     * Whether the transmission is a gateway device
     * @param packets
     * @return
     */
    public boolean isGateway(JSONObject packets){
        // Null or empty info fails; otherwise only the presence of a non-null gatewayNo matters.
        if (CollectionUtils.isEmpty(packets)){
            return false;
        }
        String gatewayNo = packets.getString("gatewayNo");
        return null!= gatewayNo;
    }

    /**
     * Is it a sensor device?
     * @param jsonObject
     * @return
     */
    public boolean isSensor(JSONObject jsonObject){
        // Every device with a deviceNo has its last-seen time refreshed, whitelisted or not, which
        // is how unbound devices reach getWaitBindList; the return value then says whether it may
        // be reported.
        String deviceNo = jsonObject.getString("deviceNo");
        if (null == deviceNo) {
            return  false;
        }
        this.sensorList.put(deviceNo, System.currentTimeMillis());
        return this.whitelist.contains(deviceNo);
    }
}
