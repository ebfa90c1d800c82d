package ts.car.someip.sdk.common;

/**
 * Renders payloads for logs.
 */
public final class DataUtil {
    /**
     * At most this many bytes are rendered; a longer payload ends in "...".
     */
    private static final int LIMIT = 32;

    private DataUtil() {

    }

    /**
     * Gives "null" for a null payload, else the first bytes in hex and the whole length, e.g.
     * "[01 A2] (2 bytes)".
     */
    public static String toStringLimit(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < Math.min(data.length, LIMIT); i++) {
            // A negative byte prints unsigned, so (byte) -1 gives FF. An empty array gives "[] (0
            // bytes)".
            builder.append(i == 0 ? "" : " ").append(String.format("%02X", data[i]));
        }
        // A 40-byte payload shows 32 bytes, then " ...", then "(40 bytes)".
        if (data.length > LIMIT) {
            builder.append(" ...");
        }
        return builder.append("] (").append(data.length).append(" bytes)").toString();
    }
}
