/*
 * Keeps the intent the app was launched with, which SdkBootstrap.initSdk stores, so its extras can
 * be read later from anywhere.
 */
package l4;

import android.content.Intent;

public class IntentUtils {
    private static Intent launchIntent;

    public static void setLaunchIntent(Intent intent) {
        launchIntent = intent;
    }

    public static String getStringFromIntentBundle(String key) {
        String value = launchIntent != null ? launchIntent.getStringExtra(key) : null;
        // Before setLaunchIntent, or when the extra is absent, "" is returned, never null.
        return value != null ? value : "";
    }

    public static int getEnterType() {
        return launchIntent != null ? launchIntent.getIntExtra("enter_type", 0) : 0;
    }
}
