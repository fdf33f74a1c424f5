/*
 * Writes debug-level log lines under one fixed tag.
 */
package m4;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "SDKManager";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
