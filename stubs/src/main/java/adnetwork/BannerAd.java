package adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the ad network's banner view: a request fills at once, and the banner is a plain
 * view of one solid colour.
 */
public class BannerAd extends View {
    public final String unitId;
    private boolean ready;

    public BannerAd(Context context, String unitId) {
        super(context);
        this.unitId = unitId;
        setBackgroundColor(Color.rgb(230, 160, 40));
    }

    public void load(boolean b2bRequest) {
        AdNetwork.request(unitId, b2bRequest);
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }
}
