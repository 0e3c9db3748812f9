// Tally socket client. The tally server lives beside the config server:
// wss://media.campus-stream.example/tally (a WebSocket of JSON text messages).
//   device -> server, on connect, on join(orgCode) and on changeCameraNo():
//     {"cmd":"join","data":{"org_code":"AB12CD34EF","auth_code":"123456","camera_no":2}}
//     (sent once org_code or auth_code is known; the server finds the org by org_code, else auth_code)
//   server -> device:
//     {"cmd":"join"}                          joined: the light shows preview
//     {"cmd":"switch","data":{"prgs":[1,2]}}  program cameras: program if camera_no is listed, else preview
//     {"cmd":"error"}                         the light shows the tally as disconnected
// When the socket drops the device shows {"cmd":"error"} itself and reconnects after 3 s.
package cn.renridex.streamer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.renridex.streamer.viewmodels.CommonViewModel;

import com.blankj.utilcode.util.SPStaticUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tally connection for the whole app. Its state is only touched on the main thread.
 */
public class SocketUtils {
    private static final String TAG = "SocketUtils";
    private static final String TALLY_URL = "wss://media.campus-stream.example/tally";
    private static final long RECONNECT_DELAY_MS = 3000;

    private static SocketUtils instance;

    /**
     * A pong that does not come back within the ping interval fails the socket, so a dead link
     * ends in onFailure and then a reconnect.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .build();
    /**
     * OkHttp calls the listener on its own thread. Every state change is posted here, which keeps
     * the fields on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CommonViewModel commonViewModel;
    private WebSocket webSocket;
    private boolean connected;
    private String orgCode = "";

    public static synchronized SocketUtils getInstance() {
        if (instance == null) {
            instance = new SocketUtils();
        }
        return instance;
    }

    /**
     * Messages go to the given view model from now on.
     */
    public void init(Context context, CommonViewModel commonViewModel) {
        this.commonViewModel = commonViewModel;
    }

    /**
     * Connects unless a connection is already open or opening.
     */
    public void startSocket() {
        // A non-null socket means one is open or opening. dropped() clears it, so the delayed call
        // after a drop really reconnects.
        if (webSocket != null) {
            return;
        }
        webSocket = client.newWebSocket(new Request.Builder().url(TALLY_URL).build(), new Listener());
    }

    public void join(String orgCode) {
        this.orgCode = orgCode == null ? "" : orgCode;
        announce();
    }

    public void changeCameraNo() {
        announce();
    }

    private void announce() {
        String authCode = SPStaticUtils.getString("auth_code", "");
        // Nothing is sent before onOpen sets connected, and onOpen announces then, so a join made
        // while connecting still reaches the server. The server needs at least one of the two
        // codes.
        if (!connected || (orgCode.isEmpty() && authCode.isEmpty())) {
            return;
        }
        // The view model already holds a new number while SPStaticUtils is written after it.
        Integer cameraNo = commonViewModel == null ? null : commonViewModel.getCameraNo().getValue();
        try {
            JSONObject data = new JSONObject()
                    .put("org_code", orgCode)
                    .put("auth_code", authCode)
                    .put("camera_no", cameraNo != null ? cameraNo : SPStaticUtils.getInt("camera_no", 0));
            // connected is true only while webSocket is the open socket, because both are cleared
            // together in dropped().
            webSocket.send(new JSONObject().put("cmd", "join").put("data", data).toString());
        } catch (JSONException e) {
            Log.e(TAG, "join: " + e.getMessage());
        }
    }

    private void setTally(JSONObject tally) {
        if (commonViewModel != null) {
            commonViewModel.setTally(tally);
        }
    }

    private void dropped(WebSocket socket) {
        // A socket that is no longer current, such as one reporting onClosing and then onFailure,
        // is ignored. One drop schedules only one reconnect and never clears a newer connection.
        if (socket != webSocket) {
            return;
        }
        webSocket = null;
        connected = false;
        try {
            // While reconnecting, the light shows the same disconnected state as a server error.
            setTally(new JSONObject().put("cmd", "error"));
        } catch (JSONException ignored) {
        }
        handler.postDelayed(this::startSocket, RECONNECT_DELAY_MS);
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(@NonNull WebSocket socket, @NonNull Response response) {
            handler.post(() -> {
                // An open that arrives after its socket was already dropped or replaced is
                // ignored.
                if (socket == webSocket) {
                    connected = true;
                    announce();
                }
            });
        }

        @Override
        public void onMessage(@NonNull WebSocket socket, @NonNull String text) {
            try {
                // Parsing happens on the socket thread. Only valid JSON is posted to the view
                // model; other text is logged and dropped.
                JSONObject tally = new JSONObject(text);
                handler.post(() -> setTally(tally));
            } catch (JSONException e) {
                Log.w(TAG, "not JSON: " + text);
            }
        }

        @Override
        public void onClosing(@NonNull WebSocket socket, int code, @NonNull String reason) {
            // Replies to the server's close with normal closure 1000 to finish the handshake.
            socket.close(1000, null);
            handler.post(() -> dropped(socket));
        }

        @Override
        public void onFailure(@NonNull WebSocket socket, @NonNull Throwable t, Response response) {
            Log.w(TAG, "tally socket failed: " + t.getMessage());
            // A failure can come without onClosing, so both paths go through dropped().
            handler.post(() -> dropped(socket));
        }
    }
}
