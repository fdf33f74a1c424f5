/*
 * Sends an image or a video file to another app through the system share chooser. Both public
 * methods only pick a MIME pattern, and share wraps the path in a content URI and lets the chosen
 * app read it.
 */
package a4;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class ShareUtils {

    public static void shareImage(Activity activity, String path) {
        share(activity, path, "image/*");
    }

    public static void shareVideo(Activity activity, String path) {
        share(activity, path, "video/*");
    }

    // The file goes out as a content URI of the FileProvider that the manifest declares.
    private static void share(Activity activity, String path, String mimeType) {
        // The authority must match the provider's declared one, the package name plus
        // ".fileprovider"; a file outside that provider's configured roots makes getUriForFile
        // throw.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this flag the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
