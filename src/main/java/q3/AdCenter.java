/*
 * Owns the ad objects and the consent and b2b choices stored in private preferences. init reads
 * the stored consent before the ad network starts. startAdLogic then builds and loads the
 * interstitial, rewarded and banner ads, and the handle methods report whether an ad is ready and,
 * for AD_OPEN, show it on the UI thread. Every load passes the b2b flag as it is at that moment.
 * The GDPR methods look only at the device locale's country, and the consent dialog writes the
 * choice that getConsentStatus and the next init read.
 */
package q3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import adnetwork.AdNetwork;
import adnetwork.BannerAd;
import adnetwork.FullscreenAd;

import d4.DeviceUtils;

import hct.color.SDKManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Interstitial, rewarded video and banner ads, and the personalised-ads consent.
 */
public class AdCenter {
    /**
     * AD_IS_READY only queries and AD_OPEN also shows. AD_HIDE acts only on the banner, because
     * the fullscreen handlers react to AD_OPEN alone.
     */
    public enum AdAction { AD_IS_READY, AD_OPEN, AD_HIDE }

    // The EEA, the UK and Switzerland, where personalised ads need the player's consent.
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO",
            "GB", "CH"));
    private static final String KEY_CONSENT = "consent";
    private static final String KEY_B2B = "b2b";

    private SharedPreferences prefs;
    private Activity activity;
    private FullscreenAd interstitial;
    private FullscreenAd rewardVideo;
    private BannerAd banner;

    public void init(Activity activity) {
        prefs = activity.getSharedPreferences("ad_center", Context.MODE_PRIVATE);
        // Only a stored 1 starts the network with personalised ads; both 0 (never chosen) and 2
        // start without them.
        AdNetwork.initialize(activity, getConsentStatus() == 1);
    }

    public void startAdLogic(Activity activity, String args) {
        // The activity is kept because the fullscreen handlers show ads on its UI thread. Before
        // this call the ads are null, so every handle method returns false.
        this.activity = activity;
        SDKManager sdk = SDKManager.getInstance();
        interstitial = new FullscreenAd(sdk.GetInterstitialUnitId());
        rewardVideo = new FullscreenAd(sdk.GetRewardVideoUnitId());
        banner = new BannerAd(activity, sdk.GetBannerUnitId());
        // Loading starts at once so a later readiness check can succeed; each load reads the b2b
        // flag at that moment.
        interstitial.load(isB2b());
        rewardVideo.load(isB2b());
        banner.load(isB2b());
    }

    public boolean handleInterstitial(AdAction action) {
        return handleFullscreen(interstitial, action, false);
    }

    public boolean handleRewardVideo(AdAction action) {
        return handleFullscreen(rewardVideo, action, true);
    }

    // Shows a ready ad; when it ends the next one loads, and a rewarded one reports OnShowRewardVideo.
    private boolean handleFullscreen(FullscreenAd ad, AdAction action, boolean rewarded) {
        // ready is computed before showing, so the return value tells whether a show was started.
        // A null or unloaded ad gives false and does nothing.
        boolean ready = ad != null && ad.isReady();
        if (action == AdAction.AD_OPEN && ready) {
            activity.runOnUiThread(() -> ad.show(activity, watchedToEnd -> {
                if (rewarded) {
                    // The game gets "1" when the video was watched to the end and "0" otherwise;
                    // interstitials send nothing.
                    SDKManager.getInstance().send2Unity("OnShowRewardVideo", watchedToEnd ? "1" : "0");
                }
                // Reloading in the completion callback prepares the next ad of the same kind,
                // again with the current b2b flag.
                ad.load(isB2b());
            }));
        }
        return ready;
    }

    public boolean handleBanner(AdAction action, Activity activity) {
        boolean ready = banner != null && banner.isReady();
        if (action == AdAction.AD_OPEN && ready) {
            // The height is worked out on the calling thread and captured, so only the view
            // changes run on the UI thread.
            int height = getAdaptiveBannerHeight(activity);
            activity.runOnUiThread(() -> {
                // The banner is added to the content view only the first time; later opens just
                // make it visible again, so it is never added twice.
                if (banner.getParent() == null) {
                    // Full width with bottom gravity pins the banner along the bottom edge, at the
                    // pixel height from getAdaptiveBannerHeight.
                    activity.addContentView(banner, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
                }
                banner.setVisibility(View.VISIBLE);
            });
        } else if (action == AdAction.AD_HIDE && banner != null) {
            // GONE removes the banner from layout but keeps it attached, so the next AD_OPEN only
            // has to show it again. The readiness value is returned for any action.
            activity.runOnUiThread(() -> banner.setVisibility(View.GONE));
        }
        return ready;
    }

    public int getAdaptiveBannerHeight(Activity activity) {
        // Tablets get 90 dp and phones 50 dp; at density 2.0 that is 180 px and 100 px.
        int dp = DeviceUtils.isTablet(activity) ? 90 : 50;
        return SDKManager.getInstance().getAndroidMaster().getSystemHelper().getPxByDp(activity, dp);
    }

    public boolean isGdpr() {
        // The default locale's country decides, not the device's location. "FR" gives true, "US"
        // gives false, and a locale with no country gives "" and false.
        return GDPR_COUNTRIES.contains(Locale.getDefault().getCountry());
    }

    public boolean canShowGdprForm() {
        // Uses the same test as isGdpr, so the form is offered exactly where consent applies.
        return isGdpr();
    }

    public void showGdprForm(Activity activity) {
        // Dialogs must be built on the UI thread. Closing the dialog without a button stores
        // nothing, so the status stays as it was.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("Personalised ads")
                .setMessage("May we show you ads chosen for your interests?")
                .setPositiveButton("Yes", (dialog, which) -> setPersonalizedAds(true, activity))
                .setNegativeButton("No", (dialog, which) -> setPersonalizedAds(false, activity))
                .show());
    }

    public void setPersonalizedAds(boolean personalizedAds, Activity activity) {
        // Stored as 1 or 2 so that 0 still means no choice. The network is also updated now, not
        // only at the next init.
        prefs.edit().putInt(KEY_CONSENT, personalizedAds ? 1 : 2).apply();
        AdNetwork.setPersonalized(personalizedAds);
    }

    /**
     * @return 0 not chosen yet, 1 personalised, 2 not personalised
     */
    public int getConsentStatus() {
        return prefs.getInt(KEY_CONSENT, 0);
    }

    public void setB2b(Activity activity, boolean b2b) {
        // The flag takes effect at the next load; ads already loaded keep the old setting.
        prefs.edit().putBoolean(KEY_B2B, b2b).apply();
    }

    private boolean isB2b() {
        return prefs.getBoolean(KEY_B2B, false);
    }

    public void showApplovinDebugger(Activity activity) {
        // Runs on the UI thread because it opens a screen.
        activity.runOnUiThread(() -> AdNetwork.showDebugger(activity));
    }
}
