// Stand-in for the tencent_vpn module's device registration (a Kotlin module, not available):
// registers this device for bonding under an organisation. With no bonding server, registration
// is kept in memory: the answer is the device info TencentVpnUtils.init takes, a JSON object with
// the organisation name and this device's ANDROID_ID. Written in Java in the shape Kotlin gives a
// companion object, so callers use OkHttpUtils.Companion.
package cn.renridex.tencent_vpn;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class OkHttpUtils {
    public static final Companion Companion = new Companion();

    private OkHttpUtils() {
    }

    /** Called on a background thread. */
    public interface OnRegisterResultListener {
        void onSuccess(String res);

        void onFailed(String msg);
    }

    public static final class Companion {
        private Companion() {
        }

        public void request(Context context, String orgName, OnRegisterResultListener listener) {
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            new Thread(() -> {
                if (TextUtils.isEmpty(orgName)) {
                    listener.onFailed("No organisation name");
                    return;
                }
                try {
                    listener.onSuccess(new JSONObject()
                            .put("orgName", orgName)
                            .put("deviceId", deviceId)
                            .toString());
                } catch (JSONException e) {
                    listener.onFailed(e.getMessage());
                }
            }, "bonding-register").start();
        }
    }
}
