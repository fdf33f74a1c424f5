/*
 * Covers start-up and general bridge calls: the link to the activity and the message format used
 * to reach the game, the notification prompt and its analytics records, runtime permission results
 * with the app-settings fallback, settings shortcuts, launch intent extras, the advertising id and
 * tablet detection.
 */
package hct.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends BridgeTest {

    @Test
    public void startJoinsTheBridgeToTheGame() {
        assertSame(activity, sdk.UnityActivity());
        sdk.send2Unity("OnTest", "hello");
        // Messages reach the game as "(singleton)SDKManager.<method>(<argument>)".
        assertEquals("(singleton)SDKManager.OnTest(hello)", lastUnityMessage());
        sdk.GameInitFinish("");
        // GameInitFinish sets the static flag that BridgeTest resets before each test.
        assertTrue(SDKManager.UnityInitFlag);
        assertEquals("hct.color", sdk.GetPackageName());
    }

    @Test
    public void notificationPermissionIsAskedOnceThenReported() {
        // The first InitGameSDK asks for POST_NOTIFICATIONS under the bridge's request code and
        // logs a "show" action to TGA.
        sdk.InitGameSDK("");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(SDKManager.REQUEST_POST_NOTIFICATIONS, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertEquals("show", lastRecord("TGA").values.get("ep_action"));

        String[] notify = {Manifest.permission.POST_NOTIFICATIONS};
        // A grant, a denial and an empty result map to agree, disagree and no_select, each logged
        // as action_notify.
        int[][] answers = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}, {}};
        String[] actions = {"agree", "disagree", "no_select"};
        for (int i = 0; i < answers.length; i++) {
            activity.onRequestPermissionsResult(SDKManager.REQUEST_POST_NOTIFICATIONS, notify, answers[i]);
            assertEquals("action_notify", lastRecord("TGA").name);
            assertEquals(actions[i], lastRecord("TGA").values.get("ep_action"));
        }

        // On a later launch the prompt is not repeated. Instead the permission state goes to TGA
        // as the u_notify user property, here close because it was never granted.
        MainActivity next = launch(new Intent());
        sdk.InitGameSDK("");
        assertEquals(null, shadowOf(next).getLastRequestedPermission());
        assertEquals("SetUserProperty", lastRecord("TGA").kind);
        assertEquals("close", lastRecord("TGA").values.get("u_notify"));
    }

    @Test
    public void permissionResultsReachTheGameAndDeniedForGoodOpensAppSettings() {
        String[] storage = {Manifest.permission.READ_MEDIA_IMAGES};
        // "Storage" asks for READ_MEDIA_IMAGES under request code 9112.
        sdk.ApplyPermission("Storage");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(9112, request.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity(); // the system's permission screen

        // A grant reports Success and opens nothing.
        activity.onRequestPermissionsResult(9112, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("(singleton)SDKManager.OnApplyPermission(Success)", lastUnityMessage());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A denial while a rationale may still be shown only reports Failed.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        activity.onRequestPermissionsResult(9112, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("(singleton)SDKManager.OnApplyPermission(Failed)", lastUnityMessage());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A denial with no rationale left opens this app's details page in system settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        activity.onRequestPermissionsResult(9112, storage, new int[]{PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:hct.color", settings.getDataString());
    }

    @Test
    public void goToSettingOpensSystemOrAppSettings() {
        // 2 opens system settings, 3 opens this app's settings, and 1 starts nothing.
        sdk.GoToSetting(2);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        sdk.GoToSetting(3);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        sdk.GoToSetting(1);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void launchIntentExtrasAreRead() {
        // Missing extras read as "" and 0.
        assertEquals("", sdk.GetStringFromIntentBundle("push_id"));
        assertEquals(0, sdk.GetEnterType());
        // Extras are read from the most recent launch's intent.
        launch(new Intent().putExtra("push_id", "p7").putExtra("enter_type", 3));
        assertEquals("p7", sdk.GetStringFromIntentBundle("push_id"));
        assertEquals(3, sdk.GetEnterType());
    }

    @Test
    public void advertisingIdComesFromTheDevice() {
        // The advertising id is read from this secure setting at launch, so it is planted before
        // launching, and GetIdentify and GetGAID return the same value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "advertising_id", "ad-42");
        launch(new Intent());
        assertEquals("ad-42", sdk.GetIdentify());
        assertEquals("ad-42", sdk.GetGAID());
    }

    /**
     * An xlarge screen counts as a tablet, and the default screen does not.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void tabletFollowsScreenSize() {
        assertTrue(sdk.IsTablet());
    }

    @Test
    public void phoneIsNoTablet() {
        assertFalse(sdk.IsTablet());
    }
}
