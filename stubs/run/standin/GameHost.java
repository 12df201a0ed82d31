/*
 * Plays the host's part for runs under Robolectric, which stands in for the device: it launches
 * the game's activity, answers the resolution check as the GL system would (calling the renderers'
 * callbacks itself, since there is no EGL surface) and hands the measured result back.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;

import com.symevel.android.catan.CatanMain;
import com.symevel.android.utils.ResolutionChecker.ResolutionCheckerActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class GameHost {

	/**
	 * Launches CatanMain, measures a surface of the given size in its resolution check and starts
	 * the engine's view with the result.
	 */
	public static ActivityController<CatanMain> start(int surfaceWidth, int surfaceHeight) {
		ActivityController<CatanMain> main = Robolectric.buildActivity(CatanMain.class).setup();
		ShadowActivity.IntentForResult check = shadowOf(main.get()).getNextStartedActivityForResult();
		main.pause();

		ResolutionCheckerActivity checker = Robolectric.buildActivity(ResolutionCheckerActivity.class, check.intent).setup().get();
		GLSurfaceView.Renderer checkRenderer = ReflectionHelpers.getField(checker, "mRenderer");
		// the second size change settles the check at once
		checkRenderer.onSurfaceChanged(null, surfaceWidth, surfaceHeight);
		checkRenderer.onSurfaceChanged(null, surfaceWidth, surfaceHeight);

		Intent result = shadowOf(checker).getResultIntent();
		shadowOf(main.get()).receiveResult(check.intent, shadowOf(checker).getResultCode(), result);
		main.resume();
		// Passes null for the GL and EGLConfig arguments, which GLSurfaceView always supplies, so
		// a renderer that used them would fail here.
		CatanMain.getGLRenderer().onSurfaceCreated(null, null);
		CatanMain.getGLRenderer().onSurfaceChanged(null, result.getIntExtra(ResolutionCheckerActivity.FIXED_WIDTH, 0),
				result.getIntExtra(ResolutionCheckerActivity.FIXED_HEIGHT, 0));
		return main;
	}

	/** Waits up to five seconds for a call of that name to reach the engine, e.g. from the GL thread. */
	public static ShadowNativeInterface.Call await(String name) throws InterruptedException {
		for (int i = 0; i < 500 && ShadowNativeInterface.last(name) == null; i++) {
			Thread.sleep(10);
		}
		return ShadowNativeInterface.last(name);
	}
}
