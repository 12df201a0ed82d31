/*
 * Checks GameServiceUtils helpers under Robolectric: files kept in the app's files directory and
 * found by name without regard to case, bitmap resizing, and the store type read from the "store"
 * meta-data.
 */
package com.symevel.android.gameservices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import com.symevel.android.catan.CatanMain;
import java.io.File;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import standin.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class GameServiceUtilsTest {
	@Before
	public void reset() {
		ShadowNativeInterface.reset();
	}

	@Test
	public void filesRoundTrip() {
		Context c = RuntimeEnvironment.getApplication();
		assertNull(GameServiceUtils.getFileBytes(c, "Save.DAT"));
		new File(c.getFilesDir(), "dir.dat").mkdir();
		// A directory with a matching name still yields null, so only files are found.
		assertNull(GameServiceUtils.getFileByName(c, "DIR.dat"));
		GameServiceUtils.saveBytesToFile(c, "Save.DAT", new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, GameServiceUtils.getFileBytes(c, "save.dat"));
		// The lookup returns the file under the name it was saved with, "Save.DAT", not the name
		// asked for.
		assertEquals(new File(c.getFilesDir(), "Save.DAT"), GameServiceUtils.getFileByName(c, "SAVE.dat"));
		GameServiceUtils.saveBytesToFile(c, "Save.DAT", new byte[] {9});
		// Saving again replaces the contents rather than appending to them.
		assertArrayEquals(new byte[] {9}, GameServiceUtils.getFileBytes(c, "Save.DAT"));
	}

	@Test
	public void resizedBitmap() {
		Bitmap r = GameServiceUtils.getResizedBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 10, 30);
		// The size arguments run height then width: 10 and 30 give a 30x10 bitmap.
		assertEquals("30x10", r.getWidth() + "x" + r.getHeight());
	}

	@Test
	public void storeType() {
		GameHost.start(1920, 1080);
		Context c = CatanMain.getInstance().getApplicationContext();
		// With no "store" meta-data set yet, GooglePlay is the result.
		assertEquals(GameServiceUtils.StoreTypes.GooglePlay, GameServiceUtils.getCurrentStoreType());
		// Pairs of meta-data value and expected enum name, walked two at a time; "GOOGLEPLAY"
		// shows the match ignores case, and an unknown value gives Unknown.
		String[] s = {"Amazon", "Amazon", "GOOGLEPLAY", "GooglePlay", "other", "Unknown"};
		for (int i = 0; i < s.length; i += 2) {
			shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).applicationInfo.metaData.putString("store", s[i]);
			assertEquals(s[i + 1], GameServiceUtils.getCurrentStoreType().name());
		}
	}
}
