/*
 * Robolectric tests of the main game activity on a 960x540 dp landscape xhdpi screen. A plain
 * start launches the resolution check with a 720 height limit and shows the store warning without
 * initializing the engine. A start through GameHost at 1920x1080 checks the engine's init
 * arguments and that it is initialized only once. It also checks frame updates against renderer
 * pause, touch and back-key forwarding on the GL thread, and sound and thread state across pause,
 * resume and destroy.
 */
package com.symevel.android.catan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.symevel.android.utils.ResolutionChecker.ResolutionCheckerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameHost;
import standin.ShadowNativeInterface;
import standin.ShadowNativeInterface.Call;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class CatanMainTest {

	@Before
	public void setUp() {
		ShadowNativeInterface.reset();
	}

	@Test
	public void startStartsTheResolutionCheck() {
		CatanMain main = Robolectric.buildActivity(CatanMain.class).setup().get();
		Intent check = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ResolutionCheckerActivity.class.getName(), check.getComponent().getClassName());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, check.getIntExtra(ResolutionCheckerActivity.PARAM_ORIENTATION, -1));
		assertEquals(720, check.getIntExtra(ResolutionCheckerActivity.PARAM_MAX_HEIGHT, 0));
		// Until the resolution check returns, the engine is not initialized.
		assertEquals(0, ShadowNativeInterface.callsOf("InitializeXOZOpenGLEngine").size());
		// no Play Store billing service resolves here
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		assertEquals(main.getString(R.string.warning_playstore_ood), shadowOf(warning).getMessage().toString());
	}

	@Test
	public void startRunsTheEngine() throws Exception {
		ActivityController<CatanMain> main = GameHost.start(1920, 1080);
		Call init = ShadowNativeInterface.last("InitializeXOZOpenGLEngine");
		// The 1920x1080 screen maps to a 1280x720 engine, a factor of 1.5 that also appears as
		// argument 8.
		assertEquals(1280, init.args[4]);
		assertEquals(720, init.args[5]);
		// 320 matches the xhdpi density of the configuration.
		assertEquals(320, init.args[7]);
		assertEquals(1.5f, init.args[8]);
		// 1920 + 1080 pixels at density 2 weigh 1500 dp
		assertEquals(true, init.args[9]);

		// the engine is initialized once, however often the surface changes
		CatanMain.getGLRenderer().onSurfaceChanged(null, 1280, 720);
		assertEquals(1, ShadowNativeInterface.callsOf("InitializeXOZOpenGLEngine").size());

		CatanMain.getGLRenderer().onDrawFrame(null);
		assertEquals(1, ShadowNativeInterface.callsOf("Update").size());
		// While the renderer is paused, drawing a frame skips Update, so the count stays at 1.
		CatanMain.getGLRenderer().pause();
		CatanMain.getGLRenderer().onDrawFrame(null);
		assertEquals(1, ShadowNativeInterface.callsOf("Update").size());
		CatanMain.getGLRenderer().resume();

		long now = SystemClock.uptimeMillis();
		// The screen centre 960,540 divided by the 1.5 factor should arrive as 640,360.
		main.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 960, 540, 0));
		// The event is handled on the GL thread, as the thread check shows, so the test waits for
		// the call rather than reading it at once.
		Call touch = GameHost.await("AddTouchEvent");
		// screen pixels reach the engine in its own pixels
		assertEquals(640f, touch.args[0]);
		assertEquals(360f, touch.args[1]);
		assertEquals(MotionEvent.ACTION_DOWN, touch.args[4]);
		assertTrue(touch.thread.startsWith("GLThread"));

		assertTrue(main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(GameHost.await("MenuGoBackFromCurrent").thread.startsWith("GLThread"));

		main.pause();
		assertTrue(ShadowNativeInterface.soundPaused);
		// Pausing the activity stops the GL thread, and resuming starts it again.
		assertTrue(CatanMain.mGLSurfaceView.mGLThread.isThreadRunning() == false);
		main.resume();
		assertTrue(!ShadowNativeInterface.soundPaused && CatanMain.mGLSurfaceView.mGLThread.isThreadRunning());
		main.pause().stop().destroy();
		// Destroying the activity tells the engine once that the application ends.
		assertEquals(1, ShadowNativeInterface.callsOf("ApplicationWillTerminate").size());
	}
}
