/*
 * Shows a two-button rating dialog on the UI thread. Only Rate reaches the listener; Later or
 * closing the dialog does nothing else.
 */
package x3;

import android.app.Activity;
import android.app.AlertDialog;

import h4.RateListener;

public class RateUtils {

    /**
     * Asks the player to rate the game. No A/B test runs here, so onRate gets "".
     */
    public static void showRate(Activity activity, RateListener listener) {
        // The dialog is built inside runOnUiThread, so showRate can be called from any thread.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("Enjoying the game?")
                .setMessage("Would you rate it in the store?")
                .setPositiveButton("Rate", (dialog, which) -> listener.onRate(""))
                .setNegativeButton("Later", null)
                .show());
    }
}
