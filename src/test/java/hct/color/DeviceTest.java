/*
 * Exercises the bridge's device queries and its file, media, sharing and UI actions against
 * Robolectric's shadows. Values are planted in settings, the package manager, StatFs and
 * ActivityManager, then read back through SDKManager. Actions are checked through the content
 * resolver's recorded inserts and streams, the wallpaper shadow and the intents the activity
 * starts. getNextStartedActivity consumes started intents in order, so each check reads the intent
 * its own call produced.
 */
package hct.color;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import hct.color.android.webview.CustomWebActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import w3.VideoWallpaperService;

public class DeviceTest extends BridgeTest {

    /**
     * Writes raw bytes into the app's files directory and overwrites any earlier file of that
     * name.
     */
    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Makes an 8 by 8 black PNG that can be decoded as a real image.
     */
    private File image(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * night turns on dark mode, and xhdpi gives 2 px per dp, so 20 dp is 40 px.
     */
    @Test
    @Config(qualifiers = "night-xhdpi")
    public void deviceFacts() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", sdk.GetAndroidID());

        // With no signatures the result is empty. Once one certificate is installed, the bridge
        // returns this fixed upper-case hex string for it.
        assertEquals("", sdk.GetSignature());
        byte[] certificate = {1, 2, 3};
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("hct.color").signatures =
                new Signature[]{new Signature(certificate)};
        assertEquals("7037807198C22A7D2B0807371D763779A84FDFCF", sdk.GetSignature());

        assertEquals(40, sdk.GetPXByDP(20));
        // Registers 100 blocks, 20 free and 10 available. Free space is the available count times
        // the 4096-byte block size: 10 × 4096 = 40960.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        assertEquals(10L * 4096, sdk.GetFreeStorageSpace());
        // Free and total memory come straight from availMem and totalMem.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1000;
        memory.totalMem = 4000;
        shadowOf((ActivityManager) activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(1000, sdk.GetFreeMemorySpace());
        assertEquals(4000, sdk.GetDeviceTotalBytes());
        assertEquals("15", sdk.GetOSVersion());
        assertEquals("1.0.0", sdk.GetAppVersion());
        assertTrue(sdk.IsSystemDarkMode());

        assertFalse(sdk.IsInstallApp("com.example.other"));
        assertFalse(sdk.IsHook());
        // Installing the xposed installer package makes IsHook true, and the other package shows
        // that IsInstallApp finds a package by its name.
        for (String name : new String[]{"com.example.other", "de.robv.android.xposed.installer"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        assertTrue(sdk.IsInstallApp("com.example.other"));
        assertTrue(sdk.IsHook());

        // Granting only READ_MEDIA_IMAGES is enough for the storage check to pass.
        assertFalse(sdk.CheckStoragePermission());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertTrue(sdk.CheckStoragePermission());
    }

    @Test
    public void mediaIsSavedSharedAndSetAsWallpaper() throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        // The next insert gets id 1, so the bridge writes to the images URI ending in /1, whose
        // stream is captured here.
        shadowOf(resolver).setNextDatabaseIdForInserts(1);
        shadowOf(resolver).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), picture);
        sdk.SavePicture(new byte[]{7, 8, 9});
        assertArrayEquals(new byte[]{7, 8, 9}, picture.toByteArray());
        // The picture is filed under the Pictures relative path.
        assertEquals(Environment.DIRECTORY_PICTURES,
                shadowOf(resolver).getInsertStatements().get(0).getContentValues().get(MediaStore.MediaColumns.RELATIVE_PATH));

        File clip = file("clip.mp4", new byte[]{4, 5});
        // Video uses the same setup with id 2, and the clip's bytes are copied from the file into
        // the inserted item.
        shadowOf(resolver).setNextDatabaseIdForInserts(2);
        shadowOf(resolver).registerOutputStream(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/2"), video);
        sdk.SaveVideo(clip.getPath());
        assertArrayEquals(new byte[]{4, 5}, video.toByteArray());

        // A missing file fails, and a decodable image is set as the system wallpaper.
        assertFalse(sdk.SetWallPaper(new File(activity.getFilesDir(), "missing.png").getPath()));
        assertTrue(sdk.SetWallPaper(image("wall.png").getPath()));
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        // A missing clip fails without opening the picker.
        assertFalse(sdk.SetLiveWallPaper(new File(activity.getFilesDir(), "missing.mp4").getPath()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(sdk.SetLiveWallPaper(clip.getPath()));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        // The picker is told to preselect this app's VideoWallpaperService.
        assertEquals(new ComponentName(activity, VideoWallpaperService.class),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // The media player shadow needs info registered for the clip before it can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo());
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures the player the wallpaper engine creates, so its state can be checked.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        WallpaperService.Engine engine = Robolectric.setupService(VideoWallpaperService.class).onCreateEngine();
        // Creating the surface starts the clip playing in a loop with volume 0.
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        assertEquals(DataSource.toDataSource(clip.getPath()), shadowOf(player[0]).getDataSource());
        assertTrue(player[0].isPlaying());
        assertTrue(player[0].isLooping());
        assertEquals(0f, shadowOf(player[0]).getLeftVolume(), 0f);

        // Sharing starts a chooser that wraps the share intent, and the file goes out as a content
        // URI from the app's file provider under the files path.
        sdk.shareImage(image("shot.png").getPath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", share.getType());
        assertEquals("content://hct.color.fileprovider/files/shot.png", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        sdk.shareVideo(clip.getPath());
        assertEquals("video/*", shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());

        File text = new File(activity.getFilesDir(), "a/b/save.txt");
        // The missing parent directories a/b are created and the text is written as UTF-8, so é
        // survives the round trip.
        assertTrue(sdk.WriteFile(text.getPath(), "héllo"));
        assertEquals("héllo", new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8));
        // Writing to a path that is a directory fails.
        assertFalse(sdk.WriteFile(activity.getFilesDir().getPath(), "a folder"));
    }

    @Test
    public void uiJobs() {
        sdk.vibrator(120);
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(120, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());

        // Mail goes out as a SENDTO intent with a mailto address and subject and body extras.
        sdk.SendAndroidEMail("help@example.com", "Bug", "It broke");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It broke", mail.getStringExtra(Intent.EXTRA_TEXT));

        sdk.TurnToRate();
        ShadowLooper.idleMainLooper();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the rate dialog starts nothing, and accepting opens the market page for this
        // package.
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        sdk.TurnToRate();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=hct.color", shadowOf(activity).getNextStartedActivity().getDataString());

        sdk.ShowSystemMsgWindow("Note", "Saved");
        ShadowLooper.idleMainLooper();
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Note", shadowOf(note).getTitle());
        // The message is shown in the dialog's standard message view.
        assertEquals("Saved", ((TextView) note.findViewById(android.R.id.message)).getText().toString());

        // An empty URL is ignored. A real one starts CustomWebActivity, which shows the title and
        // loads the URL in a WebView that is the content's first child.
        sdk.OpenWebView("", "Empty");
        assertNull(shadowOf(activity).getNextStartedActivity());
        sdk.OpenWebView("https://example.com/help", "Help");
        CustomWebActivity web = Robolectric.buildActivity(CustomWebActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Help", web.getTitle());
        assertEquals("https://example.com/help", shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());

        sdk.OpenPlayStoreSubscriptions();
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(activity).getNextStartedActivity().getDataString());

        sdk.ForceExit();
        // The shadow records the kill of this process's pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
