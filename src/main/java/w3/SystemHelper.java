/*
 * Gathers device, media and system calls for the bridge: identifiers and signature, memory and
 * storage figures, saving to the shared media store, still and live wallpaper, mail, store and
 * dialogs, file writing, hook-tool detection and a storage-permission check. Apart from two lookup
 * tables it keeps no state, so one instance can serve every caller. Most failures become false or
 * "" with a printed stack trace instead of an exception. setLiveWallPaper works with
 * VideoWallpaperService through a shared preference.
 */
package w3;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import d4.DeviceUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The device, media and system calls of the bridge.
 */
public class SystemHelper {
    /**
     * Any of these packages being installed makes isHook return true.
     */
    private static final String[] HOOK_PACKAGES = {
            "de.robv.android.xposed.installer", "org.lsposed.manager", "com.saurik.substrate"};
    /**
     * Any of these classes being loadable in this process makes isHook return true.
     */
    private static final String[] HOOK_CLASSES = {
            "de.robv.android.xposed.XposedBridge", "com.saurik.substrate.MS"};

    public String getAndroidId(Context context) {
        // Settings.Secure.getString gives null if the setting is absent.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @return the SHA-1 of the first signing certificate as upper-case hex, "" when there is none
     */
    public String getSignature(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            StringBuilder hex = new StringBuilder();
            // Only the first certificate is hashed. Each of the 20 SHA-1 bytes becomes two
            // upper-case hex digits, giving 40 characters, so byte 0x0A becomes "0A".
            for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray())) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public int getPxByDp(Context context, int dp) {
        // Rounds rather than truncates: 50 dp at density 2.625 is 131.25, returned as 131.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public long getFreeStorageSpace() {
        // Measures the internal data partition, in bytes available to apps.
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    /**
     * Both memory getters fill a fresh MemoryInfo, so each call reads current figures.
     */
    private ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    public long getFreeMemorySpace(Context context) {
        return memoryInfo(context).availMem;
    }

    public long getDeviceTotalBytes(Context context) {
        // totalMem is the device's whole RAM in bytes, not the free part.
        return memoryInfo(context).totalMem;
    }

    public String getOsVersion() {
        // The user-visible release string, not the numeric API level.
        return Build.VERSION.RELEASE;
    }

    public String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // Adds a new item to a shared media collection, under the given folder, with the stream's bytes.
    private void insertMedia(Context context, Uri collection, String folder, String name, String mimeType, InputStream in) throws IOException {
        ContentValues values = new ContentValues();
        // Display name, type and relative folder decide how and where the item appears in the
        // shared collection.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        Uri uri = context.getContentResolver().insert(collection, values);
        // Only the output stream is closed here; the caller opens and closes the input stream.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    public void savePicture(Context context, byte[] bytes) {
        try {
            // The millisecond timestamp makes each name distinct, as IMG_<millis>.png. The bytes
            // are stored as given under the image/png type, with no encoding here.
            insertMedia(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES,
                    "IMG_" + System.currentTimeMillis() + ".png", "image/png", new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveVideo(Context context, String videoPath) {
        // try-with-resources closes the file after the copy or on failure; a missing file ends in
        // the catch, and nothing is saved.
        try (InputStream in = new FileInputStream(videoPath)) {
            insertMedia(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES,
                    "VID_" + System.currentTimeMillis() + ".mp4", "video/mp4", in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean setWallPaper(Context context, String imagePath) {
        // A missing file, or one BitmapFactory cannot decode, gives null, and false is returned
        // without touching the wallpaper.
        Bitmap bitmap = DeviceUtils.fileExists(imagePath) ? BitmapFactory.decodeFile(imagePath) : null;
        if (bitmap == null) {
            return false;
        }
        try {
            WallpaperManager.getInstance(context).setBitmap(bitmap);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps the video for VideoWallpaperService and opens the system picker preset to it.
     */
    public boolean setLiveWallPaper(Context context, String videoPath) {
        if (!DeviceUtils.fileExists(videoPath)) {
            return false;
        }
        // The path must be saved before the picker starts, because the service's engine reads it
        // when its surface is created.
        context.getSharedPreferences(VideoWallpaperService.PREFS, Context.MODE_PRIVATE).edit()
                .putString(VideoWallpaperService.KEY_VIDEO_PATH, videoPath).apply();
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        // The picker opens preset to this app's VideoWallpaperService. true means the picker was
        // started, not that the user confirmed the wallpaper.
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(context, VideoWallpaperService.class));
        context.startActivity(intent);
        return true;
    }

    public void sendEmail(Context context, String targetMail, String title, String body) {
        // ACTION_SENDTO with a mailto URI offers only apps that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + targetMail));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(intent);
    }

    public boolean isInstallApp(Context context, String packageName) {
        try {
            // Any package the lookup finds gives true; only NameNotFoundException gives false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean writeFile(String filePath, String fileContent) {
        File file = new File(filePath);
        File parent = file.getParentFile();
        // Missing parent folders are created first; a bare file name has no parent and skips this
        // step.
        if (parent != null) {
            parent.mkdirs();
        }
        // Any existing file is overwritten, and the text is written as UTF-8 bytes.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(fileContent.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void openRating(Context context) {
        String id = context.getPackageName();
        try {
            // The market: scheme opens the store app. If no app handles it, the store's web page
            // for the same package id opens instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    public void showSystemMsgWindow(Activity activity, String title, String msg) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show());
    }

    public void exit() {
        // Ends the app's own process at once, without the usual activity lifecycle callbacks.
        Process.killProcess(Process.myPid());
    }

    public boolean isHook(Context context) {
        // An installed manager package counts whether or not it is active.
        for (String packageName : HOOK_PACKAGES) {
            if (isInstallApp(context, packageName)) {
                return true;
            }
        }
        for (String className : HOOK_CLASSES) {
            try {
                // Success means a class with this name is loadable from the app's class loader.
                Class.forName(className);
                return true;
            } catch (ClassNotFoundException ignored) {
            }
        }
        return false;
    }

    public boolean checkStoragePermission(Context context) {
        // From Android 13 (TIRAMISU) the media-images read permission is checked; on older
        // versions the external-storage write permission is checked.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
