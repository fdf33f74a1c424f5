/*
 * Drives the ad side of the bridge through SDKManager calls and checks what a game would see: ad
 * dialogs shown and dismissed, readiness flags, the banner view in the activity's content, consent
 * state and the requests logged in AdNetwork. Show calls do their work on the main looper, so each
 * call is followed by idleMainLooper before the result is read. Dismissing an ad dialog is what
 * makes that ad ready again, and only the rewarded ad reports back to the game.
 */
package hct.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adnetwork.AdNetwork;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class AdsTest extends BridgeTest {

    @Test
    public void fullscreenAdsShowAndReload() {
        // Before StartAdLogic nothing is loaded, so both checks are false and showing a rewarded
        // ad opens no dialog.
        assertFalse(sdk.IsRewardVideoSuc(""));
        assertFalse(sdk.IsInterstitialADSuc(""));
        sdk.ShowRewardVideo("");
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());

        sdk.StartAdLogic();
        // One StartAdLogic call makes the interstitial, the banner and the rewarded ad ready
        // together.
        assertTrue(sdk.IsInterstitialADSuc(""));
        assertTrue(sdk.IsBannerSuc());
        assertTrue(sdk.IsRewardVideoSuc(""));
        sdk.ShowRewardVideo("");
        ShadowLooper.idleMainLooper();
        // A showing ad counts as used: it stays not ready until its dialog is dismissed.
        assertFalse(sdk.IsRewardVideoSuc(""));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.dismiss();
        ShadowLooper.idleMainLooper();
        // After the rewarded dialog is dismissed the game gets OnShowRewardVideo with 1, and the
        // ad is ready again.
        assertEquals("(singleton)SDKManager.OnShowRewardVideo(1)", lastUnityMessage());
        assertTrue(sdk.IsRewardVideoSuc(""));

        // Counted before the interstitial so the test can prove the interstitial sends the game
        // nothing.
        int messages = unityMessages().size();
        sdk.ShowInterstitialAD("", 0, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(sdk.IsInterstitialADSuc(""));
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(sdk.IsInterstitialADSuc(""));
        assertEquals(messages, unityMessages().size());
    }

    @Test
    public void bannerShowsAtTheBottomAndHides() {
        sdk.StartAdLogic();
        sdk.ShowBottomADBannar("");
        ShadowLooper.idleMainLooper();
        // The banner is the content FrameLayout's second child, at index 1, and is laid out at the
        // bottom with the adaptive height.
        View banner = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(sdk.GetAdaptiveBannerHeight(), params.height);
        assertEquals(View.VISIBLE, banner.getVisibility());
        sdk.HiddenBottomADBanner();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    @Config(qualifiers = "xlarge-hdpi")
    public void tabletBannerIsTaller() {
        // At hdpi, 1.5 px per dp, 135 px is 90 dp for an xlarge screen.
        assertEquals(135, sdk.GetAdaptiveBannerHeight());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void phoneBanner() {
        // At hdpi, 75 px is 50 dp on a phone-sized screen.
        assertEquals(75, sdk.GetAdaptiveBannerHeight());
    }

    @Test
    public void consentFollowsCountryAndChoice() {
        // Consent follows the default locale's country: the US is outside the GDPR area and
        // Germany is inside it.
        Locale.setDefault(Locale.US);
        assertFalse(sdk.IsGDPR());
        assertFalse(sdk.IsCanShowGDPRForm());
        Locale.setDefault(Locale.GERMANY);
        assertTrue(sdk.IsGDPR());
        assertTrue(sdk.IsCanShowGDPRForm());

        // 0 means no choice yet. Declining gives 2 and turns personalized ads off, and accepting
        // gives 1.
        assertEquals(0, sdk.GetAdConsentStatus());
        sdk.ShowGDPRForm();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, sdk.GetAdConsentStatus());
        assertFalse(AdNetwork.personalized);
        sdk.ShowGDPRForm();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, sdk.GetAdConsentStatus());

        // Turning personalized ads off is kept past a relaunch, so the new activity reports status
        // 2.
        sdk.SetPersonalizedAds(false);
        launch(new Intent());
        assertEquals(2, sdk.GetAdConsentStatus());
        assertFalse(AdNetwork.personalized);
    }

    @Test
    public void b2bGoesWithRequestsAndDebuggerNeedsItsName() {
        sdk.SetB2BFlag(true);
        sdk.StartAdLogic();
        sdk.ShowInterstitialAD("", 0, 0);
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        // The banner request comes just before the interstitial request, so the last two entries
        // are read from the end.
        int requests = AdNetwork.requests.size();
        assertEquals("YOUR_INTERSTITIAL_AD_UNIT_ID b2b=true", AdNetwork.requests.get(requests - 1));
        assertEquals("YOUR_BANNER_AD_UNIT_ID b2b=true", AdNetwork.requests.get(requests - 2));
        // Only the exact name "ApplovinMediationDebugger" opens a dialog, and any other name is
        // ignored.
        sdk.TriggerDebug("other");
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        sdk.TriggerDebug("ApplovinMediationDebugger");
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
