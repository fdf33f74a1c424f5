/*
 * Checks Login's round trip through SignInActivity. The bridge starts that screen for a result
 * with a provider name, turns the returned id and name into player JSON and sends it to the game
 * as OnLogin. The player is kept across a relaunch and cleared by Logout.
 */
package hct.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import signin.SignInActivity;

public class LoginTest extends BridgeTest {

    // Plays the player on the sign-in screen that Login started.
    private ShadowActivity.IntentForResult signInScreen(String provider) {
        // Takes the next start-for-result, so each call consumes the screen opened by the latest
        // Login.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(provider, started.intent.getStringExtra(SignInActivity.EXTRA_PROVIDER));
        return started;
    }

    @Test
    public void loginKeepsThePlayerUntilLogout() {
        // Type 1 picks Google, and 0 and 2 both pick Facebook.
        sdk.Login(1);
        Intent account = new Intent().putExtra(SignInActivity.EXTRA_ID, "g-1").putExtra(SignInActivity.EXTRA_NAME, "Ann");
        shadowOf(activity).receiveResult(signInScreen("Google").intent, Activity.RESULT_OK, account);
        String player = sdk.GetPlayerInfo();
        // Compared as parsed objects, so key order does not matter.
        assertEquals(JSON.parseObject("{\"id\":\"g-1\",\"name\":\"Ann\",\"type\":\"Google\"}"), JSON.parseObject(player));
        assertEquals("(singleton)SDKManager.OnLogin(" + player + ")", lastUnityMessage());

        launch(new Intent());
        assertEquals(player, sdk.GetPlayerInfo());
        sdk.Logout();
        assertEquals("", sdk.GetPlayerInfo());
    }

    @Test
    public void cancelledOrForeignResultsLogNobodyIn() {
        sdk.Login(0);
        Intent screen = signInScreen("Facebook").intent;
        // A result whose request code is not the sign-in one is ignored and sends nothing.
        activity.onActivityResult(1234, Activity.RESULT_OK, new Intent().putExtra(SignInActivity.EXTRA_ID, "f-1"));
        assertNull(lastUnityMessage());
        // Cancelling sends OnLogin with an empty argument and leaves no player.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
        assertEquals("(singleton)SDKManager.OnLogin()", lastUnityMessage());
        assertEquals("", sdk.GetPlayerInfo());

        sdk.Login(2);
        signInScreen("Facebook");
    }
}
