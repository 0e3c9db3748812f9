/*
 * Runs a live-streaming activity around a Streamer. On resume it starts one-second statistics
 * updates and a battery display, and on pause it tears down the streamer, the timers and the
 * Bluetooth receiver. A broadcast click opens one connection per configured entry and an optional
 * local recording, and tracks each connection id in three maps kept in step. Streamer listener
 * callbacks update those maps. A failed connection is released and, unless authentication failed,
 * re-created later by a RetryRunnable. The broadcast ends through maybeStopBroadcast once no
 * connection, pending retry or recording is left.
 */
package cn.renridex.streamer;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.os.HandlerCompat;

import cn.renridex.streamer.conditioner.StreamConditionerBase;

import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * As a Streamer.Listener, its on...Changed methods receive connection, capture, record and
 * snapshot state changes, and they drive the maps and flags declared below.
 */
public abstract class MainActivityBase extends ActivityCommons implements Streamer.Listener {
    private final static String TAG = MainActivityBase.class.getSimpleName();
    protected Handler mHandler;
    protected float mScaleFactor;
    protected Streamer mStreamer, mVoiceStreamer;
    protected ScaleGestureDetector mScaleGestureDetector;
    protected StreamConditionerBase mConditioner;
    /**
     * The three maps share ids returned by Streamer.createConnection. createConnection adds an id
     * to mConnectionId and mConnectionStatistics, and the first state callback adds it to
     * mConnectionState. releaseConnection removes it from all three. The key set of mConnectionId
     * is what every "active connections" check uses.
     */
    private final Map<Integer, Connection> mConnectionId = new HashMap<>();
    private final Map<Integer, Streamer.CONNECTION_STATE> mConnectionState = new HashMap<>();
    private final Map<Integer, ConnectionStatistics> mConnectionStatistics = new HashMap<>();

    /**
     * Counts RetryRunnables posted but not yet run. It goes up when a retry is queued, down when
     * one runs during a broadcast, and is zeroed in releaseConnections. While it is above 0,
     * maybeStopBroadcast keeps the broadcast alive.
     */
    protected int mRetryPending;
    protected boolean mBroadcastOn;
    protected boolean mIsMuted;
    protected boolean mVoiceOn;
    private boolean mUseBluetooth;
    private boolean mIsRecordOn;
    protected AlertDialog mAlert;

    private Timer mUpdateStatisticsTimer;
    /**
     * Wall-clock milliseconds when createConnections succeeded; mUpdateStatistics subtracts it to
     * show elapsed time.
     */
    private long mBroadcastStartTime;
    /**
     * If not 0, re-start (split) record after defined interval in minutes
     */
    private int mRestartRecordInterval;

    /**
     * Both start as FAILED, so isStreamerReady reports false until the streamer reports STARTED
     * for each.
     */
    protected Streamer.CAPTURE_STATE mVideoCaptureState = Streamer.CAPTURE_STATE.FAILED;
    protected Streamer.CAPTURE_STATE mAudioCaptureState = Streamer.CAPTURE_STATE.FAILED;
    protected int mVoiceConnectionId = -1;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Timer threads post their work to this main-looper handler, so statistics, retries and
        // record checks run on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        mFormatter = new Formatter(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        binding.audioLevelMeter.setChannels(SettingsUtils.channelCount(this));
        binding.audioLevelMeter.setVisibility(SettingsUtils.showAudioMeter(this) ? View.VISIBLE : View.INVISIBLE);
        binding.previewAfl.setAspectRatio(-1.0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fires first after 1 s and then every second. The TimerTask runs on the Timer's own
        // thread, so it only posts mUpdateStatistics to the main handler.
        mUpdateStatisticsTimer = new Timer();
        mUpdateStatisticsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(mUpdateStatistics);
            }
        }, 1000, 1000);

        // Cached on each resume; onPause reads this same value so it stops SCO and unregisters the
        // receiver only when it was registered here.
        mUseBluetooth = SettingsUtils.useBluetooth(this);
        if (mUseBluetooth) {
            // Covers both SCO audio state updates and headset connection changes; the receiver
            // starts audio capture on either path.
            final IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            registerReceiver(mBluetoothScoStateReceiver, filter);
        }
        mVolumeKeysAction = SettingsUtils.volumeKeysAction(this);



        binding.audioLevelMeter.startAnimating();

        mBatteryTimer = new Timer("battery-timer");
        mBatteryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 在 UI 线程中执行所有 UI 相关操作
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 获取当前电池信息
                        ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                        // With a null receiver, registerReceiver returns the sticky
                        // ACTION_BATTERY_CHANGED intent without registering anything, so this is a
                        // one-shot read every 5 s.
                        batteryStatus = registerReceiver(null, ifilter);

                        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                        // The float cast avoids integer division. For example, level 45 with scale
                        // 50 gives 4500 / 50.0 = 90, shown as "90%".
                        float percent = level * 100 / (float) scale;

                        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

                        batteryBar.setProgress(level, isCharging);
                        batteryText.setText((int) percent + "%");

                    }
                });
            }
        }, 0, 5000); // 每5秒执行一次
    }

    @Override
    protected void onPause() {
        super.onPause();
        binding.audioLevelMeter.pauseAnimating();
        releaseQuickSettings();
        stopRespondingToTouchEvents();

        // Cancelling the Timer stops further posts, but a mUpdateStatistics already queued may
        // still run; its null-streamer check covers that.
        if (mUpdateStatisticsTimer != null) {
            mUpdateStatisticsTimer.cancel();
            mUpdateStatisticsTimer = null;
        }

        // Ends connections and recording before the conditioner reference is cleared.
        releaseStreamer();
        // Cleared only after releaseStreamer, because its releaseConnections still calls stop and
        // removeConnection on the conditioner.
        mConditioner = null;

        if (mUseBluetooth) {
            // Failures are swallowed, for example unregisterReceiver throwing
            // IllegalArgumentException for a receiver that is not registered.
            try {
                final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (am != null) {
                    am.stopBluetoothSco();
                }
                unregisterReceiver(mBluetoothScoStateReceiver);
            } catch (Exception ex) {
                // Ignore
            }
        }

        dismissDialog();
        dismissToast();

        if (mBatteryTimer != null) {
            mBatteryTimer.cancel();
            mBatteryTimer = null;
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Releases connections first, which also stops recording timers and the conditioner. Then it
     * stops the record and video capture and releases the streamer. Setting mStreamer to null
     * makes later callbacks and timer tasks return early on their null checks.
     */
    protected void releaseStreamer() {
        if (mStreamer == null) return;
        releaseConnections();
        mStreamer.stopRecord();
        mStreamer.stopVideoCapture();
        mStreamer.release();
        mStreamer = null;
    }

    /**
     * Ready means both audio and video capture report STARTED. Otherwise it shows a toast and
     * returns false: a Bluetooth hint when Bluetooth is on and audio is missing, a "please wait"
     * message in any other case.
     */
    protected boolean isStreamerReady() {
        if (mStreamer == null) return false;
        boolean capturing = isAudioCaptureStarted() && isVideoCaptureStarted();
        if (!capturing) {
            Log.d(TAG, "AudioCaptureState=" + mAudioCaptureState);
            Log.d(TAG, "VideoCaptureState=" + mVideoCaptureState);
            if (mUseBluetooth && !isAudioCaptureStarted()) {
                showToast(getString(R.string.no_bluetooth));
            } else {
                showToast(getString(R.string.please_wait));
            }
        }
        return capturing;
    }

    protected boolean isAudioCaptureStarted() {
        return mAudioCaptureState == Streamer.CAPTURE_STATE.STARTED;
    }

    protected boolean isVideoCaptureStarted() {
        return mVideoCaptureState == Streamer.CAPTURE_STATE.STARTED;
    }

    /**
     * When recording is off, at least one configured connection and network connectivity are
     * required; when recording is on, an empty list is accepted. It returns false when no
     * connection id was obtained and no recording started, so broadcastClick leaves mBroadcastOn
     * false.
     */
    protected boolean createConnections() {
        if (!isStreamerReady()) return false;
        final List<Connection> cl = SettingsUtils.connections();
        if (!SettingsUtils.record(this)) {
            if (cl.isEmpty()) {
                showToast(getString(R.string.no_uri));
                return false;
            }
            if (!SettingsUtils.isConnected(this)) {
                showToast(R.string.not_connected);
                return false;
            }
        }

        for (Connection c : cl) {
            createConnection(c);
        }

        // Assigned from the result because startRecord begins with stopRecord, which clears
        // mIsRecordOn.
        mIsRecordOn = startRecord();
        if (mConnectionId.isEmpty() && !mIsRecordOn) {
            return false;
        }
        mBroadcastStartTime = System.currentTimeMillis();
        displayStatiscics(true);
        // The conditioner is started only when at least one network connection exists; a
        // record-only broadcast does not start it.
        if ((!mConnectionId.isEmpty()) && (mConditioner != null)) {
            mConditioner.start(mStreamer);
        }

        return true;
    }

    /**
     * Picks a config type by URI scheme. An unsupported scheme or a URISyntaxException returns
     * silently with nothing tracked. An id of -1 from the streamer means creation failed; that
     * case only shows a toast and queues no retry.
     */
    protected void createConnection(final Connection c) {
        Uri uri = Uri.parse(c.url);
        String scheme = uri.getScheme();

        if (!SettingsUtils.UriResult.isSupported(scheme)) {
            return;
        }
        int connectionId;
        try {
            if (SettingsUtils.UriResult.isSrt(scheme)) {
                SrtConfig srtConfig = SettingsUtils.toSrtConfig(c);
                // An SRT maxbw from 1 to 10499 is reset to 0 with a warning. For example, 8000
                // becomes 0, while 0 or 10500 and above pass unchanged.
                if ((srtConfig.maxbw > 0) && (srtConfig.maxbw < 10500)) {
                    srtConfig.maxbw = 0;
                    showToast(R.string.low_maxbw_warning);
                }
                connectionId = mStreamer.createConnection(srtConfig);

            } else if (SettingsUtils.UriResult.isRist(scheme)) {
                connectionId = mStreamer.createConnection(SettingsUtils.toRistConfig(c));
            } else {
                if (SettingsUtils.UriResult.isRtmp(scheme)) {
                    // HEVC over RTMP only produces a warning; the connection is still created.
                    if ("video/hevc".equals(mStreamer.getVideoCodecType())) {
                        showToast(getString(R.string.hevc_over_rtmp_warning, c.name));
                    }
                }
                connectionId = mStreamer.createConnection(SettingsUtils.toConnectionConfig(c));
            }
        } catch (URISyntaxException ignored) {
            return;
        }

        if (connectionId != -1) {
            mConnectionId.put(connectionId, c);
            mConnectionStatistics.put(connectionId, new ConnectionStatistics());
            if (mConditioner != null) {
                mConditioner.addConnection(connectionId);
            }
        } else {
            showToast(getString(R.string.try_again_later, c.name));
        }
    }

    /**
     * Ends the broadcast by releasing every connection, dropping queued retries, resetting the
     * capture button and recording, unmuting and hiding the statistics. The keys are copied to an
     * array first because releaseConnection removes entries from mConnectionId, which would break
     * iteration over its live key set.
     */
    protected void releaseConnections() {
        // Cleared first, so a RetryRunnable that still runs sees no broadcast and does nothing.
        mBroadcastOn = false;
        final int keyCount = mConnectionId.size();
        final Integer keys[] = new Integer[keyCount];
        mConnectionId.keySet().toArray(keys);
        for (int i = 0; i < keyCount; ++i) {
            releaseConnection(keys[i]);
        }
        // Queued RetryRunnables are removed with the counter, so none of them can reconnect in a
        // later broadcast.
        mHandler.removeCallbacksAndMessages(RetryRunnable.class);
        mRetryPending = 0;

        binding.btnCapture.setBackgroundResource(R.drawable.button_white);
        binding.btnCapture.setImageResource(R.drawable.btn_capture_active);
        commonViewModel.isLiveOn.setValue(false);
        enableCameraButton(binding.cameraButton, true);

        stopRecord();
        if (mConditioner != null) {
            mConditioner.stop();
        }
        // Takes effect only while audio capture is started; otherwise mIsMuted keeps its current
        // value.
        mute(false);
        displayStatiscics(false);
        enableCameraButton(binding.cameraButton, true);
    }

    /**
     * With a null streamer or id -1, nothing is removed, but the status view update still runs.
     */
    protected void releaseConnection(int connectionId) {
        if ((mStreamer != null) && (connectionId != -1)) {
            mConnectionId.remove(connectionId);
            mConnectionState.remove(connectionId);
            mConnectionStatistics.remove(connectionId);
            mStreamer.releaseConnection(connectionId);
            if (mConditioner != null) {
                mConditioner.removeConnection(connectionId);
            }
        }
        updateConnectionInfo();
    }

    /**
     * Makes the first N status views visible, where N is the number of active connections, capped
     * by the shorter of the two view lists. Views beyond N are not touched here;
     * displayStatiscics(false) is what hides them.
     */
    protected void updateConnectionInfo() {
        final int activeConnectionsNumber = mConnectionId.size();
        final int textViewsNumber = Math.min(mConnectionName.size(), mConnectionStatus.size());
        for (int i = 0; i < textViewsNumber; ++i) {
            if (i < activeConnectionsNumber) {
                mConnectionStatus.get(i).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Enabling shows the timer at 00:00:00 and resets one name/status pair per active connection
     * to "connecting". Disabling clears and hides the first two pairs. If the count exceeds either
     * view list, for example 3 connections with 2 views, only the timer is updated.
     */
    protected void displayStatiscics(boolean enable) {
        final int visibility = enable ? View.VISIBLE : View.INVISIBLE;

        binding.broadcastTime.setText(enable ? "00:00:00" : "");
        binding.broadcastTime.setVisibility(visibility);

        final int activeConnectionsNumber = enable ? mConnectionId.size() : 2;
        if (activeConnectionsNumber > mConnectionName.size()) {
            return;
        }
        if (activeConnectionsNumber > mConnectionStatus.size()) {
            return;
        }

        for (int i = 0; i < activeConnectionsNumber; ++i) {
            TextView nameTextView = mConnectionName.get(i);
            nameTextView.setTextColor(Color.WHITE);
            nameTextView.setText("");
        }

        for (int i = 0; i < activeConnectionsNumber; ++i) {
            TextView statusTextView = mConnectionStatus.get(i);
            statusTextView.setTextColor(Color.WHITE);
            statusTextView.setText(enable ? getString(R.string.connecting) : "");
            statusTextView.setVisibility(visibility);
        }
    }


    @Override
    protected void broadcastClick() {
        if ( mStreamer== null) {
            return;
        }
        if (!mBroadcastOn) {
            if (createConnections()) {
                mBroadcastOn = true;
                enableCameraButton(binding.cameraButton, false);

                binding.btnCapture.setBackgroundResource(R.drawable.button_red);
                binding.btnCapture.setImageResource(R.drawable.btn_capture);
                commonViewModel.isLiveOn.setValue(true);
            }
        } else {
            releaseConnections();
        }
    }

    @Override
    public void flashClick(){
        // The torch is toggled only while video capture is STARTED.
        if (mStreamer != null && mVideoCaptureState == Streamer.CAPTURE_STATE.STARTED) {
            mStreamer.toggleTorch();
        }
    }

    @Override
    protected void muteClick(){
        mute(!mIsMuted);
    }

    /**
     * mIsMuted changes here only together with setSilence and the button, and only while audio
     * capture is started.
     */
    protected void mute(boolean on) {
        if (mStreamer == null) return;
        if (isAudioCaptureStarted()) {
            mIsMuted = on;
            mStreamer.setSilence(mIsMuted);

            updateMuteButton(mIsMuted);
        }
    }

    @Override
    public void onConnectionStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status, JSONObject info) {
        Log.d(TAG, "onConnectionStateChanged, connectionId=" + connectionId + ", state=" + state + ", status=" + status + ", info=" + info.toString());

        if (mStreamer == null) return;
        if (!mConnectionId.containsKey(connectionId)) {
            // ignore connections which are already released
            return;
        }
        // Stored before the switch; mUpdateStatistics samples traffic only for connections whose
        // stored state is RECORD.
        mConnectionState.put(connectionId, state);

        switch (state) {
            case INITIALIZED:
            case SETUP:
            case RECORD:
                break;

            case CONNECTED:
                // Reaching CONNECTED resets this connection's statistics through init.
                ConnectionStatistics cs = mConnectionStatistics.get(connectionId);
                if (cs != null) {
                    cs.init();
                }
                break;

            default:
                // any other state: release the connection and schedule a retry
                final Connection c = mConnectionId.get(connectionId);
                // The Connection is read before release because releaseConnection removes it from
                // the map, and the retry needs it.
                releaseConnection(connectionId);
                showToast(ErrorMessage.connectionErrorMsg(this, c, status, info));
                if (status != Streamer.STATUS.AUTH_FAIL) {
                    // The retry delay is 3 s when SettingsUtils reports connectivity, else 10 s.
                    // The RetryRunnable.class token lets releaseConnections remove every queued
                    // retry in one call. AUTH_FAIL is never retried.
                    int timeout = 10 * 1000;
                    if (SettingsUtils.isConnected(this)) {
                        timeout = 3 * 1000;
                    }
                    RetryRunnable r = new RetryRunnable(c);
                    HandlerCompat.postDelayed(mHandler, r, RetryRunnable.class, timeout);
                    ++mRetryPending;
                }
                // Called after the counter is raised, so a connection awaiting retry keeps the
                // broadcast alive. An AUTH_FAIL on the last connection with no recording ends it.
                maybeStopBroadcast();
                break;
        }
    }

    @Override
    public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        Log.d(TAG, "onVideoCaptureStateChanged, state=" + state);
        mVideoCaptureState = state;

        switch (state) {
            case STARTED:
                break;

            case STOPPED:
                break;

            default:
                // includes all fail states
                stopRespondingToTouchEvents();
                if (mStreamer != null) {
                    stopRecord();
                    mStreamer.stopVideoCapture();
                }
                showToast(getString(state == Streamer.CAPTURE_STATE.ENCODER_FAIL ? R.string.video_status_encoder_fail : R.string.video_status_fail));
                break;
        }
    }

    @Override
    public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        Log.d(TAG, "onAudioCaptureStateChanged, state=" + state);
        mAudioCaptureState = state;

        switch (state) {
            case STARTED:
                break;

            case STOPPED:
                break;

            default:
                // includes all fail states
                if (mStreamer != null) {
                    stopRecord();
                    mStreamer.stopAudioCapture();
                }
                showToast(getString(state == Streamer.CAPTURE_STATE.ENCODER_FAIL ? R.string.audio_status_encoder_fail : R.string.audio_status_fail));
                break;
        }
    }

    @Override
    public void onRecordStateChanged(Streamer.RECORD_STATE state, Uri uri, Streamer.SAVE_METHOD saveMethod) {
        Log.d(TAG, "onRecordStateChanged, state=" + state);
        binding.recIndicator.setVisibility(state == Streamer.RECORD_STATE.STARTED ? View.VISIBLE : View.INVISIBLE);

        switch (state) {
            case STARTED:
                // queue splitting record
                if (mRestartRecordInterval > 0) {
                    // Queued each time a record starts, at minutes × 60000 ms; for example, 15
                    // gives 900000 ms. stopRecord removes it.
                    mHandler.postDelayed(mSplitRecord, mRestartRecordInterval * 60000);
                }
                break;

            case STOPPED:
                onSaveFinished(uri, saveMethod);
                break;

            case FAILED:
                showToast(getString(R.string.err_record_failed));
                // Cleared so a record-only broadcast can end through maybeStopBroadcast.
                mIsRecordOn = false;
                maybeStopBroadcast();
                break;

            default:
                break;
        }
    }

    @Override
    public void onSnapshotStateChanged(Streamer.RECORD_STATE state, Uri uri, Streamer.SAVE_METHOD saveMethod) {
        if (state == Streamer.RECORD_STATE.STOPPED) {
            onSaveFinished(uri, saveMethod);
        }
    }

    /**
     * StorageUtils may return a path at once or report later through the callback. The callback
     * posts to the main looper and toasts only when its uri is non-null. The immediate path is
     * shown only when it is non-empty.
     */
    private void onSaveFinished(Uri uri, Streamer.SAVE_METHOD saveMethod) {
        String path = StorageUtils.onSaveFinished(this, uri, saveMethod, (p, u) -> {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (u != null) {
                    showToast(getString(R.string.saved_to, p));
                }
            });
        });

        if (path != null && !path.isEmpty()) {
            showToast(getString(R.string.saved_to, path));
        }
    }

    /**
     * ****************************************************************************************
     * ActivityCommons:
     */
    @Override
    public Handler getHandler() {
        return mHandler;
    }


    /**
     * Posted once a minute while recording. At a critical battery level it stops recording, and
     * the broadcast ends if no connection or retry remains.
     */
    private final Runnable mCheckBatteryLevel = () -> {
        if (SettingsUtils.isBatteryLevelCritical(MainActivityBase.this)) {
            stopRecord();
            maybeStopBroadcast();
        }
    };

    /**
     * If splitting fails, recording stops and the broadcast may end, as with the battery check.
     */
    private final Runnable mSplitRecord = () -> {
        if (mStreamer == null) return;
        if (!StorageUtils.splitRecord(MainActivityBase.this, mStreamer)) {
            stopRecord();
            maybeStopBroadcast();
        }
    };

    /**
     * Each second, it shows fps, then the elapsed time while any connection or recording is
     * active. It samples statistics for connections in RECORD state, then writes names and
     * bandwidth into view pairs in map iteration order.
     */
    protected final Runnable mUpdateStatistics = new Runnable() {
        public void run() {
            if (mStreamer == null) return; // may have been released by activity

            binding.fps.setText(mFormatter.fpsToString(mStreamer.getFps()));

            if (!mConnectionId.keySet().isEmpty() || mIsRecordOn) {
                // Integer division truncates to whole seconds; for example, 65400 ms elapsed gives
                // 65.
                long elapsedTime = (System.currentTimeMillis() - mBroadcastStartTime) / 1000;
                binding.broadcastTime.setText(mFormatter.timeToString(elapsedTime));
            }

            if (mConnectionId.keySet().isEmpty()) {
                // nothing to do
                return;
            }

            for (int id : mConnectionId.keySet()) {
                final Streamer.CONNECTION_STATE state = mConnectionState.get(id);
                if ((state != null) && (state == Streamer.CONNECTION_STATE.RECORD)) {
                    final ConnectionStatistics cs = mConnectionStatistics.get(id);
                    if (cs != null) {
                        cs.update(mStreamer, id);
                    }
                }
            }

            updateConnectionInfo();

            // The index advances only for connections that are shown, so names containing the
            // literal tested below are skipped without leaving an empty view pair. Status turns
            // yellow while data loss is increasing.
            int nameViewIdx = 0;
            for (int id : mConnectionId.keySet()) {
                String name = mConnectionId.get(id).name;
                if(name.contains("对讲")){
                    continue;
                }
                if (nameViewIdx < mConnectionName.size() && nameViewIdx < mConnectionStatus.size()) {
                    mConnectionName.get(nameViewIdx).setText(mConnectionId.get(id).name);
                    final ConnectionStatistics cs = mConnectionStatistics.get(id);
                    if (cs != null) {
                        final int statusColor = cs.isDataLossIncreasing() ? Color.YELLOW : Color.WHITE;
                        mConnectionStatus.get(nameViewIdx).setTextColor(statusColor);
                        mConnectionStatus.get(nameViewIdx).setText(mFormatter.bandwidthToString(cs.getBandwidth()));
                    }
                    ++nameViewIdx;
                }
            }
        }
    };

    /**
     * Registered in onResume only when Bluetooth is enabled. When SCO connects, capture starts
     * directly with the level-meter callback. When the headset profile connects, startAudioCapture
     * only requests SCO, so capture begins when the later SCO update arrives.
     */
    protected BroadcastReceiver mBluetoothScoStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                final int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED && mStreamer != null) {
                    showToast(getString(R.string.bluetooth_connected));
                    mStreamer.startAudioCapture(mAudioCallback);
                }
            }
            else {
                final int profile_state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                if (profile_state == BluetoothProfile.STATE_CONNECTED) {
                    startAudioCapture();
                }
            }
        }
    };

    /**
     * Takes one of three paths. With Bluetooth on, it requests SCO and leaves capture to the
     * receiver. Otherwise it captures with the meter callback when the meter is shown, and without
     * a callback when it is not.
     */
    protected void startAudioCapture() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (mStreamer == null || am == null) {
            // Cannot start audio capture
            return;
        }

        if (mUseBluetooth) {
            try {
                am.startBluetoothSco();
            } catch (Exception ignored) {
                // Ignore
            }
        } else if (SettingsUtils.showAudioMeter(this)) {
            mStreamer.startAudioCapture(mAudioCallback);
        }
        else {
            mStreamer.startAudioCapture();
        }
    }

    protected void startVideoCapture() {
        if (mStreamer == null) return;
        mStreamer.startVideoCapture();
    }

    /**
     * Passes each delivered PCM slice to the level meter; sourceId, sampleCount and channels are
     * not used.
     */
    protected Streamer.AudioCallback mAudioCallback = new Streamer.AudioCallback() {
        @Override
        public void onAudioDelivered(int sourceId, byte[] data, int sampleCount, int offset, int length, int channels) {
            binding.audioLevelMeter.putBuffer(data, offset, length);
        }
    };

    /**
     * Ignored while finishing; any previous dialog is dismissed first so one mAlert shows at a
     * time.
     */
    protected void showDialog(AlertDialog.Builder db) {
        if (!isFinishing()) {
            dismissDialog();
            mAlert = db.show();
        }
    }

    private void dismissDialog() {
        if (mAlert != null && mAlert.isShowing()) {
            mAlert.dismiss();
        }
    }

    /**
     * Re-creates one failed connection after a delay; it is posted with the RetryRunnable.class
     * token.
     */
    protected class RetryRunnable implements Runnable {

        private final Connection connection;

        public RetryRunnable(final Connection connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            // releaseConnections removes queued retries and resets mRetryPending to 0, so a retry
            // that runs belongs to the current broadcast.
            if (mBroadcastOn) {
                --mRetryPending;
                // If capture is not ready, the retry is dropped after isStreamerReady's toast.
                // Because the counter was already lowered, maybeStopBroadcast may then end the
                // broadcast.
                if (isStreamerReady()) {
                    createConnection(connection);
                }
                maybeStopBroadcast();
            }
        }

    }

    /**
     * Calls stopRecord first, so timers and split callbacks from an earlier record never pile up.
     * On success it reads the split interval and checks the battery every minute, starting one
     * minute in.
     */
    private boolean startRecord() {
        stopRecord();

        boolean result = StorageUtils.startRecord(this, mStreamer);
        if (result) {
            mRestartRecordInterval = SettingsUtils.recordIntervalMin(this);
            mCheckBatteryLevelTimer = new Timer();
            mCheckBatteryLevelTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(mCheckBatteryLevel);
                }
            }, 60 * 1000, 60 * 1000);
        }
        return result;
    }

    private Timer mCheckBatteryLevelTimer;
    /**
     * Cancels the battery timer and removes any queued check or split runnable, so none fires
     * after recording ends. The streamer is told to stop only if it still exists.
     */
    private void stopRecord() {
        mIsRecordOn = false;
        if (mCheckBatteryLevelTimer != null) {
            mCheckBatteryLevelTimer.cancel();
            mCheckBatteryLevelTimer = null;
        }
        mHandler.removeCallbacks(mCheckBatteryLevel);
        mHandler.removeCallbacks(mSplitRecord);

        mRestartRecordInterval = 0;
        binding.recIndicator.setVisibility(View.INVISIBLE);
        if (mStreamer != null) {
            mStreamer.stopRecord();
        }
    }

    private void maybeStopBroadcast() {
        // stop broadcast if there is no connections and no pending retry, and  record is off
        if (mConnectionId.isEmpty() && mRetryPending == 0 && !mIsRecordOn) {
            releaseConnections();
        }
    }

    /**
     * Set by a first back press and cleared 2 s later by a posted task.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // A first press shows a hint and consumes the event; a second press within 2000 ms goes to
        // the default back handling.
        if (!doubleBackToExitPressedOnce && !isFinishing()) {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.press_again_to_quit , Toast.LENGTH_SHORT).show();

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                doubleBackToExitPressedOnce = false;

            }, 2000);
            return;
        }
        super.onBackPressed();
    }

    protected void onVoiceClick() {
        System.out.println("onVoiceClick");
    }

    /**
     * Empty hook, called from onPause and on video capture failure; subclasses may override it.
     */
    protected void stopRespondingToTouchEvents() {

    }

}
