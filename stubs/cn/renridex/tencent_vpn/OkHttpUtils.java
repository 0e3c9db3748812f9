// Stand-in for the tencent_vpn module's device registration (a Kotlin module, not available):
// registers this device (its ANDROID_ID) for bonding under an organisation with the bonding
// service, whose stand-in answers on the config host (stubs/servers/bonding_server.py). The answer's
// data is the device info TencentVpnUtils.init takes. Written in Java in the shape Kotlin gives a
// companion object, so callers use OkHttpUtils.Companion.
package cn.renridex.tencent_vpn;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpUtils {
    public static final Companion Companion = new Companion();
    private static final String REGISTER_URL = "https://media.campus-stream.example/api/bonding/register";

    private OkHttpUtils() {
    }

    /** Called on a background thread. */
    public interface OnRegisterResultListener {
        void onSuccess(String res);

        void onFailed(String msg);
    }

    public static final class Companion {
        private final OkHttpClient client = new OkHttpClient();

        private Companion() {
        }

        public void request(Context context, String orgName, OnRegisterResultListener listener) {
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            FormBody body = new FormBody.Builder().add("orgName", orgName)
                    .add("deviceId", deviceId == null ? "" : deviceId).build();
            new Thread(() -> {
                try (Response response = client.newCall(new Request.Builder().url(REGISTER_URL).post(body).build()).execute()) {
                    JSONObject answer = new JSONObject(response.body().string());
                    if (answer.optBoolean("success")) {
                        listener.onSuccess(answer.getJSONObject("data").toString());
                    } else {
                        listener.onFailed(answer.optString("message"));
                    }
                } catch (Exception e) {
                    listener.onFailed(e.toString());
                }
            }, "bonding-register").start();
        }
    }
}
