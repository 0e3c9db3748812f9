/*
 * Fetches this device's stream configuration from the server on a background thread and rebuilds
 * the ObjectBox connection tables from it on the main thread. initConnectionsV2 posts the parsed
 * ResponseModel into responseModel. The observer set up by observe turns each publish item into a
 * Connection and each request item into an IncomingConnection, then posts both boxes and updates
 * the org name and auth code. observe therefore has to run first: it attaches that observer and
 * stores the context whose string the not-connected toast needs.
 */
package cn.renridex.streamer.viewmodels;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.IncomingConnection;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;
import cn.renridex.streamer.SocketUtils;
import cn.renridex.streamer.models.ResponseModel;
import cn.renridex.streamer.models.UrlModel;
import cn.renridex.streamer.utils.HttpUtil;

import com.blankj.utilcode.util.SPStaticUtils;
import com.google.gson.Gson;

import io.objectbox.Box;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import okhttp3.FormBody;

public class ConnectionViewModel extends ViewModel {
    private static final String TAG = "ConnectionViewModel";
    public final MutableLiveData<Box<Connection>> connections = new MutableLiveData<>();
    public final MutableLiveData<Box<IncomingConnection>> incomingConnections = new MutableLiveData<>();
    public final MutableLiveData<ResponseModel> responseModel = new MutableLiveData<>();

    /**
     * Application context, set in observe, so the ViewModel does not hold on to the activity
     * passed there.
     */
    private Context context;

    /**
     * Must run on the main thread with a context that is a LifecycleOwner, or the cast fails. Each
     * successful response wipes both boxes before rebuilding them; an error response keeps them.
     */
    public void observe(Context context, CommonViewModel commonViewModel) {
        this.context = context.getApplicationContext();
        System.out.println("ConnectionViewModel.observe ");
        System.out.println(commonViewModel);

        this.responseModel.observe((LifecycleOwner) context, responseModel -> {
            System.out.println("responseModel.observe");
            Box<Connection> connectionBox = ObjectBox.get().boxFor(Connection.class);
            Box<IncomingConnection> incomingConnectionBox = ObjectBox.get().boxFor(IncomingConnection.class);
            if (responseModel.isSuccess()) {
                connectionBox.removeAll();
                incomingConnectionBox.removeAll();
                ArrayList<UrlModel> urlModels = responseModel.getData();
                System.out.println(urlModels);
                // 默认延迟
                int defaultLatency = SPStaticUtils.getInt("latency");
                String streamid = "";
                String url = "";
                // 摄像头序号
                int cameraNo = commonViewModel.getCameraNo().getValue();

                for(UrlModel item : urlModels) {
                    System.out.println(item.getUrl());
                    System.out.println(item.getActive());

                    // For "a?streamid=b" this gives url "a" and streamid "b"; the -1 limit keeps
                    // an empty trailing part, so "a?streamid=" gives streamid "" instead of
                    // parts[1] throwing.
                    if(item.getUrl().contains("?streamid=")) {
                        String[] parts = item.getUrl().split("\\?streamid=", -1);
                        url = parts[0];
                        streamid = parts[1];
                    } else {
                        url = item.getUrl();
                        // Reset so that an item without a stream id does not inherit the one from
                        // the previous item.
                        streamid = "";
                    }
                    // Items whose mode is neither publish nor request are skipped; a null mode
                    // throws inside the observer.
                    switch (item.getMode()) {
                        case "publish":
                            Connection connection = new Connection();
                            // The display name is the server's number followed by the "号机" suffix,
                            // so number 3 gives "3号机".
                            connection.name = item.getNumber() + "号机";
                            connection.url = url;
                            connection.streamid = streamid;
                            connection.latency = defaultLatency;
                            connection.active = item.getActive();
                            connectionBox.put(connection);

                            break;
                        case "request":
                            IncomingConnection incomingConnection = new IncomingConnection();
                            incomingConnection.name = item.getNumber() + "号机";
                            incomingConnection.url = url;
                            incomingConnection.streamid = streamid;
                            incomingConnection.active = item.getActive();
                            incomingConnectionBox.put(incomingConnection);

                            break;
                    }
                }

                // The boxes themselves are posted, so observers read their current contents rather
                // than a copy.
                this.connections.postValue(connectionBox);
                this.incomingConnections.postValue(incomingConnectionBox);
                commonViewModel.setOrgName(responseModel.getOrgName());
                // Joins the tally of the org the server paired this device with.
                SocketUtils.getInstance().changeCameraNo();
                // Stored so that later calls with auth_type 2 can send it as auth_code.
                SPStaticUtils.put("auth_code", responseModel.getAuthCode());
            } else {
                Log.e(TAG, "response::" + responseModel.getMessage());
                commonViewModel.setToastMessage(responseModel.getMessage());

            }

        });

    }

    public void initConnectionsV2(CommonViewModel commonViewModel) {
        System.out.println("initConnections ");

        // The HTTP call runs off the main thread; the result reaches the observer through
        // postValue.
        new Thread(() -> {
            HttpUtil httpUtil = new HttpUtil();
            try {
                String response;
                // auth_type 1: 机构代码, 2: 授权码
                int auth_type = SPStaticUtils.getInt("auth_type");
                System.out.println("auth_type::" + auth_type);
                if (auth_type == 1) {
                    String orgCode = SPStaticUtils.getString("org_code", "");
                    System.out.println("auth_type.0:" + orgCode);
                    // 通过机构代码获取配置
                    String url = "https://media.campus-stream.example/api/url/urls";
                    // Asks for camera and dtalkback entries in both request and publish modes,
                    // keyed by the stored org code.
                    response = httpUtil.post(url, new FormBody.Builder()
                            .add("code", orgCode)
                            .add("type[]", "camera")
                            .add("type[]", "dtalkback")
                            .add("mode[]", "request")
                            .add("mode[]", "publish")
                            .build());
                } else if (auth_type == 2) {
                    String authCode = SPStaticUtils.getString("auth_code", "");
                    System.out.println("auth_type.1:" + authCode);
                    // 通过授权码获取配置
                    String url = "https://media.campus-stream.example/api/org_code/urls";
                    // Sends the saved auth code and identifies the caller as a broadcaster.
                    response = httpUtil.post(url, new FormBody.Builder()
                            .add("auth_code", authCode)
                            .add("source", "broadcaster")
                            .build());
                } else {
                    throw new Exception("参数错误"); // 参数错误
                }

                System.out.println("response:");
                System.out.println(response);
                // If the body is empty, Gson returns null and nothing is posted.
                ResponseModel responseModel = new Gson().fromJson(response, ResponseModel.class);

                if (responseModel != null) {
                    this.responseModel.postValue(responseModel);
                }
            } catch (UnknownHostException e) {
                commonViewModel.setToastMessage(this.context.getString(R.string.not_connected));
            } catch (IOException e) {
                Log.e(TAG, "exception:" + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "exception:" + e.getMessage());
            }
        }).start();
    }
}
