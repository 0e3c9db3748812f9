// Stand-in for the tencent_vpn module (a Kotlin network-bonding/VPN module, not available): the
// bonding service with its state held in memory. start() bonds the device's connected networks
// (those ConnectivityManager reports) and then, every second until stop(), reports the app's own
// traffic (TrafficStats for this uid) as carried by the active network's path. Written in Java in
// the shape Kotlin gives a companion object, so callers use TencentVpnUtils.Companion.
package cn.renridex.tencent_vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Process;

import androidx.annotation.Nullable;

import com.android.linkboost.multi.PathDetail;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class TencentVpnUtils {
    /** onAccFail errorCode: start() before init() registered the device. */
    public static final int ERROR_NOT_INITIALIZED = 1;
    /** onAccFail errorCode: no connected network to bond. */
    public static final int ERROR_NO_PATH = 2;

    public static final Companion Companion = new Companion();

    private TencentVpnUtils() {
    }

    /** Callbacks arrive on the service's own thread. */
    public interface VpnStateListener {
        void onAccSuccess(@Nullable ArrayList<String> path, @Nullable String wanIps, int wanIpsCount);

        void onAccDataUpdate(long rxTotal, long txTotal, @Nullable ArrayList<PathDetail> pathDetailList);

        void onAccFail(@Nullable ArrayList<String> failedPathList, int errorCode);
    }

    public static final class Companion {
        private volatile String mDeviceInfo;
        private volatile VpnStateListener mListener;
        private ScheduledExecutorService mExecutor;

        private Companion() {
        }

        /** Registers the device (deviceInfo from OkHttpUtils.request) for bonding. */
        public void init(Context context, String deviceInfo) {
            mDeviceInfo = deviceInfo;
        }

        /** The VPN consent intent, or null when the app is already allowed. */
        public Intent prepare(Activity activity) {
            return VpnService.prepare(activity);
        }

        /** The one listener that receives the callbacks; a new one replaces the previous. */
        public void registerListener(VpnStateListener listener) {
            mListener = listener;
        }

        /** Starts bonding (restarting if running); the result arrives through the listener. */
        public synchronized void start(Context context) {
            stop();
            mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "bonding");
                thread.setDaemon(true);
                return thread;
            });
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            ScheduledExecutorService executor = mExecutor;
            executor.execute(() -> connect(cm, executor));
        }

        /** Stops bonding; no callbacks follow. */
        public synchronized void stop() {
            if (mExecutor != null) {
                mExecutor.shutdownNow();
                mExecutor = null;
            }
        }

        /** The display name of a path type (a ConnectivityManager.TYPE_* value), "" if unknown. */
        @SuppressWarnings("deprecation")
        public String getNetName(int type) {
            switch (type) {
                case ConnectivityManager.TYPE_WIFI:
                    return "WiFi";
                case ConnectivityManager.TYPE_MOBILE:
                    return "Cellular";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "Ethernet";
                default:
                    return "";
            }
        }

        @SuppressWarnings("deprecation")
        private void connect(ConnectivityManager cm, ScheduledExecutorService executor) {
            ArrayList<Integer> types = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            for (Network network : cm.getAllNetworks()) {
                NetworkInfo info = cm.getNetworkInfo(network);
                if (info != null && info.isConnected() && !getNetName(info.getType()).isEmpty()) {
                    types.add(info.getType());
                    names.add(getNetName(info.getType()));
                }
            }
            VpnStateListener listener = mListener;
            if (mDeviceInfo == null || types.isEmpty()) {
                if (listener != null) {
                    listener.onAccFail(names, mDeviceInfo == null ? ERROR_NOT_INITIALIZED : ERROR_NO_PATH);
                }
                return;
            }
            // There is no bonding server here to see the paths' WAN addresses.
            if (listener != null) {
                listener.onAccSuccess(names, null, 0);
            }
            long[] start = {uidRxBytes(), uidTxBytes()};
            long[] last = start.clone();
            executor.scheduleAtFixedRate(() -> {
                long rx = uidRxBytes();
                long tx = uidTxBytes();
                NetworkInfo active = cm.getActiveNetworkInfo();
                int activeType = active != null ? active.getType() : -1;
                ArrayList<PathDetail> paths = new ArrayList<>();
                for (int type : types) {
                    boolean carries = type == activeType;
                    paths.add(new PathDetail(type, carries ? rx - last[0] : 0, carries ? tx - last[1] : 0));
                }
                last[0] = rx;
                last[1] = tx;
                VpnStateListener current = mListener;
                if (current != null) {
                    current.onAccDataUpdate(rx - start[0], tx - start[1], paths);
                }
            }, 1, 1, TimeUnit.SECONDS);
        }

        private static long uidRxBytes() {
            return Math.max(0, TrafficStats.getUidRxBytes(Process.myUid()));
        }

        private static long uidTxBytes() {
            return Math.max(0, TrafficStats.getUidTxBytes(Process.myUid()));
        }
    }
}
