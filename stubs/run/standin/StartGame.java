/*
 * The program's start here: launches the game's activity under Robolectric (the app's host on
 * this machine), plays one frame, a touch and the back key, and prints what the engine's
 * stand-in received. Run it with the README's start command.
 */
package standin;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.symevel.android.catan.CatanMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class StartGame {

	@Test
	public void start() throws Exception {
		ActivityController<CatanMain> main = GameHost.start(1920, 1080);
		CatanMain.getGLRenderer().onDrawFrame(null);
		long now = SystemClock.uptimeMillis();
		main.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 960, 540, 0));
		main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		GameHost.await("AddTouchEvent");
		GameHost.await("MenuGoBackFromCurrent");
		main.pause().resume();
		System.out.println("The engine's stand-in received:");
		for (ShadowNativeInterface.Call call : ShadowNativeInterface.calls) {
			System.out.println("  " + call);
		}
	}
}
