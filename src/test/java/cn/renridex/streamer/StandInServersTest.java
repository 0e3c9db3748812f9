package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.renridex.streamer.models.ResponseModel;
import cn.renridex.streamer.models.UrlModel;
import cn.renridex.streamer.upgrade.custom.CustomUpdateParser;
import cn.renridex.streamer.utils.HttpUtil;

import com.google.gson.Gson;
import com.xuexiang.xupdate.entity.UpdateEntity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stand-in servers' contract, from inside Robolectric with OkHttp, through the app's own host
 * names and the stand-in certificate: config by auth code, update check, tally join and switch.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServersTest {
    private static final String CONFIG = "https://" + StandInServers.CONFIG_HOST;

    @BeforeClass
    public static void startServers() throws Exception {
        StandInServers.get();
    }

    private static ResponseModel byAuthCode(String code) throws Exception {
        String json = new HttpUtil().post(CONFIG + "/api/org_code/urls",
                new FormBody.Builder().add("auth_code", code).add("source", "broadcaster").build());
        return new Gson().fromJson(json, ResponseModel.class);
    }

    @Test
    public void goodAuthCodeGetsTheOrgsUrls() throws Exception {
        ResponseModel answer = byAuthCode("123456");
        assertTrue(answer.isSuccess());
        assertEquals("Demo Campus", answer.getOrgName());
        assertEquals("123456", answer.getAuthCode());
        UrlModel first = answer.getData().get(0);
        assertEquals("srt://127.0.0.1:9001?streamid=c_1", first.getUrl());
        assertEquals("camera", first.getType());
        assertEquals("publish", first.getMode());
        assertEquals(1, first.getNumber());
        assertTrue(first.getActive());
        assertTrue(answer.getData().stream().anyMatch(u -> u.getMode().equals("request")));
    }

    @Test
    public void unknownOrMalformedAuthCodeFails() throws Exception {
        ResponseModel unknown = byAuthCode("999999");
        assertFalse(unknown.isSuccess());
        assertEquals("授权码无效", unknown.getMessage());
        assertEquals("授权码格式错误", byAuthCode("12ab").getMessage());
    }

    @Test
    public void olderVersionIsOfferedTheUpdate() throws Exception {
        OkHttpClient client = new OkHttpClient();
        String url = "https://" + StandInServers.UPDATE_HOST + "/app/update.backhaul/android?versionCode=";
        try (Response older = client.newCall(new Request.Builder().url(url + 100000010).build()).execute();
             Response same = client.newCall(new Request.Builder().url(url + 100000011).build()).execute()) {
            UpdateEntity offer = new CustomUpdateParser().parseJson(older.body().string());
            assertTrue(offer.isHasUpdate());
            assertEquals(100000011, offer.getVersionCode());
            assertEquals("2.1.3", offer.getVersionName());
            assertFalse(new CustomUpdateParser().parseJson(same.body().string()).isHasUpdate());
        }
    }

    @Test
    public void tallyJoinIsAnsweredAndSwitchRelayed() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket socket = new OkHttpClient().newWebSocket(
                new Request.Builder().url("wss://" + StandInServers.CONFIG_HOST + "/tally").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        received.add(text);
                    }
                });
        try {
            socket.send("{\"cmd\":\"join\",\"data\":{\"org_code\":\"\",\"auth_code\":\"345678\",\"camera_no\":2}}");
            assertEquals("join", new JSONObject(received.poll(10, TimeUnit.SECONDS)).getString("cmd"));

            assertEquals(1, StandInServers.director("switch", "RTMPCAMPUS02", 2, 3));
            JSONObject relayed = new JSONObject(received.poll(10, TimeUnit.SECONDS));
            assertEquals("switch", relayed.getString("cmd"));
            assertEquals("[2,3]", relayed.getJSONObject("data").getJSONArray("prgs").toString());

            socket.send("{\"cmd\":\"join\",\"data\":{\"org_code\":\"NOSUCHORG00\",\"camera_no\":2}}");
            assertEquals("error", new JSONObject(received.poll(10, TimeUnit.SECONDS)).getString("cmd"));
        } finally {
            StandInServers.director("switch", "RTMPCAMPUS02");
            socket.close(1000, null);
        }
    }
}
