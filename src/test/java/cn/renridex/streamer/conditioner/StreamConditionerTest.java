/*
 * Checks adaptive-bitrate conditioning by giving a fake streamer a loss count that only grows,
 * advancing the paused main looper in whole seconds, and then comparing the exact list of bitrate
 * and frame-rate requests the conditioner made. Each test writes the mode (and, where needed, the
 * frame-rate switch) into default shared preferences before asking
 * StreamConditionerBase.newInstance for a conditioner. It then registers connection 1 and starts
 * the conditioner on the streamer, and later stops it. The expected lists are the specification:
 * their order, their values and the steps that do not appear all count.
 */
package cn.renridex.streamer.conditioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import cn.renridex.streamer.R;

import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.Streamer.FpsRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamConditionerTest {
    /**
     * The Robolectric application; the preferences the tests write through it are the default
     * shared preferences of this run.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A streamer whose connection 1 has dropped `lost` bytes so far. */
    private static class LossyStreamer extends Streamer {
        /**
         * Cumulative bytes lost on connection 1; tests only add to it, so each increase is new
         * loss since the previous check.
         */
        long lost;
        /**
         * Every bitrate the conditioner asked for, in call order; the assertions compare whole
         * lists, so an extra or missing step fails.
         */
        final List<Integer> bitrates = new ArrayList<>();
        final List<FpsRange> fpsRanges = new ArrayList<>();

        @Override
        public long getBytesLost(int connectionId) {
            // Only connection 1 reports loss and any other id reports zero, so the conditioner
            // must poll the id given to addConnection.
            return connectionId == 1 ? lost : 0;
        }

        @Override
        public void changeBitRate(int bitRate) {
            bitrates.add(bitRate);
        }

        @Override
        public void changeFpsRange(FpsRange range) {
            fpsRanges.add(range);
        }
    }

    /**
     * commit() stores the mode synchronously before newInstance runs; 4,000,000 is the full
     * bitrate, and null means no camera frame-rate ranges.
     */
    private StreamConditionerBase conditioner(String mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.adaptive_bitrate_key), mode).commit();
        return StreamConditionerBase.newInstance(context, 4_000_000, null);
    }

    private static void seconds(int n) {
        // Advances the paused main looper's clock by n seconds and runs every task that falls due,
        // which is when the conditioner's periodic checks happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    @Test
    public void offGivesNone() {
        // Mode "0" switches adaptation off, and the factory then returns no conditioner at all.
        assertNull(conditioner("0"));
    }

    @Test
    public void ladderLowersOnLossAndClimbsBack() {
        LossyStreamer streamer = new LossyStreamer();
        StreamConditionerBase conditioner = conditioner("2");
        conditioner.addConnection(1);
        conditioner.start(streamer);

        // Three seconds with no loss must leave the bitrate untouched.
        seconds(3);
        assertTrue(streamer.bitrates.isEmpty());

        // 1000 new lost bytes show up within the next second as one step, from 4,000,000 to
        // 3,000,000.
        streamer.lost += 1000;
        seconds(1);
        assertEquals(List.of(3_000_000), streamer.bitrates);
        // the same loss is not counted twice; a new one, after the wait, is another step
        seconds(2);
        streamer.lost += 500;
        seconds(1);
        assertEquals(List.of(3_000_000, 2_000_000), streamer.bitrates);

        // ten calm seconds a step up, until the full bitrate
        seconds(12);
        // After twelve calm seconds there is exactly one step up, from 2,000,000 back to
        // 3,000,000.
        assertEquals(3_000_000, (int) streamer.bitrates.get(2));
        seconds(30);
        // Thirty more seconds add only 4,000,000, so the climb stops at the full bitrate.
        assertEquals(List.of(3_000_000, 2_000_000, 3_000_000, 4_000_000), streamer.bitrates);

        streamer.lost += 100;
        seconds(1);
        conditioner.stop();
        // Checked after stop(): the new loss at full bitrate gives 3,000,000, and 4,000,000
        // follows it.
        assertEquals(List.of(3_000_000, 2_000_000, 3_000_000, 4_000_000, 3_000_000, 4_000_000), streamer.bitrates);
    }

    @Test
    public void logarithmicAndHybridDescend() {
        LossyStreamer streamer = new LossyStreamer();
        StreamConditionerBase conditioner = conditioner("1");
        conditioner.addConnection(1);
        conditioner.start(streamer);
        // Worked out: 4,000,000 × 2/3 = 2,666,666, then 1,777,777, then 1,185,184; the next cut,
        // 790,122, is below 1,000,000 (a quarter of 4,000,000), so it is clamped there, and the
        // fifth loss adds nothing.
        for (int i = 0; i < 5; i++) {
            streamer.lost += 100;
            seconds(3);
        }
        // a third off each time, not below a quarter
        assertEquals(List.of(2_666_666, 1_777_777, 1_185_184, 1_000_000), streamer.bitrates);
        conditioner.stop();

        streamer = new LossyStreamer();
        // Mode "3": 4,000,000 is halved to 2,000,000 on loss, and twelve calm seconds add one
        // ladder step, to 3,000,000.
        conditioner = conditioner("3");
        conditioner.addConnection(1);
        conditioner.start(streamer);
        streamer.lost += 100;
        seconds(1);
        seconds(12);
        // halved, then one ladder step up
        assertEquals(List.of(2_000_000, 3_000_000), streamer.bitrates);
        conditioner.stop();
    }

    @Test
    public void adaptiveFrameRateStepsWithTheBitrate() {
        // One variable range and fixed ranges in no particular order, so the expected picks show
        // the conditioner's own sorting.
        FpsRange[] ranges = {new FpsRange(15, 30), new FpsRange(30, 30), new FpsRange(24, 24),
                new FpsRange(15, 15), new FpsRange(20, 20)};
        // Both keys go in one commit, so the factory sees the ladder mode and adaptive frame rate
        // together.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.adaptive_bitrate_key), "2")
                .putBoolean(context.getString(R.string.adaptive_fps_key), true).commit();
        LossyStreamer streamer = new LossyStreamer();
        StreamConditionerBase conditioner = StreamConditionerBase.newInstance(context, 4_000_000, ranges);
        conditioner.addConnection(1);
        conditioner.start(streamer);
        for (int i = 0; i < 4; i++) {
            streamer.lost += 100;
            seconds(3);
        }
        // a fixed rate a step, highest first, the lowest kept past the last
        assertEquals(List.of(3_000_000, 2_000_000, 1_400_000, 1_000_000), streamer.bitrates);
        assertEquals(List.of(new FpsRange(24, 24), new FpsRange(20, 20), new FpsRange(15, 15)), streamer.fpsRanges);
        // calm time climbs back, to the camera's own range at the full bitrate
        seconds(50);
        assertEquals(4_000_000, (int) streamer.bitrates.get(streamer.bitrates.size() - 1));
        // Arrays.asList because the last expected entry is null, which List.of rejects.
        assertEquals(Arrays.asList(new FpsRange(24, 24), new FpsRange(20, 20), new FpsRange(15, 15),
                new FpsRange(20, 20), new FpsRange(24, 24), null), streamer.fpsRanges);
        conditioner.stop();

        // switched off: the bitrate alone
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.adaptive_fps_key), false).commit();
        streamer = new LossyStreamer();
        // Same ranges as above, but with the frame-rate switch now off.
        conditioner = StreamConditionerBase.newInstance(context, 4_000_000, ranges);
        conditioner.addConnection(1);
        conditioner.start(streamer);
        streamer.lost += 100;
        seconds(1);
        assertEquals(List.of(3_000_000), streamer.bitrates);
        // With the switch off, a bitrate step sends no frame-rate change.
        assertTrue(streamer.fpsRanges.isEmpty());
        conditioner.stop();
    }
}
