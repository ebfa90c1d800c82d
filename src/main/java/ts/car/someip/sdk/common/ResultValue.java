/*
 * Integer result codes returned by SDK calls, plus a lookup that turns a code into its constant's
 * name for logging. The static map is filled once when the class loads and is only read
 * afterwards.
 */
package ts.car.someip.sdk.common;

import android.text.TextUtils;

import java.util.HashMap;

public final class ResultValue {
    private ResultValue() {

    }

    /**
     * 操作成功
     */
    public static final int OK = 0x00;

    /**
     * 内部错误
     */
    public static final int INTERNAL_ERROR = 0x01;

    /**
     * 网络错误
     */
    public static final int NETWORK_ERROR = 0x02;

    /**
     * 不可用
     */
    public static final int NOT_AVAILABLE = 0x03;

    /**
     * 访问权限不足
     */
    public static final int ACCESS_DENIED = 0x04;

    /**
     * 无效话题
     */
    public static final int INVALID_TOPIC = 0x05;
    /**
     * 无效负载
     */
    public static final int INVALID_PAYLOAD = 0x06;

    public static final int PROTOBUF_FAILURE = 0x08;

    public static final int REMOTE_ERROR = 0x09;

    public static final int NOT_SUPPORTED = 0x0a;

    public static final int NOT_STARTED = 0x0b;

    public static final int OVERDUE = 0x0c;

    public static final int ALREADY_STARTED = 0x0d;

    public static final int INVALID_PARAMETER = 0x0e;


    /**
     * Keyed by the code values above; a new constant needs an entry here, or toString reports it
     * as unrecognized.
     */
    private static HashMap<Integer, String> MAP_CODE_2_STRING = new HashMap<>();

    static {
        MAP_CODE_2_STRING.put(OK, "OK");
        MAP_CODE_2_STRING.put(INTERNAL_ERROR, "INTERNAL_ERROR");
        MAP_CODE_2_STRING.put(NETWORK_ERROR, "NETWORK_ERROR");
        MAP_CODE_2_STRING.put(NOT_AVAILABLE, "NOT_AVAILABLE");
        MAP_CODE_2_STRING.put(ACCESS_DENIED, "ACCESS_DENIED");
        MAP_CODE_2_STRING.put(INVALID_TOPIC, "INVALID_TOPIC");
        MAP_CODE_2_STRING.put(INVALID_PAYLOAD, "INVALID_PAYLOAD");
        MAP_CODE_2_STRING.put(PROTOBUF_FAILURE, "PROTOBUF_FAILURE");
        MAP_CODE_2_STRING.put(REMOTE_ERROR, "REMOTE_ERROR");
        MAP_CODE_2_STRING.put(NOT_SUPPORTED, "NOT_SUPPORTED");
        MAP_CODE_2_STRING.put(NOT_STARTED, "NOT_STARTED");
        MAP_CODE_2_STRING.put(OVERDUE, "OVERDUE");
        MAP_CODE_2_STRING.put(ALREADY_STARTED, "ALREADY_STARTED");
        MAP_CODE_2_STRING.put(INVALID_PARAMETER, "INVALID_PARAMETER");
    }

    /**
     * get returns null for an unknown code, and isEmpty treats null as empty. So toString(7) gives
     * "Unrecognized code 0x7", and toString(-1) gives "Unrecognized code 0xffffffff", because
     * toHexString prints the two's-complement bits.
     */
    public static String toString(int code) {
        final String string = MAP_CODE_2_STRING.get(code);
        return TextUtils.isEmpty(string)
                ? "Unrecognized code 0x" + Integer.toHexString(code)
                : string;
    }
}
