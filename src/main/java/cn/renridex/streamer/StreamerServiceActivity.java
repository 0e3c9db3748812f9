/*
 * Drives the camera preview screen as a client of StreamerService, which owns the camera and the
 * stream. onStart starts the service and builds the connection. Once the preview surface exists
 * the activity binds, and on connection it hands the service its surface, size and orientation
 * through attach. From then on, user actions such as broadcast, pause, flip, zoom, focus, lock and
 * mute are forwarded to mService, and the service calls back through the Listener methods to
 * refresh camera data, buttons, statistics and toasts. Nearly every method returns early while
 * mService is null, which is before binding or after the service has gone.
 */
package cn.renridex.streamer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;

import cn.renridex.streamer.cameramanager.CameraInfo;
import cn.renridex.streamer.preference.SettingsActivity;
import cn.renridex.streamer.ui.LensSettings;

import com.dorsara.libstream.FocusMode;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.libstream.VideoConfig;

import java.util.HashSet;
import java.util.List;

/**
 * Base activity that does not do any streaming
 * on its own but rather interacts with {@link StreamerService} and implements
 * {@link StreamerService.Listener}. It binds to the service once the
 * preview surface has been created.
 */
public class StreamerServiceActivity extends ActivityCommons implements StreamerService.Listener {
    protected final String TAG = "StreamerServiceActivity";
    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected or stopForeground;
     * each user action checks it before forwarding.
     */
    private StreamerService mService;
    private ServiceConnection mServiceConnection;
    /**
     * Non-null once onStart has started the service; serviceDied and stopForeground reset it, so
     * the next onStart starts the service again and builds a fresh connection.
     */
    private Intent mServiceIntent;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onServiceConnected attaches the
     * service only while it is set.
     */
    protected SurfaceHolder mHolder;
    protected ScaleGestureDetector mScaleGestureDetector;
    private final Handler mHandler = new Handler(Looper.getMainLooper());


    @Override
    protected boolean zoom(float factor) {
        // Returns false without a bound service or zoom support; otherwise it returns whether the
        // service accepted the factor.
        if (mService != null) {
            if (mService.isZoomSupported()) {
                final boolean zoomed = mService.zoom(factor);
                updateZoom();
                return zoomed;
            }
        }
        return false;
    }

    @Override
    protected boolean zoomClick(int keyCode) {
        if (mService != null) {
            if (mService.isZoomSupported()) {
                // Volume up zooms in and any other key zooms out. The method returns true whenever
                // the service is bound, even if zoom is unsupported, so the key counts as handled;
                // it returns false only with no service.
                final boolean zoomedIn = keyCode == KeyEvent.KEYCODE_VOLUME_UP;
                mService.zoom(zoomedIn);
                updateZoom();
            }
        } else {
            return false;
        }
        return true;
    }


    @Override
    protected void focus(int mode, float distance) {
        if (mService == null) {
            return;
        }
        // The mode and distance are written onto mFocusMode, the object last received through
        // updateCameraInfo or changeCamera, before focus() is requested.
        mFocusMode.focusMode = mode;
        mFocusMode.focusDistance = distance;
        mService.focus();
    }

    @Override
    protected String lock(boolean focus, boolean exposure, boolean whiteBalance) {
        if (mService == null) {
            return null;
        }
        // Acts as a toggle. If any lock is already active, it is released, the saved focus state
        // is restored into mFocusMode, focus is reapplied and null is returned. Otherwise the
        // current focus state is saved and the requested locks are applied, with focus locking
        // dropped when the lens cannot do it. Example: focus=true on a lens without focus-lock
        // support, with exposure=false and whiteBalance=false, leaves no active lock, so nothing
        // is locked and null is returned.
        final LensSettings currentSettings = mService.getActiveQuickSettings();
        if (currentSettings == null) {
            return null;
        }
        if (currentSettings.hasActiveLock()) {
            currentSettings.unlock(mFocusMode);
            mService.focus();
        } else {
            currentSettings.save(mFocusMode);
            currentSettings.focusLocked = currentSettings.isFocusLockSupported() && focus;
            currentSettings.exposureLocked = exposure;
            currentSettings.wbLocked = whiteBalance;
            // Only when at least one lock ends up set is the service locked and the focus
            // description returned for display.
            if (currentSettings.hasActiveLock()) {
                // locked
                String focusInfo = currentSettings.makeFocusInfo();
                mService.lock();
                return focusInfo;
            }
        }
        return null;
    }

    /**
     * Binds to the service when the preview surface is created and detaches when it is destroyed.
     */
    protected SurfaceHolder.Callback mPreviewHolderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // A second surfaceCreated keeps the first holder and does not bind again.
            if (mHolder != null) {
                Log.e(TAG, "SurfaceHolder already exists");
            } else {
                mHolder = holder;
                // Flags 0 omit auto-create, so this bind does not create the service; it connects
                // to the one started in onStart.
                bindService(mServiceIntent, mServiceConnection, 0);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mService != null) {
                // Pushes new dimensions to a bound service; before binding, the size is read from
                // the surface view in onServiceConnected instead.
                mService.setSurfaceSize(new Streamer.Size(width, height));
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mService != null) {
                // The service is detached from the surface before the holder is dropped and the
                // connection unbound, since the surface is about to become invalid.
                mService.detach();
            }
            mHolder = null;
            unbindService(mServiceConnection);
        }
    };

    @Override
    public Handler getHandler() {
        // Returns a handler on the main looper, so anything posted to it runs on the UI thread.
        return mHandler;
    }

    @Override
    public void updateCameraInfo(FocusMode mode,
                                 List<CameraInfo> cameraInfoList,
                                 boolean useCamera2,
                                 String activeCameraId,
                                 String activePhysicalCameraId,
                                 Streamer.Size gridSize,
                                 boolean isTorchOn) {
        // Copies the service's camera state into the fields used by the camera controls; open
        // quick settings are then released because the state they were built from has been
        // replaced.
        mFocusMode = mode;
        mUseCamera2 = useCamera2;
        mGridSize = gridSize;
        mCameraList = cameraInfoList;
        mCameraId = activeCameraId;
        mPhysicalCameraId = activePhysicalCameraId;
        mTorchOn = isTorchOn;
        releaseQuickSettings();
    }

    @Override
    public void changeCamera(String activeCameraId, String activePhysicalCameraId, FocusMode mode) {
        mFocusMode = mode;
        mCameraId = activeCameraId;
        mPhysicalCameraId = activePhysicalCameraId;
        releaseQuickSettings();
    }

    @Override
    public void updateVideoInfo(@NonNull VideoConfig config, boolean useCamera2) {
        showVideoInfo(config, useCamera2);
    }

    @Override
    public void updateStreamerState() {
        updateButtons();
    }

    @Override
    public void updateStatistics(StreamerService.StreamerStats stats) {
        binding.fps.setText(mFormatter.fpsToString(stats.fps));
        binding.broadcastTime.setText(mFormatter.timeToString(stats.duration));
        binding.recIndicator.setVisibility(stats.isRecording ? View.VISIBLE : View.INVISIBLE);

        // Fills one name/status row per connection, walking only as far as the shorter of the two
        // view lists. Rows past the connection count are hidden; for example, with three rows and
        // two connections, rows 0 and 1 are shown and row 2 is hidden. connStatus and
        // isPacketLossIncreasing are indexed with the same i as connName, so they must be at least
        // as long.
        final int connCount = stats.connName.length;

        for (int i = 0; (i < mConnectionName.size()) && (i < mConnectionStatus.size()); i++) {
            if (i < connCount) {
                mConnectionName.get(i).setVisibility(View.VISIBLE);
                mConnectionStatus.get(i).setVisibility(View.VISIBLE);

                String connName = stats.connName[i];
                String connStatus = stats.connStatus[i];
                final boolean packetLossIsGrowing = stats.isPacketLossIncreasing[i];
                // Status text turns yellow while packet loss is growing and stays white otherwise.
                final int packetLossColor = packetLossIsGrowing ? Color.YELLOW : Color.WHITE;

                // A missing or empty name or status is shown as an empty name with the
                // "connecting" text.
                if ((connName == null) || (connStatus == null) || connName.isEmpty() || connStatus.isEmpty()) {
                    connName = "";
                    connStatus = getString(R.string.connecting);
                }

                mConnectionName.get(i).setText(connName);
                mConnectionStatus.get(i).setTextColor(packetLossColor);
                mConnectionStatus.get(i).setText(connStatus);
            } else {
                mConnectionName.get(i).setVisibility(View.INVISIBLE);
                mConnectionStatus.get(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onAudioDelivered(byte[] buffer, int offset, int length) {
        binding.audioLevelMeter.putBuffer(buffer, offset, length);
    }

    @Override
    public void onConnectionError(final String message) {
        showToast(message);
    }

    @Override
    public void onSave(String path) {
        showToast(getString(R.string.saved_to, path));
    }

    @Override
    public void onScoStatusChanged(int state) {
        // Only the connected state produces a toast; other SCO states are ignored.
        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            showToast(R.string.bluetooth_connected);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding.surfaceView.setVisibility(View.VISIBLE);
        // Binding to the service waits for the surface callback, so it happens only once a preview
        // surface exists.
        binding.surfaceView.getHolder().addCallback(mPreviewHolderCallback);
        mScaleGestureDetector = new ScaleGestureDetector(this, new MyScaleListener());
    }

    /**
     * Starts the streamer service and prepares the connection to it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        binding.audioLevelMeter.setChannels(SettingsUtils.channelCount(this));
        binding.audioLevelMeter.setVisibility(SettingsUtils.showAudioMeter(this) ? View.VISIBLE : View.INVISIBLE);
        binding.previewAfl.setAspectRatio(-1);
        readPreferences();
        setRequestedOrientation(initialOrientation());
        // The intent also acts as a guard: the connection is built and the service started only
        // while it is null.
        if (mServiceIntent == null) {
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    StreamerService.LocalBinder streamerBinder = (StreamerService.LocalBinder) service;
                    mService = streamerBinder.getService();
                    // attach runs only if the surface still exists; if the surface was destroyed
                    // before the connection arrived, the service stays bound but unattached.
                    if (mHolder != null) {
                        mService.attach(StreamerServiceActivity.this,
                                mHolder.getSurface(),
                                new Streamer.Size(binding.surfaceView.getWidth(), binding.surfaceView.getHeight()),
                                videoOrientation(),
                                displayRotation(),
                                findViewById(R.id.talkback_indicator)
                        );
                        if (mService.getStreamer() != null)
                            updatePreviewRatio(mService.getStreamer().getActiveCameraVideoSize());
                    }
                    updateButtons();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    if (mService != null) {
                        mService.setupMode(false);
                        mService = null;
                    }
                    updateButtons();
                }
            };
            mServiceIntent = new Intent(getApplicationContext(), StreamerService.class);
            // From Android O, a service that must keep running in the foreground has to be started
            // with startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(mServiceIntent);
            } else {
                startService(mServiceIntent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation is reset only when concurrent camera mode is off. During a live broadcast
        // with both live rotation and orientation lock enabled, the orientation locked by the
        // service is restored instead of the initial one.
        if (SettingsUtils.concurrentCameraMode(this) == Streamer.CONCURRENT_CAMERA_MODE.OFF) {
            int resetOrientation = initialOrientation();
            if ((mService != null) && mService.isBroadcastOn() && mLiveRotation && mLockOrientation) {
                resetOrientation = mService.getLockedOrientation();
            }
            setRequestedOrientation(resetOrientation);
        }

        mVolumeKeysAction = SettingsUtils.volumeKeysAction(this);

        // Radio mode hides the flip button and fps counter, but the updateButtons call right after
        // sets the flip button again from the service state when a streamer exists.
        int state = SettingsUtils.radioMode(this) ? View.INVISIBLE : View.VISIBLE;
        binding.btnFlip.setVisibility(state);
        binding.fps.setVisibility(state);
        updateButtons();

        if (mService != null) {
            StreamerGL streamer = mService.getStreamer();
            if (streamer != null) {
                updatePreviewRatio(streamer.getActiveCameraVideoSize());
                mService.setRotation(videoOrientation(), displayRotation());
            }
        }

        binding.audioLevelMeter.startAnimating();
        // The non-short-circuit | makes both detectors receive every event; with || the tap
        // detector would be skipped whenever the scale detector consumed it.
        binding.surfaceView.setOnTouchListener((v, event) -> mScaleGestureDetector.onTouchEvent(event) | mDetector.onTouchEvent(event));
    }

    @Override
    protected void onPause() {
        super.onPause();
        binding.audioLevelMeter.pauseAnimating();
        // The touch listener is removed while paused and reinstalled in onResume.
        binding.surfaceView.setOnTouchListener(null);
        releaseQuickSettings();
    }

    @Override
    protected void onDestroy() {
        if (mService != null) {
            mService.setupMode(false);
        }
        super.onDestroy();
    }

    @Override
    protected void onSettingsActivityResult(ActivityResult activityResult) {
        super.onSettingsActivityResult(activityResult);
        if (mService != null) {
            mService.setupMode(false);
            // RESULT_QUIT stops the whole service; any other result stops only the streamer.
            if (activityResult.getResultCode() == SettingsActivity.RESULT_QUIT) {
                mService.stop();
            } else {
                mService.stopStreamer();
            }
        }
    }

    /**
     * Update buttons
     */
    private void updateButtons() {
        // With no service or no streamer, every live-related control is hidden and the live flag
        // is cleared.
        if ((mService == null) || (mService.getStreamer() == null)) {
            commonViewModel.isLiveOn.setValue(false);

            binding.btnCapture.setVisibility(View.INVISIBLE);
            binding.btnFlip.setVisibility(View.INVISIBLE);
            binding.broadcastTime.setVisibility(View.INVISIBLE);
            binding.recIndicator.setVisibility(View.INVISIBLE);
        } else {
            final boolean isBroadcastActive = mService.isBroadcastOn();
            final boolean isPaused = mService.isPaused();
            if (isBroadcastActive) {
                commonViewModel.isLiveOn.setValue(true);
                // The timer text is reset on each refresh; updateStatistics later overwrites it
                // with the running duration.
                binding.broadcastTime.setText("00:00:00");
                binding.broadcastTime.setVisibility(View.VISIBLE);
            } else {
                commonViewModel.isLiveOn.setValue(false);
                binding.broadcastTime.setVisibility(View.INVISIBLE);
            }

            binding.btnCapture.setVisibility(View.VISIBLE);
            binding.btnFlip.setVisibility(mService.canFlip() ? View.VISIBLE : View.INVISIBLE);
            binding.recIndicator.setVisibility(mService.isRecordOn() ? View.VISIBLE : View.INVISIBLE);
            updateLock(mService.getActiveQuickSettings());
            updatePaused(isPaused, isBroadcastActive);
            // When no quick settings are held, fresh camera info is requested from the service.
            if (mQuickSettings == null) {
                mService.requestCameraInfo();
            }
        }
        updateMuteButton();
        updateZoom();
    }

    @Override
    protected void broadcastClick() {
        if (mService == null) {
            return;
        }
        // Handles three cases. A paused broadcast is only resumed and the screen refreshed. A
        // running one is stopped, and sensor rotation is restored if orientation was locked for
        // live. An idle one is started: an error message from startBroadcast is shown and the
        // buttons are left as they were, otherwise orientation is locked when live rotation
        // locking is on.
        boolean isBroadcastActive = mService.isBroadcastOn();
        if (mService.isPaused()) {
            mService.togglePause();
            updatePaused(false, isBroadcastActive);
            updateButtons();
            StreamerGL streamer = mService.getStreamer();
            if (streamer != null) {
                updatePreviewRatio(streamer.getActiveCameraVideoSize());
            }
            return;
        } else {
            if (isBroadcastActive) {
                mService.stopBroadcast();
                if (mLiveRotation && mLockOrientation) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);       // due to locked rotation during live
                }
            } else {
                final String errorMessage = mService.startBroadcast();
                if (errorMessage != null) {
                    showToast(errorMessage);
                    return;
                } else if (mLiveRotation && mLockOrientation) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);       // lock screen orientation during live
                }
            }
        }
        updateButtons();
    }

    @Override
    protected void settingsClick() {
        if (mService != null) {
            // Setup mode is turned on before settings open; onSettingsActivityResult,
            // onServiceDisconnected and onDestroy turn it off.
            mService.setupMode(true);
        }
        super.settingsClick();
    }

    @Override
    protected void flipClick() {
        if (mService == null) {
            return;
        }
        mService.flip();
        updateZoom();

        // The new camera may have a different video size, so the preview ratio is recomputed after
        // the flip.
        StreamerGL streamer = mService.getStreamer();
        if (streamer != null) {
            updatePreviewRatio(streamer.getActiveCameraVideoSize());
        }
    }

    @Override
    public void flashClick() {
        if (mService == null) {
            return;
        }
        mService.toggleFlash();
    }

    @Override
    protected void muteClick() {
        if (mService == null) {
            // mutes mic only when streamer has been started
            return;
        }
        mService.toggleMute();
        updateMuteButton();
    }

    @Override
    protected void shootClick() {
        if (mService == null) {
            return;
        }
        mService.snapshot();
    }

    @Override
    public void onCameraOptionChange(String oldId, String newId) {
        super.onCameraOptionChange(oldId, newId);
        if (mService == null) {
            return;
        }

        mService.focus();
    }

    @Override
    public void onOptionSetChange(String key, HashSet<Long> newSet) {
        if (mService == null) {
            return;
        }
        // Only the active-layers key is forwarded to the service; other option sets are ignored
        // here.
        if (getString(R.string.layers_active_list_key).equals(key)) {
            mService.setOverlays(newSet);
        }
    }

    private void updateMuteButton() {
        final boolean isMicMuted = (mService != null) && mService.isMuted();
        updateMuteButton(isMicMuted);
    }

    private void updateLock(LensSettings lockSettings) {
        // With no lens settings, null info is passed to the lock indicator.
        String info = lockSettings == null ? null : lockSettings.makeFocusInfo();
        showLockIndicator(info);
    }

    private void updateZoom() {
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mService == null) {
            return;
        }
        // ensure that preview scales correctly.
        StreamerGL streamer = mService.getStreamer();
        // Both the aspect ratio and the video/display rotation are re-sent, since a configuration
        // change can alter either.
        if (streamer != null) {
            updatePreviewRatio(streamer.getActiveCameraVideoSize());
            mService.setRotation(videoOrientation(), displayRotation());
        }
    }

    /**
     * Toggles the broadcast pause.
     */
    @Override
    protected boolean pauseBroadcastClick() {
        if (mService == null) {
            return false;
        }
        // The paused state is redrawn only if togglePause reports success, always with the
        // broadcast treated as active. The click counts as handled whenever a service is bound.
        if (mService.togglePause()) {
            updatePaused(mService.isPaused(), true);
        }
        return true;
    }

    @Override
    public void serviceDied() {
        Log.w(TAG, "Service destroyed");
        // Clearing the intent lets the next onStart start the service again and build a new
        // connection.
        mServiceIntent = null;
    }

    @Override
    public void stopForeground() {
        // The activity closes and forgets the service and its intent, so nothing more is forwarded
        // to it.
        finish();
        mService = null;
        mServiceIntent = null;
    }

    @Override
    public void updatePreviewRatio(Streamer.Size size) {
        // In full view the preview layout is left unchanged and the size is ignored.
        if (!mFullView) {
            updatePreviewRatio(binding.previewAfl, size);
        }
    }

    /**
     * Pinch-to-zoom gesture listener.
     */
    protected class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        public MyScaleListener() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if ((mService == null) || !mService.isZoomSupported()) {
                return false;
            }
            // The pinch scale multiplies the current zoom; for example, zoom 2.0 with a gesture
            // factor of 1.1 requests 2.2, which zoom() forwards to the service.
            float newFactor = mService.getZoom() * detector.getScaleFactor();
            return zoom(newFactor);
        }
    }
}
