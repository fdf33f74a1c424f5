package adnetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad network's SDK (no ad service is reached here): it takes the
 * personalised-ads choice, keeps each ad request ("unitId b2b=flag"), and its debugger is a
 * plain dialog.
 */
public class AdNetwork {
    public static boolean initialized;
    public static boolean personalized;
    public static final List<String> requests = new ArrayList<>();

    public static void initialize(Context context, boolean personalizedAds) {
        initialized = true;
        personalized = personalizedAds;
    }

    public static void setPersonalized(boolean personalizedAds) {
        personalized = personalizedAds;
    }

    static synchronized void request(String unitId, boolean b2b) {
        requests.add(unitId + " b2b=" + b2b);
    }

    public static void showDebugger(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Ad network debugger")
                .setMessage("initialized: " + initialized + "\npersonalized: " + personalized)
                .setPositiveButton("Close", null)
                .show();
    }
}
