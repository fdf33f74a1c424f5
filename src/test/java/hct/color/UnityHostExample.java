/*
 * Plays Unity's part on Android: it builds MainActivity under Robolectric, calls SDKManager's
 * bridge methods one after another as the game's scripts would, and prints what each returns.
 * Billing runs against the BillingStore stub, and the messages meant for the game are read back
 * from Robolectric's captured log.
 */
package hct.color;

import billing.BillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example: does Unity's part on Android. It starts MainActivity, calls a few bridge
 * methods the way the game's scripts do, and prints each result and each message Unity got.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so it is running before the
        // first bridge call.
        Robolectric.buildActivity(MainActivity.class).setup();
        SDKManager sdk = SDKManager.getInstance();
        sdk.GameInitFinish("");
        print("GetPackageName", sdk.GetPackageName());
        print("GetAppVersion", sdk.GetAppVersion());
        print("GetOSVersion", sdk.GetOSVersion());
        print("IsTablet", sdk.IsTablet());
        print("GetPXByDP(20)", sdk.GetPXByDP(20));
        print("GetUserId", sdk.GetUserId());
        print("InitGameSDK", sdk.InitGameSDK(""));
        sdk.SendEvent("level_start", "{\"level\":1}", 7);
        sdk.StartAdLogic();
        print("IsRewardVideoSuc", sdk.IsRewardVideoSuc("shop"));
        print("GetAdaptiveBannerHeight", sdk.GetAdaptiveBannerHeight());
        // The product is added before the price and purchase calls because the store gives a null
        // price for an unknown product. Paying is never switched on in this test, so
        // BillingStore.purchase answers unpaid.
        BillingStore.addProduct("coins_100", "$0.99");
        sdk.GetIapPrice("coins_100", "");
        sdk.BuySomething("coins_100");
        print("GetProductsInfo", sdk.GetProductsInfo());
        print("GetPlayerInfo", sdk.GetPlayerInfo());
        System.out.println("Messages Unity got:");
        // The UnityPlayer stub's UnitySendMessage only logs under the tag "Unity", so ShadowLog is
        // where those messages can be read back.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("  " + item.msg);
        }
    }

    /**
     * Results arrive boxed as Object and are joined as text, so a null result prints as "null".
     */
    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }
}
