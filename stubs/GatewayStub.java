// Stand-in for the ReJeee wireless sensor gateway (a device we don't have): builds one gateway frame
// from its arguments and writes it into the socat end given, whose twin the service reads as ttyUSB<N>.
// Usage: java stubs/GatewayStub.java <path> <gatewayNo> [<deviceNo>:<temperature>:<humidity> ...]
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

public class GatewayStub {

    public static void main(String[] args) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xA5);
        frame.write(args.length - 2);
        writeHex(frame, args[1]);
        for (int i = 2; i < args.length; i++) {
            String[] record = args[i].split(":");
            writeHex(frame, record[0]);
            writeTenths(frame, record[1]);
            writeTenths(frame, record[2]);
        }
        int sum = 0;
        for (byte b : frame.toByteArray()) {
            sum += b;
        }
        frame.write(sum);
        try (FileOutputStream out = new FileOutputStream(args[0])) {
            out.write(frame.toByteArray());
        }
    }

    private static void writeHex(ByteArrayOutputStream frame, String hex) {
        for (int i = 0; i < 8; i += 2) {
            frame.write(Integer.parseInt(hex.substring(i, i + 2), 16));
        }
    }

    private static void writeTenths(ByteArrayOutputStream frame, String value) {
        int tenths = new BigDecimal(value).movePointRight(1).intValue();
        frame.write(tenths >> 8);
        frame.write(tenths);
    }
}
