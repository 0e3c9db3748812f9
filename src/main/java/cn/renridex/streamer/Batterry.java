/*
 * Shows the battery charge in a Battery bar and a percent label. init stores the context, filter
 * and views that update relies on, so it must run first, and it calls update once itself.
 */
package cn.renridex.streamer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.TextView;

import cn.renridex.streamer.ui.Battery;

public class Batterry {
    private Context context;
    private IntentFilter ifilter;
    private Intent batteryStatus;
    private Battery batteryBar;
    private TextView batteryText;

    public void init(Context context, Battery batteryBar, TextView batteryText) {
        this.context = context;
        ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the sticky battery intent, a single snapshot; update() reads a
        // new one each time.
        batteryStatus = context.registerReceiver(null, ifilter);
        this.batteryBar = batteryBar;
        this.batteryText = batteryText;
        update();
    }

    public void update() {
        System.out.println("update");
        batteryStatus = context.registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Example: level 45 of scale 50 gives 45*100/50.0 = 90.0, shown as "90%". The bar receives
        // the raw level 45, not the percentage. If both extras are missing, -1*100/-1 gives 100.0.
        float batteryPct = level * 100 / (float)scale;
        System.out.println("level:" + level);
        System.out.println("scale:" + scale);
        System.out.println("batteryPct:" + batteryPct);

        batteryBar.setProgress(level, true);
        // The int cast truncates, so 89.9 is shown as 89%.
        batteryText.setText((int) batteryPct + "%");
    }
}
