package adnetwork;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad network's interstitial and rewarded ads: a request fills at once, and a
 * shown ad is a placeholder dialog of one solid colour with a Close button; closing it ends the ad.
 */
public class FullscreenAd {
    public interface Listener {
        void onAdEnded(boolean watchedToEnd);
    }

    public final String unitId;
    private boolean ready;

    public FullscreenAd(String unitId) {
        this.unitId = unitId;
    }

    public void load(boolean b2bRequest) {
        AdNetwork.request(unitId, b2bRequest);
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public void show(Activity activity, Listener listener) {
        ready = false;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(Color.rgb(40, 90, 160));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        layout.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> listener.onAdEnded(true));
        dialog.show();
    }
}
