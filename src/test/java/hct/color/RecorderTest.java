/*
 * Turns still images into a video through startRecordFrame, updateFrame and GenerateVideoUnity,
 * then reads the frames back from the output file, which the encoder fills with each frame's raw
 * I420 bytes. Encoding runs on another thread and reports to the game with OnCreateVideoResult, so
 * the test polls the log for that message. Calling stopRecord instead cancels the job and reports
 * -1.
 */
package hct.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The device's part: an AVC encoder that takes I420 frames and hands each frame's bytes on as
 * its sample, so the video file holds the frames' YUV bytes in order.
 */
public class RecorderTest extends BridgeTest {
    private static final int SIZE = 16;
    /**
     * I420 holds a full-size Y plane and two quarter-size chroma planes: 256 + 64 + 64 = 384 bytes
     * for a 16 by 16 frame.
     */
    private static final int FRAME_BYTES = SIZE * SIZE * 3 / 2;

    @Before
    public void avcEncoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", SIZE, SIZE))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build())
                .build());
        // Input and output buffers hold one frame each, and the codec copies each input buffer to
        // its output unchanged.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
    }

    /**
     * Writes a JPEG filled with one colour, SIZE pixels high and width pixels wide.
     */
    private String frame(String name, Color color, int width) throws Exception {
        BufferedImage image = new BufferedImage(width, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, SIZE);
        File file = new File(activity.getFilesDir(), name);
        ImageIO.write(image, "jpg", file);
        return file.getPath();
    }

    // Waits until the encode thread has sent the game one more message.
    private void awaitVideoResult(int messagesBefore) throws InterruptedException {
        // Waits at most 200 times 50 ms, about 10 s, and then lets the caller's assertions fail.
        for (int i = 0; i < 200 && unityMessages().size() == messagesBefore; i++) {
            Thread.sleep(50);
        }
    }

    // The luma of each frame in the video, from the first byte of its Y plane.
    private int[] frameLumas(File video) throws Exception {
        byte[] bytes = Files.readAllBytes(video.toPath());
        // The file must hold whole frames, and each frame's first byte is its top-left Y sample.
        assertEquals(0, bytes.length % FRAME_BYTES);
        int[] lumas = new int[bytes.length / FRAME_BYTES];
        for (int i = 0; i < lumas.length; i++) {
            lumas[i] = bytes[i * FRAME_BYTES] & 0xff;
        }
        return lumas;
    }

    private int[] record(String options) throws Exception {
        File video = new File(activity.getFilesDir(), "video.mp4");
        int messages = unityMessages().size();
        sdk.startRecordFrame(video.getPath(), 30);
        sdk.updateFrame(frame("1.jpg", Color.RED, SIZE));
        // The missing file is skipped and adds no frame.
        sdk.updateFrame(new File(activity.getFilesDir(), "missing.jpg").getPath());
        sdk.updateFrame(frame("2.jpg", Color.BLUE, SIZE / 2));
        sdk.GenerateVideoUnity(activity.getFilesDir().getPath(), "", 30, options);
        awaitVideoResult(messages);
        // 1 reports success.
        assertEquals("(singleton)SDKManager.OnCreateVideoResult(1)", lastUnityMessage());
        return frameLumas(video);
    }

    @Test
    public void framesBecomeAVideo() throws Exception {
        // BT.601 luma: red 82, blue 41. The narrower blue frame fills the left of a full-size
        // frame, and as the last frame it is repeated four times.
        int[] lumas = record("");
        assertEquals(6, lumas.length);
        // A tolerance of 2 allows for JPEG and RGB to YUV rounding.
        assertEquals(82, lumas[0], 2);
        for (int i = 1; i < lumas.length; i++) {
            assertEquals(41, lumas[i], 2);
        }
        // 0.5 s at 30 fps keeps the last frame 15 frames longer.
        assertEquals(6 + 15, record("{\"LastFrameStayTime\":0.5}").length);
    }

    @Test
    public void stopRecordCancelsAndDeletesTheVideo() throws Exception {
        File video = new File(activity.getFilesDir(), "video.mp4");
        int messages = unityMessages().size();
        sdk.startRecordFrame(video.getPath(), 30);
        sdk.updateFrame(frame("1.jpg", Color.RED, SIZE));
        // Stopping before GenerateVideoUnity ends with -1 and removes the partly written file.
        sdk.stopRecord();
        awaitVideoResult(messages);
        assertEquals("(singleton)SDKManager.OnCreateVideoResult(-1)", lastUnityMessage());
        assertFalse(video.exists());
    }
}
