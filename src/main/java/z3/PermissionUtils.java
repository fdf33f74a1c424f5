/*
 * Stores an integer version for each permission name in private preferences: requestPermission
 * writes it and checkSelfPermission reads it back. Neither calls the system permission APIs, so
 * nothing is actually requested or checked here.
 */
package z3;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the version at which each permission was last asked for automatically.
 */
public class PermissionUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("permission_utils", Context.MODE_PRIVATE);
    }

    /**
     * @return the version of the last automatic request for this permission, 0 when never asked
     */
    public static int checkSelfPermission(Context context, String permission) {
        return prefs(context).getInt(permission, 0);
    }

    public static void requestPermission(Activity activity, String permission, int version) {
        // A later call overwrites the earlier version. apply writes in the background, but the
        // next read already sees the new value.
        prefs(activity).edit().putInt(permission, version).apply();
    }
}
