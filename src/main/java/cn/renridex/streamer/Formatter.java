package cn.renridex.streamer;

import android.content.Context;

import java.util.Locale;

/**
 * Text for the statistics the screens and the notification show, in the device's locale.
 */
public class Formatter {
    private final Locale mLocale;

    public Formatter(Context context) {
        // The first of the device's locales decides the digits and the decimal separator, so "2,50
        // Mbps" shows where a comma is the separator.
        mLocale = context.getResources().getConfiguration().getLocales().get(0);
    }

    public String fpsToString(double fps) {
        return String.format(mLocale, "%.2f fps", fps);
    }

    /**
     * 3725 gives "01:02:05".
     */
    public String timeToString(long seconds) {
        // Hours do not wrap at a day: 90000 gives "25:00:00".
        return String.format(mLocale, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Bits per second: "800 bps", "850 kbps", "2.50 Mbps".
     */
    public String bandwidthToString(long bps) {
        if (bps < 1000) {
            return String.format(mLocale, "%d bps", bps);
        } else if (bps < 1000000) {
            // Integer division rounds down: 999999 gives "999 kbps", never "1000 kbps".
            return String.format(mLocale, "%d kbps", bps / 1000);
        }
        return String.format(mLocale, "%.2f Mbps", bps / 1000000.0);
    }

    /**
     * Bytes: "512 B", "1.5 KB", "12.3 MB", "1.25 GB".
     */
    public String trafficToString(long bytes) {
        if (bytes < 1024) {
            return String.format(mLocale, "%d B", bytes);
        } else if (bytes < 1024 * 1024) {
            return String.format(mLocale, "%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format(mLocale, "%.1f MB", bytes / (1024.0 * 1024));
        }
        return String.format(mLocale, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Time left, rounded up to the second: 59001 ms gives "01:00", an hour or more "01:00:00".
     */
    public String countdownToString(long millis) {
        // Adding 999 before dividing rounds up, so 1 ms left still shows "00:01". A negative value
        // shows "00:00".
        long seconds = (Math.max(0, millis) + 999) / 1000;
        if (seconds >= 3600) {
            return timeToString(seconds);
        }
        return String.format(mLocale, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
