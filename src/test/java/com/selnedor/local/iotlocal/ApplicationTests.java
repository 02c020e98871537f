package com.selnedor.local.iotlocal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnedor.local.iotlocal.common.ReJeeeParseUtils;
import com.selnedor.local.iotlocal.service.SensorService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.client.MockRestServiceServer;

import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApplicationTests {

    /** Sensors 00000002 (unbound in the case) and 00000001, both at 23.5 C and 45.0 % */
    private static final String UNBOUND_THEN_BOUND = "A5020A0B0C0D0000000200EB01C20000000100EB01C234";

    /** Sensors 00000002 at -5.0 C, 45.0 % and 00000003 at 20.1 C, 99.9 % */
    private static final String TWO_SENSORS = "A5020A0B0C0D00000002FFCE01C20000000300C903E71D";

    private static Path tempDir;

    @Autowired
    TestRestTemplate rest;

    @Autowired
    SensorService sensorService;

    @DynamicPropertySource
    static void configFile(DynamicPropertyRegistry registry) throws IOException {
        tempDir = Files.createTempDirectory("iotlocal");
        registry.add("iot.selnedor.configpath", () -> tempDir.resolve("config.json").toString());
    }

    @BeforeEach
    void forgetSensors() throws IOException {
        sensorService.addWhiteList(List.of());
        sensorService.getSensorList().clear();
    }

    private static byte[] frame(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    private String post(String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.postForObject(path, new HttpEntity<>(body, headers), String.class);
    }

    private JSONObject get(String path) {
        return JSONObject.parseObject(rest.getForObject(path, String.class));
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /** A SensorService started as Spring starts it, on the given config file */
    private static SensorService startSensorService(Path configFile) throws IOException {
        SensorService started = new SensorService();
        started.setConfigFile(configFile.toString());
        started.initBean();
        return started;
    }

    @Test
    void startCreatesMissingConfigFileAndRunsSerialThread() throws IOException {
        assertTrue(startSensorService(tempDir.resolve("missing.json")).getWhitelist().isEmpty());
        assertTrue(Files.exists(tempDir.resolve("missing.json")));
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "serial-io".equals(t.getName())));
    }

    @Test
    void testReceiverAnswersSuccessOrFailureForEmptyBody() {
        assertEquals("success", post("/api/sensor/test", "{\"deviceId\":\"00000001\"}"));
        assertEquals("failure", post("/api/sensor/test", "{}"));
    }

    @Test
    void bindingReplacesBoundSetAndRestartReadsItBack() throws IOException {
        sensorService.addWhiteList(List.of("00000005"));
        JSONObject answer = JSONObject.parseObject(post("/api/sensor/binding", "{\"deviceIds\":[\"00000001\"]}"));
        assertEquals(JSONObject.parseObject("{\"success\":true,\"data\":{\"deviceIds\":[\"00000001\"]}}"), answer);
        assertEquals(JSONArray.parseArray("[\"00000001\"]"),
                JSONArray.parseArray(Files.readString(tempDir.resolve("config.json"))));

        assertEquals(Set.of("00000001"), startSensorService(tempDir.resolve("config.json")).getWhitelist());
    }

    @Test
    void bindingWithoutDeviceIdsFailsAndKeepsBoundSet() throws IOException {
        sensorService.addWhiteList(List.of("00000001"));
        assertEquals(JSONObject.parseObject("{\"success\":false,\"data\":\"unknown key: deviceIds\"}"),
                JSONObject.parseObject(post("/api/sensor/binding", "{\"ids\":[\"00000002\"]}")));
        assertEquals(Set.of("00000001"), sensorService.getWhitelist());
    }

    @Test
    void listShowsRecentlyHeardUnboundSensors() throws IOException {
        sensorService.reportData(ReJeeeParseUtils.decodePackets(frame(TWO_SENSORS)));
        sensorService.getSensorList().put("00000009", System.currentTimeMillis() - 11 * 60 * 1000L);
        JSONArray list = get("/api/sensor/list").getJSONArray("data");
        assertTrue(list.containsAll(List.of("00000002", "00000003")), list.toString());
        assertFalse(list.contains("00000009"), "heard over 10 minutes ago");

        sensorService.addWhiteList(List.of("00000003"));
        assertFalse(get("/api/sensor/list").getJSONArray("data").contains("00000003"));
    }

    @Test
    void listWhileSerialThreadHearsSensors() throws InterruptedException {
        Thread serial = new Thread(() -> {
            for (int i = 0; i < 200_000; i++) {
                sensorService.isSensor(new JSONObject(Map.of("deviceNo", String.format("%08X", i))));
            }
        });
        serial.start();
        while (serial.isAlive()) {
            sensorService.getWaitBindList();
        }
        assertEquals(200_000, sensorService.getWaitBindList().size());
    }

    @Test
    void reportPostsBoundSensorAfterUnboundOne() throws IOException {
        sensorService.addWhiteList(List.of("00000001"));
        MockRestServiceServer server = MockRestServiceServer.bindTo(sensorService.getRestTemplate()).build();
        server.expect(requestTo(sensorService.getReportUrl())).andExpect(method(HttpMethod.POST))
                .andExpect(jsonPath("$.deviceId").value("00000001"))
                .andExpect(jsonPath("$.temperature").value("23.5"))
                .andExpect(jsonPath("$.humidity").value("45.0"))
                .andExpect(jsonPath("$.time").value(matchesPattern("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
                .andRespond(withSuccess("success", MediaType.TEXT_PLAIN));
        sensorService.reportData(ReJeeeParseUtils.decodePackets(frame(UNBOUND_THEN_BOUND)));
        server.verify();
    }

    @Test
    void reportFailureGoesOnWithNextSensor() throws IOException {
        sensorService.addWhiteList(List.of("00000002", "00000003"));
        MockRestServiceServer server = MockRestServiceServer.bindTo(sensorService.getRestTemplate()).build();
        server.expect(jsonPath("$.deviceId").value("00000002")).andRespond(withServerError());
        server.expect(jsonPath("$.deviceId").value("00000003")).andRespond(withSuccess("success", MediaType.TEXT_PLAIN));
        sensorService.reportData(ReJeeeParseUtils.decodePackets(frame(TWO_SENSORS)));
        server.verify();
    }

    @Test
    void serialGatewayIsOpenedDecodedListedAndClosed() throws Exception {
        Path gateway = tempDir.resolve("gateway");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyUSB97",
                "pty,raw,echo=0,link=" + gateway).inheritIO().start();
        try {
            await("port opened", () -> get("/api/sensor/gateways").getJSONObject("data").containsKey("ttyUSB97"));
            try (FileOutputStream out = new FileOutputStream(gateway.toFile())) {
                out.write(frame(TWO_SENSORS));
            }
            await("gateway number read", () -> "0A0B0C0D".equals(get("/api/sensor/gateways").getJSONObject("data").getString("ttyUSB97")));
            assertTrue(get("/api/sensor/list").getJSONArray("data").containsAll(List.of("00000002", "00000003")));
        } finally {
            socat.destroy();
        }
        await("port closed", () -> !get("/api/sensor/gateways").getJSONObject("data").containsKey("ttyUSB97"));
    }
}
