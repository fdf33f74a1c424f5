/*
 * Forwards the Unity host activity's lifecycle and results to the SDKManager singleton. onCreate
 * gives it the Unity player before handing it the activity, onDestroy lets it clean up while the
 * activity still exists, and activity and permission results reach it after the superclass has
 * seen them.
 */
package hct.color;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity: Unity's host, joined to the bridge that the game's scripts call.
 */
public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mUnityPlayer is set by super.onCreate, so this call must come after it and before
        // SDKManager gets the activity.
        SDKManager.getInstance().initUnityPlayer(mUnityPlayer);
        SDKManager.getInstance().onCreate(this);
    }

    @Override
    protected void onDestroy() {
        // SDKManager is released first, while the activity is still alive.
        SDKManager.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
