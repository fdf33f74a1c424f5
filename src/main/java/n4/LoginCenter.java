/*
 * Runs a sign-in through SignInActivity and stores the signed-in player in private preferences.
 * login records the type and listener, then starts the activity for a result. The host must pass
 * its onActivityResult here, which uses the pending listener once and saves {id, name, type} on
 * success. getPlayerInfo reads that record back and logout removes it.
 */
package n4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import signin.SignInActivity;

/**
 * Signs the player in with Google or Facebook and keeps the player until logout.
 */
public class LoginCenter {
    public enum LoginType { Google, Facebook }

    /**
     * This request code ties a result back to login; results with any other code are ignored.
     */
    private static final int REQUEST_LOGIN = 9130;
    private static final String KEY_PLAYER = "player";

    private final SharedPreferences prefs;
    private LoginType pendingType;
    private LoginListener pendingListener;

    public LoginCenter(Activity activity) {
        prefs = activity.getSharedPreferences("login_center", Context.MODE_PRIVATE);
    }

    public void login(Activity activity, LoginType type, LoginListener listener) {
        pendingType = type;
        pendingListener = listener;
        activity.startActivityForResult(SignInActivity.intent(activity, type.name()), REQUEST_LOGIN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request, or a second result after the listener was taken, is
        // ignored.
        if (requestCode != REQUEST_LOGIN || pendingListener == null) {
            return;
        }
        LoginListener listener = pendingListener;
        // The listener is cleared before it is called, so each login reports at most one result.
        pendingListener = null;
        String id = data != null ? data.getStringExtra(SignInActivity.EXTRA_ID) : null;
        // Success needs both RESULT_OK and an id. A cancelled sign-in, or one without an id,
        // reports Login_Failed and leaves any stored player unchanged.
        if (resultCode == Activity.RESULT_OK && id != null) {
            JSONObject player = new JSONObject();
            player.put("id", id);
            player.put("name", data.getStringExtra(SignInActivity.EXTRA_NAME));
            // pendingType is never cleared; the next login overwrites it.
            player.put("type", pendingType.name());
            prefs.edit().putString(KEY_PLAYER, player.toJSONString()).apply();
            listener.onLoginResult(LoginListener.LoginResult.Login_Success);
        } else {
            listener.onLoginResult(LoginListener.LoginResult.Login_Failed);
        }
    }

    /**
     * @return the kept player, empty when none
     */
    public JSONObject getPlayerInfo() {
        // With no stored player the default "{}" parses to an empty object rather than null.
        return JSON.parseObject(prefs.getString(KEY_PLAYER, "{}"));
    }

    public void logout(Activity activity) {
        // Only the locally kept record is removed.
        prefs.edit().remove(KEY_PLAYER).apply();
    }
}
