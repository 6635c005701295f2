/*
 * Runs the full-screen remote-control screen for a mirrored TV. It shows decoded frames from the
 * device, sends keys, touches and pen strokes back, and hosts a slide-out tool panel. onCreate
 * reads the device address and session from the intent, builds the views and schedules
 * RemoteUpdateTask, while connectServices opens the pen, key, frame and heartbeat clients. Frames
 * arrive through onDataReceived, are decoded under the shared lock, and are then shown by
 * MessageHandler on the main looper, which also drives exit, timeout, loading and tool-hiding
 * messages. onStop and the exit paths both go through sendResult before finish, and onDestroy
 * stops every client.
 */
package com.brinetix.tvmirrorclient;

import app.mirror.client.HeartBeatAgent;
import app.mirror.client.KeyEventAgent;
import app.mirror.client.MirrorConstants;
import app.mirror.client.PaintAgent;
import app.mirror.client.RecvAgent;
import app.mirror.client.RemoteIdleHandler;
import app.mirror.client.RemoteLayoutListener;
import app.mirror.client.RemoteUpdateTask;
import app.mirror.client.ScreenshotTask;
import app.mirror.client.ToastRunnable;
import app.mirror.client.pen.PenShape;
import app.mirror.client.model.Size;
import app.mirror.client.upload.UploadThread;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brinetix.tvmirrorclient.httpfiles.MediaStoreActivity;
import com.brinetix.tvmirrorclient.penSetting.PenSettingDialog;
import com.peldazo.eshowmedia.AppInfo;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Arrays;
import java.util.List;

/**
 * Static members are shared by every instance in the process: toolMode carries the last tool
 * choice into the next instance, and instance lets other code reach whichever activity is current.
 */
public class TvRemoteActivity extends AppCompatActivity implements View.OnClickListener, RecvAgent.DataListener, PenSettingDialog.PenSettingListener {
	/**
	 * These values are stored in the static toolMode and read back by restoreToolMode on each
	 * resume.
	 */
	private static final int TOOL_MODE_TOUCH	=  0;
	private static final int TOOL_MODE_PEN		=  1;

	/**
	 * Message codes for mHandler; each code has one branch in MessageHandler.handleMessage.
	 */
	private static final int MSG_UPDATE_FRAME		= 0;
	private static final int MSG_HIDE_CLEAR			= 6;
	private static final int MSG_SERVICE_TIMEOUT	= 8;
	private static final int MSG_EXIT				= 9;
	private static final int MSG_HIDE_TOOLS			= 10;
	private static final int MSG_SHOW_LOADING		= 11;

	/**
	 * Request codes that tell onRequestPermissionsResult whether the grant should open the file
	 * picker or save a screenshot.
	 */
	private static final int REQUEST_CODE_FILE_PERMISSIONS = 250;
	private static final int REQUEST_CODE_SCREENSHOT_PERMISSIONS = 251;

	public static int toolMode;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still refers to that same activity,
	 * so a newer instance keeps its reference.
	 */
	public static TvRemoteActivity instance;
	/**
	 * Set true in onCreate and false in onStop.
	 */
	public static boolean visible;
	public PaintAgent touchClient;
	public KeyEventAgent keyClient;
	public RecvAgent dataReceiver;
	public HeartBeatAgent sessionClient;
	public String TAG = "TvRemoteActivity";
	public SyncPaintView paintView;
	public ImageView slideButton;
	public ImageView touchView;
	public LinearLayout toolsPanel;
	public AVLoadingIndicatorView loadingView;
	public View toolsBar;
	public AnimationSet hideAnimation;
	public AnimationSet showAnimation;
	/**
	 * Latest decoded frame; written in onDataReceived and shown by MSG_UPDATE_FRAME, both while
	 * holding lock.
	 */
	public Bitmap frameBitmap;
	public Context context;
	/**
	 * Guard in sendResult so the result is set once, even though onStop, MSG_EXIT and
	 * MSG_SERVICE_TIMEOUT can each call it.
	 */
	public boolean resultSent = false;
	/**
	 * String object used only as the monitor that pairs frame decoding with the image view update.
	 */
	public String lock = "bslock";
	/**
	 * screenSize is the last display size seen by updateVideoLayout, and videoSize is the 16:9
	 * area fitted into it; touch coordinates are divided by videoSize.
	 */
	public Size screenSize;
	public Size videoSize;
	public Handler mHandler;
	public View decorView;
	public String deviceIp;
	public String devName;
	public String sessionId;
	/**
	 * True while the paint overlay is shown; setTouchMode and setPenMode act only when this flag
	 * changes.
	 */
	public boolean penMode;
	public List<String> penColorChoices;
	public int penColor = 16711680;
	public int penSize = 4;
	public SharedPreferences preferences;
	public final String penColorKey = "pen-color-key";
	public final String penSizeKey = "pen-size-key";
	/**
	 * Turns true on the first shown frame, so the loading indicator is hidden only once.
	 */
	public boolean mirrorStarted = false;
	/**
	 * Frame-rate window kept in the static fields: frames counted since lastFpsTime, which is in
	 * whole seconds.
	 */
	public static long frameCount;
	public static long lastFpsTime;
	public long lastBackPressTime = 0;
	public final String showGuideKey = "TVM_SHOW_GUIDE";

	/**
	 * Created in onCreate with no looper argument, so it runs every message on the main thread
	 * where the views live.
	 */
	class MessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				// Shows the frame while holding the same lock the decoder uses, so a half-written
				// frame field is never read; an empty frame is skipped.
				case MSG_UPDATE_FRAME:
					if (TvRemoteActivity.getFrameBitmap(TvRemoteActivity.this) != null) {
						synchronized (getLock(TvRemoteActivity.this)) {
							getTouchView(TvRemoteActivity.this).setImageBitmap(TvRemoteActivity.getFrameBitmap(TvRemoteActivity.this));
						}
						// On the first frame only, marks mirroring as started and hides the
						// loading spinner.
						if (!TvRemoteActivity.isMirrorStarted(TvRemoteActivity.this)) {
							TvRemoteActivity.setMirrorStarted(TvRemoteActivity.this, true);
							TvRemoteActivity.invokeHideLoading(TvRemoteActivity.this);
						}
						TvRemoteActivity.invokeCountFrameRate(TvRemoteActivity.this);
					} else
						TvRemoteActivity.getLogTag(TvRemoteActivity.this);
					break;
				// Exit and heartbeat timeout both set the result first, so the caller gets the
				// device address and name before the activity finishes.
				case MSG_EXIT:
					TvRemoteActivity.invokeSendResult(TvRemoteActivity.this);
					TvRemoteActivity.this.finish();
					break;
				case MSG_HIDE_TOOLS:
					TvRemoteActivity.invokeHideTools(TvRemoteActivity.this, TvRemoteActivity.getToolsPanel(TvRemoteActivity.this));
					break;
				// Sent right after a clear, so the clear button shows as selected only until the
				// queue reaches this message.
				case MSG_HIDE_CLEAR:
					toolsBar.findViewById(R.id.tvc_btn_clear).setSelected(false);
					break;
				case MSG_SERVICE_TIMEOUT:
					Toast.makeText(TvRemoteActivity.getActivityContext(TvRemoteActivity.this), getResources().getString(R.string.tv_mirror_timeout), Toast.LENGTH_SHORT).show();
					TvRemoteActivity.invokeSendResult(TvRemoteActivity.this);
					TvRemoteActivity.this.finish();
					break;
				case MSG_SHOW_LOADING:
					TvRemoteActivity.invokeShowLoading(TvRemoteActivity.this);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * These static pass-throughs let the nested handler and listener classes, or any code holding
	 * an activity reference, call private methods and read fields.
	 */
	public static void invokeConnectServices(TvRemoteActivity activity) {
		activity.connectServices();
	}

	public static void invokeUpdateVideoLayout(TvRemoteActivity activity) {
		activity.updateVideoLayout();
	}

	public static void invokeHideLoading(TvRemoteActivity activity) {
		activity.hideLoading();
	}

	public static void invokeCountFrameRate(TvRemoteActivity activity) {
		activity.countFrameRate();
	}

	public static Context getActivityContext(TvRemoteActivity activity) {
		return activity.context;
	}

	public static void invokeSendResult(TvRemoteActivity activity) {
		activity.sendResult();
	}

	public static LinearLayout getToolsPanel(TvRemoteActivity activity) {
		return activity.toolsPanel;
	}

	public static void invokeShowLoading(TvRemoteActivity activity) {
		activity.showLoading();
	}

	public static Handler getMessageHandler(TvRemoteActivity activity) {
		return activity.mHandler;
	}

	public static String getLogTag(TvRemoteActivity activity) {
		return activity.TAG;
	}

	public static Size getScreenSize(TvRemoteActivity activity) {
		return activity.screenSize;
	}

	public static KeyEventAgent getKeyClient(TvRemoteActivity activity) {
		return activity.keyClient;
	}

	public static Bitmap getFrameBitmap(TvRemoteActivity activity) {
		return activity.frameBitmap;
	}

	public static String getLock(TvRemoteActivity activity) {
		return activity.lock;
	}

	public static ImageView getTouchView(TvRemoteActivity activity) {
		return activity.touchView;
	}

	public static boolean isMirrorStarted(TvRemoteActivity activity) {
		return activity.mirrorStarted;
	}

	public static boolean setMirrorStarted(TvRemoteActivity activity, boolean started) {
		activity.mirrorStarted = started;
		return started;
	}

	public static void invokeHideTools(TvRemoteActivity activity, View view) {
		activity.hideTools(view);
	}

	/**
	 * Opens the media picker for a file to upload; onActivityResult matches the returned "Type"
	 * extra against the same value set here.
	 */
	private void openFilePicker() {
		Intent file_intent = new Intent(getApplicationContext(), MediaStoreActivity.class);
		file_intent.putExtra("Type", "webuploadfile"); // put the selecting media type here.
		startActivityForResult(file_intent, 0);
	}

	private void showLoading() {
		loadingView.show();
	}

	private void hideLoading() {
		loadingView.hide();
	}

	private void showToast(String message) {
		runOnUiThread(new ToastRunnable(this, message));
	}

	/**
	 * Reapplies the static toolMode to this instance's views on each resume.
	 */
	private void restoreToolMode() {
		switch(toolMode) {
			case TOOL_MODE_TOUCH:
				// penMode is forced true first so that setTouchMode passes its guard and actually
				// hides the paint view and updates the buttons.
				penMode = true;
				setTouchMode();
				toolsBar.findViewById(R.id.tvc_btn_pen).setSelected(false);
				toolsBar.findViewById(R.id.tvc_btn_touch).setSelected(true);
				break;
			case TOOL_MODE_PEN:
				setPenMode();
				toolsBar.findViewById(R.id.tvc_btn_pen).setSelected(true);
				toolsBar.findViewById(R.id.tvc_btn_touch).setSelected(false);
				break;
			// Value 3 switches to touch mode without forcing penMode, so views change only if pen
			// mode is on.
			case 3:
				setTouchMode();
				toolsBar.findViewById(R.id.tvc_btn_pen).setSelected(false);
				toolsBar.findViewById(R.id.tvc_btn_touch).setSelected(true);
				break;
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int reqcode, int resultcode, Intent data) {
		if (resultcode == RESULT_OK) {
			if (data.getStringExtra("Type").equals("webuploadfile")) {
				String file_name = data.getStringExtra("FileName");
				String path = data.getStringExtra("FilePath");
				long file_size = data.getLongExtra("FileSize", 0);
				String logMsg = "path:" + path + ", fileName:" + file_name + ", file_size=" + file_size;
				// The limit is 40 × 1024 × 1024 = 41,943,040 bytes; a 50 MB file shows a toast and
				// is not uploaded.
				if (file_size > 40*1024*1024) {
					Toast.makeText(this, getResources().getString(R.string.tvc_file_too_larger), Toast.LENGTH_SHORT).show();
				}
				else {
					String url = "http://" + deviceIp + ":" + MirrorConstants.uploadPort + "/upload";
					new UploadThread(context, url, path).start();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();
		if (now - lastBackPressTime > 1500) {
			Toast.makeText(this, getString(R.string.tvc_exit_ntfy), Toast.LENGTH_SHORT).show();
			lastBackPressTime = now;
		} else {
			if (null == mHandler)
				return;
			// Exit goes through MSG_EXIT, so it takes the same path as the exit button: set the
			// result, then finish.
			mHandler.sendEmptyMessageDelayed(MSG_EXIT, 0);
		}
	}

	@Override
	public void onClick(View v) {
		// Any tool click restarts the auto-hide timer at 5 seconds.
		scheduleIdleTimeout(5);
		int id = v.getId();
		if (id == R.id.tvc_btn_min) {
			hideTools(toolsPanel);
		} else if (id == R.id.tvc_slide_pad_show) {
			showTools(toolsPanel);
		} else if (id == R.id.tvc_btn_home_key) {
			try {
				keyClient.sendMessage("HOME");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == R.id.tvc_btn_back_key) {
			try {
				keyClient.sendMessage("BACK");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == R.id.tvc_btn_touch) {
			// Touch mode turns off the pen and eraser highlights; for the pen, setTouchMode does
			// this only when penMode was on.
			setTouchMode();
			v.setSelected(true);
			toolsBar.findViewById(R.id.tvc_btn_pen).setSelected(false);
			toolsBar.findViewById(R.id.tvc_btn_eraser).setSelected(false);
		} else if (id == R.id.tvc_btn_pen) {
			// The pen path turns the eraser off before entering pen mode and then opens the color
			// dialog.
			v.setSelected(true);
			paintView.setEraser(false);
			toolsBar.findViewById(R.id.tvc_btn_eraser).setSelected(false);
			toolsBar.findViewById(R.id.tvc_btn_touch).setSelected(false);
			setPenMode();
			showPenColorDialog();
		} else if (id == R.id.tvc_btn_eraser) {
			// The eraser also enters pen mode, because erasing draws on the same paint overlay.
			v.setSelected(true);
			toolsBar.findViewById(R.id.tvc_btn_pen).setSelected(false);
			toolsBar.findViewById(R.id.tvc_btn_touch).setSelected(false);
			setPenMode();
			paintView.setEraser(true);
		} else if (id == R.id.tvc_btn_clear) {
			// Clears the local overlay, leaves eraser mode, and sends "CLEAR" so the remote side
			// clears as well.
			v.setSelected(true);
			paintView.clear();
			paintView.setEraser(false);
			mHandler.sendEmptyMessage(MSG_HIDE_CLEAR);
			touchClient.sendMessage("CLEAR");
		} else if (id == R.id.tvc_btn_file) {
			// On API 23 and above, storage permissions are checked at run time; if either is
			// missing, the request is made and onRequestPermissionsResult continues the action.
			if (Build.VERSION.SDK_INT >= 23) {
				int hasWritePermission = ContextCompat.checkSelfPermission(TvRemoteActivity.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
				int hasReadPermission = ContextCompat.checkSelfPermission(TvRemoteActivity.this,
						Manifest.permission.READ_EXTERNAL_STORAGE);
				if (hasWritePermission == PackageManager.PERMISSION_GRANTED
						&& hasReadPermission == PackageManager.PERMISSION_GRANTED) {
					openFilePicker();
				} else {
					ActivityCompat.requestPermissions(TvRemoteActivity.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
							REQUEST_CODE_FILE_PERMISSIONS);
				}
			} else {
				openFilePicker();
			}
		} else if (id == R.id.tvc_btn_vol_down) {
			try {
				keyClient.sendMessage("VOLDOWN");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == R.id.tvc_btn_vol_up) {
			try {
				keyClient.sendMessage("VOLUP");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == R.id.tvc_btn_save) {
			// Same permission flow as the file button, but a grant here leads to saveScreenshot.
			if (Build.VERSION.SDK_INT >= 23) {
				int hasWritePermission = ContextCompat.checkSelfPermission(TvRemoteActivity.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
				int hasReadPermission = ContextCompat.checkSelfPermission(TvRemoteActivity.this,
						Manifest.permission.READ_EXTERNAL_STORAGE);
				if (hasWritePermission == PackageManager.PERMISSION_GRANTED
						&& hasReadPermission == PackageManager.PERMISSION_GRANTED) {
					saveScreenshot();
				} else {
					ActivityCompat.requestPermissions(TvRemoteActivity.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
							REQUEST_CODE_SCREENSHOT_PERMISSIONS);
				}
			} else {
				saveScreenshot();
			}
		} else if (id == R.id.tvc_btn_exit) {
			mHandler.sendEmptyMessageDelayed(MSG_EXIT, 0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullscreen(this);
		setContentView(R.layout.tvc_activity_tv_remote);
		context = this;
		touchView = findViewById(R.id.tvc_touch_view_main);
		touchView.setOnTouchListener(new TouchListener());
		deviceIp = getIntent().getStringExtra("deviceIp");
		devName = getIntent().getStringExtra("dev_name");
		sessionId = getIntent().getStringExtra("session_id");
		if (AppInfo.DEBUG) Log.d(TAG, "device_ip=" + deviceIp + ", mSessionId=" + sessionId);
		// A permitAll policy turns off StrictMode checks on this thread, so blocking work on the
		// main thread is not flagged.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		loadPreferences();
		initViews();
		initAnimations();
		mHandler = new MessageHandler();
		visible = true;
		instance = this;
		// Adds RemoteIdleHandler to the main thread's queue and posts RemoteUpdateTask 600 ms
		// later, both holding this activity.
		Looper.myQueue().addIdleHandler(new RemoteIdleHandler(this));
		mHandler.postDelayed(new RemoteUpdateTask(this), 600);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (sessionClient != null)
		{
			sessionClient.stop();
			sessionClient = null;
		}
		if (dataReceiver != null)
		{
			dataReceiver.stop();
			dataReceiver = null;
		}
		if (keyClient != null)
		{
			keyClient.disconnect();
			keyClient = null;
		}
		if (touchClient != null)
		{
			touchClient.disconnect();
			touchClient = null;
		}
		if (instance == this)
			instance = null;
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CODE_FILE_PERMISSIONS) {
			if (grantResults.length >= 1) {
				int denied = grantResults[0] != PackageManager.PERMISSION_GRANTED ? 1 : 0;
				if (grantResults[1] != PackageManager.PERMISSION_GRANTED)
					denied++;
				if (denied == 0) {
					openFilePicker();
				} else {
					Toast.makeText(this, getResources().getString(R.string.tvc_file_no_permission), Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == REQUEST_CODE_SCREENSHOT_PERMISSIONS) {
			if (grantResults.length >= 1) {
				int denied = grantResults[0] != PackageManager.PERMISSION_GRANTED ? 1 : 0;
				if (grantResults[1] != PackageManager.PERMISSION_GRANTED)
					denied++;
				if (denied == 0) {
					saveScreenshot();
				} else {
					Toast.makeText(this, getResources().getString(R.string.tvc_file_no_permission), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		restoreToolMode();
		scheduleIdleTimeout(8);
	}

	@Override
	public void onStart() {
		super.onStart();
		decorView = getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new RemoteLayoutListener(this));
	}

	@Override
	public void onStop() {
		super.onStop();
		visible = false;
		sendResult();
		finish();
	}

	/**
	 * Makes every tool button visible, then hides the configured-missing ones again, so buttons
	 * hidden by config stay hidden after a reopen.
	 */
	private void showTools(View view) {
		slideButton.setVisibility(View.GONE);
		view.startAnimation(showAnimation);
		toolsBar.findViewById(R.id.tvc_btn_home_key).setVisibility(View.VISIBLE);
		toolsBar.findViewById(R.id.tvc_btn_back_key).setVisibility(View.VISIBLE);
		toolsBar.findViewById(R.id.tvc_btn_touch).setVisibility(View.VISIBLE);
		toolsBar.findViewById(R.id.tvc_btn_pen).setVisibility(View.VISIBLE);
		toolsBar.findViewById(R.id.tvc_btn_eraser).setVisibility(View.VISIBLE);
		toolsBar.findViewById(R.id.tvc_btn_clear).setVisibility(View.VISIBLE);
		toolsBar.findViewById(R.id.tvc_btn_min).setVisibility(View.VISIBLE);
		toolsBar.findViewById(R.id.tvc_btn_file).setVisibility(View.VISIBLE);
		toolsBar.findViewById(R.id.tvc_btn_vol_down).setVisibility(View.VISIBLE);
		toolsBar.findViewById(R.id.tvc_btn_vol_up).setVisibility(View.VISIBLE);
		toolsBar.findViewById(R.id.tvc_btn_save).setVisibility(View.VISIBLE);
		toolsBar.findViewById(R.id.tvc_btn_exit).setVisibility(View.VISIBLE);
		hideMissingButtons();
		scheduleIdleTimeout(8);
	}

	/**
	 * Fits the largest 16:9 box into the display and centers it, then gives that box to the touch
	 * and paint views and the key client scale. Nothing happens if the display size has not
	 * changed.
	 */
	private void updateVideoLayout() {
		RelativeLayout.LayoutParams params;
		Size s;
		int x;
		int y;
		int width;
		int height;
		int left;
		int top;
		Display display;
		Point out;

		display = getWindowManager().getDefaultDisplay();
		out = new Point();
		display.getSize(out);
		if (screenSize == null)
			screenSize = new Size(out.x, out.y);
		else {
			// When the size is unchanged it returns early, so the views and the keyClient scale
			// keep their values from the last call.
			if (screenSize.width == out.x && screenSize.height == out.y)
				return;
			else
				screenSize.set(out.x, out.y);
		}

		// fit a 16:9 area into the screen and center it
		s = screenSize;
		x = s.width;
		y = s.height;
		// Screens narrower than 16:9 get letterboxed: 1920x1200 has ratio 1.6, giving 1920x1080
		// with top=(1200-1080)/2=60. Wider screens get pillarboxed: 2340x1080 gives
		// width=(int)(1080*16/9)=1920 and left=(2340-1920)/2=210.
		if (((float)(x*1.0) / (float)y) < (16/9f)) {
			width = x;
			height = (int)(x / (16/9f));
			left = 0;
			top = 0 + (y - height) / 2;
		} else {
			width = (int)(y * (16/9f));
			height = y;
			left = 0 + (x - width) / 2;
			top = 0;
		}
		// The constructor sizes are replaced at once by the fitted width and height, and the
		// margins place the box.
		params = new RelativeLayout.LayoutParams(screenSize.width, screenSize.height);
		params.width  = width;
		params.height = height;
		params.leftMargin = left;
		params.topMargin  = top;

		if(videoSize == null) {
			videoSize = new Size(params.width, params.height);
		} else
			videoSize.set(params.width, params.height);
		// keyClient is null until connectServices runs, and that method then sets the scale from
		// videoSize itself.
		if (keyClient != null)
			keyClient.setScale(videoSize.width, videoSize.height);
		touchView.setLayoutParams(params);
		paintView.setLayoutParams(params);
	}

	/**
	 * Starts the fade-and-slide-out, hides every tool button, and shows the slide button so the
	 * panel can be reopened.
	 */
	private void hideTools(View view) {
		view.startAnimation(hideAnimation);
		toolsBar.findViewById(R.id.tvc_btn_home_key).setVisibility(View.GONE);
		toolsBar.findViewById(R.id.tvc_btn_back_key).setVisibility(View.GONE);
		toolsBar.findViewById(R.id.tvc_btn_touch).setVisibility(View.GONE);
		toolsBar.findViewById(R.id.tvc_btn_pen).setVisibility(View.GONE);
		toolsBar.findViewById(R.id.tvc_btn_eraser).setVisibility(View.GONE);
		toolsBar.findViewById(R.id.tvc_btn_clear).setVisibility(View.GONE);
		toolsBar.findViewById(R.id.tvc_btn_min).setVisibility(View.GONE);
		toolsBar.findViewById(R.id.tvc_btn_file).setVisibility(View.GONE);
		toolsBar.findViewById(R.id.tvc_btn_vol_down).setVisibility(View.GONE);
		toolsBar.findViewById(R.id.tvc_btn_vol_up).setVisibility(View.GONE);
		toolsBar.findViewById(R.id.tvc_btn_save).setVisibility(View.GONE);
		toolsBar.findViewById(R.id.tvc_btn_exit).setVisibility(View.GONE);
		slideButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Applies the configured panel color only when the config says one is set; otherwise the
	 * layout's own background stays.
	 */
	private void applyBackground() {
		if (TvcGlobalConfig.toolPannelColorSet)
			toolsBar.setBackgroundColor(TvcGlobalConfig.toolPannelColor);
	}

	/**
	 * Counts frames and logs the average rate about every 5 seconds, using whole-second time. For
	 * example, 120 frames over an elapsed 5 gives 24.0 fps, and then the counter and window reset.
	 */
	private void countFrameRate() {
		float fps;
		float elapsed;
		frameCount ++;
		elapsed = System.currentTimeMillis() / 1000 - lastFpsTime;
		if (elapsed >= 5){
			fps = frameCount / elapsed;
			if (AppInfo.DEBUG) Log.d(TAG, "frame rate:" + fps);
			lastFpsTime = System.currentTimeMillis() / 1000;
			frameCount = 0;
		}
	}

	/**
	 * Builds two 50 ms animation sets: hide fades from 1 to 0 while sliding right by the panel's
	 * own width, and show does the reverse. Fill before and after keep the start and end states on
	 * the view.
	 */
	private void initAnimations() {
		hideAnimation = new AnimationSet(false);
		showAnimation = new AnimationSet(false);
		//hide
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		final TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);
		//show
		AlphaAnimation alphaAnimation2 = new AlphaAnimation(0.0f, 1.0f);
		final TranslateAnimation translateAnimation2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);
		//hide
		hideAnimation.addAnimation(alphaAnimation);
		hideAnimation.addAnimation(translateAnimation);
		//show
		showAnimation.addAnimation(alphaAnimation2);
		showAnimation.addAnimation(translateAnimation2);

		hideAnimation.setDuration(50);
		showAnimation.setDuration(50);
		hideAnimation.setFillBefore(true);
		showAnimation.setFillBefore(true);
		hideAnimation.setFillAfter(true);
		showAnimation.setFillAfter(true);
	}

	private void initPaintView() {
		paintView = findViewById(R.id.tvc_paint_view);
		paintView.setPenColor(penColor);
		paintView.setPenSize(penSize);
	}

	/**
	 * The pen color falls back to a color resource and the size falls back to 4 when nothing is
	 * saved; both keys are written by the pen dialog callbacks.
	 */
	private void loadPreferences() {
		penColorChoices = Arrays.asList(getResources().getStringArray(R.array.tvc_color_choices_pen));
		penColor = preferences.getInt(penColorKey, ContextCompat.getColor(this, R.color.tcv_default_corlor));
		penSize = preferences.getInt(penSizeKey, 4);
	}

	/**
	 * The tool bar is inflated separately and added to the panel, so every button lookup goes
	 * through toolsBar. The slide button starts hidden because the panel starts open.
	 */
	private void initViews() {
		toolsPanel = findViewById(R.id.tvc_ll_tools_panel);
		initPaintView();
		toolsPanel.setBackgroundResource(R.color.tvc_bg_side_menu);
		toolsBar = LayoutInflater.from(this).inflate(R.layout.tvc_layout_tools_bar, null);
		toolsPanel.addView(toolsBar);
		toolsBar.findViewById(R.id.tvc_btn_home_key).setOnClickListener(this);
		toolsBar.findViewById(R.id.tvc_btn_back_key).setOnClickListener(this);
		toolsBar.findViewById(R.id.tvc_btn_touch).setOnClickListener(this);
		toolsBar.findViewById(R.id.tvc_btn_pen).setOnClickListener(this);
		toolsBar.findViewById(R.id.tvc_btn_eraser).setOnClickListener(this);
		toolsBar.findViewById(R.id.tvc_btn_clear).setOnClickListener(this);
		toolsBar.findViewById(R.id.tvc_btn_min).setOnClickListener(this);
		toolsBar.findViewById(R.id.tvc_btn_file).setOnClickListener(this);
		toolsBar.findViewById(R.id.tvc_btn_vol_down).setOnClickListener(this);
		toolsBar.findViewById(R.id.tvc_btn_vol_up).setOnClickListener(this);
		toolsBar.findViewById(R.id.tvc_btn_save).setOnClickListener(this);
		toolsBar.findViewById(R.id.tvc_btn_exit).setOnClickListener(this);
		slideButton = findViewById(R.id.tvc_slide_pad_show);
		slideButton.setOnClickListener(this);
		slideButton.setVisibility(View.GONE);
		loadingView = findViewById(R.id.tvc_loading_view);
		applyBackground();
		applyButtonIcons();
	}

	/**
	 * Puts the device address and name into the result, using the same number that launch passes
	 * as its request code.
	 */
	private void sendResult() {
		if (resultSent)
			return;
		resultSent = true;
		Intent intent = new Intent();
		intent.putExtra("srv_ip", deviceIp);
		intent.putExtra("dev_name", devName);
		setResult(28889, intent);
	}

	/**
	 * Opens the pen dialog preset with the current color and size; choices come back through
	 * onPenColorSelected and onPenSizeSelected.
	 */
	private void showPenColorDialog() {
		if (AppInfo.DEBUG) Log.d(TAG, "showPenColorChoice: penSize:" + penSize);
		new PenSettingDialog.Builder(this)
				.setPenShape(PenShape.CIRCLE)
				.setColorChoices(R.array.tvc_color_choices_pen)
				.setColorKey("penColor")
				.setSelectedColor(penColor)
				.setPenSize(penSize)
				.show();
	}

	/**
	 * Opens the four connections to the device on their MirrorConstants ports. videoSize must
	 * already be set by updateVideoLayout, because it is read here for the key client scale.
	 * Frames reach onDataReceived via the listener, and heartbeat timeouts reach
	 * HeartbeatTimeoutListener.
	 */
	private void connectServices() {
		touchClient = new PaintAgent(deviceIp, MirrorConstants.penPort);
		touchClient.connect();
		keyClient = new KeyEventAgent(deviceIp, MirrorConstants.keyPort);
		keyClient.setScale(videoSize.width, videoSize.height);
		keyClient.connect();
		dataReceiver = new RecvAgent(deviceIp, MirrorConstants.framePort);
		dataReceiver.setListener(this);
		dataReceiver.start();
		sessionClient = new HeartBeatAgent(deviceIp, MirrorConstants.controlPort, sessionId);
		sessionClient.setTimeoutListener(new HeartbeatTimeoutListener());
		sessionClient.start();
	}

	/**
	 * The capture runs on its own thread, so the toast shows as soon as the capture starts.
	 */
	public void saveScreenshot() {
		new Thread(new ScreenshotTask(this)).start();
		Toast.makeText(this, getResources().getString(R.string.tvc_save_shot), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Keeps the screen on and lets the window show over the lock screen and turn the screen on.
	 */
	public void setFullscreen(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	/**
	 * Hides the paint overlay and records touch mode; nothing happens if pen mode is already off.
	 */
	public void setTouchMode() {
		if (penMode) {
			paintView.setVisibility(View.GONE);
			penMode = false;
			toolsBar.findViewById(R.id.tvc_btn_pen).setSelected(false);
			toolsBar.findViewById(R.id.tvc_btn_eraser).setSelected(false);
			toolsBar.findViewById(R.id.tvc_btn_touch).setSelected(true);
			toolMode = TOOL_MODE_TOUCH;
		}
	}

	/**
	 * Each switch into pen mode shows and resets the paint overlay; repeated calls while already
	 * in pen mode do nothing.
	 */
	public void setPenMode() {
		if (!penMode) {
			paintView.setVisibility(View.VISIBLE);
			paintView.reset();
			penMode = true;
			toolsBar.findViewById(R.id.tvc_btn_pen).setSelected(true);
			toolsBar.findViewById(R.id.tvc_btn_touch).setSelected(false);
			toolMode = TOOL_MODE_PEN;
		}
	}

	/**
	 * Picks the largest power-of-two sample size that keeps both halved sides above the requested
	 * size. For a 4000x3000 image and 1000x750 requested, the halves are 2000x1500, 2 passes
	 * (2000>1000 and 1500>750), and 4 would need 1000>1000, so the result is 2.
	 */
	public int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while (((halfHeight / inSampleSize) > reqHeight)
					&& ((halfWidth / inSampleSize) > reqWidth)) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Keeps only the low 24 bits and prints six uppercase hex digits; for example, 0x80123456
	 * gives "123456".
	 */
	public static String colorToHex(int color) {
		return String.format("%06X", 0xFFFFFF & color);
	}

	@Override
	public void onDataReceived(byte[] data) {
		int len = data.length;
		if (len > 10*1024*1024) {
			if (AppInfo.DEBUG) Log.d(TAG, "onImageAvailable: image to larger len:" +len);
			return;
		}
		synchronized (lock) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the image bounds to choose the sample size, and the
			// second decode builds the downsampled bitmap.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, len, options);
			options.inSampleSize = calculateSampleSize(options, MirrorConstants.screenWidth, MirrorConstants.screenHeight);
			options.inJustDecodeBounds = false;
			frameBitmap = BitmapFactory.decodeByteArray(data, 0, len, options);
		}
		// The new frame is shown by MSG_UPDATE_FRAME on the main thread, not here.
		mHandler.sendEmptyMessage(MSG_UPDATE_FRAME);
	}

	@Override
	public void onPenColorSelected(int color, String colorText) {
		penColor = color;
		preferences.edit().putInt(penColorKey, penColor).apply();
		paintView.setPenColor(penColor);
	}

	@Override
	public void onPenSizeSelected(int penSize) {
		// Only sizes from 2 to 39 are accepted; 1 and 40 are ignored and the current size stays.
		if (penSize <= 1 || penSize >= 40)
			return;

		this.penSize = penSize;
		preferences.edit().putInt(penSizeKey, this.penSize).apply();
		paintView.setPenSize(this.penSize);
	}

	/**
	 * The extra keys here match the ones onCreate reads.
	 */
	public static Intent createIntent(Context context, String srvIp, String dev_name, String sessionId) {
		Intent intent = new Intent(context, TvRemoteActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("deviceIp", srvIp);
		intent.putExtra("dev_name", dev_name);
		intent.putExtra("session_id", sessionId);
		return intent;
	}

	/**
	 * Uses 28889 as the request code, the same number sendResult uses as its result code.
	 */
	public static void launch(Activity activity, String srvIp, String dev_name, String sessionId) {
		activity.startActivityForResult(createIntent(activity, srvIp, dev_name, sessionId), 28889);
	}

	public void sendSetting(int size, int color, boolean eraser) {
		String settings = "";
		// The message is either "ERASER" or "SETTING<size>#<decimal of the color's low 24 bits>";
		// for example, size 4 and color 0x00000010 give "SETTING4#16". Send failures are ignored.
		if (eraser)
			settings = "ERASER";
		else
			settings = "SETTING" + size + "#" + (0xFFFFFF&color);
		if (AppInfo.DEBUG) Log.d(TAG, "send:" + settings);
		try {
			touchClient.sendMessage(settings);
		} catch (Exception e) {
		}
	}

	/**
	 * Sends DOWN, UP and MOVE as fractions of the video box, in the form
	 * "<ACTION><x/width>#<y/height>". For example, x=960 in a 1920-wide box gives 0.5. Other
	 * actions send nothing and log an empty message.
	 */
	public void sendTouchEvent(MotionEvent event) {
		String message = "";
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();
			try {
				message = "DOWN" + (x*1.0f/ videoSize.width) + "#" + (y*1.0f/ videoSize.height);
				touchClient.sendMessage(message);
			} catch (Exception e) {
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float x = event.getX();
			float y = event.getY();
			try {
				message = "UP" + (x*1.0f/ videoSize.width) + "#" + (y*1.0f/ videoSize.height);
				touchClient.sendMessage(message);
			} catch (Exception e) {
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float x = event.getX();
			float y = event.getY();
			try {
				message = "MOVE" + (x*1.0f/ videoSize.width) + "#" + (y*1.0f/ videoSize.height);
				touchClient.sendMessage(message);
			} catch (Exception e) {
			}
		}
		if (AppInfo.DEBUG) Log.d(TAG, "send:" + message);
	}

	public static TvRemoteActivity getInstance() {
		return instance;
	}

	/**
	 * Hides each button whose configured resource id is negative. The "BNT_SHOW" key has no
	 * branch, so this never hides the slide button.
	 */
	private void hideMissingButtons() {
		if (TvcGlobalConfig.iconBmpResIdMap == null)
			return;
		for (String k : TvcGlobalConfig.iconBmpResIdMap.keySet()) {
			int id = TvcGlobalConfig.getIconBmpResId(k);
			if (id < 0)
				hideButton(k);
		}
	}

	/**
	 * Ids of 0 are skipped, so a button keeps its layout icon; a negative id reaches
	 * setButtonIcon, which hides that button.
	 */
	private void applyButtonIcons() {
		if (TvcGlobalConfig.iconBmpResIdMap == null)
			return;
		for (String k : TvcGlobalConfig.iconBmpResIdMap.keySet()) {
			int id = TvcGlobalConfig.getIconBmpResId(k);
			if (id != 0)
				setButtonIcon(k, id);
		}
	}

	/**
	 * Maps config keys to tool-bar buttons; unknown keys fall through with no effect.
	 */
	private void hideButton(String k) {
		switch (k) {
			case "BNT_SHOW":
				break;
			case "BNT_HIDE":
				ImageView hideBtn = toolsBar.findViewById(R.id.tvc_btn_min);
				hideBtn.setVisibility(View.GONE);
				break;
			case "BNT_HOME_KEY":
				ImageView homeBtn = toolsBar.findViewById(R.id.tvc_btn_home_key);
				homeBtn.setVisibility(View.GONE);
				break;
			case "BNT_BACK_KEY":
				ImageView backBtn = toolsBar.findViewById(R.id.tvc_btn_back_key);
				backBtn.setVisibility(View.GONE);
				break;
			case "BNT_VOL_UP":
				ImageView volupBtn = toolsBar.findViewById(R.id.tvc_btn_vol_up);
				volupBtn.setVisibility(View.GONE);
				break;
			case "BNT_VOL_DOWN":
				ImageView voldownBtn = toolsBar.findViewById(R.id.tvc_btn_vol_down);
				voldownBtn.setVisibility(View.GONE);
				break;
			case "BNT_TOUCH":
				ImageView touchBtn = toolsBar.findViewById(R.id.tvc_btn_touch);
				touchBtn.setVisibility(View.GONE);
				break;
			case "BNT_PEN":
				ImageView penBtn = toolsBar.findViewById(R.id.tvc_btn_pen);
				penBtn.setVisibility(View.GONE);
				break;
			case "BNT_ERASE":
				ImageView eraseBtn = toolsBar.findViewById(R.id.tvc_btn_eraser);
				eraseBtn.setVisibility(View.GONE);
				break;
			case "BNT_CLEAR":
				ImageView clearBtn = toolsBar.findViewById(R.id.tvc_btn_clear);
				clearBtn.setVisibility(View.GONE);
				break;
			case "BNT_SAVE":
				ImageView saveBtn = toolsBar.findViewById(R.id.tvc_btn_save);
				saveBtn.setVisibility(View.GONE);
				break;
			case "BNT_FILES":
				ImageView filesBtn = toolsBar.findViewById(R.id.tvc_btn_file);
				filesBtn.setVisibility(View.GONE);
				break;
			case "BNT_CLOSE":
				ImageView closeBtn = toolsBar.findViewById(R.id.tvc_btn_exit);
				closeBtn.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * For each key, a non-negative id replaces the icon and a negative id hides the button.
	 * "BNT_SHOW" has no such check and always sets the image.
	 */
	private void setButtonIcon(String k, int id) {
		switch (k) {
			case "BNT_HIDE":
				ImageView hideBtn = toolsBar.findViewById(R.id.tvc_btn_min);
				if (id >= 0)
					hideBtn.setImageResource(id);
				else
					hideBtn.setVisibility(View.GONE);
				break;
			case "BNT_SHOW":
				slideButton.setImageResource(id);
				break;
			case "BNT_HOME_KEY":
				ImageView homeBtn = toolsBar.findViewById(R.id.tvc_btn_home_key);
				if (id >= 0)
					homeBtn.setImageResource(id);
				else
					homeBtn.setVisibility(View.GONE);
				break;
			case "BNT_BACK_KEY":
				ImageView backBtn = toolsBar.findViewById(R.id.tvc_btn_back_key);
				if (id >= 0)
					backBtn.setImageResource(id);
				else
					backBtn.setVisibility(View.GONE);
				break;
			case "BNT_VOL_UP":
				ImageView volupBtn = toolsBar.findViewById(R.id.tvc_btn_vol_up);
				if (id >= 0)
					volupBtn.setImageResource(id);
				else
					volupBtn.setVisibility(View.GONE);
				break;
			case "BNT_VOL_DOWN":
				ImageView voldownBtn = toolsBar.findViewById(R.id.tvc_btn_vol_down);
				if (id >= 0)
					voldownBtn.setImageResource(id);
				else
					voldownBtn.setVisibility(View.GONE);
				break;
			case "BNT_TOUCH":
				ImageView touchBtn = toolsBar.findViewById(R.id.tvc_btn_touch);
				if (id >= 0)
					touchBtn.setImageResource(id);
				else
					touchBtn.setVisibility(View.GONE);
				break;
			case "BNT_PEN":
				ImageView penBtn = toolsBar.findViewById(R.id.tvc_btn_pen);
				if (id >= 0)
					penBtn.setImageResource(id);
				else
					penBtn.setVisibility(View.GONE);
				break;
			case "BNT_ERASE":
				ImageView eraseBtn = toolsBar.findViewById(R.id.tvc_btn_eraser);
				if (id >= 0)
					eraseBtn.setImageResource(id);
				else
					eraseBtn.setVisibility(View.GONE);
				break;
			case "BNT_CLEAR":
				ImageView clearBtn = toolsBar.findViewById(R.id.tvc_btn_clear);
				if (id >= 0)
					clearBtn.setImageResource(id);
				else
					clearBtn.setVisibility(View.GONE);
				break;
			case "BNT_SAVE":
				ImageView saveBtn = toolsBar.findViewById(R.id.tvc_btn_save);
				if (id >= 0)
					saveBtn.setImageResource(id);
				else
					saveBtn.setVisibility(View.GONE);
				break;
			case "BNT_FILES":
				ImageView filesBtn = toolsBar.findViewById(R.id.tvc_btn_file);
				if (id >= 0)
					filesBtn.setImageResource(id);
				else
					filesBtn.setVisibility(View.GONE);
				break;
			case "BNT_CLOSE":
				ImageView closeBtn = toolsBar.findViewById(R.id.tvc_btn_exit);
				if (id >= 0)
					closeBtn.setImageResource(id);
				else
					closeBtn.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Called when the heartbeat times out; it posts MSG_SERVICE_TIMEOUT so the toast and finish
	 * happen on the main thread.
	 */
	private class HeartbeatTimeoutListener implements HeartBeatAgent.TimeoutListener {
		@Override
		public void onTimeout() {
			TvRemoteActivity.getLogTag(TvRemoteActivity.this);
			TvRemoteActivity.getMessageHandler(TvRemoteActivity.this).sendEmptyMessage(MSG_SERVICE_TIMEOUT);
		}
	}

	/**
	 * Removing the pending message first means only the latest timer fires; calls made before
	 * mHandler exists are ignored.
	 */
	private void scheduleIdleTimeout(int seconds) {
		if (mHandler == null)
			return;
		mHandler.removeMessages(MSG_HIDE_TOOLS);
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_TOOLS, seconds*1000);
	}

	/**
	 * Sends every touch on the frame view to the key client once it exists.
	 */
	public final class TouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, final MotionEvent event) {
			if (TvRemoteActivity.getKeyClient(TvRemoteActivity.this) != null) {
				TvRemoteActivity.getKeyClient(TvRemoteActivity.this).onTouch(v, event);
			}
			// Returning true consumes the DOWN event, so the view keeps getting the MOVE and UP
			// events of the same gesture.
			return true;
		}
	}
}
