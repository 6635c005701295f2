/*
 * Runs TvRemoteActivity against a TvStandIn TV on the loopback address. setUp resets the
 * activity's static toolMode and instance, starts the TV and builds the activity from
 * TvRemoteActivity.createIntent. The tests check that frames are shown in touchView, what the TV
 * logs on its keys and paint channels for touches, keys and pen strokes, the saving of a
 * screenshot, the heartbeat watchdog and the exit on a second back press. tearDown destroys the
 * activity unless a test already did, then stops the TV.
 */
package com.brinetix.tvmirrorclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Await.await;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.brinetix.tvmirrorclient.penSetting.PenSettingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.TvStandIn;

/** The TV remote session against the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TvRemoteSessionTest {
	private TvStandIn tv;
	private ActivityController<TvRemoteActivity> controller;
	private TvRemoteActivity activity;

	@Before
	public void setUp() throws Exception {
		// Static fields outlive an activity, so they are reset before a new one is built.
		TvRemoteActivity.toolMode = 0;
		TvRemoteActivity.instance = null;
		// No PIN, up to 4 clients.
		tv = new TvStandIn("Test_TV", null, 4);
		tv.start();
		// as TvMirrorClientManager's start thread does on a 200 answer
		controller = Robolectric.buildActivity(TvRemoteActivity.class,
				TvRemoteActivity.createIntent(RuntimeEnvironment.getApplication(), "127.0.0.1", "TMC_test", "tv-session-1")).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		// A test that destroyed the activity itself must not have it destroyed a second time.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		tv.stop();
	}

	@Test
	public void framesShowAndTouchesAndKeysReachTheTv() throws Exception {
		await("a frame shown", () -> frame() != null);
		assertEquals(960, frame().getWidth());
		assertTrue(tv.waitFor("keys: open", 5000));
		// touches go as fractions of the video area
		touch(activity.touchView, MotionEvent.ACTION_DOWN, activity.videoSize.width / 2f, activity.videoSize.height / 4f);
		// x at half the width and y at a quarter of the height are sent as 0.5 and 0.25, joined by
		// '#'.
		assertTrue(tv.waitFor("keys: DOWN0.5#0.25", 5000));
		click(R.id.tvc_btn_home_key);
		assertTrue(tv.waitFor("keys: HOME", 5000));
	}

	@Test
	public void toolButtonsDrawOnTheTvSaveAShotAndSendKeys() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		await("a frame shown", () -> frame() != null);
		assertTrue(tv.waitFor("paint: open", 5000) && tv.waitFor("keys: open", 5000));

		// pen: the pen layer shows, the TV gets the pen (red, size 4), the settings dialog opens
		click(R.id.tvc_btn_pen);
		assertEquals(View.VISIBLE, activity.paintView.getVisibility());
		// A pen setting is the size, then the colour as a decimal RGB number: 16711680 is
		// 0xFF0000, red, and 65280 below is 0x00FF00.
		assertTrue(tv.waitFor("paint: SETTING4#16711680", 5000));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PenSettingDialog && dialog.isShowing());
		ViewGroup swatches = dialog.findViewById(R.id.tvc_pen_colors);
		swatches.getChildAt(1).performClick(); // #00FF00
		assertTrue(tv.waitFor("paint: SETTING4#65280", 5000));
		SeekBar size = dialog.findViewById(R.id.tvc_pen_size);
		size.setProgress(12);
		// setProgress alone does not call onStopTrackingTouch, so the test calls it; the new size
		// reaches the TV only after that.
		shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
		assertTrue(tv.waitFor("paint: SETTING12#65280", 5000));

		// a stroke reaches the TV in fractions of the video area
		float w = activity.videoSize.width, h = activity.videoSize.height;
		touch(activity.paintView, MotionEvent.ACTION_DOWN, w / 4, h / 4);
		touch(activity.paintView, MotionEvent.ACTION_MOVE, w / 2, h / 2);
		touch(activity.paintView, MotionEvent.ACTION_UP, w / 2, h / 2);
		// The stroke starts at w/4 and h/4, giving DOWN0.25#0.25, and ends at the centre, giving
		// UP0.5#0.5.
		assertTrue(tv.waitFor("paint: DOWN0.25#0.25", 5000) && tv.waitFor("paint: UP0.5#0.5", 5000));

		click(R.id.tvc_btn_clear);
		assertTrue(tv.waitFor("paint: CLEAR", 5000));
		click(R.id.tvc_btn_eraser);
		assertTrue(tv.waitFor("paint: ERASER", 5000));
		click(R.id.tvc_btn_touch);
		// Touch mode hides the pen layer again.
		assertEquals(View.GONE, activity.paintView.getVisibility());

		// save: the shown frame becomes a PNG in the pictures folder
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		click(R.id.tvc_btn_save);
		assertEquals("Saving screenshot", ShadowToast.getTextOfLatestToast());
		// Saving runs off the main thread, so the file is polled for; exactly one file is expected
		// in the folder.
		await("a screenshot saved", () -> pictures.list() != null && pictures.list().length == 1);
		File shot = pictures.listFiles()[0];
		// The name is shot_, then eight digits, an underscore and six digits.
		assertTrue(shot.getName().matches("shot_\\d{8}_\\d{6}\\.png"));
		// written in full once it is handed to the media scanner
		await("the screenshot scanned", () -> ShadowMediaScannerConnection.getSavedPaths().contains(shot.getPath()));
		// The decoded PNG has the frame's width, 960 px.
		assertEquals(960, BitmapFactory.decodeFile(shot.getPath()).getWidth());

		int[] keys = {R.id.tvc_btn_back_key, R.id.tvc_btn_vol_down, R.id.tvc_btn_vol_up};
		String[] sent = {"BACK", "VOLDOWN", "VOLUP"};
		for (int i = 0; i < keys.length; i++) {
			click(keys[i]);
			assertTrue(sent[i], tv.waitFor("keys: " + sent[i], 5000));
		}
	}

	@Test
	public void sessionEndsWhenTheTvStopsAnswering() throws Exception {
		// A heartbeat logged for tv-session-1 shows the session is live before the TV stops.
		assertTrue(tv.waitFor("control: heart_beat from 127.0.0.1 session tv-session-1", 5000));
		tv.stop();
		long stopped = System.currentTimeMillis();
		await("the session ended", activity::isFinishing, 12000);
		// the watchdog waits 8 s from the last answer, which came at most 1 s before the stop
		assertTrue(System.currentTimeMillis() - stopped > 6500);
		assertEquals("The TV stopped answering", ShadowToast.getTextOfLatestToast());
		// The activity finishes with the same result code when the user leaves with a second back
		// press, as the last test shows.
		assertEquals(28889, shadowOf(activity).getResultCode());
		// The result intent names the TV's address under srv_ip.
		assertEquals("127.0.0.1", shadowOf(activity).getResultIntent().getStringExtra("srv_ip"));
		// a stopped watchdog still ends its current 1 s tick: let a last timeout pass here
		controller.pause().stop().destroy();
		Thread.sleep(1100);
		// Running the pending timeout here keeps it from firing during a later test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void secondBackWithinOneAndAHalfSecondsExits() throws Exception {
		activity.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		// 1.6 s is past the 1.5 s window, so the next back press counts as a first press again.
		Thread.sleep(1600);
		ShadowToast.reset();
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		// This press comes straight after the previous one, within the window, so the activity
		// finishes.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(28889, shadowOf(activity).getResultCode());
	}

	private Bitmap frame() {
		// null until a bitmap drawable has been set on touchView.
		return activity.touchView.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) activity.touchView.getDrawable()).getBitmap() : null;
	}

	private static void touch(View view, int action, float x, float y) {
		// Times and meta state are 0; only the action and the position matter to the views.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	private void click(int id) {
		// Buttons are looked up in the tools bar, and idling afterwards runs whatever their
		// handlers posted to the main looper.
		activity.toolsBar.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
