package cn.renridex.streamer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Peak level of each audio channel as a horizontal bar, one above the other, on a -60..0 dBFS
 * scale; green, yellow above -9 dB, red above -3 dB. Buffers are 16-bit little-endian PCM with
 * the channels interleaved; they may arrive on any thread. While animating the bars are redrawn
 * about 30 times a second and fall back slowly after a peak.
 */
public class AudioLevelMeter extends View {
    private static final float MIN_DB = -60;
    private static final long FRAME_MS = 33;
    /**
     * Decay is a fraction of the full bar per frame; from full to empty takes 50 frames, about
     * 1.65 s at 33 ms.
     */
    private static final float FALL_PER_FRAME = 0.02f;

    private final Paint mPaint = new Paint();
    private final Object mLock = new Object();
    private int mChannels = 1;
    private float[] mPeaks = new float[1];
    private float[] mLevels = new float[1];
    private boolean mAnimating;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                for (int ch = 0; ch < mChannels; ch++) {
                    // A new peak lifts the bar at once, otherwise it falls. Peaks are reset so
                    // each frame only sees buffers that arrived since the last one.
                    mLevels[ch] = Math.max(mPeaks[ch], mLevels[ch] - FALL_PER_FRAME);
                    mPeaks[ch] = 0;
                }
            }
            invalidate();
            if (mAnimating) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public AudioLevelMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChannels(int channels) {
        synchronized (mLock) {
            // At least one channel, so the channel modulo and the bar height never divide by zero.
            mChannels = Math.max(1, channels);
            // Fresh arrays drop all current levels.
            mPeaks = new float[mChannels];
            mLevels = new float[mChannels];
        }
        invalidate();
    }

    public void startAnimating() {
        if (!mAnimating) {
            mAnimating = true;
            postDelayed(mFrame, FRAME_MS);
        }
    }

    public void pauseAnimating() {
        mAnimating = false;
        removeCallbacks(mFrame);
    }

    /**
     * Takes the peak of each channel in pcm[offset .. offset + length), clamped to the array.
     */
    public void putBuffer(byte[] pcm, int offset, int length) {
        if (pcm == null) {
            return;
        }
        // Clamped to the array: offset 10 and length 100 on 50 bytes reads 10..50; a negative
        // length reads nothing.
        int start = Math.max(0, Math.min(offset, pcm.length));
        int end = Math.min(pcm.length, start + Math.max(0, length));
        synchronized (mLock) {
            int[] max = new int[mChannels];
            int ch = 0;
            // A trailing odd byte is ignored. The channel count restarts at 0 for each buffer, so
            // buffers must begin on a frame boundary.
            for (int i = start; i + 1 < end; i += 2) {
                // The low byte is masked and the high byte sign-extended; abs of -32768 is 32768,
                // which toLevel clamps.
                int sample = Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
                if (sample > max[ch]) {
                    max[ch] = sample;
                }
                ch = (ch + 1) % mChannels;
            }
            for (ch = 0; ch < mChannels; ch++) {
                mPeaks[ch] = Math.max(mPeaks[ch], toLevel(max[ch]));
            }
        }
    }

    /**
     * 0 for silence or -60 dBFS and below, 1 for full scale.
     */
    static float toLevel(int peak) {
        if (peak <= 0) {
            return 0;
        }
        // Peak 32767 is 0 dB, giving 1; peak 1036 is about -30 dB, giving 0.5.
        double db = 20 * Math.log10(Math.min(peak, 32767) / 32767.0);
        return (float) Math.max(0, 1 - db / MIN_DB);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            float barHeight = (float) getHeight() / mChannels;
            for (int ch = 0; ch < mChannels; ch++) {
                float level = mLevels[ch];
                // Red above 0.95 (-3 dB) and yellow above 0.85 (-9 dB) of the bar.
                mPaint.setColor(level > 1 - 3 / -MIN_DB ? Color.RED : level > 1 - 9 / -MIN_DB ? Color.YELLOW : Color.GREEN);
                // With several channels each bar leaves a 1-pixel gap below it.
                canvas.drawRect(0, ch * barHeight, getWidth() * level, (ch + 1) * barHeight - (mChannels > 1 ? 1 : 0), mPaint);
            }
        }
    }
}
