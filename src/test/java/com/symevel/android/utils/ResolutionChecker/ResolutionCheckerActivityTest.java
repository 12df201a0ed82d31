/*
 * Starts ResolutionCheckerActivity with orientation and max height extras, gives its renderer a
 * surface size, and checks the result intent: screen size and density, the surface's offset and
 * size, and that size scaled to a fixed height. The qualifiers give a 1920x1080 screen at 320 dpi,
 * density 2.
 */
package com.symevel.android.utils.ResolutionChecker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowNativeInterface;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class ResolutionCheckerActivityTest {

	@Before
	public void setUp() {
		ShadowNativeInterface.reset();
	}

	private Intent measure(int orientation, int maxHeight, int width, int height) {
		Intent intent = new Intent().putExtra(ResolutionCheckerActivity.PARAM_ORIENTATION, orientation)
				.putExtra(ResolutionCheckerActivity.PARAM_MAX_HEIGHT, maxHeight);
		ResolutionCheckerActivity checker = Robolectric.buildActivity(ResolutionCheckerActivity.class, intent).setup().get();
		// The renderer is taken from the activity's mRenderer field so the test can choose the
		// surface size.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(checker, "mRenderer");
		renderer.onSurfaceChanged(null, width, height);
		renderer.onSurfaceChanged(null, width, height);
		// The activity has to have finished with RESULT_OK by the time the surface size is set.
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(checker).getResultCode());
		return shadowOf(checker).getResultIntent();
	}

	@Test
	public void landscapeSurfaceIsScaledToTheMaxHeight() {
		Intent result = measure(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, 720, 1920, 1000);
		assertEquals(1920, result.getIntExtra(ResolutionCheckerActivity.RES_WIDTH, 0));
		assertEquals(1080, result.getIntExtra(ResolutionCheckerActivity.RES_HEIGHT, 0));
		assertEquals(320, result.getIntExtra(ResolutionCheckerActivity.DENSITY_DPI, 0));
		assertEquals(2f, result.getFloatExtra(ResolutionCheckerActivity.DENSITY, 0), 0);
		assertEquals(0, result.getIntExtra(ResolutionCheckerActivity.SURFACE_START_X, -1));
		// The 1000-pixel surface starts 1080 - 1000 = 80 pixels down.
		assertEquals(80, result.getIntExtra(ResolutionCheckerActivity.SURFACE_START_Y, -1));
		assertEquals(1920, result.getIntExtra(ResolutionCheckerActivity.SURFACE_WIDTH, 0));
		assertEquals(1000, result.getIntExtra(ResolutionCheckerActivity.SURFACE_HEIGHT, 0));
		assertEquals(720, result.getIntExtra(ResolutionCheckerActivity.FIXED_HEIGHT, 0));
		// The factor is 1000 / 720, about 1.389, and 1920 / 1.389 gives 1382.4, kept as 1382.
		assertEquals(1382, result.getIntExtra(ResolutionCheckerActivity.FIXED_WIDTH, 0));
		assertEquals(1000f / 720, result.getFloatExtra(ResolutionCheckerActivity.FIXED_SIZE_FACTOR, 0), 1e-6);
		// The engine is told the surface's own size, not the fixed size.
		assertEquals("[1920, 1000]", java.util.Arrays.toString(ShadowNativeInterface.last("SetSurfaceSize").args));

		result = measure(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, 720, 1920, 1080);
		assertEquals(1.5f, result.getFloatExtra(ResolutionCheckerActivity.FIXED_SIZE_FACTOR, 0), 0);
		// A 1080-high surface gives 1080 / 720 = 1.5, and 1920 / 1.5 = 1280.
		assertEquals(1280, result.getIntExtra(ResolutionCheckerActivity.FIXED_WIDTH, 0));
	}

	@Test
	public void portraitForcesWidthBelowHeightAndASmallSurfaceKeepsItsSize() {
		Intent result = measure(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 2000, 1080, 1920);
		// Portrait reports the width as the smaller side, though the configured screen is
		// landscape.
		assertEquals(1080, result.getIntExtra(ResolutionCheckerActivity.RES_WIDTH, 0));
		assertEquals(1920, result.getIntExtra(ResolutionCheckerActivity.RES_HEIGHT, 0));
		// A 1920-high surface under the max height of 2000 is not scaled, so the fixed size equals
		// the surface size.
		assertEquals(1f, result.getFloatExtra(ResolutionCheckerActivity.FIXED_SIZE_FACTOR, 0), 0);
		assertEquals(1080, result.getIntExtra(ResolutionCheckerActivity.FIXED_WIDTH, 0));
		assertEquals(1920, result.getIntExtra(ResolutionCheckerActivity.FIXED_HEIGHT, 0));
	}
}
