/*
 * Plays the audio of the first active incoming connection stored in ObjectBox and mirrors its
 * state in an optional status text and image. newInstance reads the entity and start builds the
 * player and transport configs from it. createPlayer then opens a stream and keeps its id in
 * mConnectionId. getHandler gives the library a main-looper Handler, which also posts retries. On
 * a disconnect or a failure, the listener callbacks mark the status offline, free the player and,
 * for some statuses, run createPlayer again after three seconds, reusing the configs from start.
 */
package cn.renridex.streamer;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsara.libsldp.PlayerConfig;
import com.dorsara.libsldp.SldpConfig;
import com.dorsara.libsldp.SldpPlayer;
import com.dorsara.libsldp.SrtConfig;

import inet.ipaddr.HostName;
import inet.ipaddr.IPAddress;

import io.objectbox.Box;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONObject;

public class AudioStreamPlayer implements SldpPlayer.PlayerListener{
    private static final String TAG = "TalkbackPlayer";
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PlayerConfig mPlayerConfig;
    private SldpConfig mSldpConfig;
    private SrtConfig mSrtConfig;

    /**
     * Delay in milliseconds between a drop and the next createPlayer attempt.
     */
    private final int RETRY_INTERVAL = 3000;
    private SldpPlayer mPlayer;
    private String mUri;

    /**
     * -1 means no stream is open. releasePlayer resets the id to -1, and the callbacks use it to
     * ignore events that arrive after release.
     */
    private int mConnectionId = -1;

    /**
     * The last status resources are kept so that a view attached later shows the current state at
     * once.
     */
    private int mStatusTextResId = R.string.talkback_offline;
    private int mStatusImageResId = R.drawable.talkback_offline;

    private TextView mIndicator;
    private ImageView mTalback;

    /**
     * Returns null when the box is empty, no entity is active, the URL fails to parse, or
     * ObjectBox cannot link its native library, so callers must check the result. find(0,1) limits
     * the query to at most one active entity.
     */
    public static AudioStreamPlayer newInstance(View indicator, View talkback) {
        try {
            Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
            if (box.count() > 0) {
                List<IncomingConnection> list = box.query().equal(IncomingConnection_.active, true).build().find(0,1);
                if (!list.isEmpty()){
                    AudioStreamPlayer player = new AudioStreamPlayer();
                    player.start(list.get(0));
                    player.setIndicator(indicator, talkback);
                    return player;
                }
            }
        } catch (URISyntaxException | LinkageError e) {
            // a bad URL, or no store without ObjectBox's native library
        }

        return null;
    }

    /**
     * A non-TextView indicator detaches the text view. Any non-null talkback view is cast to
     * ImageView, so a view of another type throws ClassCastException.
     */
    public void setIndicator(View view, View talback) {
        if (view instanceof TextView) {
            mIndicator = (TextView) view;
            mIndicator.setText(mStatusTextResId);
        } else {
            mIndicator = null;
        }

        if (talback != null ){
            mTalback = (ImageView) talback;
            mTalback.setImageResource(mStatusImageResId);
        }else {
            mTalback = null;
        }
    }

    /**
     * Unlike the two-view overload, this one also changes visibility: the new view is shown, and
     * the old view is hidden when it is detached.
     */
    public void setIndicator(View view) {
        if (view instanceof TextView) {
            mIndicator = (TextView) view;
            mIndicator.setText(mStatusTextResId);
            mIndicator.setVisibility(View.VISIBLE);
        } else {
            if (mIndicator != null) {
                mIndicator.setVisibility(View.INVISIBLE);
            }
            mIndicator = null;
        }
    }

    private void setStatusText(int textResId) {
        mStatusTextResId = textResId;
        if (mIndicator != null) {
            mIndicator.setText(textResId);
        }
    }
    private void setStatusImage(int imageResId) {
        mStatusImageResId = imageResId;
        System.out.println(imageResId);
        System.out.println("drawable - 111");
        System.out.println(mTalback);
        if (mTalback != null) {
            System.out.println("drawable - 222");
            mTalback.setImageResource(mStatusImageResId);
        }
    }

    /**
     * Order matters: the views detach first so later status changes touch no view, pending retries
     * are removed so none of them recreates the player, and only then is the stream freed.
     */
    public void release() {
        setIndicator(null, null);
        mHandler.removeCallbacksAndMessages(null);
        releasePlayer();
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            // The stream is released by id before the player itself, and resetting the id makes
            // late callbacks for it be ignored.
            if (mConnectionId != -1) {
                mPlayer.releaseConnection(mConnectionId);
                mConnectionId = -1;
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void start(IncomingConnection connection) throws URISyntaxException {


        mPlayerConfig = new PlayerConfig();
        mPlayerConfig.bufferingMs = connection.buffering;
        mPlayerConfig.mode = SldpPlayer.MODE.AUDIO_ONLY;
        mPlayerConfig.disableMediaSyncApi = true;

        mPlayerConfig.thresholdMs = 30 * 1000;

        // init player transport settings
        mUri = connection.url;
        URI uri = new URI(mUri);
        // SRT URIs get a config built from the entity's SRT fields, and SLDP URIs get a config
        // holding the URI. Any other scheme leaves both configs null, so createPlayer passes the
        // raw URI string instead.
        if (SettingsUtils.UriResult.isSrt(uri.getScheme())) {
            mSrtConfig = new SrtConfig();
            // A host that parses as IPv6 is passed in fully expanded form, while other hosts keep
            // uri.getHost() as written. uri.getPort() is -1 when the URI names no port.
            IPAddress ipAddress = new HostName(uri.getHost()).asAddress();
            mSrtConfig.host = (ipAddress != null && ipAddress.isIPv6()) ? ipAddress.toFullString() : uri.getHost();
            mSrtConfig.port = uri.getPort();
            mSrtConfig.connectMode = connection.srtMode;
            mSrtConfig.latency = connection.latency;
            mSrtConfig.pbkeylen = connection.pbkeylen;
            mSrtConfig.passphrase = connection.passphrase;
            mSrtConfig.maxbw = connection.maxbw;
            mSrtConfig.streamid = connection.streamid;
        } else if (SettingsUtils.UriResult.isSldp(uri.getScheme())) {
            mSldpConfig = new SldpConfig();
            mSldpConfig.uri = mUri;
        }

        createPlayer();
    }

    /**
     * Each call replaces mPlayer, so the previous player must already be released, as both retry
     * paths do before posting. The call relies on start having built the configs.
     */
    private void createPlayer() {

        mPlayer = new SldpPlayer();
        mPlayer.setListener(this);

        if (mSrtConfig != null) {
            mConnectionId = mPlayer.createStream(mPlayerConfig, mSrtConfig);
        } else if (mSldpConfig != null) {
            mConnectionId = mPlayer.createStream(mPlayerConfig, mSldpConfig);
        } else {
            mConnectionId = mPlayer.createStream(mPlayerConfig, mUri);
        }
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onConnectionStateChanged(int connectionId, SldpPlayer.CONNECTION_STATE connectionState, SldpPlayer.STATUS status, JSONObject info) {
        // Events for another stream id, or for a stream that has already been released, are
        // dropped.
        if (mConnectionId != connectionId) {
            return;
        }

        if (connectionState == SldpPlayer.CONNECTION_STATE.DISCONNECTED) {
            setStatusText(R.string.talkback_offline);
            setStatusImage(R.drawable.talkback_offline);
            releasePlayer();

            // AUTH_FAIL and HANDSHAKE_FAIL end reconnecting for this instance. Every other
            // disconnect status schedules a new player.
            if ((status != SldpPlayer.STATUS.AUTH_FAIL) && (status != SldpPlayer.STATUS.HANDSHAKE_FAIL)) {
                mHandler.postDelayed(this::createPlayer, RETRY_INTERVAL);
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE playbackState, SldpPlayer.STATUS status, String description) {
        // This callback carries no stream id, so the only filter is whether a stream is open.
        if (mConnectionId == -1) {
            return;
        }

        if (playbackState == SldpPlayer.PLAYBACK_STATE.FAILED) {
            setStatusText(R.string.talkback_offline);
            setStatusImage(R.drawable.talkback_offline);
            releasePlayer();

            // A failed playback retries only when the status is NO_DATA. Any other failure leaves
            // the player released for good.
            if (status == SldpPlayer.STATUS.NO_DATA) {
                mHandler.postDelayed(this::createPlayer, RETRY_INTERVAL);
            }
        } else if (playbackState == SldpPlayer.PLAYBACK_STATE.PLAYING) {
            setStatusText(R.string.talkback_online);
            setStatusImage(R.drawable.talkback_online);
            System.out.println("21111");
        }

    }

    @Override
    public void onIcyMeta(int connectionId, byte[] data) {

    }

    @Override
    public void onRtmpMeta(int connectionId, JSONObject metaData) {

    }

}
