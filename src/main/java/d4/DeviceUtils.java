/*
 * Small device checks, whether the screen counts as large and whether a path names an existing
 * regular file, plus the advertising id that other classes read.
 */
package d4;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.io.File;

public class DeviceUtils {
    // Set by SdkBootstrap.initApplication; "" when the device has none.
    public static String advertisingId = "";

    public static boolean isTablet(Context context) {
        // Masking keeps only the size bits of screenLayout; LARGE and XLARGE pass the test, SMALL
        // and NORMAL do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean fileExists(String path) {
        // A null or empty path gives false without touching the file system; a directory also
        // gives false.
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }
}
