/*
 * Unit tests for ReJeeeParseUtils.decodePackets, each written as a hex string and compared with
 * whole expected maps. The comparisons use BigDecimal values with scale 1, matching the
 * BigDecimal.valueOf(tenths, 1) values the decoder builds.
 */
package com.selnedor.local.iotlocal.common;

import java.math.BigDecimal;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReJeeeParseUtilsTest {

    private static final Map<String, Object> GATEWAY = Map.of("gatewayNo", "0A0B0C0D");

    private static Map<String, Object> decode(String hex) {
        return ReJeeeParseUtils.decodePackets(HexFormat.of().parseHex(hex));
    }

    private static Map<String, Object> sensor(String deviceNo, String temperature, String humidity) {
        return Map.of("deviceNo", deviceNo,
                "sensorData", Map.of("temperature", new BigDecimal(temperature), "humidity", new BigDecimal(humidity)));
    }

    @Test
    void decodesOneSensorAndIgnoresTrailingBytes() {
        // The checksum 83 is the low byte of the sum of the first 14 bytes:
        // 165+1+10+11+12+13+0+0+0+1+0+235+1+194 = 643, and 643 − 512 = 131 = 0x83. The trailing FF
        // is ignored.
        Map<String, Object> data = decode("A5010A0B0C0D0000000100EB01C283FF");
        assertEquals(Map.of("packetInfo", GATEWAY, "sensorInfo", sensor("00000001", "23.5", "45.0")), data);
    }

    @Test
    void decodesSeveralSensorsInFrameOrderWithNegativeTemperature() {
        // FFCE read as a signed short is −50, so −5.0. 00C9 = 201 gives 20.1, and 03E7 = 999 gives
        // 99.9.
        Map<String, Object> data = decode("A5020A0B0C0D00000002FFCE01C20000000300C903E71D");
        assertEquals(Map.of("packetInfo", GATEWAY, "sensorInfos",
                List.of(sensor("00000002", "-5.0", "45.0"), sensor("00000003", "20.1", "99.9"))), data);
    }

    @Test
    void decodesHeartbeatAsGatewayOnly() {
        // With N = 0, the checksum is 165+10+11+12+13 = 211 = 0xD3, and no sensor key is present.
        assertEquals(Map.of("packetInfo", GATEWAY), decode("A5000A0B0C0DD3"));
    }

    @Test
    void dropsBrokenFrames() {
        assertTrue(decode("A4010A0B0C0D0000000100EB01C283").isEmpty(), "wrong head");
        // N = 2 needs more than 6 + 16 = 22 bytes, but only 15 are given.
        assertTrue(decode("A5020A0B0C0D0000000100EB01C283").isEmpty(), "too short for N");
        assertTrue(decode("A5010A0B0C0D0000000100EB01C284").isEmpty(), "wrong checksum");
        // The same bytes with the right head, count and checksum decode, so each frame above fails
        // only because of its one changed field.
        assertFalse(decode("A5010A0B0C0D0000000100EB01C283").isEmpty());
    }
}
