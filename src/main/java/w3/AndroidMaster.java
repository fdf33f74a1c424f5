/*
 * Each getter builds its helper on the first call and returns that same object after that. Every
 * caller of one AndroidMaster therefore shares a single SystemHelper, ImageSequenceRecorder and
 * VibratorHelper.
 */
package w3;

import app.video.ImageSequenceRecorder;

/**
 * Keeps one of each device helper, made on first use.
 */
public class AndroidMaster {
    private SystemHelper mSystemHelper;
    private ImageSequenceRecorder mRecorder;
    private VibratorHelper mVibrator;

    public SystemHelper getSystemHelper() {
        if (mSystemHelper == null)
            mSystemHelper = new SystemHelper();

        return mSystemHelper;
    }

    public ImageSequenceRecorder getRecorder() {
        if (mRecorder == null)
            mRecorder = new ImageSequenceRecorder();

        return mRecorder;
    }

    public VibratorHelper getVibrator() {
        if (mVibrator == null)
            mVibrator = new VibratorHelper();

        return mVibrator;
    }
}
