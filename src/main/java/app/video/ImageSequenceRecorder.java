/*
 * Turns a series of JPEG image files into an H.264 MP4 video using MediaCodec and MediaMuxer. The
 * caller runs startRecord, then addFrame for each image. The first accepted frame sets the video
 * size, starts the encoder and muxer, and launches a background thread. That thread takes paths
 * from a shared queue, converts each decoded bitmap to YUV, feeds it to the encoder and writes the
 * encoded output to the muxer. prepareFrames queues extra frames and marks the recording as
 * finishing, so the thread sends end-of-stream, drains, releases and reports success through
 * SDKManager. stopRecord cancels instead, and the output file is deleted.
 */
package app.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import d4.DeviceUtils;

import hct.color.SDKManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import m4.LogUtils;

public class ImageSequenceRecorder {
    /**
     * Set only by stopRecord and cleared by startRecord; once set, addFrame ignores new frames,
     * encoded output is no longer written, and the thread ends by deleting the file and reporting
     * -1.
     */
    private boolean cancelled;
    private final int bitRate;
    /**
     * Option key read by prepareFrames; its value is a number of seconds to keep showing the last
     * added frame.
     */
    private final String lastFrameStayTimeKey = "LastFrameStayTime";
    /**
     * Option key read by prepareFrames; its value is a folder whose .jpg files are appended after
     * the recorded frames.
     */
    private final String endingImageFolderKey = "EndingImageFolder";
    /**
     * Shared between the caller's thread (addFrame, prepareFrames) and the encode thread. It is
     * created on the first startRecord, so other methods need startRecord to have run.
     */
    private Queue<String> pendingFrames;
    /**
     * Set by prepareFrames; afterwards addFrame refuses frames, and the encode thread ends the
     * stream once the queue is empty.
     */
    private boolean finishing;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Zero means not chosen yet; startRecord fills it from chooseColorFormat, and bitmapToYuv
     * picks its converter from it.
     */
    private int colorFormat;
    private final int iFrameInterval;
    private Thread encodeThread;
    private MediaCodec encoder;
    /**
     * Frames per second used only for presentation timestamps, not for the encoder format.
     */
    private int frameRate;
    /**
     * Checked at the top of each encode-thread pass; clearing it makes the thread leave its loop
     * on the next pass.
     */
    private boolean recording;
    /**
     * Guards the thread's check of started together with its peek at the queue.
     */
    private Object lock;
    private final String mimeType;
    /**
     * Index used for the next timestamp; startEncoder sets it to 1, and each frame queued to the
     * encoder adds one.
     */
    private int frameCount;
    /**
     * Set when the encoder reports its output format; all samples are written to this track.
     */
    private int trackIndex;
    private MediaMuxer muxer;
    /**
     * True once addFrame has started the encoder and thread; the thread takes frames only while it
     * is set.
     */
    private boolean started;
    private String outputPath;
    /**
     * The most recent frame accepted by addFrame; prepareFrames repeats it to hold the final image
     * on screen.
     */
    private String lastImagePath;
    /**
     * Video size taken from the first frame; every later bitmap is cropped or padded to it.
     */
    private Point frameSize;
    /**
     * Wait in microseconds for each dequeue call, so one loop pass blocks at most this long per
     * call.
     */
    private final long timeoutUs;

    /**
     * colorFormat starts at 0 so that startRecord detects it is unset and asks the device's
     * encoder.
     */
    public ImageSequenceRecorder() {
        lock = new Object();
        mimeType = "video/avc";
        // About 2 Mbit/s of target video bitrate.
        bitRate = 2000000;
        // MediaFormat reads KEY_I_FRAME_INTERVAL in seconds, so a key frame comes about every 10
        // seconds.
        iFrameInterval = 10;
        timeoutUs = 10000;
        colorFormat = 0;
    }

    /**
     * Does nothing if an encoder already exists. colorFormat must already hold a real format from
     * startRecord.
     */
    private void startEncoder(String path, int fps, int width, int height) {
        try {
            if (encoder != null) {
                return;
            }
            // Starts at 1, so the first frame's timestamp is one frame period plus 100
            // microseconds, not zero.
            frameCount = 1;
            frameRate = fps;
            bufferInfo = new MediaCodec.BufferInfo();
            encoder = MediaCodec.createEncoderByType(mimeType);
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            // The encoder is told 30 fps whatever fps is passed; timestamps still use frameRate.
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            try {
                // A muxer failure escapes as an unchecked exception to addFrame's caller. An
                // encoder creation IOException is only printed, leaving encoder null.
                muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                throw new RuntimeException("MediaMuxer creation failed", e);
            }
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Stops and releases in order thread, encoder, muxer. Any exception ends the cleanup silently,
     * so the steps after the failing one are skipped.
     */
    private void releaseEncoder() {
        try {
            if (encodeThread != null) {
                encodeThread.interrupt();
                encodeThread = null;
            }

            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }

            if (muxer != null) {
                muxer.stop();
                muxer.release();
                muxer = null;
            }

            bufferInfo = null;
        } catch (Exception e) {

        }
    }

    /**
     * Maps a frame index to microseconds. For example, index 3 at 30 fps gives 3*1000000/30 + 100
     * = 100100. A frameRate of zero throws ArithmeticException.
     */
    private long toPresentationTimeUs(long frameIndex) {
        return ((frameIndex * 1000000) / frameRate) + 100;
    }

    // Converts ARGB pixels to YUV420 planar (I420): Y plane, then U plane, then V plane.
    private void fillYuv420Planar(byte[] yuv, int[] argb, int width, int height) {
        // U plane starts right after the width*height luma bytes, and V a quarter-frame later. For
        // 4x2, U starts at 8 and V at 10.
        int uIndex = width * height;
        int vIndex = uIndex / 4 + uIndex;
        int yIndex = 0;
        int pixelIndex = 0;
        for (int row = 0; row < height; row++) {
            int col = 0;
            while (col < width) {
                int pixel = argb[pixelIndex];
                // Masks drop the alpha byte, so transparency has no effect.
                int red = (0xff0000 & pixel) >> 16;
                int green = (0xff00 & pixel) >> 8;
                int blue = pixel & 0xff;
                // Integer BT.601 studio-range coefficients. White (255,255,255) gives y =
                // (56100+128)>>8 + 16 = 235 and u = v = 128. Black gives y = 16.
                int y = ((red * 66 + green * 129 + blue * 25 + 128) >> 8) + 16;
                int u = ((red * -38 - green * 74 + blue * 112 + 128) >> 8) + 128;
                int v = ((red * 112 - green * 94 - blue * 18 + 128) >> 8) + 128;
                if (y < 0) {
                    y = 0;
                } else if (y > 255) {
                    y = 255;
                }
                yuv[yIndex++] = (byte) y;
                // Keeps one chroma sample per 2x2 block: even rows and even pixel indexes. The
                // pixel index has the same parity as the column when the width is even.
                if (row % 2 == 0 && pixelIndex % 2 == 0) {
                    if (v < 0) {
                        v = 0;
                    } else if (v > 255) {
                        v = 255;
                    }
                    yuv[vIndex++] = (byte) v;
                    if (u < 0) {
                        u = 0;
                    } else if (u > 255) {
                        u = 255;
                    }
                    yuv[uIndex++] = (byte) u;
                }
                pixelIndex++;
                col++;
            }
        }
    }

    // Converts ARGB pixels to YUV420 semi-planar (NV12): Y plane, then interleaved U/V.
    private void fillYuv420SemiPlanar(byte[] yuv, int[] argb, int width, int height) {
        // Chroma pairs start after the luma plane, and each kept sample writes U then V, filling
        // the half-size area two bytes at a time.
        int uvIndex = width * height;
        int yIndex = 0;
        int pixelIndex = 0;
        for (int row = 0; row < height; row++) {
            int col = 0;
            while (col < width) {
                int pixel = argb[pixelIndex];
                int red = (0xff0000 & pixel) >> 16;
                int green = (0xff00 & pixel) >> 8;
                int blue = pixel & 0xff;
                int y = ((red * 66 + green * 129 + blue * 25 + 128) >> 8) + 16;
                int u = ((red * -38 - green * 74 + blue * 112 + 128) >> 8) + 128;
                int v = ((red * 112 - green * 94 - blue * 18 + 128) >> 8) + 128;
                if (y < 0) {
                    y = 0;
                } else if (y > 255) {
                    y = 255;
                }
                yuv[yIndex++] = (byte) y;
                // Same 2x2 sampling rule as the planar converter.
                if (row % 2 == 0 && pixelIndex % 2 == 0) {
                    if (u < 0) {
                        u = 0;
                    } else if (u > 255) {
                        u = 255;
                    }
                    yuv[uvIndex++] = (byte) u;
                    if (v < 0) {
                        v = 0;
                    } else if (v > 255) {
                        v = 255;
                    }
                    yuv[uvIndex++] = (byte) v;
                }
                pixelIndex++;
                col++;
            }
        }
    }

    /**
     * Returns full paths of a folder's .jpg files, with a case-sensitive suffix match. It gives an
     * empty list for a null, empty or missing path, never null.
     */
    private List<String> listImagePaths(String path, int leadingCopies, int trailingCopies) {
        List<String> paths = new ArrayList<>();
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                String[] names = file.list();
                if (names != null && names.length > 0) {
                    for (int i = 0; i < names.length; i++) {
                        if (names[i].endsWith(".jpg")) {
                            paths.add(file.getAbsolutePath() + "/" + names[i]);
                        }
                    }
                }
            }
        }
        // Sorting by path string sets frame order. The last path after sorting is the one copied
        // as padding.
        Collections.sort(paths);
        if (paths.size() > 0) {
            // Copies are of the last sorted image. For [a.jpg, b.jpg] with 1 leading and 2
            // trailing copies, the result is [b, a, b, b, b].
            path = paths.get(paths.size() - 1);
            if (leadingCopies > 0) {
                for (int i = 0; i < leadingCopies; i++) {
                    paths.add(0, path);
                }
            }
            if (trailingCopies > 0) {
                for (int i = 0; i < trailingCopies; i++) {
                    paths.add(path);
                }
            }
        }
        return paths;
    }

    /**
     * Returns a frameWidth*frameHeight*3/2 byte buffer in the encoder's color format. A 640x480
     * frame gives 460800 bytes.
     */
    private byte[] bitmapToYuv(int frameWidth, int frameHeight, Bitmap bitmap) {
        int[] argb = new int[frameWidth * frameHeight];
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Clamps the copied area to the smaller of bitmap and frame in each direction, so
        // getPixels never reads outside the bitmap.
        if (frameWidth <= width) {
            width = frameWidth;
        }
        if (frameHeight <= height) {
            height = frameHeight;
        }
        // Only the overlap of the bitmap and the target frame is copied; the rest of the frame
        // stays black. The argb rows use frameWidth as their stride.
        bitmap.getPixels(argb, 0, frameWidth, 0, 0, width, height);
        byte[] yuv = new byte[frameWidth * frameHeight * 3 / 2];
        // For any other color format the buffer stays all zero.
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                fillYuv420Planar(yuv, argb, frameWidth, frameHeight);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                fillYuv420SemiPlanar(yuv, argb, frameWidth, frameHeight);
                break;
            default:
                break;
        }
        return yuv;
    }

    /**
     * Decodes the whole image only to learn its size. It falls back to 256x256 when the path is
     * null or decoding fails.
     */
    private Point readImageSize(String path) {
        Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
        return bitmap != null ? new Point(bitmap.getWidth(), bitmap.getHeight()) : new Point(256, 256);
    }

    /**
     * Needs startRecord first, since it adds to pendingFrames. The filePath, fileName and fps
     * arguments are not read.
     */
    public void prepareFrames(String filePath, String fileName, int fps, String optionsJson) {
        int index = 0;
        boolean hasLastImage = false;
        // If a frame was ever added, four more copies of it are queued before any option is
        // applied.
        if (DeviceUtils.fileExists(lastImagePath)) {
            pendingFrames.add(lastImagePath);
            pendingFrames.add(lastImagePath);
            pendingFrames.add(lastImagePath);
            pendingFrames.add(lastImagePath);
            hasLastImage = true;
        }
        if (!TextUtils.isEmpty(optionsJson)) {
            // optionsJson must be a JSON object; both keys are optional.
            Map<String, Object> options = JSON.parseObject(optionsJson);
            if (options.containsKey(lastFrameStayTimeKey)) {
                float stayTime = Float.parseFloat(options.get(lastFrameStayTimeKey).toString());
                if (stayTime > 0.1f) {
                    // stay time in seconds divided by one frame at 30 fps
                    int repeatCount = (int) (stayTime / 0.03333333333333333);
                    // Without an added frame there is nothing to hold, so the stay time is
                    // ignored.
                    if (hasLastImage) {
                        for (int i = 0; i < repeatCount; i++) {
                            pendingFrames.add(lastImagePath);
                        }
                    }
                }
            }
            if (options.containsKey(endingImageFolderKey)) {
                String folder = options.get(endingImageFolderKey).toString();
                if (!TextUtils.isEmpty(folder)) {
                    // Ending images play in sorted path order, with no padding copies.
                    List<String> endingImages = listImagePaths(folder, 0, 0);
                    if (endingImages != null && endingImages.size() > 0) {
                        while (index < endingImages.size()) {
                            String imagePath = endingImages.get(index);
                            if (DeviceUtils.fileExists(imagePath)) {
                                pendingFrames.add(imagePath);
                            }
                            index++;
                        }
                    }
                }
            }
        }
        // Must come after all the queuing above. Once set, the encode thread may end the stream as
        // soon as the queue is empty.
        finishing = true;
    }

    /**
     * Started only by addFrame, once per recording, after encoder, muxer and frameSize are set.
     * With cancelled set, the thread is built but never started.
     */
    public void startEncodeThread() {
        encodeThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    if (!recording) {
                        LogUtils.log("强制退出");
                        break;
                    }
                    String framePath = null;
                    synchronized (lock) {
                        // Frames are taken only after addFrame has started the encoder. The queue
                        // is read under lock.
                        if (started && pendingFrames.size() > 0) {
                            try {
                                framePath = pendingFrames.peek();
                            } catch (Exception e) {
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(framePath)) {
                        // Each pass feeds at most one frame and drains at most one output buffer.
                        // A path stays first in the queue until an input buffer is free for it
                        // within timeoutUs (10 ms).
                        int inputIndex = encoder.dequeueInputBuffer(timeoutUs);
                        // Computed before the dequeue but used only if a buffer is obtained, so a
                        // timed-out pass does not move the timeline.
                        long presentationTimeUs = toPresentationTimeUs(frameCount);

                        if (inputIndex >= 0) {
                            // The path leaves the queue even if decoding fails. A failed decode
                            // queues nothing and does not advance frameCount.
                            pendingFrames.poll();
                            Bitmap frame = BitmapFactory.decodeFile(framePath);
                            if (frame != null) {
                                // Every frame is encoded at the first frame's size, whatever its
                                // own size.
                                byte[] yuvData = bitmapToYuv(frameSize.x, frameSize.y, frame);
                                ByteBuffer inputBuffer = encoder.getInputBuffer(inputIndex);
                                inputBuffer.clear();

                                inputBuffer.put(yuvData);
                                encoder.queueInputBuffer(inputIndex, 0, yuvData.length, presentationTimeUs, 0);
                                frameCount++;
                            }
                        }

                        // After the last frame the encoder gets end-of-stream, and its outputs are
                        // drained up to the one that carries that flag, so the video keeps its end.
                        boolean ending = finishing && pendingFrames.size() == 0;
                        // When not ending, endQueued starts true, so the loop body runs once with
                        // no end-of-stream step.
                        boolean endQueued = !ending;
                        do {
                            if (!endQueued) {
                                // Retried on each loop pass until an input buffer is free. The
                                // end-of-stream buffer carries the timestamp after the last frame.
                                int endInput = encoder.dequeueInputBuffer(timeoutUs);
                                if (endInput >= 0) {
                                    encoder.queueInputBuffer(endInput, 0, 0, toPresentationTimeUs(frameCount), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    endQueued = true;
                                }
                            }
                            int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
                            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                LogUtils.log("no output from encoder available");
                            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                // INFO_OUTPUT_FORMAT_CHANGED comes before any encoded data. The
                                // track must be added and the muxer started here, because
                                // writeSampleData is only valid after muxer.start().
                                MediaFormat outputFormat = encoder.getOutputFormat();

                                trackIndex = muxer.addTrack(outputFormat);
                                muxer.start();
                            } else if (outputIndex < 0) {
                                LogUtils.log("unexpected result from encoder.dequeueOutputBuffer: " + outputIndex);
                            } else if (bufferInfo.size != 0) {
                                ByteBuffer outputBuffer = encoder.getOutputBuffer(outputIndex);
                                // After cancellation, output is no longer written to the muxer.
                                if (outputBuffer != null && !cancelled) {
                                    outputBuffer.position(bufferInfo.offset);

                                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                    muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);

                                    encoder.releaseOutputBuffer(outputIndex, false);
                                }
                            }
                        } while (ending && recording && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);
                        // Ends the loop after the final drain; the thread then releases and
                        // reports below.
                        if (finishing && pendingFrames.size() == 0) {
                            LogUtils.log("当前图片张数: " + frameCount);
                            break;
                        }
                    }

                }
                LogUtils.log("合成线程结束");
                // Releasing first stops the muxer, which completes the MP4 before the result is
                // reported or the file deleted.
                releaseEncoder();

                // A cancelled recording loses its file and reports -1. Otherwise it reports 1.
                if (cancelled) {
                    File file = new File(outputPath);

                    if (file.exists()) {
                        file.delete();
                        LogUtils.log("delete file: " + outputPath);
                    }
                    SDKManager.getInstance().send2Unity("OnCreateVideoResult", "-1");

                } else {
                    SDKManager.getInstance().send2Unity("OnCreateVideoResult", "1");
                }
            }
        });

        if (!cancelled) {
            encodeThread.start();
        }
    }

    /**
     * Resets all per-recording state for a new output path. The color format is looked up only
     * once for the life of the object.
     */
    public void startRecord(String path, int fps) {
        LogUtils.log("startRecordFrame: " + path + ", " + fps);
        if (colorFormat == 0) {
            colorFormat = chooseColorFormat();
        }
        if (recording) {
            recording = false;
        }
        outputPath = path;
        lastImagePath = null;
        frameRate = fps;
        recording = true;
        started = false;
        // Clearing finishing and cancelled lets addFrame accept frames again. started is cleared,
        // so the next addFrame sizes and starts a new encoder.
        finishing = false;
        cancelled = false;
        // Reset to 0 here, but startEncoder sets it to 1 before the first frame is queued.
        frameCount = 0;
        if (pendingFrames == null) {
            pendingFrames = new ConcurrentLinkedQueue<>();
        } else {
            pendingFrames.clear();
        }
    }

    /**
     * Also needs startRecord first, because a null outputPath makes new File throw. If the thread
     * is running, it sees recording false, exits, deletes the file again and reports -1.
     */
    public void stopRecord() {
        LogUtils.log("stopRecord");
        cancelled = true;
        recording = false;
        File file = new File(outputPath);
        if (file.exists()) {
            file.delete();
            LogUtils.log("delete file: " + outputPath);
        }
    }

    /**
     * Silently ignores a frame after cancellation or finishing, or when the file does not exist.
     */
    public void addFrame(String imagePath) {
        if (!cancelled && !finishing) {
            if (DeviceUtils.fileExists(imagePath)) {
                lastImagePath = imagePath;
                pendingFrames.add(imagePath);
                // Only the first accepted frame starts things. started is set before the thread is
                // launched, because the thread takes no frames until it sees started.
                if (!started) {
                    frameSize = readImageSize(imagePath);

                    startEncoder(outputPath, frameRate, frameSize.x, frameSize.y);

                    started = true;
                    startEncodeThread();
                }
            }
        }
    }

    /**
     * Looks only at the first AVC encoder that getAvcColorFormats finds.
     */
    public int chooseColorFormat() {
        int[] avcColorFormats = getAvcColorFormats();

        int chosen = 0;
        for (int format : avcColorFormats) {
            // Takes the first planar or semi-planar entry, since only these two have converters.
            // If neither is listed, it uses semi-planar.
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                    || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                chosen = format;
                break;
            }
        }
        return chosen > 0 ? chosen : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /**
     * Walks MediaCodecList in order and stops at the first encoder whose supported types include
     * the MIME type. The device must have such an encoder, since mediaCodecInfo is used below
     * without a null check.
     */
    public int[] getAvcColorFormats() {
        int codecCount = MediaCodecList.getCodecCount();
        MediaCodecInfo mediaCodecInfo = null;
        int i = 0;
        while (i < codecCount && mediaCodecInfo == null) {
            MediaCodecInfo codecInfoAt = MediaCodecList.getCodecInfoAt(i);
            if (codecInfoAt.isEncoder()) {
                boolean supported = false;
                for (String type : codecInfoAt.getSupportedTypes()) {
                    if (type.equals(mimeType)) {
                        supported = true;
                        break;
                    }
                }

                if (supported) {
                    mediaCodecInfo = codecInfoAt;
                }
            }
            i++;
        }

        LogUtils.log("found" + mediaCodecInfo.getName() + "supporting " + mimeType);

        // Returns the color formats this encoder lists for AVC; chooseColorFormat picks from them
        // in listed order.
        return mediaCodecInfo.getCapabilitiesForType(mimeType).colorFormats;
    }
}
