/*
 * Runs a foreground Android service that owns one StreamerGL capture session and broadcasts it to
 * the destinations configured in settings, optionally recording to a file as well. A client
 * attaches with a preview surface, which creates the streamer or resumes its preview. Broadcast
 * start opens one library connection per configured destination. Per-connection state, statistics
 * and errors are kept in maps keyed by connection id or name, and are updated from the
 * Streamer.Listener callbacks. Failed connections are retried after a delay. A one-second timer
 * posts to the main handler, which feeds statistics to the attached Listener or to the ongoing
 * notification, and releases the streamer once the service has sat idle past a timeout. The
 * notification's buttons send intents back to onStartCommand.
 */
package cn.renridex.streamer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.os.HandlerCompat;

import cn.renridex.streamer.cameramanager.CameraInfo;
import cn.renridex.streamer.cameramanager.CameraListUtils;
import cn.renridex.streamer.cameramanager.CameraManager;
import cn.renridex.streamer.conditioner.StreamConditionerBase;
import cn.renridex.streamer.overlay.OverlayManager;
import cn.renridex.streamer.preference.SettingsActivity;
import cn.renridex.streamer.ui.LensSettings;
import cn.renridex.streamer.ui.LensSettingsHolder;

import com.dorsara.libstream.AudioConfig;
import com.dorsara.libstream.ConnectionConfig;
import com.dorsara.libstream.FocusMode;
import com.dorsara.libstream.RistConfig;
import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.libstream.StreamerGLBuilder;
import com.dorsara.libstream.VideoConfig;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements Streamer.Listener to receive capture, connection, record and snapshot state from the
 * library. It also implements SensorEventListener to follow device rotation, but only while no
 * client is attached, because the sensor is registered in detach and unregistered in attach and
 * releaseStreamer.
 */
public class StreamerService extends Service implements Streamer.Listener, SensorEventListener {

    private static final String TAG = "StreamerService";
    private static final String CHANNEL_ID = "cn.renridex.streamer.channel.foreground_service";
    /**
     * One id is used for startForeground and for every later notify call, so each update replaces
     * the same ongoing notification instead of adding a new one.
     */
    private static final int NOTIFY_ID = 101;
    /**
     * Each action string is set on a service intent built in onCreate and matched again in
     * onStartCommand when the user taps the matching notification button.
     */
    private static final String STOP_BROADCAST_ACTION_ID = "cn.renridex.streamer.action.stop_broadcast";
    private static final String MUTE_ACTION_ID = "cn.renridex.streamer.action.mute";
    private static final String PAUSE_ACTION_ID = "cn.renridex.streamer.action.pause";
    private static final String EXIT_ACTION_ID = "cn.renridex.streamer.action.exit";
    /**
     * Used both as the first delay and as the repeat period of the statistics timer scheduled in
     * createStreamer.
     */
    private static final int STATISTICS_TIMEOUT = 1000; // [ms]

    /**
     * Lets a client in the same process that binds with bindService get a direct reference to this
     * service and call its public methods.
     */
    class LocalBinder extends Binder {
        StreamerService getService() {
            return StreamerService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Timer tasks in this class only post to this handler, so statistics, battery checks, retries,
     * focus and record splitting all run on the main thread. releaseStreamer clears every callback
     * queued here with removeCallbacksAndMessages(null).
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private StreamerGL mStreamer;

    /**
     * Set by stop() and by the EXIT action, and cleared by startForeground(). While it is set,
     * detach does not register the rotation sensor.
     */
    private boolean mExiting; // Set when exiting application

    /**
     * Maps ids returned by mStreamer.createConnection to the Connection settings they came from.
     * An id is present only while its library connection exists, and these keys drive the loops
     * that build the client statistics and the notification text.
     */
    private final Map<Integer, Connection> mConnectionId = new HashMap<>();
    /**
     * Keyed by connection name rather than id. A failed connection's id is removed at once, but
     * its error must survive until a retry of the same name carries traffic in RECORD state (see
     * buildNotificationContent).
     */
    private final Map<String, String> mConnectionErrors = new HashMap<>();
    /**
     * Holds the last state reported for each live id. Ids that have no entry yet are skipped when
     * statistics and notification text are built.
     */
    private final Map<Integer, Streamer.CONNECTION_STATE> mConnectionState = new HashMap<>();
    private final Map<Integer, ConnectionStatistics> mConnectionStatistics = new HashMap<>();
    /**
     * The default of 60 s is replaced in createStreamer by SettingsUtils.idleTimeoutMillis.
     */
    private long mIdleTimeout = 60000;
    /**
     * A value of zero means no idle period is running. mUpdateStatistics sets it on the first idle
     * tick and resets it whenever a client is attached or something is live.
     */
    private long mIdleStartTime;
    /**
     * User-level on/off flag, set by startBroadcast and cleared by stopBroadcast and
     * releaseStreamer. It is distinct from isBroadcastOn(), which is derived from live
     * connections, pending retries and recording.
     */
    protected boolean mBroadcastOn;
    private boolean mIsRecordOn; // Record is ON
    /**
     * String resource shown while recording is the only output. maybeStopBroadcast switches it to
     * recording_to_file once every connection is gone, and stopRecord resets it.
     */
    private int mRecOnlyWarning = R.string.recording_to_file_initial;
    /**
     * Counts RetryRunnables that are queued but have not run yet. Each run decrements it, and
     * releaseConnections zeroes it after removing the queued runnables.
     */
    private int mRetryPending;
    private Listener mListener;
    /**
     * Holds the listener saved by detach, so onDestroy can still tell the last client that the
     * service is gone.
     */
    private Listener mPostmortalListener;
    /**
     * Built once in onCreate. Their titles are changed in place to show the current state, and
     * setNotificationText and createStreamer re-add them to the builder.
     */
    NotificationCompat.Action mStopAction, mMuteAction, mPauseAction, mExitAction;
    private NotificationManagerCompat mNotificationManager;
    private Bitmap mErrorIcon;
    /**
     * Both capture states start as FAILED and are set back to FAILED in releaseStreamer, so
     * isStreamerReady stays false until the library reports STARTED again.
     */
    private Streamer.CAPTURE_STATE mVideoCaptureState = Streamer.CAPTURE_STATE.FAILED;
    private Streamer.CAPTURE_STATE mAudioCaptureState = Streamer.CAPTURE_STATE.FAILED;
    private Formatter mFormatter;
    private OverlayManager mOverlayManager;
    /**
     * Read from settings in createStreamer. When it is true, no camera or video config is set up
     * and connections, recording and the session itself are audio-only.
     */
    private boolean mRadioMode; // Don't use video
    private AudioStreamPlayer mTalkbackPlayer;
    private boolean mIsMuted;
    private boolean mUseBluetooth;
    /**
     * Together with mLockOrientation, this freezes the video orientation during a broadcast:
     * setRotation stops changing it only when both flags are on and isBroadcastOn() is true.
     */
    protected boolean mLiveRotation; // Rotate video orientation on the fly
    private boolean mLockOrientation; // Lock orientation when recording or broadcasting
    private int mOrientation = 0;
    private SensorManager mSensorManager;
    /**
     * Sensor events closer together than 100 ms are dropped in onSensorChanged.
     */
    private final long ORIENTATION_CHECK_PERIOD_NS = 100 * 1000000; // [ns]
    /**
     * A new rotation is applied no sooner than 500 ms after the last applied change.
     */
    private final long ORIENTATION_CHANGE_PERIOD_NS = 500 * 1000000; // [ns]
    private boolean mUseCamera2;
    private List<CameraInfo> mCameraList;
    private List<Float> mZoomSteps;
    private boolean mCanFlip;
    /**
     * Holds the last orientation actually pushed to the video. It keeps the old value while the
     * orientation is locked during a broadcast.
     */
    private int mLockedOrientation = StreamerGL.ORIENTATIONS.PORTRAIT;
    /**
     * Holds the device's natural orientation, derived in createStreamer from the display rotation
     * and video orientation the first client reported. setRotation(int) uses it to turn a bare
     * rotation into an orientation.
     */
    private int mNormalOrientation = StreamerGL.ORIENTATIONS.PORTRAIT;

    private StreamConditionerBase mConditioner;

    /**
     * Retry delay when SettingsUtils.isConnected reports a network connection; RETRY_DELAY (10 s)
     * is used otherwise.
     */
    private final static int RETRY_DELAY_HIGH_PRIORITY = 3000;
    private final static int RETRY_DELAY = 10000;

    /**
     * Holds the current zoom factor, clamped to [1, max zoom] and rounded to 0.01 by zoom(float).
     * flip refreshes it from the new camera.
     */
    protected float mScaleFactor;
    protected Streamer.AudioCallback mAudioCallback;
    private String mActiveCameraId;
    private String mActivePhysicalCameraId;
    /**
     * Holds the camera that was active before a pause switched away from it with flip(null, null).
     * cancelPause flips back to it and clears it.
     */
    private String mPausedCameraId;
    /**
     * A value of zero disables periodic splitting or restarting of the recording. stopRecord
     * resets it before stopping the library recorder.
     */
    private int mRestartRecordInterval; // min
    private Timer mCheckBatteryLevelTimer;

    private Timer mUpdateStatisticsTimer;
    /**
     * While set, startBroadcast refuses to start and reports notification_setup_cant_start.
     */
    private boolean mSetupMode;

    /**
     * Holds the camera capture size (before any vertical swap), passed to the client in
     * updateCameraInfo.
     */
    private Streamer.Size mGridSize;
    private int mRotation = 0;

    /**
     * Recreates one failed connection after a delay. It is posted with the token
     * RetryRunnable.class, so releaseConnections can drop all queued retries with a single
     * removeCallbacksAndMessages call.
     */
    private class RetryRunnable implements Runnable {
        private final Connection connection;

        RetryRunnable(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            // releaseConnections removes queued retries and resets mRetryPending to 0, so a retry
            // that runs belongs to the current broadcast; the counter is decremented before
            // maybeStopBroadcast so the finished retry no longer keeps the broadcast alive.
            if (mBroadcastOn && mRetryPending > 0) {
                --mRetryPending;
                // If the streamer is not ready (for example capture restarted), the retry is used
                // up without reconnecting, and maybeStopBroadcast may then end the broadcast.
                if (isStreamerReady())
                    createConnection(connection);
                maybeStopBroadcast();
            }
        }
    }

    private final FocusMode mFocusMode = new FocusMode();
    /**
     * Used for the record interval in radio mode. Stopping the recorder fires
     * onRecordStateChanged(STOPPED), which starts a new audio-only file while the interval is
     * still set.
     */
    private final Runnable mStopRecord = () -> {
        if (mStreamer != null) {
            mStreamer.stopRecord();
        }
    };

    /**
     * Posted every 60 s by the battery timer that startRecord creates. At critical battery it
     * stops recording, and the broadcast also ends unless connections or retries remain.
     */
    private final Runnable mCheckBatteryLevel = () -> {
        if (SettingsUtils.isBatteryLevelCritical(this)) {
            stopRecord();
            maybeStopBroadcast();
        }
    };

    /**
     * Used for the record interval in video mode. When StorageUtils.splitRecord reports failure,
     * recording stops and the broadcast ends if nothing else is live.
     */
    private final Runnable mSplitRecord = () -> {
        if (mStreamer == null)
            return;

        if (!StorageUtils.splitRecord(this, mStreamer)) {
            stopRecord();
            maybeStopBroadcast();
        }
    };

    /**
     * Always posted through mHandler after removing any queued copy, so rapid focus() calls
     * collapse into one library focus request.
     */
    private final Runnable mFocusRunnable = () -> {
        if (isStreamerReady()) {
            mStreamer.focus(mFocusMode);
        }
    };

    /**
     * Runs on the main thread once per STATISTICS_TIMEOUT. It handles the idle countdown, feeds a
     * StreamerStats snapshot to an attached client, and otherwise rewrites the notification body
     * with per-connection bandwidth, traffic and errors.
     */
    private final Runnable mUpdateStatistics = new Runnable() {
        @Override
        public void run() {
            // The arrays below are sized from this count. buildStreamerStats skips ids with no
            // reported state, so in that case the slots at the end of the arrays stay null.
            int connectionCount = mConnectionId.size();

            if (mStreamer == null) {
                return;
            }

            long now = System.currentTimeMillis();
            // Connection statistics are refreshed by the notification only when no client collected them
            boolean updateStats = true;

            // A bound client or any live output counts as activity and cancels the idle period.
            if (mListener != null || isBroadcastOn()) {
                mIdleStartTime = 0;
            } else  {
                if (mIdleStartTime == 0) {
                    mIdleStartTime = now;
                }

                long elapsedMillis = now - mIdleStartTime; // [ms]
                SpannableString text;
                // Worked example with a 60000 ms timeout: after 45000 ms idle, 15000 ms is
                // formatted as the countdown; after 61000 ms, the streamer is released without
                // stopping the service. releaseStreamer cancels this timer, so that is the last
                // tick.
                if (elapsedMillis > mIdleTimeout) {
                    releaseStreamer(false);
                    text = formattedBody(getString(R.string.idle_timeout_notification));
                } else {
                    long countdown = mIdleTimeout - elapsedMillis;
                    String str = mFormatter.countdownToString(countdown);
                    text = formattedBody(getString(R.string.idle_countdown_notification, str));
                }

                mBuilder.setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.ic_stat_qwe)
                        .setLargeIcon(null)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(text))
                        .setContentText(text);
                mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
            }

            // Duration is whole seconds since mBroadcastStartTime.
            if (mListener != null) {
                StreamerStats stats = new StreamerStats();
                stats.fps = mStreamer.getFps();
                stats.duration = (now - mBroadcastStartTime) / 1000;
                stats.connName = new String[connectionCount];
                stats.connStatus = new String[connectionCount];
                stats.isPacketLossIncreasing = new boolean[connectionCount];

                buildStreamerStats(stats);

                mListener.updateStatistics(stats);
                updateStats = false;
            }

            // The remaining notification update runs only while the user has a broadcast switched
            // on. The idle branch above has already handled the off case.
            if (!mBroadcastOn)
                return;

            // Shows why the broadcast cannot proceed yet (no_bluetooth or please_wait) instead of
            // statistics.
            if (!isStreamerReady()) {
                setNotificationText(waitCause());
                return;
            }

            // Reached when the broadcast flag is on but no connection, retry or recording is live;
            // the notification is then left as it is.
            if (!isBroadcastOn())
                return;

            StringBuilder notificationText = new StringBuilder();
            buildNotificationContent(notificationText, updateStats);

            // An empty body means no connection has produced a line yet, so connecting is shown
            // instead.
            SpannableString text = formattedBody(
                    notificationText.length() > 0 ? notificationText.toString() : getString(R.string.connecting));
            mBuilder.setWhen(System.currentTimeMillis())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setContentText(text);
            // The alert icon stays on the notification for as long as any connection error is
            // recorded, including errors of connections that are waiting for a retry.
            if (!mConnectionErrors.isEmpty()) {
                mBuilder.setLargeIcon(mErrorIcon);
            } else {
                mBuilder.setLargeIcon(null);
            }
            mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
        }
    };

    public StreamerService() {
        // Forwards audio chunks to the attached client, for the audio meter. The callback is
        // passed to the library only when the audio meter setting is on or when Bluetooth SCO
        // connects.
        mAudioCallback = new Streamer.AudioCallback() {
            @Override
            public void onAudioDelivered(int streamId, byte[] bb, int size, int off, int chunkLen, int channels) {
                if (mListener != null)
                    mListener.onAudioDelivered(bb, off, chunkLen);
            }
        };
    }

    /**
     * Turns game-rotation-vector readings into a display rotation while no client is attached.
     * Events are throttled to one per 100 ms.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.nanoTime();
        if (now - mLastOrientationReportTime < ORIENTATION_CHECK_PERIOD_NS)
            return;
        mLastOrientationReportTime = now;

        Sensor sensor = event.sensor;

        if (sensor.getType() != Sensor.TYPE_GAME_ROTATION_VECTOR ||
                event.values.length < 4)
            return;

        float[] R = new float[16], remapR = new float[16], Or = new float[3];

        SensorManager.getRotationMatrixFromVector(R, event.values);
        // Remapping X and Z makes the orientation angles refer to a device held upright.
        // getOrientation then fills Or with azimuth, pitch and roll in radians.
        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapR);
        SensorManager.getOrientation(remapR, Or);

        double pitch = 180 * Or[1] / Math.PI;
        // Samples with pitch at or below -30 degrees, or at or above 60 degrees, are dropped, so
        // no rotation is inferred from them.
        if (pitch <= -30 || pitch >= 60)
            return;

        // Roll is converted to degrees and shifted into 0..360. For example, Or[2] = 0 gives roll
        // 180, which getRotation maps to ROTATION_0.
        double roll = 180 - 180 * Or[2] / Math.PI;
        int rotation = getRotation(roll);
        // Only a valid rotation that differs from the current one is applied. The change timestamp
        // is updated only when a rotation is applied, so the 500 ms gap is measured between
        // applied changes.
        if (rotation >= 0 && rotation != mRotation) {
            if (now - mLastOrientationChangeTime > ORIENTATION_CHANGE_PERIOD_NS) {
                setRotation(rotation);
                mLastOrientationChangeTime = now;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Callbacks from the service to its client. At most one listener is held at a time: attach
     * sets it, and detach or onDestroy clears it.
     */
    interface Listener {

        /**
         * Called when the notification's Exit button is pressed while a client is attached.
         */
        void stopForeground();

        Handler getHandler();

        void onConnectionError(String msg);

        void onAudioDelivered(byte[] bb, int off, int chunkLen);

        void updatePreviewRatio(Streamer.Size activeCameraVideoSize);

        void updateCameraInfo(FocusMode focusMode, List<CameraInfo> cameraList, boolean useCamera2, String activeCameraId, String activePhysicalCameraId, Streamer.Size gridSize, boolean isTorchOn);

        void updateStreamerState();

        void updateVideoInfo(VideoConfig videoConfig, boolean useCamera2);

        void changeCamera(String activeCameraId, String activePhysicalCameraId, FocusMode mFocusMode);

        void onSave(String path);

        void updateStatistics(StreamerStats stats);

        void onScoStatusChanged(int state);

        /**
         * Called from onDestroy on the listener that was current when the last detach ran.
         */
        void serviceDied();
    }

    /**
     * Snapshot sent to the client each statistics tick. connName, connStatus and
     * isPacketLossIncreasing are parallel arrays indexed by connection position, not by connection
     * id.
     */
    static public class StreamerStats {
        String[] connName;
        String[] connStatus;
        boolean[] isPacketLossIncreasing;
        long duration;
        double fps;
        boolean isRecording;
        int recOnlyWarning;
        int retryPending;
    }

    /**
     * The caller must size stats.connName and stats.connStatus to at least mConnectionId.size().
     * Library statistics are sampled only for connections in RECORD state, and connStatus stays
     * null for a connection without a ConnectionStatistics entry.
     */
    void buildStreamerStats(StreamerStats stats) {
        int connectionIndex = 0;
        for (Integer connectionId: mConnectionId.keySet()) {
            String connName = mConnectionId.get(connectionId).name;
            Streamer.CONNECTION_STATE connState = mConnectionState.get(connectionId);
            ConnectionStatistics connStatistics = mConnectionStatistics.get(connectionId);
            if (connState == null)
                continue;

            if (connStatistics != null && connState == Streamer.CONNECTION_STATE.RECORD) {
                connStatistics.update(mStreamer, connectionId);
            }

            stats.connName[connectionIndex] = connName;
            if (connStatistics != null) {
                stats.connStatus[connectionIndex] = getString(R.string.connection_stats,
                        mFormatter.bandwidthToString(connStatistics.getBandwidth()),
                        mFormatter.trafficToString(connStatistics.getTraffic()));
            }
            ++connectionIndex;
        }

        stats.isRecording = isRecordOn();
        stats.recOnlyWarning = mRecOnlyWarning;
        stats.retryPending = mRetryPending;
    }

    /**
     * Entry point for connection state from the library. States other than INITIALIZED, CONNECTED,
     * SETUP and RECORD are treated as a connection loss: the connection is released, its error is
     * recorded, and a retry is scheduled unless authentication failed.
     */
    @Override
    public void onConnectionStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status, JSONObject info) {
        Log.d(TAG, String.format(Locale.US, "onConnectionStateChanged, id=%1$d state=%2$s", connectionId, state.toString()));

        // Ignores callbacks for ids already released, for example late reports after
        // releaseConnections.
        if (!mConnectionId.containsKey(connectionId)) {
            return;
        }

        // The state is stored before the switch so that the next statistics tick sees it.
        mConnectionState.put(connectionId, state);
        switch (state) {
            case INITIALIZED:
            // The statistics counters restart on both INITIALIZED and CONNECTED, so bandwidth and
            // traffic count from the latest (re)connection.
            case CONNECTED: {
                ConnectionStatistics stats = mConnectionStatistics.get(connectionId);
                if (stats != null) {
                    stats.init();
                }
                break;
            }

            case SETUP:
            case RECORD:
                break;

            default: {
                // The Connection is fetched before releaseConnection removes it from the map,
                // because the retry and the error text both need it.
                Connection connection = mConnectionId.get(connectionId);
                releaseConnection(connectionId);

                String errMsg = ErrorMessage.connectionErrorMsg(this, connection, status, info);
                if (!errMsg.isEmpty()) {
                    if (mListener != null) {
                        mListener.onConnectionError(errMsg);
                    }

                    // A message that splits into exactly two parts on ':' is rebuilt with the
                    // notification_error template. For example "Main:timeout" gives parts "Main"
                    // and "timeout". Messages with no colon or with several colons are stored
                    // unchanged.
                    String[] parts = errMsg.split(":");
                    if (parts.length == 2) {
                        errMsg = getString(R.string.notification_error, parts[0], parts[1]);
                    }

                    mConnectionErrors.put(connection.name, errMsg);
                }

                // Authentication failures are never retried. Any other loss is retried after 3 s
                // when a network is reported connected, or 10 s otherwise.
                if (status != Streamer.STATUS.AUTH_FAIL) {
                    int delay = SettingsUtils.isConnected(this) ? RETRY_DELAY_HIGH_PRIORITY : RETRY_DELAY;
                    HandlerCompat.postDelayed(mHandler, new RetryRunnable(connection), RetryRunnable.class, delay);
                    // The pending retry keeps haveConnectionsOrRetry() true, so the
                    // maybeStopBroadcast call below does not end a broadcast that is only waiting
                    // to reconnect.
                    ++mRetryPending;
                }

                maybeStopBroadcast();
                break;
            }
        }
    }

    /**
     * Any state other than STARTED or STOPPED is a capture failure. It releases the streamer but
     * keeps the service running, and replaces the notification text with the failure reason.
     */
    @Override
    public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        Log.d(TAG, "onVideoCaptureStateChanged, state=" + state);

        mVideoCaptureState = state;
        switch (state) {
            case STARTED: {
                // Runs on each STARTED report. When picturesAsPreviewed is on, it calls
                // setFrontMirror(false, false) on the streamer.
                if (SettingsUtils.picturesAsPreviewed(this)) {
                    if (mStreamer != null) {
                        mStreamer.setFrontMirror(false, false);
                    }
                }
                break;
            }

            case STOPPED:
                break;

            default: {
                // Passing false keeps the service and notification alive. The notification loses
                // its actions, and the failure text below is then shown.
                releaseStreamer(false);

                SpannableString text = formattedBody(
                        getString((state == Streamer.CAPTURE_STATE.ENCODER_FAIL) ? R.string.video_status_encoder_fail
                                : R.string.video_status_fail));
                mBuilder.setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.ic_stat_qwe)
                        .setLargeIcon(null)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(text));
                mBuilder.setContentText(text);
                mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
                break;
            }
        }
    }

    /**
     * Mirrors the video handler: STARTED and STOPPED only update mAudioCaptureState, and any other
     * state releases the streamer and shows an audio failure message.
     */
    @Override
    public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        Log.d(TAG, "onAudioCaptureStateChanged, state=" + state);

        mAudioCaptureState = state;
        switch (state) {
            case STARTED:
            case STOPPED:
                break;

            default: {
                releaseStreamer(false);

                SpannableString text = formattedBody(
                        getString(state == Streamer.CAPTURE_STATE.ENCODER_FAIL
                                ? R.string.audio_status_encoder_fail : R.string.audio_status_fail));
                mBuilder.setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.ic_stat_qwe)
                        .setLargeIcon(null)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(text));
                mBuilder.setContentText(text);
                mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
                break;
            }
        }
    }

    /**
     * With a record interval set, each STARTED schedules either a split (video) or a stop (radio)
     * after the interval. In radio mode each STOPPED starts the next file, so the chain repeats
     * until stopRecord zeroes the interval.
     */
    @Override
    public void onRecordStateChanged(Streamer.RECORD_STATE state, final Uri uri, Streamer.SAVE_METHOD saveMethod) {
        Log.d(TAG, "onRecordStateChanged, state=" + state);
        switch (state) {
            case STARTED:
                if (mRestartRecordInterval > 0) {
                    // The interval is in minutes. For example, 5 gives a delay of 300000 ms.
                    mHandler.postDelayed(mRadioMode ? mStopRecord : mSplitRecord, mRestartRecordInterval * 60 * 1000);
                }
                break;

            case STOPPED:
                onSaveFinished(uri, saveMethod);
                if (mRestartRecordInterval > 0 && mRadioMode) {
                    // Calls StorageUtils directly rather than startRecord(), so the battery timer
                    // and the interval survive the restart. stopRecord sets the interval to 0
                    // before stopping, so a user stop does not trigger a restart here.
                    StorageUtils.startRecord(this, mStreamer, Streamer.MODE.AUDIO_ONLY);
                }
                break;

            case FAILED:
                // Clearing the flag lets maybeStopBroadcast end the broadcast if no connection or
                // retry remains.
                mIsRecordOn = false;
                maybeStopBroadcast();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSnapshotStateChanged(Streamer.RECORD_STATE state, Uri path, Streamer.SAVE_METHOD saveMethod) {
        // Only STOPPED means the snapshot file is complete and can be reported.
        if (state == Streamer.RECORD_STATE.STOPPED) {
            onSaveFinished(path, saveMethod);
        }
    }

    /**
     * StorageUtils may report the saved path either as the return value or later through the
     * callback. The callback is re-posted to the main looper. The listener is told in either case,
     * provided a client is attached (and, for the callback, finalUri is not null).
     */
    private void onSaveFinished(final Uri uri, Streamer.SAVE_METHOD saveMethod) {
        String path =
                StorageUtils.onSaveFinished(this, uri, saveMethod, (absolutePath, finalUri) -> {
                    // Deliver the result on the main thread
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (finalUri != null && mListener != null) {
                            mListener.onSave(absolutePath);
                        }
                    });
                });
        if (path != null && !path.isEmpty() && mListener != null) {
            mListener.onSave(path);
        }
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Builds the single notification builder and its four actions, then enters the foreground at
     * once with the idle text, before any streamer exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mErrorIcon = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_dialog_alert);
        mFormatter = new Formatter(this);

        mNotificationManager = NotificationManagerCompat.from(StreamerService.this);

        // The service is being created
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            //noinspection deprecation
            mBuilder = new NotificationCompat.Builder(this);
        }

        mBuilder.setCategory(Notification.CATEGORY_SERVICE);

        // PendingIntent.FLAG_IMMUTABLE was added in API 23, so older releases get no flags.
        int flags = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 0 : PendingIntent.FLAG_IMMUTABLE;

        Intent intent = new Intent(getApplicationContext(), StreamerService.class);
        intent.setAction(STOP_BROADCAST_ACTION_ID);
        // All four PendingIntents use request code 0, but their intents differ by action, so the
        // system keeps them as separate PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, flags);
        // This one action serves as both Start and Stop. Only its title is swapped as the
        // broadcast toggles, and the play icon stays the same.
        mStopAction = new NotificationCompat.Action(android.R.drawable.ic_media_play,
                getString(R.string.action_title_start),
                pendingIntent);

        intent = new Intent(getApplicationContext(), StreamerService.class);
        intent.setAction(MUTE_ACTION_ID);
        pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, flags);
        mMuteAction = new NotificationCompat.Action(R.drawable.button_mute_on,
                getString(R.string.action_title_mute),
                pendingIntent);

        intent = new Intent(getApplicationContext(), StreamerService.class);
        intent.setAction(PAUSE_ACTION_ID);
        pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, flags);
        mPauseAction = new NotificationCompat.Action(android.R.drawable.ic_media_pause,
                getString(R.string.action_title_pause),
                pendingIntent);

        intent = new Intent(getApplicationContext(), StreamerService.class);
        intent.setAction(EXIT_ACTION_ID);
        pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, flags);
        mExitAction = new NotificationCompat.Action(android.R.drawable.ic_delete,
                getString(R.string.action_title_exit),
                pendingIntent);

        SpannableString text = formattedBody(getString(R.string.notification_idle));
        mBuilder.setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_qwe)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setContentText(text);
        startForeground();
    }

    /**
     * Handles taps on the notification's buttons, which arrive as service intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()
        if (intent != null) {
            String action = intent.getAction();
            // The Start/Stop button toggles: stopping also cancels any pause so the camera and
            // mute state are restored; otherwise a broadcast is started.
            if (STOP_BROADCAST_ACTION_ID.equals(action)) {
                if (mBroadcastOn) {
                    stopBroadcast();
                    cancelPause();
                } else {
                    startBroadcast();
                }
            } else if (MUTE_ACTION_ID.equals(action)) {
                toggleMute();
                if (mListener != null) {
                    mListener.updateStreamerState();
                }
            } else if (PAUSE_ACTION_ID.equals(action)) {
                togglePause();
                if (mListener != null) {
                    mListener.updateStreamerState();
                }
            } else if (EXIT_ACTION_ID.equals(action)) {
                // Exit marks the service as exiting, closes the client's foreground state (or the
                // settings screen if no client is attached), leaves the foreground, and releases
                // the streamer with stopSelf.
                mExiting = true;

                if (mListener != null) {
                    mListener.stopForeground();
                } else {
                    LarixApplication app = (LarixApplication) getApplication();
                    if (app.getCurrentActivity() instanceof SettingsActivity)
                        app.exitSettings();
                }

                stopForeground(true);

                releaseStreamer(true);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Removing the app's task from recents tears the whole service down through stop().
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved");
        stop();
    }

    public void stop() {
        mExiting = true;
        stopForeground(true);
        releaseStreamer(true);
    }

    /**
     * Releases everything and notifies the client that detached last, then drops both listener
     * references.
     */
    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        releaseStreamer(true);

        if (mPostmortalListener != null) {
            mPostmortalListener.serviceDied();
            mPostmortalListener = null;
        }

        mListener = null;
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {

        // TRIM_MEMORY_COMPLETE releases the whole session. TRIM_MEMORY_MODERATE only stops
        // recording, which leaves connections and preview running.
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                releaseStreamer(true);
                break;

            case TRIM_MEMORY_MODERATE:
                stopRecord();
                break;

            default:
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A client is binding to the service with bindService()
        return mBinder;
    }

    /**
     * One builder is reused for every notification update. The code mutates it and calls build()
     * again, and clears its public mActions list directly before re-adding actions.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * Create the NotificationChannel, but only on API 26+ because
     * the NotificationChannel class is new and not in the support library
     */
    private void createNotificationChannel() {
        // Called only from onCreate on API 26 and above. Importance is low, and no launcher badge
        // is shown.
        CharSequence name = getString(R.string.channel_name);
        String description = getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.setShowBadge(false);
        mNotificationManager.createNotificationChannel(channel);
    }

    /**
     * Tapping the notification reopens StreamerServiceActivity. CLEAR_TOP together with SINGLE_TOP
     * reuses an existing instance at the top of the stack instead of stacking a new one.
     */
    private void startForeground() {
        Intent activityIntent = new Intent(this, StreamerServiceActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flags = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 0 : PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, flags);
        mBuilder.setContentIntent(pendingIntent);

        startForeground(NOTIFY_ID, mBuilder.build());
        mExiting = false;
    }

    /**
     * Turns one saved Connection into a library connection of the matching kind (SRT, RIST or a
     * generic config). It returns silently for unsupported schemes, bad URIs or a library id of
     * -1, and registers successful ids in the maps and the conditioner.
     */
    private void createConnection(Connection connection) {
        Uri uri = Uri.parse(connection.url);
        String scheme = uri.getScheme();

        if (!SettingsUtils.UriResult.isSupported(scheme)) {
            return;
        }

        int id;
        try {
            if (SettingsUtils.UriResult.isSrt(scheme)) {
                SrtConfig config = SettingsUtils.toSrtConfig(connection);
                // An SRT maxbw from 1 to 10499 is reset to 0 and a warning is sent to the client.
                // For example, 8000 becomes 0, while 0 and 10500 pass through unchanged.
                if (config.maxbw > 0 && config.maxbw < 10500) {
                    config.maxbw = 0;
                    if (mListener != null) {
                        String errorText = getString(R.string.low_maxbw_warning);
                        mListener.onConnectionError(errorText);
                    }
                }

                if (mRadioMode) {
                    config.mode = Streamer.MODE.AUDIO_ONLY;
                }
                id = mStreamer.createConnection(config);
            } else if (SettingsUtils.UriResult.isRist(scheme)) {
                RistConfig config = SettingsUtils.toRistConfig(connection);
                if (mRadioMode) {
                    config.mode = Streamer.MODE.AUDIO_ONLY;
                }
                id = mStreamer.createConnection(config);
            } else {
                ConnectionConfig config = SettingsUtils.toConnectionConfig(connection);
                if (mRadioMode) {
                    config.mode = Streamer.MODE.AUDIO_ONLY;
                } else if (SettingsUtils.UriResult.isRtmp(scheme)
                        && "video/hevc".equals(mStreamer.getVideoCodecType())
                        && mListener != null) {
                    String errorText = getString(R.string.hevc_over_rtmp_warning, connection.name);
                    mListener.onConnectionError(errorText);
                }

                id = mStreamer.createConnection(config);
            }
        } catch (URISyntaxException e) {
            return;
        }

        // On -1 nothing is recorded, so the destination is simply absent from the broadcast and is
        // not retried.
        if (id == -1) {
            return;
        }
        // The state map gets its entry later, from onConnectionStateChanged. Until then this
        // connection is skipped in statistics and notification text.
        mConnectionId.put(id, connection);
        mConnectionStatistics.put(id, new ConnectionStatistics());

        if (mConditioner != null) {
            mConditioner.addConnection(id);
        }
    }

    /**
     * Tears down every connection and all connection bookkeeping, then tells the client to refresh
     * its state.
     */
    private void releaseConnections() {
        // Queued retries are removed first, so none can recreate a connection while the rest are
        // being released.
        mHandler.removeCallbacksAndMessages(RetryRunnable.class);
        mRetryPending = 0;
        Integer[] keys = new Integer[mConnectionId.size()];
        // The keys are copied because releaseConnection removes entries from mConnectionId, and
        // removing entries while iterating its key set would throw
        // ConcurrentModificationException.
        mConnectionId.keySet().toArray(keys);

        for (int count = keys.length, index = 0; index < count; ++index) {
            releaseConnection(keys[index]);
        }
        if (mConditioner != null) {
            mConditioner.stop();
        }

        // The maps are cleared even when mStreamer is null, in which case releaseConnection
        // returned early without touching them.
        mConnectionId.clear();
        mConnectionState.clear();
        mConnectionStatistics.clear();
        mConnectionErrors.clear();
        notifyClient();
    }

    /**
     * Does nothing when the streamer is already null, so it must run before the streamer is
     * released (releaseStreamer calls releaseConnections first for this reason).
     */
    private void releaseConnection(int connectionId) {
        if (mStreamer == null || connectionId == -1) {
            return;
        }

        mConnectionId.remove(connectionId);
        mConnectionState.remove(connectionId);
        mConnectionStatistics.remove(connectionId);
        mStreamer.releaseConnection(connectionId);

        if (mConditioner != null) {
            mConditioner.removeConnection(connectionId);
        }
    }

    /**
     * Stopping first resets the interval, the timers and the pending split or stop runnables, so
     * only one recording and one battery timer exist at a time. The return value says whether
     * StorageUtils started recording.
     */
    private boolean startRecord() {
        stopRecord();

        mRestartRecordInterval = SettingsUtils.recordIntervalMin(this);
        Streamer.MODE mode = mRadioMode ? Streamer.MODE.AUDIO_ONLY : Streamer.MODE.AUDIO_VIDEO;
        boolean isRecording = StorageUtils.startRecord(this, mStreamer, mode);

        if (isRecording) {
            mCheckBatteryLevelTimer = new Timer();
            mCheckBatteryLevelTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(mCheckBatteryLevel);
                }
            }, 60 * 1000, 60 * 1000);
        }

        return isRecording;
    }

    /**
     * Zeroing mRestartRecordInterval before calling mStreamer.stopRecord means the resulting
     * STOPPED callback does not start a new radio-mode file.
     */
    private void stopRecord() {
        mIsRecordOn = false;
        mRecOnlyWarning = R.string.recording_to_file_initial;

        if (mCheckBatteryLevelTimer != null) {
            mCheckBatteryLevelTimer.cancel();
            mCheckBatteryLevelTimer = null;
        }

        mHandler.removeCallbacks(mCheckBatteryLevel);

        mHandler.removeCallbacks(mStopRecord);
        mHandler.removeCallbacks(mSplitRecord);
        mRestartRecordInterval = 0;
        if (mStreamer != null) {
            mStreamer.stopRecord();
        }
    }

    /**
     * Create streamer session.
     * The session applies output settings.
     */
    private void createStreamer(Surface surface, Streamer.Size surfaceSize, int orientation, int rotation) {
        // Several setup failures below (no cameras, no active camera, no concurrent camera) return
        // before building. They leave mStreamer null and start no statistics timer.
        if (mStreamer != null)
            return; // already created

        mRotation = rotation;
        mOrientation = orientation;
        mLockedOrientation = orientation;

        // The sensor manager is only fetched here. The rotation listener itself is registered
        // later, in detach.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        mRadioMode = SettingsUtils.radioMode(this);

        Streamer.CONCURRENT_CAMERA_MODE concurrentCameraMode = SettingsUtils.concurrentCameraMode(this);

        boolean verticalVideo;
        // Concurrent camera mode turns off live rotation and orientation locking and forces
        // Camera2. Otherwise these come from settings, and Camera2 is read only when video is
        // used.
        if (concurrentCameraMode == Streamer.CONCURRENT_CAMERA_MODE.OFF) {
            mLiveRotation = SettingsUtils.liveRotation(this);
            mLockOrientation = SettingsUtils.lockOrientationOnStreamStart(this);
            verticalVideo = SettingsUtils.verticalVideo(this, false);
            if (!mRadioMode) {
                mUseCamera2 = SettingsUtils.isUsingCamera2(this);
            }
        } else {
            mLiveRotation = false;
            mLockOrientation = false;
            verticalVideo = SettingsUtils.verticalVideo(this, true);
            mUseCamera2 = true;
        }

        StreamerGLBuilder streamerGLBuilder = new StreamerGLBuilder();
        streamerGLBuilder.setContext(this);
        streamerGLBuilder.setListener(this);

        streamerGLBuilder.setUserAgent("Larix/null");

        AudioConfig audioConfig = SettingsUtils.audioConfig(this);
        streamerGLBuilder.setAudioConfig(audioConfig);

        // In radio mode videoConfig stays null, and that null is what maxBufferItems receives
        // below.
        final VideoConfig videoConfig = mRadioMode ? null : SettingsUtils.newVideoConfig(this);

        if (!mRadioMode) {
            streamerGLBuilder.setCamera2(mUseCamera2);

            SettingsUtils.readDefaultLensSetup(this, mFocusMode, mUseCamera2);
            streamerGLBuilder.setFocusMode(mFocusMode);

            mCameraList = CameraManager.getCameraList(this, mUseCamera2);
            if (mCameraList == null || mCameraList.size() == 0) {
                return;
            }

            CameraInfo activeCamera = SettingsUtils.getActiveCameraInfo(this, mCameraList);
            if (activeCamera == null)
                return;

            Streamer.Size videoSize;
            if (concurrentCameraMode == Streamer.CONCURRENT_CAMERA_MODE.OFF) {
                videoSize = SettingsUtils.findVideoSize(this, activeCamera);
            } else {
                videoSize = SettingsUtils.concurrentCameraVideoSize(this);
            }
            // Vertical video swaps width and height. For example, a 1920x1080 capture size gives
            // 1080x1920 output.
            Streamer.Size outputSize = verticalVideo ? new Streamer.Size(videoSize.height, videoSize.width) : videoSize;
            videoConfig.videoSize = SettingsUtils.verifyResolution(videoConfig.type, outputSize);

            if (concurrentCameraMode == Streamer.CONCURRENT_CAMERA_MODE.OFF) {
                videoConfig.fps = SettingsUtils.findFps(this, activeCamera.fpsRanges);
            } else {
                videoConfig.fps = SettingsUtils.concurrentCameraFps(this);
            }

            videoConfig.type = SettingsUtils.videoType(this);
            videoConfig.profileLevel = SettingsUtils.profileLevel(this, videoConfig.type);
            videoConfig.keyFrameInterval = SettingsUtils.keyFrameInterval(this);
            videoConfig.bitRate = SettingsUtils.videoBitRate(this, videoConfig);
            videoConfig.bitRateMode = SettingsUtils.videoBitRateMode(this, videoConfig.type);

            streamerGLBuilder.setVideoConfig(videoConfig);

            streamerGLBuilder.setSurface(surface);
            streamerGLBuilder.setSurfaceSize(surfaceSize);
            streamerGLBuilder.setFullView(SettingsUtils.fullScreenPreview(this));

            streamerGLBuilder.setVideoOrientation(orientation);
            streamerGLBuilder.setDisplayRotation(rotation);
            // The result is PORTRAIT when the reported orientation matches what the rotation
            // implies for a portrait-natural device, and LANDSCAPE otherwise. Example: ROTATION_0
            // with LANDSCAPE video gives LANDSCAPE; ROTATION_90 with LANDSCAPE gives PORTRAIT.
            mNormalOrientation = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ?
                    StreamerGL.ORIENTATIONS.PORTRAIT : StreamerGL.ORIENTATIONS.LANDSCAPE) ==
                    (orientation == StreamerGL.ORIENTATIONS.PORTRAIT ?
                            StreamerGL.ORIENTATIONS.PORTRAIT : StreamerGL.ORIENTATIONS.LANDSCAPE) ?
                    StreamerGL.ORIENTATIONS.PORTRAIT : StreamerGL.ORIENTATIONS.LANDSCAPE;

            Streamer.FpsRange[] ranges = null;
            if (concurrentCameraMode == Streamer.CONCURRENT_CAMERA_MODE.OFF) {
                // addCameras reports whether a second camera is available to flip to. The builder
                // then holds the camera it chose as active.
                mCanFlip = CameraListUtils.addCameras(this, streamerGLBuilder, mCameraList, activeCamera, videoSize, mUseCamera2);

                mActiveCameraId = streamerGLBuilder.getCameraId();
                mActivePhysicalCameraId = streamerGLBuilder.getPhysicalCameraId();
                ranges = activeCamera.fpsRanges;
            } else {
                // In concurrent mode flipping is always allowed, and no physical camera id is
                // tracked.
                if ((mActiveCameraId = CameraListUtils.addConcurrentCameras(this, streamerGLBuilder, mCameraList, videoSize, videoConfig.fps)) == null)
                    return;

                mCanFlip = true;
                mActivePhysicalCameraId = null;
            }

            streamerGLBuilder.setConcurrentCameraMode(concurrentCameraMode);

            mGridSize = videoSize;
            LensSettingsHolder.getInstance().init(mCameraList, mFocusMode);

            if (mListener != null) {
                mListener.updateCameraInfo(mFocusMode, mCameraList, mUseCamera2, mActiveCameraId, mActivePhysicalCameraId, mGridSize, false /* isTorchOn */);
                mListener.updateVideoInfo(videoConfig, mUseCamera2);
            }

            // The stream conditioner exists only in video mode. It is seeded with the configured
            // bitrate and the active camera's fps ranges (null in concurrent mode).
            mConditioner = StreamConditionerBase.newInstance(this, videoConfig.bitRate, ranges);
        }


        streamerGLBuilder.setMaxBufferItems(SettingsUtils.maxBufferItems(this, audioConfig, videoConfig));

        mStreamer = mRadioMode ? streamerGLBuilder.build(Streamer.MODE.AUDIO_ONLY) : streamerGLBuilder.build();

        mUseBluetooth = SettingsUtils.useBluetooth(this);
        // The SCO and headset receiver stays registered until releaseStreamer unregisters it.
        if (mUseBluetooth) {
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            registerReceiver(mBluetoothScoStateReceiver, intentFilter);
        }

        if (mStreamer != null) {
            // While idle, the notification offers Start and Exit.
            mBuilder.mActions.clear();
            mBuilder.setWhen(System.currentTimeMillis())
                    .addAction(mStopAction)
                    .addAction(mExitAction);
            mNotificationManager.notify(NOTIFY_ID, mBuilder.build());

            startAudioCapture();

            if (!mRadioMode) {
                mStreamer.startVideoCapture();
                mOverlayManager = new OverlayManager(mStreamer, this, videoConfig.videoSize);
            }
        }

        mIdleTimeout = SettingsUtils.idleTimeoutMillis(this);

        // Any earlier timer is cancelled, so only one timer ever posts mUpdateStatistics.
        if (mUpdateStatisticsTimer != null) {
            mUpdateStatisticsTimer.cancel();
        }
        mUpdateStatisticsTimer = new Timer();
        mUpdateStatisticsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(mUpdateStatistics);
            }
        }, STATISTICS_TIMEOUT, STATISTICS_TIMEOUT);
    }

    /**
     * With Bluetooth enabled, this only asks for an SCO link. Audio capture starts in
     * mBluetoothScoStateReceiver once SCO reports connected, and errors from startBluetoothSco are
     * ignored.
     */
    protected void startAudioCapture() {
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if (mStreamer == null || audioManager == null)
            return;

        if (mUseBluetooth) {
            try {
                audioManager.startBluetoothSco();
            } catch (Exception e) {
                // ignore
            }
        } else {
            // The callback variant is used only when the audio meter is shown, because the
            // callback exists only to feed the meter.
            if (SettingsUtils.showAudioMeter(this)) {
                mStreamer.startAudioCapture(mAudioCallback);
            } else {
                mStreamer.startAudioCapture();
            }
        }
    }

    /**
     * Release streamer.
     * The method releases resources allocated before
     */
    private void releaseStreamer(boolean killed) {
        // Shared teardown for failures, idle timeout and exit. With killed set it also stops the
        // service; otherwise the notification stays with its actions removed.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }

        if (mUpdateStatisticsTimer != null) {
            mUpdateStatisticsTimer.cancel();
            mUpdateStatisticsTimer = null;
        }

        stopRecord();

        // Connections are released while mStreamer is still non-null, so each one is also released
        // inside the library.
        releaseConnections();
        mBroadcastOn = false;
        // Only the title is reset here. The actions are cleared from the builder below or dropped
        // when the service stops.
        mStopAction.title = getString(R.string.action_title_start);

        if (mStreamer != null) {
            mStreamer.release();
            mStreamer = null;
        }

        mConditioner = null;

        // Drops every queued retry, focus, split, stop-record, battery and statistics callback, so
        // nothing can touch the streamer after it is released.
        mHandler.removeCallbacksAndMessages(null);

        if (mOverlayManager != null) {
            mOverlayManager.cancel();
            mOverlayManager = null;
        }

        if (mUseBluetooth) {
            try {
                AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.stopBluetoothSco();
                }
                unregisterReceiver(mBluetoothScoStateReceiver);
            } catch (Exception e) {
                // ignore
            }
            mUseBluetooth = false;
        }

        if (mTalkbackPlayer != null) {
            mTalkbackPlayer.release();
            mTalkbackPlayer = null;
        }

        // Setting both states back to FAILED makes isStreamerReady() false until a new streamer
        // reports STARTED.
        mVideoCaptureState = Streamer.CAPTURE_STATE.FAILED;
        mAudioCaptureState = Streamer.CAPTURE_STATE.FAILED;

        if (killed) {
            stopSelf();
        } else {
            mBuilder.mActions.clear();
            mBuilder.setWhen(System.currentTimeMillis());
            mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
        }
    }

    /**
     * The update is posted on the client's own handler, and mListener is checked again inside
     * because the client may detach before the post runs.
     */
    private void notifyClient() {
        if (mListener != null) {
            Handler handler = mListener.getHandler();
            if (handler != null) {
                handler.post(() -> {
                    if (mListener != null) {
                        mListener.updateStreamerState();
                    }
                });
            }
        }
    }

    /**
     * The first attach builds the streamer on the given surface. Later attaches reuse it and only
     * resume preview and apply the new orientation and rotation.
     */
    public void attach(Listener listener, Surface surface, Streamer.Size surfaceSize, int orientation, int rotation, View view) {
        mListener = listener;

        if (mStreamer == null) {
            createStreamer(surface, surfaceSize, orientation, rotation);
        } else {
            mStreamer.resumePreview(surface, surfaceSize);
            mStreamer.setVideoOrientation(orientation);
            mStreamer.setDisplayRotation(rotation);
        }
        // While a client is attached, rotation comes from the client through setRotation, so the
        // sensor listener is removed.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }

        // The talkback player is created once and is then only pointed at the new indicator view.
        if (mTalkbackPlayer == null) {
            mTalkbackPlayer = AudioStreamPlayer.newInstance(view, null);
        } else {
            mTalkbackPlayer.setIndicator(view, null);
        }
    }

    /**
     * Preview stops, but the session, connections and recording keep running in the background.
     */
    public void detach() {
        if (mStreamer != null) {
            mStreamer.shutdownPreview();
        }

        // The client is saved so onDestroy can still call serviceDied on it.
        mPostmortalListener = mListener;
        mListener = null;

        // Device rotation is tracked from the sensor only while detached, with live rotation on, a
        // streamer present, and the app not exiting.
        if (mLiveRotation && mStreamer != null && mSensorManager != null && !mExiting) {
            Sensor vectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if (vectorSensor != null) {
                mSensorManager.registerListener(this, vectorSensor, SensorManager.SENSOR_DELAY_UI);
            }
        }

        if (mTalkbackPlayer != null) {
            mTalkbackPlayer.setIndicator(null, null);
        }
    }

    /**
     * Returns a message for a toast when the start fails, or null when it succeeds. On both paths
     * the notification is updated with connecting or the failure reason.
     */
    public String startBroadcast() {
        int resourceStringId;
        String toastMessage = null;

        if (mSetupMode) {
            resourceStringId = R.string.notification_setup_cant_start;
        } else {
            resourceStringId = canStart();
        }

        if (resourceStringId == 0) {
            List<Connection> conns = SettingsUtils.connections();

            // Each failing destination is skipped silently inside createConnection, so a partial
            // set can still start.
            for (Connection connection : conns) {
                createConnection(connection);
            }
            mIsRecordOn = startRecord();

            // The broadcast counts as started if at least one connection was created or recording
            // began. Otherwise it reports unknown_fail.
            if (!mConnectionId.isEmpty() || mIsRecordOn) {
                mBroadcastOn = true;
                mBroadcastStartTime = System.currentTimeMillis();
                if (mOverlayManager != null) {
                    mOverlayManager.setPauseMode(this, OverlayManager.PauseMode.Off);
                }

                // Applies the latest known orientation, which may differ from the orientation
                // locked while idle.
                mStreamer.setVideoOrientation(mOrientation);
                mStopAction.title = getString(R.string.action_title_stop);

                // Bitrate conditioning runs only when there is a network connection to adapt, not
                // for recording alone.
                if (mConditioner != null && !mConnectionId.isEmpty()) {
                    mConditioner.start(mStreamer);
                }
            } else {
                toastMessage = getString(R.string.unknown_fail);
                resourceStringId = R.string.unknown_fail;
            }

            notifyClient();
        }

        // Success shows notification_connecting and returns no toast. On failure the same string
        // resource is used for both the toast and the notification.
        if (resourceStringId == 0) {
            resourceStringId = R.string.notification_connecting;
            toastMessage = null;
        } else {
            toastMessage = getString(resourceStringId);
        }
        setNotificationText(resourceStringId);

        return toastMessage;
    }

    /**
     * Returns 0 when a broadcast may start, or a string resource id explaining why not. When
     * recording is enabled, missing destinations and missing network do not block the start.
     */
    int canStart() {
        if (!isStreamerReady()) {
            return waitCause();
        }

        List<Connection> conns = SettingsUtils.connections();

        if (!SettingsUtils.record(this)) {
            if (conns.isEmpty()) {
                return R.string.no_uri;
            } else {
                if (!SettingsUtils.isConnected(this)) {
                    return R.string.not_connected;
                }
            }
        }
        return 0; // OK
    }

    /**
     * Blames Bluetooth only when Bluetooth audio is in use and its capture has not started.
     */
    int waitCause() {
        return mUseBluetooth && mAudioCaptureState != Streamer.CAPTURE_STATE.STARTED ? R.string.no_bluetooth : R.string.please_wait;
    }

    /**
     * Ends connections and recording but keeps the streamer and preview alive. With standby
     * enabled, the overlay switches to PreStandby.
     */
    public void stopBroadcast() {
        mBroadcastOn = false;

        if (SettingsUtils.standbyEnabled(this)) {
            if (mOverlayManager != null) {
                mOverlayManager.setPauseMode(this, OverlayManager.PauseMode.PreStandby);
            }
        }

        stopRecord();

        releaseConnections();

        notifyClient();

        mStopAction.title = getString(R.string.action_title_start);
        setNotificationText(R.string.notification_idle);
    }

    public StreamerGL getStreamer() {
        return mStreamer;
    }

    /**
     * Rebuilds the action row on every call. Start/Stop is always shown; while on, Pause (video
     * only) and Mute are added; while off, Exit is added. The upload icon marks an active
     * broadcast.
     */
    private void setNotificationText(int id) {
        SpannableString text = formattedBody(getString(id));
        mBuilder.setWhen(System.currentTimeMillis())
                .setSmallIcon(mBroadcastOn ? android.R.drawable.stat_sys_upload : R.drawable.ic_stat_qwe)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text);
        mBuilder.mActions.clear();
        mBuilder.addAction(mStopAction);
        if (mBroadcastOn) {
            if (!mRadioMode) {
                mBuilder.addAction(mPauseAction);
            }
            mBuilder.addAction(mMuteAction);
        } else {
            mBuilder.addAction(mExitAction);
        }

        mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
    }

    public void setSurfaceSize(Streamer.Size size) {
        if (mStreamer != null) {
            mStreamer.setSurfaceSize(size);
        }
    }

    /**
     * Radio mode needs only audio capture. Otherwise both video and audio capture must report
     * STARTED.
     */
    public boolean isStreamerReady() {
        if (mStreamer == null) {
            return false;
        }

        return mRadioMode ?
                mAudioCaptureState == Streamer.CAPTURE_STATE.STARTED :
                mVideoCaptureState == Streamer.CAPTURE_STATE.STARTED &&
                        mAudioCaptureState == Streamer.CAPTURE_STATE.STARTED;
    }

    /**
     * Pending retries count as live, so a broadcast that is only waiting to reconnect is not
     * stopped.
     */
    private boolean haveConnectionsOrRetry() {
        return mStreamer != null && (mConnectionId.size() > 0 || mRetryPending > 0);
    }

    /**
     * Writes HTML lines joined by <br> (formattedBody parses them). Each live connection gives
     * either its stored error or its bandwidth and traffic. Errors of names with no live
     * connection, such as those waiting for a retry, are appended at the end.
     */
    void buildNotificationContent(StringBuilder dst, boolean updateStats) {

        // When recording is the only output, just the record-only warning is shown.
        if (isRecordOn() && !haveConnectionsOrRetry()) {
            dst.append(getString(mRecOnlyWarning));
            return;
        }

        List<String> brokenConnections = new ArrayList<>(mConnectionErrors.keySet());

        for (Integer connectionId: mConnectionId.keySet()) {
            String connName = mConnectionId.get(connectionId).name;
            Streamer.CONNECTION_STATE connState = mConnectionState.get(connectionId);
            ConnectionStatistics connStatistics = mConnectionStatistics.get(connectionId);
            if (connState == null)
                continue;

            if (updateStats && connStatistics != null && connState == Streamer.CONNECTION_STATE.RECORD) {
                connStatistics.update(mStreamer, connectionId);
            }

            // An error is cleared only once its connection is in RECORD state and has carried
            // traffic.
            if (connStatistics != null && connState == Streamer.CONNECTION_STATE.RECORD && connStatistics.getTraffic() > 0) {
                mConnectionErrors.remove(connName);
            }

            // Whatever names remain in brokenConnections after this loop have an error but no live
            // connection.
            brokenConnections.remove(connName);

            if (mConnectionErrors.containsKey(connName)) {
                String connError = mConnectionErrors.get(connName);
                if (connError != null && !connError.isEmpty()) {
                    if (dst.length() > 0) {
                        dst.append("<br>");
                    }
                    dst.append(connError);
                }
            } else if (connStatistics != null) {
                if (dst.length() > 0) {
                    dst.append("<br>");
                }
                dst.append(getString(R.string.notification_statistics, connName,
                        mFormatter.bandwidthToString(connStatistics.getBandwidth()),
                        mFormatter.trafficToString(connStatistics.getTraffic())));
            }
        }

        for (String connName: brokenConnections) {
            String connError = mConnectionErrors.get(connName);
            if (connError != null && !connError.isEmpty()) {
                if (dst.length() > 0) {
                    dst.append("<br>");
                }
                dst.append(connError);
            }
        }
    }

    public boolean isRecordOn() {
        return mStreamer != null && mIsRecordOn;
    }

    /**
     * Derived from actual outputs, unlike mBroadcastOn.
     */
    public boolean isBroadcastOn() {
        return haveConnectionsOrRetry() || isRecordOn();
    }

    public boolean canFlip() {
        return mCanFlip && !isPaused();
    }

    /**
     * The conditioner is paused for the switch and resumed by updateFpsRanges if broadcasting.
     * Zoom steps are discarded because the new camera may have a different maximum, and the zoom
     * is re-read from the newly active camera.
     */
    public void flip() {
        if (mStreamer != null) {
            if (mConditioner != null)
                mConditioner.pause();  // disable adjustments
            mHandler.removeCallbacks(mFocusRunnable);
            mStreamer.flip();
            mZoomSteps = null;
            mScaleFactor = mStreamer.getZoom(mStreamer.getActiveCameraId(), mStreamer.getActivePhysicalCameraId());
            updateFpsRanges();

            mActiveCameraId = mStreamer.getActiveCameraId();
            mActivePhysicalCameraId = mStreamer.getActivePhysicalCameraId();

            if (mListener != null) {
                mListener.changeCamera(mActiveCameraId, mActivePhysicalCameraId, mStreamer.getFocusMode());
            }
        }
    }

    public void toggleFlash() {
        if (mStreamer != null && mVideoCaptureState == Streamer.CAPTURE_STATE.STARTED) {
            mStreamer.toggleTorch();
        }
    }

    /**
     * The mute state is kept even without a streamer. cancelPause restores silence from it,
     * because a pause forces silence on.
     */
    public boolean toggleMute() {
        mIsMuted = !mIsMuted;
        if (mStreamer != null) {
            mStreamer.setSilence(mIsMuted);
        }
        mMuteAction.title = getString(mIsMuted ? R.string.action_title_unmute : R.string.action_title_mute);
        return mIsMuted;
    }

    public boolean isMuted() {
        return mIsMuted;
    }

    /**
     * Returns false without focusing when the streamer is not ready.
     */
    public boolean focus() {
        if (isStreamerReady()) {
            mHandler.removeCallbacks(mFocusRunnable);
            mHandler.post(mFocusRunnable);
            return true;
        }
        return false;
    }

    /**
     * Clamps the factor to [1, max zoom] and skips changes under 0.01 above 1x. For example, a
     * request of 2.347 with current zoom 2.0 is applied as 2.35. A request of 1.0 is always
     * applied, because the skip needs a factor above 1.
     */
    protected boolean zoom(float zoomFactor) {
        if (mRadioMode || mStreamer == null || mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED)
            return false;

        mScaleFactor = Math.max(1.0f, Math.min(zoomFactor, mStreamer.getMaxZoom()));
        float current = mStreamer.getZoom();
        float diff = Math.abs(mScaleFactor - current);
        if (mScaleFactor > 1.0f && diff < 0.01f)
            return false;

        // round to 0.01
        mScaleFactor = Math.round(mScaleFactor * 100.0f) / 100.0f;

        mStreamer.zoomTo(mScaleFactor);
        return true;
    }

    public void zoom(boolean in) {
        if (mRadioMode || mStreamer == null || mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED)
            return;

        // Zoom steps are built lazily from the maximum zoom and reused until flip clears them.
        if (mZoomSteps == null) {
            mZoomSteps = new ArrayList<>();
            SettingsUtils.fillZoomSteps(mZoomSteps, mStreamer.getMaxZoom());
        }
        float zoomFactor = SettingsUtils.findNextZoom(in, mZoomSteps, mStreamer.getMaxZoom(), mScaleFactor);

        zoom(zoomFactor);
    }

    public boolean isZoomSupported() {
        if (mRadioMode || mStreamer == null || !isStreamerReady())
            return false;

        return mStreamer.isZoomSupported();
    }

    public float getZoom() {
        // Returns 1 when there is no running video capture, whatever mScaleFactor holds.
        if (mRadioMode || mStreamer == null || mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED)
            return 1;
        return mScaleFactor;
    }

    protected void snapshot() {
        if (mRadioMode || mStreamer == null || mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED)
            return;
        StorageUtils.takeSnapshot(this, mStreamer);
    }

    /**
     * Maps a display rotation to an orientation relative to the device's natural orientation. For
     * example, ROTATION_90 gives LANDSCAPE on a portrait-natural device and PORTRAIT on a
     * landscape-natural one.
     */
    public void setRotation(int rotation) {
        boolean normalIsPortrait = mNormalOrientation == StreamerGL.ORIENTATIONS.PORTRAIT;
        int orientation = ((normalIsPortrait ? (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                : (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) ?
                StreamerGL.ORIENTATIONS.PORTRAIT : StreamerGL.ORIENTATIONS.LANDSCAPE);
        setRotation(orientation, rotation);
    }

    public void setRotation(int orientation, int rotation) {
        mRotation = rotation;
        mOrientation = orientation;

        if (mStreamer != null) {
            mStreamer.setDisplayRotation(mRotation);
            // The display rotation always follows the device. The video orientation is frozen only
            // when live rotation, orientation locking and an active broadcast all hold at once.
            if (!mLiveRotation || !mLockOrientation || !isBroadcastOn()) {
                mStreamer.setVideoOrientation(mOrientation);
                mLockedOrientation = orientation;
            }
        }
    }

    public int getLockedOrientation() {
        return mLockedOrientation;
    }

    /**
     * With standby enabled, pausing from idle first starts a broadcast and shows the Standby
     * overlay. Without standby, a pause switches the camera away with flip(null, null) and
     * remembers the old one. In both cases audio is silenced. broadcastOn is read before
     * startBroadcast so the overlay mode reflects the earlier state.
     */
    public boolean togglePause() {
        if (!isStreamerReady()) {
            return false;
        }

        boolean standbyEnabled = SettingsUtils.standbyEnabled(this);
        boolean broadcastOn = isBroadcastOn();
        boolean cameraFlip = !standbyEnabled;

        if (!broadcastOn) {
            if (!standbyEnabled) {
                return false;
            }
            startBroadcast();
        }

        if (isPaused()) {
            cancelPause();
            if (mOverlayManager != null) {
                mOverlayManager.setPauseMode(this, OverlayManager.PauseMode.Off);
            }
        } else {
            if (cameraFlip) {
                mPausedCameraId = mStreamer.getActiveCameraId();
                // Without an active camera there is nothing to restore later, so the pause is
                // refused before anything changes.
                if (mPausedCameraId == null)
                    return false;
                mStreamer.flip(null, null);
            }
            mStreamer.setSilence(true);
            mPauseAction.title = getString(R.string.action_title_resume);

            if (mOverlayManager != null) {
                mOverlayManager.setPauseMode(this, broadcastOn ? OverlayManager.PauseMode.Pause : OverlayManager.PauseMode.Standby);
            }
        }
        return true;
    }

    /**
     * Without standby, the camera remembered by togglePause is restored; if none was stored, it
     * returns without unmuting. The overlay's pause mode is left for the caller to change.
     */
    void cancelPause() {
        if (!isStreamerReady()) {
            return;
        }

        if (!SettingsUtils.standbyEnabled(this)) {
            if (mPausedCameraId == null)
                return;

            mStreamer.flip(mPausedCameraId, null);
            mPausedCameraId = null;
        }

        // Restores the user's own mute state instead of simply unmuting.
        mStreamer.setSilence(mIsMuted);
        mPauseAction.title = getString(R.string.action_title_pause);

        if (mListener != null) {
            Streamer.Size activeCameraVideoSize = mStreamer.getActiveCameraVideoSize();
            mListener.updatePreviewRatio(activeCameraVideoSize);
        }
    }
    /**
     * Pause is read from the overlay's mode, so without an overlay manager or live outputs it is
     * never reported as paused.
     */
    public boolean isPaused() {
        if (!isBroadcastOn() || mOverlayManager == null) {
            return false;
        }

        OverlayManager.PauseMode pauseMode = mOverlayManager.getPauseMode();
        return OverlayManager.PauseMode.Pause == pauseMode || OverlayManager.PauseMode.Standby == pauseMode;
    }

    public void stopStreamer() {
        releaseStreamer(false);
    }

    public void setupMode(boolean setupMode) {
        mSetupMode = setupMode;
    }

    /**
     * Notification bodies may contain HTML such as <br>. The legacy mode keeps the same parsing
     * across API levels.
     */
    private SpannableString formattedBody(String body) {
        SpannableString styledText;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //noinspection deprecation
            styledText = new SpannableString(Html.fromHtml(body));
        } else {
            styledText = new SpannableString(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
        }
        return styledText;
    }

    /**
     * When SCO audio connects, capture starts with the meter callback, and the SCO state is
     * forwarded to an attached client on the main handler. When a headset connects,
     * startAudioCapture asks for SCO again.
     */
    protected BroadcastReceiver mBluetoothScoStateReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        Log.d(TAG, "Audio SCO state: " + state);
                        if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state && mStreamer != null) {
                            mStreamer.startAudioCapture(mAudioCallback);
                        }
                        if (mListener != null) {
                            mHandler.post(() -> {
                                if (mListener != null) {
                                    mListener.onScoStatusChanged(state);
                                }
                            });
                        }
                    } else {
                        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                        if (state == BluetoothProfile.STATE_CONNECTED) {
                            startAudioCapture();
                        }
                    }
                }
            };

    /**
     * Looks up the fps ranges of the camera that is now active from a fresh camera list. After a
     * flip, the conditioner resumes only while a broadcast is on.
     */
    private void updateFpsRanges() {
        if (mConditioner == null)
            return;

        List<CameraInfo> cameraList = CameraManager.getCameraList(this, mUseCamera2);
        String cameraId = mStreamer.getActiveCameraId();
        for (CameraInfo cameraInfo: cameraList) {
            if (cameraInfo.cameraId.equals(cameraId)) {
                Streamer.FpsRange[] ranges = cameraInfo.fpsRanges;
                mConditioner.setFpsRanges(ranges);
                break;
            }
        }

        if (mBroadcastOn) {
            mConditioner.resume();
        }
    }

    /**
     * Sends camera details only in video mode, with a client attached and camera state already set
     * up by createStreamer.
     */
    public void requestCameraInfo() {
        if (!mRadioMode && mListener != null && mStreamer != null && mCameraList != null && mActiveCameraId != null && mGridSize != null) {
            mListener.updateCameraInfo(mFocusMode, mCameraList, mUseCamera2, mActiveCameraId, mActivePhysicalCameraId, mGridSize, mStreamer.isTorchOn());
        }
    }

    public void setOverlays(HashSet<Long> enabled) {
        if (mOverlayManager != null) {
            mOverlayManager.updateOverlayList(enabled);
        }
    }

    /**
     * Called after connection loss, retries and recording failures. If only recording is left, the
     * broadcast continues with the record-only warning; if nothing is left, it stops.
     */
    private void maybeStopBroadcast() {
        if (!haveConnectionsOrRetry()) {
            if (isRecordOn()) {
                mRecOnlyWarning = R.string.recording_to_file;
            } else {
                stopBroadcast();
            }
        }
    }

    public LensSettings getActiveQuickSettings() {
        if (mStreamer != null && mActiveCameraId != null) {
            return LensSettingsHolder.getInstance().get(mActiveCameraId, mActivePhysicalCameraId);
        }
        return null;
    }

    /**
     * Requests a capture result asynchronously. mCaptureCallback applies a lens lock from it on
     * the handler this service supplies.
     */
    public void lock() {
        if (mStreamer != null) {
            mStreamer.getLensState(mCaptureCallback);
        }
    }

    private final Streamer.CaptureCallback mCaptureCallback = new Streamer.CaptureCallback() {
        @Override
        public Handler getHandler() {
            return StreamerService.this.getHandler();
        }

        @Override
        public void onCaptureCompleted(TotalCaptureResult result) {
            LensSettings settings = LensSettingsHolder.getInstance().get(mStreamer.getActiveCameraId(), mStreamer.getActivePhysicalCameraId());
            // The lock is applied only when the active lens settings request one, and focus is
            // then refreshed with the updated focus mode.
            if (!settings.hasActiveLock()) {
                return;
            }
            settings.lock(mFocusMode, result);
            focus();
        }
    };

    private long mBroadcastStartTime;
    /**
     * Both timestamps come from System.nanoTime and are compared with the nanosecond periods
     * above.
     */
    private long mLastOrientationChangeTime = 0;
    private long mLastOrientationReportTime = 0;

    // Determine orientation from rotation angle
    int getRotation(double roll) {
        // Maps roll in degrees to a display rotation, with each range centred on a multiple of 90
        // degrees. The 30-degree gaps between ranges return -1, so the rotation changes only after
        // the device clearly enters another quadrant. For example, roll 95 gives ROTATION_270 and
        // roll 45 gives -1.
        if (roll > 330 || roll < 30) {
            return Surface.ROTATION_180; // Surface.ROTATION_0 => ROTATION_180
        }
        if (roll > 60 && roll < 120) {
            return Surface.ROTATION_270; // Surface.ROTATION_90 => ROTATION_270
        }
        if (roll > 150 && roll < 210) {
            return Surface.ROTATION_0; // Surface.ROTATION_180 => ROTATION_0
        }
        if (roll > 240 && roll < 300) {
            return Surface.ROTATION_90; // Surface.ROTATION_270 => ROTATION_90
        }
        return  -1;
    }
}
