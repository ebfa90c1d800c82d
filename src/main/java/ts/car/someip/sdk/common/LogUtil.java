package ts.car.someip.sdk.common;

import android.util.Log;

/**
 * Logs the SDK's messages through android.util.Log under one tag.
 */
public final class LogUtil {
    /**
     * Every SDK message goes under this one tag, so filtering on it shows them all.
     */
    private static final String TAG = "SomeIpSdk";

    private LogUtil() {

    }

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
