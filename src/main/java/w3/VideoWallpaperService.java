/*
 * A live wallpaper that plays a stored video file on the wallpaper surface. Each engine creates a
 * MediaPlayer when its surface appears, using the path that SystemHelper.setLiveWallPaper saved
 * under PREFS and KEY_VIDEO_PATH. Visibility changes start or pause playback, and destroying the
 * surface releases the player. Without a saved path nothing plays.
 */
package w3;

import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The live wallpaper: loops the video that SystemHelper.setLiveWallPaper kept, muted.
 */
public class VideoWallpaperService extends WallpaperService {
    /**
     * Package-private so SystemHelper writes the same preference file and key that the engine
     * reads.
     */
    static final String PREFS = "live_wallpaper";
    static final String KEY_VIDEO_PATH = "video_path";

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    class VideoEngine extends Engine {
        private MediaPlayer player;

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // The path is read each time a surface is created, so a newly chosen video is picked
            // up when the surface is created again.
            String path = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_VIDEO_PATH, null);
            if (path == null) {
                return;
            }
            player = new MediaPlayer();
            try {
                // The surface is set before prepare so that frames are drawn onto the wallpaper.
                player.setSurface(holder.getSurface());
                player.setDataSource(path);
                player.setLooping(true);
                // Zero volume on both channels keeps the wallpaper silent.
                player.setVolume(0f, 0f);
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                // On failure the player is released and set to null, so the visibility and destroy
                // callbacks skip it.
                player.release();
                player = null;
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (player == null) {
                return;
            }
            // Pausing while hidden stops playback when the wallpaper is covered; start resumes
            // from the paused position.
            if (visible) {
                player.start();
            } else {
                player.pause();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            if (player != null) {
                // Released before super so the player does not outlive the surface it draws on.
                player.release();
                player = null;
            }
            super.onSurfaceDestroyed(holder);
        }
    }
}
