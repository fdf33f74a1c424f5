/*
 * Two start-up hooks. initApplication fills DeviceUtils.advertisingId from secure settings, and
 * initSdk stores the launching intent that IntentUtils reads, so it must run before launch extras
 * are read.
 */
package s3;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import d4.DeviceUtils;
import l4.IntentUtils;

public class SdkBootstrap {

    public static void initApplication(Application application) {
        String id = Settings.Secure.getString(application.getContentResolver(), "advertising_id");
        DeviceUtils.advertisingId = id != null ? id : "";
    }

    public static void initSdk(Activity activity) {
        IntentUtils.setLaunchIntent(activity.getIntent());
    }
}
