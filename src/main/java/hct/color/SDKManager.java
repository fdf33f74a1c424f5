/*
 * Bridges a Unity game and Android services. Unity calls the public methods, which forward to
 * helper objects (ads, payment, login, analytics, system helpers) that are each created on first
 * use; results come back either as return values or later through send2Unity, which messages a
 * Unity object. onCreate must run first because it stores the Activity that nearly every method
 * reads through UnityActivity(), and initUnityPlayer must run before any send2Unity call.
 * Notification-permission checks feed both Unity callbacks and analytics events sent to three
 * channels at once.
 */
package hct.color;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.unity3d.player.UnityPlayer;

import d4.DeviceUtils;

import hct.color.android.webview.CustomWebActivity;

import i4.PayCenter;

import java.lang.ref.WeakReference;

import q3.AdCenter;

import r3.AnalyticsCenter;

import a4.ShareUtils;
import b4.SettingsUtils;
import h4.RateListener;
import l4.IntentUtils;
import m4.LogUtils;
import n4.LoginCenter;
import n4.LoginListener;
import s3.SdkBootstrap;
import v3.AnalyticsEvents;
import w3.AndroidMaster;
import x3.RateUtils;
import z3.PermissionUtils;

/**
 * 所有与Unity的交互实现
 */
public class SDKManager {

    // 请求通知权限的请求码
    @SuppressLint("InlinedApi") public static final int REQUEST_POST_NOTIFICATIONS = 9120;
    /**
     * Used both for the runtime request and as the key passed to PermissionUtils, so the same
     * string identifies the permission in both places.
     */
    private static final String POST_NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;
    // 开始自动申请通知权限请求的最低版本
    private static final int AUTO_REQUEST_POST_NOTIFICATIONS_VERSION = 1;

    /**
     * Created on the first getInstance call and kept for the life of the process; nothing here
     * ever clears it.
     */
    private static SDKManager mSDKManager;
    /**
     * Set to true by GameInitFinish and never reset in this class.
     */
    public static boolean UnityInitFlag;
    /**
     * Weak so that holding the manager does not keep a destroyed Activity alive; get() returns
     * null once it is collected, and UnityActivity() passes that null on.
     */
    private WeakReference<Activity> mUnityActivityRef;
    /**
     * Weak for the same reason as the activity; set only by initUnityPlayer.
     */
    private WeakReference<UnityPlayer> mUnityPlayerRef;

    /**
     * Each helper below stays null until its getter first runs, and is then reused for every later
     * call.
     */
    private LoginCenter mLoginCenter;
    private PayCenter mPayCenter;
    private AdCenter mAdCenter;

    private AndroidMaster mAndroidMaster;
    private AnalyticsCenter mAnalyticsCenter;

    private SDKManager() {
    }

    /**
     * Returns null when initUnityPlayer was never called or the player has been collected, so
     * send2Unity needs a live player.
     */
    private UnityPlayer UnityPlayer() {
        if (mUnityPlayerRef != null) {
            return mUnityPlayerRef.get();
        }
        return null;
    }

    /**
     * Requires onCreate to have stored an activity that is still alive.
     */
    public void runOnUIThread(Runnable runnable) {
        UnityActivity().runOnUiThread(runnable);
    }

    /**
     * Passes an empty string as the argument; the first argument names the Unity GameObject that
     * must receive the message.
     */
    public void send2Unity(@NonNull String methodName) {
        UnityPlayer().UnitySendMessage("(singleton)SDKManager", methodName, "");
    }

    public void send2Unity(@NonNull String methodName, @NonNull String args) {
        UnityPlayer().UnitySendMessage("(singleton)SDKManager", methodName, args);
    }

    /**
     * Lazily creates the ad helper; onCreate calls this first, so later ad calls reuse the
     * instance it initialised.
     */
    private AdCenter getAdCenter() {
        if (mAdCenter == null)
            mAdCenter = new AdCenter();

        return mAdCenter;
    }

    public AndroidMaster getAndroidMaster() {
        if (mAndroidMaster == null)
            mAndroidMaster = new AndroidMaster();

        return mAndroidMaster;
    }

    public AnalyticsCenter getAnalyticsCenter() {
        if (mAnalyticsCenter == null)
            mAnalyticsCenter = new AnalyticsCenter();

        return mAnalyticsCenter;
    }

    public static SDKManager getInstance() {
        if (mSDKManager == null)
            mSDKManager = new SDKManager();

        return mSDKManager;
    }

    /**
     * The activity is captured only when the helper is first created; a later onCreate with a new
     * activity does not replace it.
     */
    public LoginCenter getLoginCenter() {
        if (mLoginCenter == null)
            mLoginCenter = new LoginCenter(UnityActivity());

        return mLoginCenter;
    }

    public PayCenter getPayCenter()
    {
        if(mPayCenter == null)
            mPayCenter = new PayCenter();

        return mPayCenter;
    }

    public Activity UnityActivity() {
        return mUnityActivityRef != null ? mUnityActivityRef.get() : null;
    }

    public void initUnityPlayer(UnityPlayer unityPlayer) {
        mUnityPlayerRef = new WeakReference<>(unityPlayer);
    }

    /**
     * The activity reference is stored before anything else because the getters and init calls
     * below may read UnityActivity(). Initialisation order is application, analytics, SDK
     * bootstrap, payment, then ads; an exception from ad init is printed rather than thrown to the
     * caller.
     */
    public void onCreate(Activity activity) {
        mUnityActivityRef = new WeakReference<>(activity);

        SdkBootstrap.initApplication(activity.getApplication());
        getAnalyticsCenter().init(activity);
        SdkBootstrap.initSdk(activity);

        getPayCenter().init(activity);

        try {
            getAdCenter().init(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases only analytics state; the weak references and the other helpers stay as they are.
     */
    public void onDestroy() {
        AnalyticsCenter.release();
    }

    public void onResume(Activity activity) {

    }

    public void onPause(Activity activity) {

    }

    public void onResume() {
    }

    /**
     * Forwards to onPause(Activity), which currently does nothing.
     */
    public void onPause() {
        onPause(UnityActivity());
    }

    public void onLowMemory() {

    }

    public void onNewIntent(Intent intent) {

    }

    public void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * Activity results go only to the login helper, which is created here if it did not exist yet.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getLoginCenter().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * SettingsUtils sees every permission result first. Code 9112 is the storage request from
     * ApplyPermission and is reported to Unity as OnApplyPermission. REQUEST_POST_NOTIFICATIONS is
     * reported only to analytics. An empty grantResults array, which happens when the request is
     * interrupted, counts as "no_select".
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        SettingsUtils.onRequestPermissionsResult(UnityActivity(), requestCode, permissions, grantResults);
        if (requestCode == 9112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                send2Unity("OnApplyPermission", "Success");
            } else {
                send2Unity("OnApplyPermission", "Failed");
            }
        } else if (requestCode == REQUEST_POST_NOTIFICATIONS) {
            JSONObject jsonObject = new JSONObject();
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                jsonObject.put("ep_action", "agree");
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                jsonObject.put("ep_action", "disagree");
            } else {
                jsonObject.put("ep_action", "no_select");
            }
            // The channel mask sets one bit per channel ordinal; if TGA, FaceBook and Firebase had
            // ordinals 0, 1 and 2, the mask would be 1 | 2 | 4 = 7.
            SendEvent("action_notify", jsonObject.toJSONString(), (1 << AnalyticsCenter.AnalyticsChannel.TGA.ordinal()) | (1 << AnalyticsCenter.AnalyticsChannel.FaceBook.ordinal()) | (1 << AnalyticsCenter.AnalyticsChannel.Firebase.ordinal()));
        }
    }

    /**
     * On API 33 and above the runtime permission decides; below that, the app-level notification
     * switch decides.
     */
    public boolean checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(UnityActivity(), POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(UnityActivity());
        return notificationManagerCompat.areNotificationsEnabled();
    }

    /**
     * Tries the app notification settings screen first, also adding the app_package and app_uid
     * extras. If starting it throws, it falls back to the app details screen. That second
     * startActivity is not guarded, so a failure there reaches the caller.
     */
    public void openNotificationSettings() {
        Activity activity = UnityActivity();
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, activity.getApplicationInfo().uid);
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);

            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
        }
    }

    /**
     * Returns true after the user has denied the prompt once without blocking it permanently,
     * following standard platform behaviour.
     */
    public boolean shouldShowRequestPermissionRationale() {
        Activity activity = UnityActivity();
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Shows the prompt only when notifications are not yet allowed, and logs a "show" event to the
     * same three channels used for the result. Below API 33 the test is the notification switch,
     * but the same permission is still requested.
     */
    public void requestNotificationPermission() {
        Activity activity = UnityActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATIONS);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ep_action","show");
                SendEvent("action_notify",jsonObject.toJSONString(),(1 << AnalyticsCenter.AnalyticsChannel.TGA.ordinal()) | (1 << AnalyticsCenter.AnalyticsChannel.FaceBook.ordinal()) | (1 << AnalyticsCenter.AnalyticsChannel.Firebase.ordinal()) );
            }
        } else {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(UnityActivity());
            if (!notificationManagerCompat.areNotificationsEnabled()) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATIONS);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ep_action","show");
                SendEvent("action_notify",jsonObject.toJSONString(),(1 << AnalyticsCenter.AnalyticsChannel.TGA.ordinal()) | (1 << AnalyticsCenter.AnalyticsChannel.FaceBook.ordinal()) | (1 << AnalyticsCenter.AnalyticsChannel.Firebase.ordinal()) );
            }
        }
        // Runs on every call, whether or not a prompt was shown.
        PermissionUtils.requestPermission(activity,POST_NOTIFICATIONS,AUTO_REQUEST_POST_NOTIFICATIONS_VERSION);
    }

    /**
     * Uses the same two-branch test as checkNotificationPermission and records the result as the
     * u_notify user property, either "open" or "close".
     */
    public void checkUserNotificationAttribute() {
        Activity activity = UnityActivity();
        boolean isNotificationEnabled = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            isNotificationEnabled = (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        } else {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(activity);
            isNotificationEnabled = notificationManagerCompat.areNotificationsEnabled();
        }

        if (isNotificationEnabled) {
            // The third argument is the ordinal of EventType.SetUserProperty, passed in the
            // parameter that SendUserAttribute names channelsFlag.
            SendUserAttribute("u_notify", "open", AnalyticsEvents.EventType.SetUserProperty.ordinal());
        } else {
            SendUserAttribute("u_notify", "close", AnalyticsEvents.EventType.SetUserProperty.ordinal());
        }
    }

    /* region 实现Unity端调用Java的接口 */

    public void onStart() {

    }

    public void onStop() {

    }

    public void onTrimMemory() {

    }

    public void onWindowFocusChanged(boolean hasFocus) {

    }

    /**
     * Does nothing; the offset is ignored.
     */
    public void SetTGATimestamp(long offSetTimestamp) {

    }

    /**
     * Always reports a normal device.
     */
    public boolean isLowDevice() {
        return false;
    }

    /**
     * The argument is ignored; only the flag is set.
     */
    public void GameInitFinish(String args) {
        UnityInitFlag = true;
    }

    public String GetAndroidID() {
        return getAndroidMaster().getSystemHelper().getAndroidId(UnityActivity());
    }

    public String GetSignature() {
        return getAndroidMaster().getSystemHelper().getSignature(UnityActivity());
    }

    public void DoOrder(String order) {
        getPayCenter().doOrder(order);
    }

    public void BuySomething(String productInfo) {
        getPayCenter().purchase(productInfo, UnityActivity());
    }

    /**
     * 2 opens system settings and 3 opens this app's settings; any other value does nothing.
     */
    public void GoToSetting(int openType) {
        if (openType == 2) {
            SettingsUtils.openSystemSettings(UnityActivity());
        } else if (openType == 3) {
            SettingsUtils.openAppSettings(UnityActivity());
        }
    }

    /**
     * Returns the same DeviceUtils field as GetGAID.
     */
    public String GetIdentify() {
        return DeviceUtils.advertisingId;
    }

    public String GetGAID() {
        return DeviceUtils.advertisingId;
    }

    public String GetStringFromIntentBundle(String key) {
        return IntentUtils.getStringFromIntentBundle(key);
    }

    /**
     * Always returns the empty string.
     */
    public String GetAdjustInfo() {
        return "";
    }

    public int GetEnterType() {
        return IntentUtils.getEnterType();
    }

    public int GetPXByDP(int dp) {
        return getAndroidMaster().getSystemHelper().getPxByDp(UnityActivity(), dp);
    }

    public String InitGameSDK(String agrs) {
        // Below AUTO_REQUEST_POST_NOTIFICATIONS_VERSION the prompt has not been shown yet and is
        // shown now; otherwise the current state is only reported. The return value is always the
        // empty string.
        if (PermissionUtils.checkSelfPermission(UnityActivity(), POST_NOTIFICATIONS) < AUTO_REQUEST_POST_NOTIFICATIONS_VERSION) {
            requestNotificationPermission();
        }else {
            checkUserNotificationAttribute();
        }

        return "";
    }

    /**
     * Calls the shared ad helper that onCreate initialised.
     */
    public int GetAdConsentStatus() {
        return getAdCenter().getConsentStatus();
    }

    /**
     * This getter and the six that follow each return a fixed literal instead of reading
     * configuration, so changing an ad unit means editing the matching literal.
     */
    public String GetBannerUnitId() {
        return "YOUR_BANNER_AD_UNIT_ID";
    }

    public String GetAmazonBannerId() {
        return "YOUR_AMAZON_BANNER_ID";
    }

    public String GetInterstitialUnitId() {
        return "YOUR_INTERSTITIAL_AD_UNIT_ID";
    }

    public String GetAmazonInterstitialId() {
        return "YOUR_AMAZON_INTERSTITIAL_ID";
    }

    public String GetRewardVideoUnitId() {
        return "YOUR_REWARD_VIDEO_AD_UNIT_ID";
    }

    public String GetAmazonRewardId() {
        return "YOUR_AMAZON_REWARD_ID";
    }

    public String GetAmazonAppId() {
        return "YOUR_AMAZON_APP_ID";
    }

    public void SetPersonalizedAds(boolean personalizedAds) {
        getAdCenter().setPersonalizedAds(personalizedAds, UnityActivity());
    }

    public boolean IsGDPR() {
        return getAdCenter().isGdpr();
    }

    public boolean IsCanShowGDPRForm() {
        return getAdCenter().canShowGdprForm();
    }

    public void SetB2BFlag(boolean flag) {
        getAdCenter().setB2b(UnityActivity(), flag);
    }

    /**
     * call app to run the ad logic
     */
    public void StartAdLogic() {
        getAdCenter().startAdLogic(UnityActivity(), "");
    }

    /**
     * The placement name is ignored; readiness is checked for the single interstitial slot.
     * ShowInterstitialAD likewise ignores pos, interval and postpone.
     */
    public boolean IsInterstitialADSuc(String pos) {
        return getAdCenter().handleInterstitial(AdCenter.AdAction.AD_IS_READY);
    }

    public void ShowInterstitialAD(String pos, int interval, int postpone) {
        getAdCenter().handleInterstitial(AdCenter.AdAction.AD_OPEN);
    }

    /**
     * As with interstitials, pos is ignored here and in ShowRewardVideo.
     */
    public boolean IsRewardVideoSuc(String pos) {
        return getAdCenter().handleRewardVideo(AdCenter.AdAction.AD_IS_READY);
    }

    public void ShowRewardVideo(String pos) {
        getAdCenter().handleRewardVideo(AdCenter.AdAction.AD_OPEN);
    }

    /**
     * Builds a video from frame files already on disk, which differs from the startRecordFrame,
     * updateFrame, stopRecord sequence further down.
     */
    public void GenerateVideoUnity(String inputDir, String picturePreFix, int frameRate, String outputVideoPath) {
        getAndroidMaster().getRecorder().prepareFrames(inputDir, picturePreFix, frameRate, outputVideoPath);
    }

    public void HiddenBottomADBanner() {
        getAdCenter().handleBanner(AdCenter.AdAction.AD_HIDE, UnityActivity());
    }

    public int GetAdaptiveBannerHeight() {
        return getAdCenter().getAdaptiveBannerHeight(UnityActivity());
    }

    /**
     * Reports readiness for the single banner slot; ShowBottomADBannar also ignores its pos
     * argument.
     */
    public boolean IsBannerSuc() {
        return getAdCenter().handleBanner(AdCenter.AdAction.AD_IS_READY, UnityActivity());
    }

    public void ShowBottomADBannar(String pos) {
        getAdCenter().handleBanner(AdCenter.AdAction.AD_OPEN, UnityActivity());
    }

    public void shareImage(String picPath) {
        ShareUtils.shareImage(UnityActivity(), picPath);
    }

    public void shareVideo(String videoPath) {
        ShareUtils.shareVideo(UnityActivity(), videoPath);
    }

    public long GetFreeStorageSpace() {
        return getAndroidMaster().getSystemHelper().getFreeStorageSpace();
    }

    public long GetFreeMemorySpace() {
        return getAndroidMaster().getSystemHelper().getFreeMemorySpace(UnityActivity());
    }

    public long GetDeviceTotalBytes() {
        return getAndroidMaster().getSystemHelper().getDeviceTotalBytes(UnityActivity());
    }

    public String GetOSVersion() {
        return getAndroidMaster().getSystemHelper().getOsVersion();
    }

    public String GetAppVersion() {
        return getAndroidMaster().getSystemHelper().getAppVersion(UnityActivity());
    }

    /**
     * Returns false below API 29 without reading the configuration. Otherwise it masks uiMode; for
     * example 0x21 & 0x30 gives 0x20, which is UI_MODE_NIGHT_YES, so the result is true.
     */
    public boolean IsSystemDarkMode() {
        if (!CanUseSystemDarkMode())
            return false;

        if (UnityActivity() != null) {
            Configuration configuration = UnityActivity().getResources().getConfiguration();
            int currentNightMode = configuration.uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
        }

        return false;
    }

    public boolean CanUseSystemDarkMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public void SavePicture(byte[] bytes) {
        getAndroidMaster().getSystemHelper().savePicture(UnityActivity(), bytes);
    }

    public void SaveVideo(String videoPath) {
        getAndroidMaster().getSystemHelper().saveVideo(UnityActivity(), videoPath);
    }

    public boolean SetWallPaper(String imagePath) {
        return getAndroidMaster().getSystemHelper().setWallPaper(UnityActivity(), imagePath);
    }

    public boolean SetLiveWallPaper(String videoPath) {
        return getAndroidMaster().getSystemHelper().setLiveWallPaper(UnityActivity(), videoPath);
    }

    public void vibrator(int milliseconds) {
        getAndroidMaster().getVibrator().vibrate(UnityActivity(), milliseconds);
    }

    /**
     * Begins a recording; updateFrame must then be called once per frame file, and stopRecord ends
     * it.
     */
    public void startRecordFrame(String videoPath, int fixedFrameRate) {
        getAndroidMaster().getRecorder().startRecord(videoPath, fixedFrameRate);
    }

    public void updateFrame(String frameFilePath) {
        getAndroidMaster().getRecorder().addFrame(frameFilePath);
    }

    public void stopRecord() {
        getAndroidMaster().getRecorder().stopRecord();
    }

    public void SendAndroidEMail(String targetMail, String title, String body) {
        getAndroidMaster().getSystemHelper().sendEmail(UnityActivity(), targetMail, title, body);
    }

    public boolean IsInstallApp(String packageName) {
        return getAndroidMaster().getSystemHelper().isInstallApp(UnityActivity(), packageName);
    }

    /**
     * Requires a live activity, because the package name is read from it directly.
     */
    public String GetPackageName() {
        return UnityActivity().getPackageName();
    }

    public boolean WriteFile(String filePath, String fileContent) {
        return getAndroidMaster().getSystemHelper().writeFile(filePath, fileContent);
    }

    public void TurnToRate() {
        // The rating page opens only when RateUtils invokes the listener; the abtestResult value
        // is ignored.
        RateUtils.showRate(UnityActivity(),new RateListener() {
            @Override
            public void onRate(String abtestResult) {
                getAndroidMaster().getSystemHelper().openRating(UnityActivity());
            }
        });
    }

    public void TriggerDebug(String name){
        // Only the exact name "ApplovinMediationDebugger" does anything, and a null name throws.
        if(name.equals("ApplovinMediationDebugger")){
            getAdCenter().showApplovinDebugger(UnityActivity());
        }
    }
    public void ShowGDPRForm()
    {
        getAdCenter().showGdprForm(UnityActivity());
    }

    public void ShowSystemMsgWindow(String title,String msg)
    {
        getAndroidMaster().getSystemHelper().showSystemMsgWindow(UnityActivity(),title,msg);
    }

    public void ForceExit()
    {
        getAndroidMaster().getSystemHelper().exit();
    }

    /**
     * 是否系统级hook
     */
    public boolean IsHook()
    {
        return getAndroidMaster().getSystemHelper().isHook(UnityActivity());
    }

    /**
     * 检查存储权限
     */
    public boolean CheckStoragePermission()
    {
        return getAndroidMaster().getSystemHelper().checkStoragePermission(UnityActivity());
    }

    /**
     * 申请存储权限
     */
    public void ApplyPermission(String data)
    {
        // Only the exact value "Storage" triggers a request. Code 9112 ties the result back to the
        // OnApplyPermission callback in onRequestPermissionsResult.
        if(!TextUtils.isEmpty(data) && data.equals("Storage"))
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                // From API 33 image-read access is requested in place of the write-storage
                // permission used below.
                ActivityCompat.requestPermissions(UnityActivity(),new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 9112);
            }
            else
            {
                ActivityCompat.requestPermissions(UnityActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9112);
            }
        }
    }

    /**
     * 获取登录玩家信息
     */
    public String GetPlayerInfo()
    {
        // Returns the empty string when there is no player, the JSON object is empty, or reading
        // it throws.
        String result = "";
        try {
            JSONObject user = getLoginCenter().getPlayerInfo();
            if(user != null && user.size() > 0)
            {
                result = user.toJSONString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 登录，1 为 Google，其余为 Facebook
     */
    public void Login(int loginType)
    {
        LoginCenter.LoginType defaultType = LoginCenter.LoginType.Facebook;
        LoginCenter.LoginType type = loginType == 1 ? LoginCenter.LoginType.Google : defaultType;
        // The callback always sends OnLogin to Unity. The argument is the player JSON on success
        // and the empty string otherwise, so Unity has to treat an empty string as failure.
        getLoginCenter().login(UnityActivity(), type, new LoginListener() {
            @Override
            public void onLoginResult(LoginListener.LoginResult loginResult) {
                String result = "";
                if (loginResult == LoginListener.LoginResult.Login_Success) {
                    try {
                        JSONObject user = getLoginCenter().getPlayerInfo();
                        if (user != null && user.size() > 0) {
                            result = user.toJSONString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.log("login failed");
                }
                send2Unity("OnLogin", result);
            }
        });
    }

    public void Logout()
    {
        getLoginCenter().logout(UnityActivity());
    }

    /**
     * 打开内置网页
     * @param url 网页地址
     * @param title 网页标题
     */
    public void OpenWebView(String url,String title)
    {
        // An empty or null url is ignored, while title may be null. The page opens in a new task
        // because of the flag.
        if(!TextUtils.isEmpty(url))
        {
            Intent intent = new Intent(UnityActivity(), CustomWebActivity.class);
            intent.putExtra("my_webview_url", url);
            intent.putExtra("my_webview_title", title);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UnityActivity().startActivity(intent);
        }
    }

    public boolean IsTablet(){
        return DeviceUtils.isTablet(UnityActivity());
    }

    /**
     * Any exception from starting the view intent, such as no app being able to handle it, is
     * printed and ignored.
     */
    public void OpenPlayStoreSubscriptions() {
        try {
            Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions");
            Intent openSubs = new Intent(Intent.ACTION_VIEW, uri);
            openSubs.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UnityActivity().startActivity(openSubs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String GetUserId() {
        return getAnalyticsCenter().getUserId();
    }

    /**
     * 处理自定义事件
     *
     * @param eventName    事件名称
     * @param value        事件参数
     * @param channelsFlag 要分发的渠道标志位
     */
    public void SendEvent(String eventName, String value, int channelsFlag) {
        // channelsFlag is a bitmask of channel ordinals, as in the notification events above.
        getAnalyticsCenter().sendEvent(eventName, value, channelsFlag);
    }

    /**
     * 设置用户属性
     */
    public void SendUserAttribute(String attributeName, String value, int channelsFlag) {
        getAnalyticsCenter().sendUserAttribute(attributeName, value, channelsFlag);
    }

    public void SendCloseSession() {
        AnalyticsCenter.sendCloseSession();
    }

    /**
     * The cp argument is ignored; the price is likely delivered later, since nothing is returned
     * here.
     */
    public void GetIapPrice(String iapCode,String cp){
        getPayCenter().getIapPrice(iapCode);
    }

    /**
     * 获取所有商品信息
     */
    public String GetProductsInfo()
    {
        return getPayCenter().getProductsInfo();
    }

    /**
     *查所有有效订单
     */
    public void GetOwnedProducts()
    {
        // Queries owned products for the stored activity; results are not returned by this method.
        getPayCenter().queryOwnedProducts(UnityActivity());
    }

    /* endregion */
}
