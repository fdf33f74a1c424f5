/*
 * Opens the system settings screen or this app's details page, and turns a permission denial that
 * the system will no longer ask about into a visit to that page.
 */
package b4;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

public class SettingsUtils {

    public static void openSystemSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    public static void openAppSettings(Activity activity) {
        // ACTION_APPLICATION_DETAILS_SETTINGS needs a "package" URI with the app's own name to
        // choose which app's page to show.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
    }

    /**
     * A denied permission that the system will no longer ask for can only be granted on this
     * app's settings page, so that page opens, once per result.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Checking both lengths keeps the longer array from being read past the end of the shorter
        // one.
        for (int i = 0; i < grantResults.length && i < permissions.length; i++) {
            // A denied result whose rationale flag is false is the case where the system dialog
            // would not appear again, so asking in code would change nothing.
            if (grantResults[i] == PackageManager.PERMISSION_DENIED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                openAppSettings(activity);
                return;
            }
        }
    }
}
