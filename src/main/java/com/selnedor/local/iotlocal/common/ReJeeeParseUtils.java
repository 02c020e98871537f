package com.selnedor.local.iotlocal.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ReJeee gateway frame decoding, one frame a read:
 * <pre>
 * offset  size     field
 * 0       1        0xA5, head
 * 1       1        N, number of sensor records (0: a heartbeat without readings)
 * 2       4        gateway number, as 8 upper-case hex digits
 * 6       8 each   N records: device number 4 bytes (8 upper-case hex digits);
 *                  temperature 2 bytes, signed big-endian, tenths of a degree C;
 *                  humidity 2 bytes, unsigned big-endian, tenths of a percent
 * 6+8N    1        checksum: low 8 bits of the sum of all bytes before it
 * </pre>
 * Bytes after the checksum are ignored.
 */
public class ReJeeeParseUtils {

    private static final int HEAD = 0xA5;

    private static final int HEADER_SIZE = 6;

    private static final int RECORD_SIZE = 8;

    /**
     * Decode one frame
     * @param bytes
     * @return packetInfo, plus sensorInfo (one record) or sensorInfos (several); empty when no valid frame
     */
    public static Map<String, Object> decodePackets(byte[] bytes) {
        Map<String, Object> result = new HashMap<>(2);
        // Six header bytes plus the checksum make 7 bytes the shortest frame. The mask reads the
        // head as 0..255 so it can equal 0xA5.
        if (bytes == null || bytes.length <= HEADER_SIZE || (bytes[0] & 0xFF) != HEAD) {
            return result;
        }
        // Masked so a count above 127 is not negative, which allows up to 255 records.
        int count = bytes[1] & 0xFF;
        // Index of the checksum byte: 6 + 8 * 1 = 14 for one record, and at most 6 + 8 * 255 =
        // 2046.
        int end = HEADER_SIZE + RECORD_SIZE * count;
        if (bytes.length <= end) {
            return result;
        }
        int sum = 0;
        for (int i = 0; i < end; i++) {
            // Summing signed bytes leaves the same low 8 bits as summing them unsigned.
            sum += bytes[i];
        }
        // The one-record test frame sums to 0x283, so its checksum byte is 0x83.
        if ((sum & 0xFF) != (bytes[end] & 0xFF)) {
            return result;
        }
        Map<String, Object> packetInfo = new HashMap<>(1);
        packetInfo.put("gatewayNo", bytesToHexString(Arrays.copyOfRange(bytes, 2, HEADER_SIZE)));
        result.put("packetInfo", packetInfo);
        List<Map<String, Object>> sensorInfos = new ArrayList<>(count);
        for (int offset = HEADER_SIZE; offset < end; offset += RECORD_SIZE) {
            Map<String, Object> sensorData = new HashMap<>(2);
            // The short cast reads the two bytes as signed: FF CE is 65486 unsigned and -50
            // signed, which gives -5.0.
            sensorData.put("temperature", BigDecimal.valueOf((short) readUnsignedShort(bytes, offset + 4), 1));
            sensorData.put("humidity", BigDecimal.valueOf(readUnsignedShort(bytes, offset + 6), 1));
            Map<String, Object> sensorInfo = new HashMap<>(2);
            sensorInfo.put("deviceNo", bytesToHexString(Arrays.copyOfRange(bytes, offset, offset + 4)));
            sensorInfo.put("sensorData", sensorData);
            sensorInfos.add(sensorInfo);
        }
        // A heartbeat adds neither key, so callers have to check both.
        if (count == 1) {
            result.put("sensorInfo", sensorInfos.get(0));
        } else if (count > 1) {
            result.put("sensorInfos", sensorInfos);
        }
        return result;
    }

    private static int readUnsignedShort(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    /**
     * Upper-case hex, two digits a byte
     * @param bytes
     * @return
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %X prints a negative byte as unsigned, so -1 gives FF.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
