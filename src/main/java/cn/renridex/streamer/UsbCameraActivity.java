/*
 * Shows a landscape preview from a USB (UVC) camera and streams the same frames to one or more
 * network destinations. Camera frames land in an external-texture SurfaceTexture on a private EGL
 * context, and drawFrame renders each frame twice: once to the on-screen TextureView surface and
 * once to the streamer's encoder input surface. When the screen texture becomes available,
 * createStreamer runs and then createIntermediateSurface, because the second step wraps the
 * encoder surface that the first step obtains; a later USB connect opens the camera and starts its
 * preview into the camera surface. The broadcast button creates one connection per configured URL,
 * and connections that drop are retried on the main handler while the broadcast stays on. Three
 * maps keyed by connection id are shared between the streamer listener, the once-a-second
 * statistics refresh and the release paths.
 */
package cn.renridex.streamer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.os.HandlerCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import cn.renridex.streamer.conditioner.StreamConditionerBase;
import cn.renridex.streamer.databinding.ActivityV2UsbBinding;
import cn.renridex.streamer.fragment.CameraNoSpinnerFragment;
import cn.renridex.streamer.fragment.OrgCodeFragment;
import cn.renridex.streamer.fragment.SettingFragment;
import cn.renridex.streamer.fragment.TalkbackFragment;
import cn.renridex.streamer.fragment.TvuFragment;
import cn.renridex.streamer.preference.SettingsActivity;
import cn.renridex.streamer.ui.AudioLevelMeter;
import cn.renridex.streamer.ui.Battery;
import cn.renridex.streamer.viewmodels.CommonViewModel;
import cn.renridex.streamer.viewmodels.ConnectionViewModel;
import cn.renridex.streamer.viewmodels.ToastViewModel;
import cn.renridex.streamer.viewmodels.TvuViewModel;
import cn.renridex.tencent_vpn.OkHttpUtils;

import com.blankj.utilcode.util.SPStaticUtils;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.tvunetworks.android.anywhere.routerlite.TVURouterManager;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerSurface;
import com.dorsara.libstream.StreamerSurfaceBuilder;
import com.dorsara.libstream.VideoConfig;
import com.dorsara.libstream.gles.EglCore;
import com.dorsara.libstream.gles.FullFrameRect;
import com.dorsara.libstream.gles.Texture2dProgram;
import com.dorsara.libstream.gles.WindowSurface;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class UsbCameraActivity extends BaseActivity implements CameraDialog.CameraDialogParent {
	private static final String TAG = "UsbCameraActivity";
	/**
	 * Delay in milliseconds before a RetryRunnable tries again to create a connection that dropped
	 * or could not be created; the same delay is used between repeated attempts.
	 */
	protected static final int RETRY_TIMEOUT = 3000; // ms
	protected ActivityV2UsbBinding binding;
	/**
	 * These are static, so all instances share them. onCreate replaces them from preferences, and
	 * they then size the texture buffers, the encoder video size, the streamer viewport and the
	 * preview aspect ratio.
	 */
	private static int mPreviewWidth = 1920;
	private static int mPreviewHeight = 1080;
	private CommonViewModel commonViewModel;
	private ConnectionViewModel connectionViewModel;
	private ToastViewModel toastViewModel;
	private TvuViewModel tvuViewModel;
	private CameraNoSpinnerFragment cameraNoFragment;
	private TvuFragment tvuFragment;
	private OrgCodeFragment orgCodeFragment;
	private SettingFragment settingFragment;
	private TalkbackFragment talkbackFragment;
	private ToggleButton mCameraButton;
	private ImageButton mCaptureButton;
	private ImageButton mMuteButton;
	private ImageButton mSettingsButton;
	private TextView mFpsView;
	private TextView mBroadcastTime;
	private LinearLayout mRecIndicator;
	private AudioLevelMeter mAudioLevelMeter;
	private Handler mHandler;
	private USBMonitor mUSBMonitor;
	private Surface mCameraSurface;
	protected boolean mBroadcastOn;
	private UVCCameraHandler mCameraHandler;
	private StreamerSurface mStreamer;
	protected Formatter mFormatter;
	private Timer mUpdateStatisticsTimer;
	/**
	 * Counts RetryRunnables that are posted but have not run yet. It goes up when one is posted
	 * and down as soon as one runs; together with an empty mConnectionId, a zero here means no
	 * connection will come back by itself.
	 */
	protected AtomicInteger mRetryPending = new AtomicInteger();
	/**
	 * Maps a streamer connection id to its settings. A key here is what makes the listener act on
	 * that id. The three maps share keys: createConnection adds this one and the statistics entry,
	 * the listener adds the state entry, and releaseConnection removes all three.
	 */
	private final Map<Integer, Connection> mConnectionId = new ConcurrentHashMap<>();
	private final Map<Integer, Streamer.CONNECTION_STATE> mConnectionState = new ConcurrentHashMap<>();
	private final Map<Integer, ConnectionStatistics> mConnectionStatistics = new ConcurrentHashMap<>();
	private boolean mIsMuted;
	/**
	 * Both capture states start as FAILED, so canConnect stays false until the streamer reports
	 * STARTED for audio and video.
	 */
	private Streamer.CAPTURE_STATE mVideoCaptureState = Streamer.CAPTURE_STATE.FAILED;
	private Streamer.CAPTURE_STATE mAudioCaptureState = Streamer.CAPTURE_STATE.FAILED;
	private long mBroadcastStartTime;
	/**
	 * Connection rows on screen, indexed by display position; bindControls registers one name view
	 * and one status view at index 0.
	 */
	private final List<TextView> mConnectionStatus = new ArrayList<>();
	private final List<TextView> mConnectionName = new ArrayList<>();
	/**
	 * Recording segment length in minutes. When it is above zero, mStopRecord ends the recording
	 * after that time and the STOPPED callback starts a new one; stopRecord sets it to zero so a
	 * deliberate stop does not restart.
	 */
	private int mRestartRecordInterval;
	private ActivityResultLauncher<Intent> mSettingsActivityResultLauncher;

	/**
	 * The EGL core, textures and window surfaces below are all built in createIntermediateSurface
	 * and torn down in releaseIntermediateSurface.
	 */
	private EglCore mEgl;
	private SurfaceTexture mCameraTexture;
	/**
	 * A 4x4 texture transform that mCameraTexture refills for each frame before both draws.
	 */
	private final float[] mTexMatrix = new float[16];
	private SurfaceTexture mScreenTexture;
	private FullFrameRect mFullFrameRect;
	private int mTexId;
	private WindowSurface mStreamerOutputSurface;
	private WindowSurface mScreenOutputSurface;
	private Surface mScreenSurface;
	/**
	 * Encoder input surface taken from mStreamer in createStreamer; createIntermediateSurface
	 * wraps it in mStreamerOutputSurface.
	 */
	private Surface mStreamerSurface;


	protected StreamConditionerBase mConditioner;

	private SocketUtils socketUtils;

	private CommonActivity commonActivity;
	private Timer mBatteryTimer = null;

	private IntentFilter ifilter;
	private Intent batteryStatus;
	private Battery batteryBar;

	private TextView batteryText;
	private int voiceConnectionId = -1;
	private int clickCount = 0;
	private long lastClickTime = 0L;
	private TextureView mTextureView;
	private AspectFrameLayout mPreviewFrame;
	protected String authCode;
	private VoiceControl voiceControl;
	private AudioStreamPlayer mTalkbackPlayer;
	private boolean mVoiceOn;

	/**
	 * Latches the newest camera frame with updateTexImage once, then draws that texture with the
	 * same matrix into the screen surface and the encoder surface. Both window surfaces share the
	 * single EglCore, so the texture id is valid in both. The screen surface is made current
	 * before updateTexImage because latching needs a current context. Any exception, for example a
	 * surface that was released between frames, drops that frame and only logs a warning.
	 */
	private void drawFrame() {
		try {
			mScreenOutputSurface.makeCurrent();
			mCameraTexture.updateTexImage();
			mCameraTexture.getTransformMatrix(mTexMatrix);
			mFullFrameRect.drawFrame(mTexId, mTexMatrix);

			// Each surface is stamped with System.nanoTime just before swapBuffers, so the encoder
			// receives a monotonic timestamp for every frame.
			mScreenOutputSurface.setPresentationTime(System.nanoTime());
			mScreenOutputSurface.swapBuffers();

			mStreamerOutputSurface.makeCurrent();
			mFullFrameRect.drawFrame(mTexId, mTexMatrix);
			GLES20.glViewport(0, 0, mPreviewWidth, mPreviewHeight);

			mStreamerOutputSurface.setPresentationTime(System.nanoTime());
			mStreamerOutputSurface.swapBuffers();
		} catch (Exception e) {
			Log.w(TAG, "Draw did not performed");
		}
	}
	/**
	 * Each frame the camera produces into mCameraTexture triggers one drawFrame.
	 */
	private final SurfaceTexture.OnFrameAvailableListener mFrameAvailableListener = surfaceTexture -> drawFrame();

	@Override
	public USBMonitor getUSBMonitor() {
		return mUSBMonitor;
	}

	/**
	 * Callback from CameraDialog; only a cancellation has an effect here.
	 */
	@Override
	public void onDialogResult(boolean canceled) {
		Log.v(TAG, "onDialogResult:canceled=" + canceled);
		if (canceled) {
			setCameraButton(false);
		}
	}
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate:");

		// Keeps the display awake while this screen is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// requestWindowFeature must be called before setContentView, which comes later in this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}

		binding = ActivityV2UsbBinding.inflate(getLayoutInflater());
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(binding.getRoot());

		authCode = SPStaticUtils.getString("auth_code");
		// The view models are created before subscribe, which attaches observers to them.
		commonViewModel = new ViewModelProvider(this).get(CommonViewModel.class);

		connectionViewModel = new ViewModelProvider(this).get(ConnectionViewModel.class);
		connectionViewModel.observe(this, commonViewModel);

		toastViewModel = new ViewModelProvider(this).get(ToastViewModel.class);
		tvuViewModel = new ViewModelProvider(this).get(TvuViewModel.class);

		subscribe();
		// Fragments are added only on first creation, because the fragment manager restores them
		// itself when the activity is recreated from saved state.
		if (savedInstanceState == null) {
			System.out.println("savedInstanceState 1");
			// On first start create the fragments
			cameraNoFragment = new CameraNoSpinnerFragment("usbCamera");
			getSupportFragmentManager().beginTransaction().add(R.id.camera_no_fragment, cameraNoFragment, "camera_no_fragment").commit();

			tvuFragment = new TvuFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.tvu_fragment, tvuFragment, "tvu_fragment").commit();


			orgCodeFragment = new OrgCodeFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.org_code_fragment, orgCodeFragment, "org_code_fragment").commit();

			settingFragment = new SettingFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.setting_fragment, settingFragment, "setting_fragment").commit();

			talkbackFragment = new TalkbackFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.talkback_fragment, talkbackFragment, "talkback_fragment").commit();
		}

		bindControls();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		// Main-thread handler shared by the streamer listener, the connection retries, the
		// statistics refresh and the timed record stop.
		mHandler = new Handler(Looper.getMainLooper());
		mFormatter = new Formatter(this);

		final SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		int format;
		// The three stored strings are parsed together. If any of them is not an integer, all
		// three fall back to the resource defaults and the stored keys are removed, so the next
		// launch does not fail the same way.
		try {
			format = Integer.parseInt(defaultSharedPrefs.getString(getString(R.string.usb_camera_format_key), getString(R.string.usb_camera_format_default)));
			mPreviewWidth = Integer.parseInt(defaultSharedPrefs.getString(getString(R.string.usb_camera_frame_width_key), getString(R.string.usb_camera_frame_width_default)));
			mPreviewHeight = Integer.parseInt(defaultSharedPrefs.getString(getString(R.string.usb_camera_frame_height_key), getString(R.string.usb_camera_frame_height_default)));
		} catch (NumberFormatException ex) {
			format = Integer.parseInt(getString(R.string.usb_camera_format_default));
			mPreviewWidth = Integer.parseInt(getString(R.string.usb_camera_frame_width_default));
			mPreviewHeight = Integer.parseInt(getString(R.string.usb_camera_frame_height_default));
			defaultSharedPrefs.edit().remove(getString(R.string.usb_camera_format_key)).remove(getString(R.string.usb_camera_frame_width_key)).remove(getString(R.string.usb_camera_frame_height_key)).apply();
		}
		// With the default 1920x1080 the preview frame gets a ratio of 1920/1080 ≈ 1.778.
		binding.previewAfl.setAspectRatio((float) mPreviewWidth / mPreviewHeight);

		// The screen texture becoming available is what creates the streamer and the EGL surfaces.
		binding.textureView.setSurfaceTextureListener(mScreenTextureListener);

		mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
		// The handler is created with the preview size and format, but the camera is opened only
		// later, in onConnect, with the control block from USBMonitor.
		mCameraHandler = UVCCameraHandler.createHandler(this, null, 0, mPreviewWidth, mPreviewHeight, format);

		// Leaves this screen for MainActivity, but refuses while TVURouterManager reports it is
		// running. Otherwise it releases connections, closes the camera and stores false under the
		// USB camera preference before switching screens.
		binding.cameraButton.setOnClickListener(v ->{

			if (TVURouterManager.isRunning){
				showToast(R.string.close_router_tip);
				return;
			}
			releaseConnections();

			mCameraHandler.close();

			setCameraButton(false);

			binding.cameraButton.setBackgroundResource(R.drawable.button);

			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.usb_camera_key), false).apply();

			startActivity(new Intent(UsbCameraActivity.this, MainActivity.class));

			finish();
		});

		ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for ACTION_BATTERY_CHANGED just returns the sticky battery
		// intent and keeps no receiver registered.
		batteryStatus = registerReceiver(null, ifilter);

		batteryBar = findViewById(R.id.battery_progress_bar);

		batteryText = findViewById(R.id.battery_text);

		// Any later change of the org name sends a request again, and a non-empty value that is
		// already set is requested once below. An empty or null name never triggers a
		// request.
		commonViewModel.getOrgName().observe(UsbCameraActivity.this, new Observer<String>() {
			@Override
			public void onChanged(String s) {
				if (!TextUtils.isEmpty(s)){
					OkHttpUtils.Companion.request(UsbCameraActivity.this, s,onRegisterResultListener);
				}
			}
		});
		if (!TextUtils.isEmpty(commonViewModel.getOrgName().getValue())){
			OkHttpUtils.Companion.request(UsbCameraActivity.this, commonViewModel.getOrgName().getValue(),onRegisterResultListener);
		}
	}
	/**
	 * Both callbacks move their work onto the UI thread with runOnUiThread, so the view model and
	 * the toast are touched there whatever thread reports the result.
	 */
	private final OkHttpUtils.OnRegisterResultListener onRegisterResultListener=new  OkHttpUtils.OnRegisterResultListener(){

		@Override
		public void onSuccess(String res) {
			runOnUiThread(()->{
				commonViewModel.setDeviceInfo(res);
			});
		}

		@Override
		public void onFailed(String msg) {
			runOnUiThread(()->{
				Toast.makeText(UsbCameraActivity.this, msg, Toast.LENGTH_SHORT).show();

			});

		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "onStart:");
		mUSBMonitor.register();

		binding.audioLevelMeter.setChannels(SettingsUtils.channelCount(this));
		binding.audioLevelMeter.setVisibility(SettingsUtils.showAudioMeter(this) ? View.VISIBLE : View.INVISIBLE);

	}

	@Override
	protected void onStop() {
		Log.e(TAG, "onStop:");
		if (mCameraHandler != null) {
			mCameraHandler.close();
		}

		releaseIntermediateSurface();
		releaseStreamer();

		setCameraButton(false);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy:");
		if (mCameraHandler != null) {
			mCameraHandler.release();
			mCameraHandler = null;
		}
		if (mUSBMonitor != null) {
			mUSBMonitor.destroy();
			mUSBMonitor = null;
		}

		super.onDestroy();
	}

	/**
	 * A single retry attempt for one connection. It is posted with RetryRunnable.class as the
	 * token so that releaseConnections can remove every pending retry at once.
	 */
	protected class RetryRunnable implements Runnable {
		private final Connection connection;

		public RetryRunnable(final Connection connection) {
			this.connection = connection;
		}

		@Override
		public void run() {
			// The count drops as soon as this runnable runs, whether or not it posts a follow-up.
			mRetryPending.decrementAndGet();

			if (!mBroadcastOn) {
				return;
			}

			// A -1 result, whether the streamer was not ready or the connection could not be
			// created, posts another attempt RETRY_TIMEOUT later. Attempts therefore continue
			// until one succeeds or the broadcast is switched off.
			if ((canConnect() ? createConnection(connection) : -1) == -1) {
				HandlerCompat.postDelayed(mHandler, new RetryRunnable(connection), RetryRunnable.class, RETRY_TIMEOUT);
				mRetryPending.incrementAndGet();
			}
		}
	}

	void onBroadcastClick() {
		broadcastClick();
	}

	/**
	 * Posted when a recording starts with a positive segment interval. The stop it causes reaches
	 * onRecordStateChanged as STOPPED, which starts the next segment.
	 */
	private final Runnable mStopRecord = new Runnable() {
		@Override
		public void run() {
			if (mStreamer != null) {
				mStreamer.stopRecord();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume(), orientation=" + getResources().getConfiguration().orientation);
		mUpdateStatisticsTimer = new Timer();
		mUpdateStatisticsTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(mUpdateStatistics);
			}
		}, 1000, 1000);

		binding.audioLevelMeter.startAnimating();

		mBatteryTimer = new Timer("battery-timer");
		mBatteryTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
						batteryStatus = registerReceiver(null, ifilter);

						// For example, level 45 with scale 100 gives 45 * 100 / 100.0 = 45.0 and
						// the text "45%"; level 90 with scale 200 also gives "45%". The bar
						// receives the raw level, not the percentage.
						int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
						int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
						float batteryPct = level * 100 / (float) scale;

						int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
						boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
						batteryBar.setProgress(level, isCharging);

						batteryText.setText((int) batteryPct + "%");
					}
				});

			}
		}, 0, 5000);

		// The USB camera picker is shown on every resume; the choice comes back through
		// onDialogResult and the USBMonitor callbacks.
		CameraDialog.showDialog(UsbCameraActivity.this);

		connectionViewModel.initConnectionsV2(commonViewModel);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause(), orientation=" + getResources().getConfiguration().orientation);

		if (mUpdateStatisticsTimer != null) {
			mUpdateStatisticsTimer.cancel();
			mUpdateStatisticsTimer = null;
		}
		binding.audioLevelMeter.pauseAnimating();

		if (mBatteryTimer != null) {
			mBatteryTimer.cancel();
			mBatteryTimer = null;
		}

	}




	/**
	 * Runs about once a second on the main thread. It updates the FPS text whenever a streamer
	 * exists, then stops if there are no connections. Otherwise it refreshes statistics only for
	 * connections currently in RECORD state, updates the elapsed broadcast time and fills the
	 * connection rows.
	 */
	protected Runnable mUpdateStatistics = new Runnable() {
		@Override
		public void run() {
			if (mStreamer == null) {
				return;
			}

			binding.fps.setText(mFormatter.fpsToString(mStreamer.getFps()));

			if (mConnectionId.keySet().isEmpty()) {
				return;
			}

			for (int connectionId : mConnectionId.keySet()) {
				final Streamer.CONNECTION_STATE state = mConnectionState.get(connectionId);
				if (state == null || state != Streamer.CONNECTION_STATE.RECORD) {
					continue;
				}

				final ConnectionStatistics connectionStatistics = mConnectionStatistics.get(connectionId);
				if (connectionStatistics == null) {
					continue;
				}

				connectionStatistics.update(mStreamer, connectionId);
			}

			// Example: 3,725,000 ms since mBroadcastStartTime gives sec = 3725, which the
			// formatter turns into the displayed time.
			long sec = (System.currentTimeMillis() - mBroadcastStartTime) / 1000;
			binding.broadcastTime.setText(mFormatter.timeToString(sec));

			updateConnectionInfo();

			// Rows are filled in key iteration order. A connection whose name contains the fixed
			// text in the check does not use up a row, and connections beyond the available rows
			// are skipped. The status turns yellow while that connection's data loss keeps rising.
			int i = 0;
			for (int connectionId : mConnectionId.keySet()) {
				if (mConnectionId.get(connectionId).name.contains("对讲")){
					continue;
				}
				if (i >= mConnectionName.size() || i >= mConnectionStatus.size()) {
					continue;
				}
				mConnectionName.get(i).setText(mConnectionId.get(connectionId).name);
				final ConnectionStatistics connectionStatistics = mConnectionStatistics.get(connectionId);
				if (connectionStatistics != null) {
					int color = connectionStatistics.isDataLossIncreasing() ? Color.YELLOW : Color.WHITE;
					mConnectionStatus.get(i).setTextColor(color);
					mConnectionStatus.get(i).setText(mFormatter.bandwidthToString(connectionStatistics.getBandwidth()));
				}
				i++;
			}
		}
	};

	private final TextureView.SurfaceTextureListener mScreenTextureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
			Log.v(TAG, "onSurfaceTextureAvailable:" + mScreenTexture + " " + width + " " + height);
			// Only one screen texture is used; a second one is ignored while mScreenTexture is
			// set.
			if (mScreenTexture != null) {
				// We already have SurfaceTexture
				Log.e(TAG, "SurfaceTexture already exists");
				return;
			}
			// The buffer size is set to the preview resolution, so the EGL window surface on this
			// texture renders at that size and the view scales it to fit.
			st.setDefaultBufferSize(mPreviewWidth, mPreviewHeight);
			mScreenTexture = st;

			// This order is required: createStreamer sets mStreamerSurface, which
			// createIntermediateSurface wraps.
			createStreamer();
			createIntermediateSurface();

		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
			Log.v(TAG, "onSurfaceTextureSizeChanged:" + width + " " + height);
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
			// Clearing mScreenTexture lets a later onSurfaceTextureAvailable set everything up
			// again. Returning true tells the TextureView to release the SurfaceTexture itself.
			Log.v(TAG, "onSurfaceTextureDestroyed:");
			mScreenTexture = null;

			releaseIntermediateSurface();
			releaseStreamer();

			setCameraButton(false);
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
	};

	/**
	 * Attach and detach only show a toast. Connect opens the camera and starts its preview into
	 * mCameraSurface, and disconnect closes the camera through queueEvent with no delay.
	 */
	private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
		@Override
		public void onAttach(UsbDevice device) {
			Log.v(TAG, "onAttach:");
			Toast.makeText(UsbCameraActivity.this, "摄像机已接入", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onConnect(UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
			Log.v(TAG, "onConnect:");
			mCameraHandler.open(ctrlBlock);
			startPreview();
		}

		@Override
		public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
			Log.v(TAG, "onDisconnect:");
			if (mCameraHandler != null) {
				queueEvent(() -> mCameraHandler.close(), 0);
			}
			setCameraButton(false);
		}

		@Override
		public void onDettach(UsbDevice device) {
			Log.v(TAG, "onDettach:");
			Toast.makeText(UsbCameraActivity.this, "摄像机已拔出", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel(UsbDevice device) {
			Log.v(TAG, "onCancel:");
			setCameraButton(false);
		}
	};

	private void setCameraButton(final boolean isOn) {
	}

	/**
	 * The camera draws into mCameraSurface, which wraps mCameraTexture, so each frame reaches
	 * drawFrame through the frame-available listener.
	 */
	private void startPreview() {
		mCameraHandler.startPreview(mCameraSurface);
	}

	/**
	 * The EGL core is created with the recordable flag so it can render into the encoder surface.
	 * The screen window surface is made current before the texture object is created, because GL
	 * objects need a current context. mCameraSurface and mStreamerOutputSurface are built last,
	 * and the second one needs mStreamerSurface from a successful createStreamer.
	 */
	void createIntermediateSurface() {
		Log.v(TAG, "createIntermediateSurface:");
		mEgl = new EglCore(null, EglCore.FLAG_RECORDABLE);
		mScreenSurface = new Surface(mScreenTexture);

		mScreenOutputSurface = new WindowSurface(mEgl, mScreenSurface, false);
		mScreenOutputSurface.makeCurrent();

		mFullFrameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
		mTexId = mFullFrameRect.createTextureObject();
		mCameraTexture = new SurfaceTexture(mTexId);
		System.out.println("mPreviewWidth:"+mPreviewWidth+" mPreviewHeight:"+mPreviewHeight);
		mCameraTexture.setDefaultBufferSize(mPreviewWidth,mPreviewHeight);
		mCameraTexture.setOnFrameAvailableListener(mFrameAvailableListener);

		mCameraSurface = new Surface(mCameraTexture);
		mStreamerOutputSurface = new WindowSurface(mEgl, mStreamerSurface, false);


	}

	/**
	 * getHandler gives the streamer the main-thread handler, and the callbacks below read and
	 * change the shared connection maps and the views.
	 */
	private final Streamer.Listener mListener = new Streamer.Listener() {
		@Override
		public Handler getHandler() {
			return mHandler;
		}

		@Override
		public void onConnectionStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status, JSONObject data) {
			Log.d(TAG, "onConnectionStateChanged, connectionId=" + connectionId + ", state=" + state + ", status=" + status);

			if (mStreamer == null) {
				// already stopped
				return;
			}

			if (!mConnectionId.containsKey(connectionId)) {
				// this connectionId is not yet created
				return;
			}

			// Records the latest state; mUpdateStatistics refreshes statistics only for
			// connections in RECORD state.
			mConnectionState.put(connectionId, state);

			switch (state) {
				case CONNECTED:
					// On CONNECTED the statistics for this id are reset to a fresh baseline.
					final ConnectionStatistics connectionStatistics = mConnectionStatistics.get(connectionId);
					if (connectionStatistics != null) {
						connectionStatistics.init();
					}
					break;
				case INITIALIZED:
				case RECORD:
				case SETUP:
					break;
				default:
					// Any other state ends this connection. The settings are read before
					// releaseConnection removes them, so the retry can rebuild the same
					// connection. AUTH_FAIL gets no retry. Example: the only connection fails with
					// AUTH_FAIL, which leaves mConnectionId empty and mRetryPending at 0, so the
					// whole broadcast is torn down; with a second connection still present,
					// nothing more happens.
					final Connection connection = mConnectionId.get(connectionId);
					releaseConnection(connectionId);

					if (status != Streamer.STATUS.AUTH_FAIL) {
						HandlerCompat.postDelayed(mHandler, new RetryRunnable(connection), RetryRunnable.class, RETRY_TIMEOUT);
						mRetryPending.incrementAndGet();
					}

					if (mConnectionId.isEmpty() && mRetryPending.get() == 0) {
						releaseConnections();
					}
					break;
			}
		}

		@Override
		public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
			Log.d(TAG, "onVideoCaptureStateChanged, state=" + state);

			// Any failure state stops recording and video capture, and the toast says whether the
			// encoder failed or capture failed in general.
			mVideoCaptureState = state;
			switch (state) {
				case STARTED:
					break;
				case STOPPED:
					break;
				default:
					if (mStreamer != null) {
						stopRecord();
						mStreamer.stopVideoCapture();
					}
					showToast((state == Streamer.CAPTURE_STATE.ENCODER_FAIL) ? R.string.video_status_encoder_fail : R.string.video_status_fail);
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
					if (mStreamer != null) {
						stopRecord();
						mStreamer.stopAudioCapture();
					}
					showToast((state == Streamer.CAPTURE_STATE.ENCODER_FAIL) ? R.string.audio_status_encoder_fail : R.string.audio_status_fail);
					break;
			}
		}

		@Override
		public void onRecordStateChanged(Streamer.RECORD_STATE state, Uri uri, Streamer.SAVE_METHOD method) {
			Log.d(TAG, "onRecordStateChanged, state=" + state);

			// The REC indicator is visible only while the state is STARTED.
			binding.recIndicator.setVisibility((state == Streamer.RECORD_STATE.STARTED) ? View.VISIBLE : View.INVISIBLE);

			switch (state) {
				case STARTED:
					if (mRestartRecordInterval > 0) {
						// The interval is in minutes: 10 gives 10 * 60 * 1000 = 600,000 ms until
						// mStopRecord runs.
						mHandler.postDelayed(mStopRecord, mRestartRecordInterval * 60 * 1000);
					}
					break;
				case STOPPED:
					// The finished file goes to StorageUtils. A new recording starts only if the
					// interval is still positive, which is true when mStopRecord caused the stop
					// and false when stopRecord did, because stopRecord sets it to zero.
					StorageUtils.onSaveFinished(UsbCameraActivity.this, uri, method, null);
					if (mRestartRecordInterval > 0) {
						StorageUtils.startRecord(UsbCameraActivity.this, mStreamer);
					}
					break;
				default:
					break;
			}
		}

		@Override
		public void onSnapshotStateChanged(Streamer.RECORD_STATE state, Uri uri, Streamer.SAVE_METHOD method) {
			// noop
		}
	};

	protected Streamer.AudioCallback mAudioCallback = new Streamer.AudioCallback() {
		@Override
		public void onAudioDelivered(int trackId, byte[] buffer, int sampleCount, int offset, int length, int channels) {
			// Every delivered audio buffer feeds the level meter.
			binding.audioLevelMeter.putBuffer(buffer, offset, length);
		}
	};


	/**
	 * Releases resources in reverse order of creation: consumers before the texture, and the EGL
	 * core last.
	 */
	void releaseIntermediateSurface() {
		// Each field is nulled after its release, so a second call, for example from
		// onSurfaceTextureDestroyed followed by onStop, does nothing.
		Log.v(TAG, "releaseIntermediateSurface:");
		if (mCameraSurface != null) {
			Log.v(TAG, "mCameraSurface.release()");
			mCameraSurface.release();
			mCameraSurface = null;
		}

		if (mCameraTexture != null) {
			mCameraTexture.release();
			mCameraTexture = null;
		}

		if (mScreenOutputSurface != null) {
			mScreenOutputSurface.release();
			mScreenOutputSurface = null;
		}

		if (mScreenSurface != null) {
			mScreenSurface.release();
			mScreenSurface = null;
		}

		if (mStreamerOutputSurface != null) {
			mStreamerOutputSurface.release();
			mStreamerOutputSurface = null;
		}

		if (mFullFrameRect != null) {
			mFullFrameRect.release(true);
			mFullFrameRect = null;
		}

		if (mEgl != null) {
			mEgl.release();
			mEgl = null;
		}
	}

	/**
	 * The video config takes its size from the preview dimensions, and the bit rate is computed
	 * from the config after type and size are set. If build returns null, no capture starts and
	 * mStreamerSurface is not updated, but the conditioner is still created with the computed bit
	 * rate.
	 */
	private void createStreamer() {
		StreamerSurfaceBuilder builder = new StreamerSurfaceBuilder();
		builder.setContext(this);
		builder.setListener(mListener);

		VideoConfig videoConfig = new VideoConfig();
		videoConfig.type = SettingsUtils.videoType(this);
		videoConfig.profileLevel = SettingsUtils.profileLevel(this, videoConfig.type);
		System.out.println("mPreviewWidth:"+mPreviewWidth+",mPreviewHeight:"+mPreviewHeight);
		videoConfig.videoSize = new Streamer.Size(mPreviewWidth, mPreviewHeight);
		videoConfig.bitRate = SettingsUtils.videoBitRate(this, videoConfig);
		videoConfig.bitRateMode = SettingsUtils.videoBitRateMode(this, videoConfig.type);

		builder.setAudioConfig(SettingsUtils.audioConfig(this));
		builder.setVideoConfig(videoConfig);

		mStreamer = builder.build();
		if (mStreamer != null) {
			// Audio capture gets mAudioCallback for the level meter; the encoder surface is read
			// only after video capture has started.
			mStreamer.startAudioCapture(mAudioCallback);
			mStreamer.startVideoCapture();
			mStreamerSurface = mStreamer.getEncoderSurface();
		}

		mConditioner = StreamConditionerBase.newInstance(this, videoConfig.bitRate, null);
	}

	/**
	 * Needs canConnect to be true and at least one configured connection, and shows a toast if
	 * either is missing. Each connection is tried once here, and failed ones are not retried from
	 * this method. With at least one connection created, it starts recording, stamps the start
	 * time, starts the conditioner and shows the rows; the caller then sets mBroadcastOn.
	 */
	protected boolean createConnections() {
		System.out.println("createConnections");
		if (!canConnect()) {
			showToast(R.string.no_usb_preview);
			return false;
		}

		final List<Connection> connections = SettingsUtils.connections();
		if (connections.isEmpty()) {
			showToast(R.string.no_uri);
			return false;
		}

		for (Connection connection : connections) {
			createConnection(connection);
		}
		if (mConnectionId.isEmpty()) {
			return false;
		}

		startRecord();
		mBroadcastStartTime = System.currentTimeMillis();

		if (!mConnectionId.isEmpty()) {
			if (mConditioner != null) {
				mConditioner.start(mStreamer);
			}
		}
		setConnectionInfo(true);

		return true;
	}

	/**
	 * Picks the connection type from the URL scheme after lowercasing it. Any scheme that starts
	 * with rtmp or rtsp uses the plain connection config, so a URL with scheme RTMPS becomes
	 * "rtmps" and takes that branch. Exactly "srt" uses the SRT config. A missing or other scheme,
	 * or a URISyntaxException, returns -1, and a returned id is also registered in the maps and
	 * with the conditioner.
	 */
	protected int createConnection(final Connection connection) {
		final Uri uri = Uri.parse(connection.url);
		String scheme = uri.getScheme();
		if (scheme == null) {
			return -1;
		}
		scheme = scheme.toLowerCase(Locale.US);

		int connectionId = -1;
		try {
			if (scheme.startsWith("rtmp") || scheme.startsWith("rtsp")) {
				connectionId = mStreamer.createConnection(SettingsUtils.toConnectionConfig(connection));
			} else if (scheme.equals("srt")) {
				connectionId = mStreamer.createConnection(SettingsUtils.toSrtConfig(connection));
			}
		} catch (URISyntaxException ex) {
			return -1;
		}

		if (connectionId != -1) {
			// save connection data even if connection failed
			// this connection will be re-created automatically
			mConnectionId.put(connectionId, connection);
			mConnectionStatistics.put(connectionId, new ConnectionStatistics());
			if (mConditioner != null) {
				mConditioner.addConnection(connectionId);
			}
		}
		return connectionId;
	}

	/**
	 * mBroadcastOn is cleared first, and queued RetryRunnables are removed with their count, so
	 * none reconnects in a later broadcast. Removing entries while iterating keys is allowed
	 * because the map is a ConcurrentHashMap.
	 */
	protected void releaseConnections() {
		mBroadcastOn = false;
		for (final int connectionId : mConnectionId.keySet()) {
			releaseConnection(connectionId);
		}
		mHandler.removeCallbacksAndMessages(RetryRunnable.class);
		mRetryPending.set(0);

		// Returns the capture button to its idle look and sets isLiveOn to false, which re-enables
		// the auth switch through subscribe; the camera button is enabled again.
		binding.btnCapture.setBackgroundResource(R.drawable.button_white);
		binding.btnCapture.setImageResource(R.drawable.btn_capture_active);
		binding.captureText.setText(R.string.start_backhaul);
		commonViewModel.isLiveOn.setValue(false);
		enableCameraButton(binding.cameraButton, true);

		stopRecord();

		if (mConditioner != null) {
			mConditioner.stop();
		}

		setConnectionInfo(false);
	}

	/**
	 * The id is removed from all three maps before the streamer releases it, so later listener
	 * callbacks for this id are ignored. With no streamer or an id of -1 nothing is removed, but
	 * the rows are still refreshed.
	 */
	protected void releaseConnection(final int connectionId) {
		if (mStreamer != null && connectionId != -1) {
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
	 * Walks the tracked connections up to the number of rows and shows the first status row when
	 * there is at least one. Every row after that is hidden and reset to the connecting text.
	 * Example: one row and no connections leaves i at 0, so row 0 is hidden.
	 */
	protected void updateConnectionInfo() {
		int i = 0;
		for (final int connectionId : mConnectionId.keySet()) {
			if (i >= mConnectionName.size() || i >= mConnectionStatus.size()) {
				continue;
			}
			if(i==0){
				mConnectionStatus.get(i).setVisibility(View.VISIBLE);
			}

			i++;
		}

		for (; i < mConnectionName.size() && i < mConnectionStatus.size(); i++) {
			mConnectionStatus.get(i).setVisibility(View.INVISIBLE);
			mConnectionStatus.get(i).setText(getString(R.string.connecting));
		}
	}

	protected void setConnectionInfo(boolean isOn) {
		final int visibility = isOn ? View.VISIBLE : View.INVISIBLE;
		// When on, the timer shows "00:00:00"; when off, it is emptied and hidden.
		binding.broadcastTime.setText(isOn ? "00:00:00" : "");
		binding.broadcastTime.setVisibility(visibility);

		// When turning off, every row is cleared. If the count exceeds the rows, nothing beyond the
		// timer text changes.
		final int count = isOn ? mConnectionId.size() : mConnectionName.size();
		if (count > mConnectionName.size() || count > mConnectionStatus.size()) {
			return;
		}

		// Example: turning on with one connection and one row gives count 1, so row 0 gets an
		// empty name and a white "connecting" status.
		for (int i = 0; i < count; i++) {
			final TextView textView = mConnectionName.get(i);
			textView.setTextColor(Color.WHITE);
			textView.setText("");
		}

		for (int i = 0; i < count; i++) {
			final TextView textView = mConnectionStatus.get(i);
			textView.setTextColor(Color.WHITE);
			textView.setText(isOn ? getString(R.string.connecting) : "");
			textView.setVisibility(visibility);
		}
	}

	protected void enableSettingsButton(ImageButton button, boolean enabled) {
		System.out.println("enableSettingsButton "+enabled);
		button.setEnabled(enabled);
	}

	/**
	 * A disabled camera button is dimmed to 30% opacity.
	 */
	protected void enableCameraButton(TextView view, boolean enabled) {
		view.setEnabled(enabled);
		view.setAlpha(enabled?1.0f:0.3f);
	}

	protected boolean isAudioCaptureStarted() {
		return mAudioCaptureState == Streamer.CAPTURE_STATE.STARTED;
	}

	protected boolean isVideoCaptureStarted() {
		return mVideoCaptureState == Streamer.CAPTURE_STATE.STARTED;
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	protected boolean isConnected() {
		final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return (networkInfo != null) && networkInfo.isConnected();
	}

	/**
	 * Connections are attempted only when a streamer exists, audio and video capture have both
	 * reached STARTED, and a network is up.
	 */
	protected boolean canConnect() {
		if (mStreamer == null) {
			return false;
		}

		return isAudioCaptureStarted() && isVideoCaptureStarted() && isConnected();
	}

	/**
	 * Starting sets mBroadcastOn only if at least one connection was created, then switches the
	 * capture button to its live look and disables the camera button. Stopping first asks for
	 * confirmation; cancel does nothing, and confirm calls releaseConnections.
	 */
	protected void broadcastClick() {
		if (mStreamer == null) {
			return;
		}
		if (!mBroadcastOn) {
			if (createConnections()) {
				mBroadcastOn = true;

				binding.btnCapture.setBackgroundResource(R.drawable.button_red);
				binding.btnCapture.setImageResource(R.drawable.btn_capture);
				binding.captureText.setText(R.string.stop_backhaul);
				commonViewModel.isLiveOn.setValue(true);
				enableCameraButton(binding.cameraButton,false);
			}
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_title)
					.setMessage(R.string.stop_connecting)
					.setNegativeButton(R.string.dialog_cancel_button, (dialog, which) -> {
					})
					.setPositiveButton(R.string.dialog_confirm_button, (dialog, which) -> releaseConnections())
					.show();
		}
	}

	/**
	 * The flag and the streamer change only while audio capture is running; otherwise mIsMuted
	 * keeps its old value, and the next click toggles from that value.
	 */
	protected void mute(boolean isMuted) {
		if (mStreamer == null) {
			return;
		}
		if (isAudioCaptureStarted()) {
			mIsMuted = isMuted;
			mStreamer.setSilence(isMuted);
		}
	}

	void onMuteClick() {
		mute(!mIsMuted);
	}

	private void onSettingsActivityResult(final ActivityResult activityResult) {
		// The settings screen can ask this screen to close by returning RESULT_QUIT.
		if (activityResult.getResultCode() == SettingsActivity.RESULT_QUIT) {
			finish();
		}
	}

	/**
	 * Connections are released first, because releaseConnection acts only while mStreamer is
	 * non-null. Then recording and both captures stop before the streamer is released and cleared.
	 */
	protected void releaseStreamer() {
		if (mStreamer == null) {
			return;
		}

		releaseConnections();
		mStreamer.stopRecord();
		mStreamer.stopAudioCapture();
		mStreamer.stopVideoCapture();
		mStreamer.release();

		mStreamer = null;
	}

	/**
	 * stopRecord sets the interval to zero, so the interval is read from settings after it,
	 * letting the new recording use the current value.
	 */
	private void startRecord() {
		if (mStreamer == null) {
			return;
		}

		stopRecord();

		mRestartRecordInterval = SettingsUtils.recordIntervalMin(this);
		StorageUtils.startRecord(this, mStreamer);
	}

	/**
	 * The pending timed stop is removed and the interval set to zero before stopping, so the
	 * STOPPED callback does not start a new segment.
	 */
	private void stopRecord() {
		if (mStreamer == null) {
			return;
		}

		mHandler.removeCallbacks(mStopRecord);
		mRestartRecordInterval = 0;
		binding.recIndicator.setVisibility(View.INVISIBLE);
		mStreamer.stopRecord();
	}


	/**
	 * Registers the one connection row at index 0, wires the capture button to the broadcast
	 * toggle and the auth switch to AuthActivity, and shows the stored org name.
	 */
	private void bindControls() {
		mConnectionStatus.add(0, findViewById(R.id.connection_status));
		mConnectionName.add(0, findViewById(R.id.connection_name));

		binding.btnCapture.setOnClickListener(v -> {
			onBroadcastClick();
		});

		binding.btnSwitchAuthCode.setOnClickListener(v -> {
			startActivity(new Intent(UsbCameraActivity.this, AuthActivity.class));
		});

		binding.orgName.setText(SPStaticUtils.getString("org_name"));


	}

	protected void enableView(View view, boolean enabled) {
		view.setEnabled(enabled);
		view.setAlpha(enabled ? 1.0f : 0.6f);
	}

	/**
	 * Keeps the org name label, the auth switch and the toasts in step with the view models.
	 * isLiveOn and isTvuOn both set whether the auth switch is enabled, so whichever changes last
	 * decides it.
	 */
	private void subscribe() {
		commonViewModel.getCameraNo().observe(this, new Observer<Integer>() {
			@Override
			public void onChanged(Integer cameraNo) {
			}
		});
		commonViewModel.getOrgName().observe(this, new Observer<String>() {
			@Override
			public void onChanged(String s) {
				System.out.println("org_name:::" + s);
				binding.orgName.setText(s);
			}
		});

		commonViewModel.isLiveOn.observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean isLiveOn) {
				binding.btnSwitchAuthCode.setEnabled(!isLiveOn);
				binding.btnSwitchAuthCode.setAlpha(isLiveOn ?
						0.5f : 1.0f);
			}
		});

		toastViewModel.message.observe(this, new Observer<String>() {
			@Override
			public void onChanged(String s) {
				Toast.makeText(UsbCameraActivity.this, s, Toast.LENGTH_LONG).show();
			}
		});

		tvuViewModel.isTvuOn.observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean isTvuOn) {
				binding.btnSwitchAuthCode.setEnabled(!isTvuOn);
			}
		});
	}


	/**
	 * Every activity result is also passed to TVURouterManager.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TVURouterManager.getTVURouterManager().onActivityResult(requestCode, resultCode, data);
	}

}
