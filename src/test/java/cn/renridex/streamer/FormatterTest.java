/*
 * Pins the exact text that Formatter gives for frame rates, elapsed times, bandwidth, traffic
 * sizes and countdowns, under the app's resources.
 */
package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormatterTest {
    private final Formatter formatter = new Formatter(RuntimeEnvironment.getApplication());

    @Test
    public void formatsStatistics() {
        assertEquals("29.97 fps", formatter.fpsToString(29.97));
        assertEquals("01:02:05", formatter.timeToString(3725));
        assertEquals("00:00:00", formatter.timeToString(0));
        assertEquals("800 bps", formatter.bandwidthToString(800));
        // 850_400 bps shows as a whole "850 kbps", while megabits keep two decimals.
        assertEquals("850 kbps", formatter.bandwidthToString(850_400));
        assertEquals("2.50 Mbps", formatter.bandwidthToString(2_500_000));
        assertEquals("512 B", formatter.trafficToString(512));
        // Traffic uses 1024-based units: 1536 / 1024 = 1.5 KB, 12_900_000 / 1_048_576 ≈ 12.3 MB,
        // and 1_342_177_280 / 2^30 = 1.25 GB.
        assertEquals("1.5 KB", formatter.trafficToString(1536));
        assertEquals("12.3 MB", formatter.trafficToString(12_900_000));
        assertEquals("1.25 GB", formatter.trafficToString(1_342_177_280L));
        // Countdowns take milliseconds and round a part second up, so 58_001 ms shows 00:59. Hours
        // appear only from one hour on.
        assertEquals("00:59", formatter.countdownToString(58_001));
        assertEquals("01:00", formatter.countdownToString(60_000));
        assertEquals("01:00:00", formatter.countdownToString(3_600_000));
    }
}
