/*
 * Fetches the stream configuration by org code on a background thread and rebuilds the ObjectBox
 * tables in one pass, with no separate observer step. Reply items are sorted by type and mode.
 * Each camera publish item becomes a numbered outgoing connection set inactive, and the first
 * dtalkback request item becomes the single active incoming connection. Both boxes are then posted
 * to LiveData, while server errors and exceptions go out as toasts through a ToastViewModel scoped
 * to the calling context.
 */
package cn.renridex.streamer.viewmodels;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.Connection_;
import cn.renridex.streamer.IncomingConnection;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;
import cn.renridex.streamer.models.ResponseModel;
import cn.renridex.streamer.models.UrlModel;
import cn.renridex.streamer.utils.HttpUtil;
import cn.renridex.streamer.utils.UrlUtil;

import com.blankj.utilcode.util.SPStaticUtils;
import com.google.gson.Gson;
import com.dorsara.libstream.Streamer;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class ConnectionViewModel_v1 extends ViewModel {
    public final MutableLiveData<Box<Connection>> connections = new MutableLiveData<>();
    public MutableLiveData<Box<IncomingConnection>> incomingConnections = new MutableLiveData<>(); // 用于存储当前连接

    public void initConnections(Context context) {
        System.out.println("initConnections");
        // The context must be a ViewModelStoreOwner, such as an activity, or the cast throws;
        // toasts reach whatever observes ToastViewModel in that same scope.
        ToastViewModel toastViewModel = new ViewModelProvider((ViewModelStoreOwner) context).get(ToastViewModel.class);
        // Read on the calling thread before the worker starts, so the request uses the code stored
        // at call time.
        String orgCode = SPStaticUtils.getString("org_code", "");
        System.out.println("org_code:"+orgCode);

        // A network failure, or a runtime error on an empty or incomplete answer, ends the thread
        // with a toast.
        new Thread(() -> {
            HttpUtil httpUtil = new HttpUtil();
            try {
                String url = "https://media.campus-stream.example/api/url/urls";

                String response = httpUtil.post(url, new FormBody.Builder()
                        .add("code", orgCode)
                        .add("type[]", "camera")
                        .add("type[]", "dtalkback")
                        .add("mode[]", "request")
                        .add("mode[]", "publish")
                        .build());
                System.out.println("response:");
                System.out.println(response);
                System.out.println("biaozhi 1");
                ResponseModel responseModel = new Gson().fromJson(response, ResponseModel.class);

                if (responseModel.isSuccess()) {
                    ArrayList<UrlModel> urlModels = responseModel.getData();
                    System.out.println(urlModels);
                    ArrayList<UrlModel> cameras = new ArrayList<>();
                    ArrayList<UrlModel> ctalkbacks = new ArrayList<>();
                    ArrayList<UrlModel> dtalkbacks_request = new ArrayList<>();
                    for(UrlModel item : urlModels) {
                        // Only camera and ctalkback publish items and dtalkback request items are
                        // kept, and anything else is dropped; a null type throws.
                        switch (item.getType()) {
                            case "camera":
                                if (item.getMode().equals("publish")) {
                                    cameras.add(item);
                                }
                                break;
                            case "ctalkback":
                                if (item.getMode().equals("publish")) {
                                    ctalkbacks.add(item);
                                }
                                break;
                            case "dtalkback":
                                if (item.getMode().equals("request")) {
                                    dtalkbacks_request.add(item);
                                }
                                break;
                        }
                    }

                    int defaultLatency = SPStaticUtils.getInt("latency");
                    List<Connection> connectionList = new ArrayList<Connection>();
                    Box<Connection> connectionBox = ObjectBox.get().boxFor(Connection.class);
                    // The connection box is cleared before rebuilding, so an empty camera list
                    // leaves it empty.
                    connectionBox.removeAll();
                    System.out.println("cameras.size:" + cameras.size());
                    System.out.println("ctalkbacks.size:" + ctalkbacks.size());
                    System.out.println("connectionBox.size:" + connectionBox.getAll().size());
                    for(int ii = 0; ii < cameras.size(); ii++) {
                        System.out.println("ii:" + ii+" "+cameras.get(ii).getUrl());
                        // Names follow position among camera publish items, so the second one
                        // becomes "2号机" whatever number the server gave; assigning the returned
                        // IncomingConnection here compiles only because it is a kind of
                        // Connection.
                        Connection connection = this.getConnection((ii + 1) + "号机", cameras.get(ii));
                        System.out.println("1.connection.url:" + connection.url);
                        // Id 0 tells ObjectBox to assign a new id on put.
                        connection.id = 0;
                        // Replaces the latency of 2000 that getConnection set for publish items
                        // with the saved default.
                        connection.latency = defaultLatency;
                        connection.active = false;
                        connectionBox.put(connection);
                        connectionList.add(connection);
                    }

                    this.connections.postValue(connectionBox);

                    // 对导播机的处理
                    Box<IncomingConnection> incomingConnectionBox = ObjectBox.get().boxFor(IncomingConnection.class);

                    // 添加导播机
                    if (dtalkbacks_request.size() > 0) {
                        incomingConnectionBox.removeAll();
                        System.out.println("incomingConnectionBox:" + incomingConnectionBox.count());
                        // Only the first request item is used; any others are ignored.
                        IncomingConnection incomingConnection = this.getConnection("导播机", dtalkbacks_request.get(0));
                        incomingConnection.latency = 1;
                        incomingConnection.buffering = 100;
                        // Unlike the camera connections, the director's connection starts active.
                        incomingConnection.active = true;
                        incomingConnectionBox.put(incomingConnection);
                    }

                    this.incomingConnections.postValue(incomingConnectionBox);

                } else {
                    // A reply marked unsuccessful shows the server's message and leaves both boxes
                    // as they were.
                    toastViewModel.message.postValue(responseModel.getMessage());

                }
            } catch (UnknownHostException e) {
                toastViewModel.message.postValue(context.getString(R.string.not_connected));
            } catch (IOException | RuntimeException e) {
                System.out.println("exception:" + e.getMessage());
                toastViewModel.message.postValue(e.getMessage());
            }
        }).start();
    }

    /**
     * A request item (the director's talkback) is audio only with latency 1 and buffering 100;
     * others get latency 2000 and audio plus video.
     */
    private IncomingConnection getConnection(String name, UrlModel urlModel) {
        IncomingConnection connection = new IncomingConnection();
        // UrlUtil leaves streamid null when the address has no "?streamid=" part, and that null is
        // copied into the connection.
        UrlUtil urlUtil = new UrlUtil(urlModel.getUrl());

        connection.name = name;
        connection.url = urlUtil.url;
        connection.active = false;
        // The remaining fields are fixed defaults applied to every connection built here.
        connection.auth = 0;
        if (urlModel.getMode().equals("request")) {
            connection.latency = 1;
            connection.mode = Streamer.MODE.AUDIO_ONLY.ordinal();
        } else {
            connection.latency = 2000;
            connection.mode = Streamer.MODE.AUDIO_VIDEO.ordinal();
        }
        connection.maxbw = 0;
        connection.username = null;
        connection.password = null;
        connection.passphrase = null;
        connection.pbkeylen = 16;
        connection.retransmitalgo = 0;
        connection.ristProfile = 1;
        connection.srtMode = 0;

        if (urlModel.getMode().equals("request")) {
            connection.buffering = 100;
            connection.streamid = urlUtil.streamid;
        } else {
            connection.streamid = urlUtil.streamid;
        }

        return connection;
    }

    /**
     * Returns every stored connection whose name matches, ignoring letter case, or an empty list
     * when none does.
     */
    private List<Connection> findConnectionByName(Box<Connection> connectionBox, String name) {
        // 使用查询构建器来找到所有符合条件的Connection
        return connectionBox
                .query()
                .equal(Connection_.name, name, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build()
                .find();
    }

    public void observe(Context context, CommonViewModel commonViewModel) {
    }
}
