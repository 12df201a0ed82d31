/*
 * Robolectric tests for the utility classes: the variable dumper and its logcat levels, the
 * property list, and the shared-preferences singleton. They also cover view-intent lookups against
 * a shadow package manager, the bounded random helper, web view setup, and loading an image from a
 * local HTTP server. Each test builds its own fixtures. The after hook restores the static
 * SHOW_LOGS switch that dumpToLogCat turns off.
 */
package com.galletra.androidlib.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.webkit.*;
import android.widget.*;
import com.sun.net.httpserver.HttpServer;
import com.symevel.android.catan.R;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XUTUtilsTest {
	Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void after() {
		// SHOW_LOGS is static, so leaving it false would silence logging in every later test.
		XUTVarLogger.SHOW_LOGS = true;
	}

	@Test
	public void dumpToString() {
		assertEquals("NULL object for dumpToLogCat", XUTVarLogger.dumpToString(null));
		assertEquals("a, NULL", XUTVarLogger.dumpToString(new Object[] {"a", null}));
		assertEquals("1, 2", XUTVarLogger.dumpToString(new int[] {1, 2}));
		assertEquals("Set: 1, 2", XUTVarLogger.dumpToString(new LinkedHashSet<>(Arrays.asList(1, 2))));
		assertEquals("List: a, b", XUTVarLogger.dumpToString(Arrays.asList("a", "b")));
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("k", 1);
		m.put("n", null);
		assertEquals("Map: k=>1, n=>null", XUTVarLogger.dumpToString(m));
		MatrixCursor c = new MatrixCursor(new String[] {"a", "b"});
		assertEquals("Empty cursor", XUTVarLogger.dumpToString(c));
		c.addRow(new Object[] {1, "x"});
		c.addRow(new Object[] {2, null});
		// The cursor is left on row 1 so the position check below shows dumpToString walks every
		// row and then puts the position back.
		c.moveToPosition(1);
		assertEquals("Cursor: a=>1, b=>x; a=>2, b=>null", XUTVarLogger.dumpToString(c));
		assertEquals(1, c.getPosition());
		c.close();
	}

	String logs(String tag) {
		String s = "";
		// Joins each entry as its numeric level followed by the message, so "4List: 1 " reads as
		// INFO (4) with the text "List: 1".
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) s += i.type + i.msg + " ";
		return s;
	}

	@Test
	public void dumpToLogCat() {
		// 99 is no log level. By the expected strings, the ASSERT message is recorded with type 5
		// and level 99 produces no entry.
		int[] levels = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT, 99};
		XUTVarLogger.dumpToLogCat(Arrays.asList(1));
		for (int l : levels) XUTVarLogger.dumpToLogCat(l, "on", "m" + l);
		// With SHOW_LOGS off, the expected logs show that the collection dump to TAG is
		// suppressed, while the ERROR and ASSERT calls still get through.
		XUTVarLogger.SHOW_LOGS = false;
		XUTVarLogger.dumpToLogCat(Arrays.asList(2));
		for (int l : levels) XUTVarLogger.dumpToLogCat(l, "off", "m" + l);
		assertEquals("4List: 1 ", logs(XUTVarLogger.TAG));
		assertEquals("2m2 3m3 4m4 5m5 6m6 5m7 ", logs("on"));
		assertEquals("6m6 5m7 ", logs("off"));
		// The string holds the whole trace, including the "Caused by" section for the wrapped
		// cause.
		String t = XUTVarLogger.stackTraceToString(new IllegalStateException("boom", new IOException("io")));
		assertTrue(t, t.startsWith("java.lang.IllegalStateException: boom") && t.contains("Caused by: java.io.IOException: io"));
	}

	@Test
	public void propertyList() {
		XUTPropertyList p = new XUTPropertyList(), q = new XUTPropertyList();
		p.addProperty("a", 1);
		// A repeated key keeps the later value, as the 2 later copied into q shows.
		p.addProperty("a", 2);
		p.addProperty("b", "x");
		q.addProperty("a", 0);
		q.addProperty("c", 3);
		// Copying overwrites q's a with 2, adds b, and keeps q's own c, so q ends as 2, x, 3.
		p.copyAllTo(q);
		// Removing from p after the copy leaves q untouched.
		p.removeProperty("a");
		assertNull(p.getProperty("a"));
		assertEquals("x", p.getProperty("b"));
		assertEquals("2x3", "" + q.getProperty("a") + q.getProperty("b") + q.getProperty("c"));
	}

	@Test
	public void sharedPreferences() {
		// Clears the static singleton so an instance left by an earlier test cannot leak in.
		ReflectionHelpers.setStaticField(XUTSharedPreferencesHelper.class, "mInstance", null);
		assertNull(XUTSharedPreferencesHelper.getInstanceIfExisting());
		XUTSharedPreferencesHelper h = XUTSharedPreferencesHelper.getInstanceAndInitWhenNeeded("p.one");
		// A directly constructed helper does not replace the singleton. Once one exists, a
		// different name passed to getInstanceAndInitWhenNeeded is ignored.
		new XUTSharedPreferencesHelper("p.two");
		assertSame(h, XUTSharedPreferencesHelper.getInstanceAndInitWhenNeeded("p.two"));
		h.getAppPreferencesEditor(ctx).putInt("k", 1).commit();
		h.getAppTempPreferencesEditor(ctx).putInt("t", 2).commit();
		// The two stores are separate preference files named from the prefix with _preferences and
		// _uistorage appended.
		assertEquals(1, ctx.getSharedPreferences("p.one_preferences", 0).getInt("k", 0));
		assertEquals(2, ctx.getSharedPreferences("p.one_uistorage", 0).getInt("t", 0));
		// The reset empties only the temp store; the main preferences keep k.
		h.resetAppTempPreferences(ctx);
		assertTrue(h.getAppTempPreferences(ctx).getAll().isEmpty());
		assertEquals(1, h.getAppPreferences(ctx).getInt("k", 0));
	}

	/**
	 * Registers a fake activity for ACTION_VIEW, matched by MIME type when type is given and
	 * otherwise by URI scheme. dflt decides whether it carries CATEGORY_DEFAULT.
	 */
	void viewer(String name, boolean dflt, String type, String scheme) throws Exception {
		ComponentName c = new ComponentName("v", "v." + name);
		ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
		pm.addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		if (dflt) f.addCategory(Intent.CATEGORY_DEFAULT);
		if (type != null) f.addDataType(type);
		else f.addDataScheme(scheme);
		pm.addIntentFilterForActivity(c, f);
	}

	@Test
	public void viewers() throws Exception {
		assertFalse(XUTIntentUtils.isDisplayPdfAvailable(ctx) || XUTIntentUtils.isDisplayNavigationAvailable(ctx));
		viewer("pdf", true, "application/pdf", null);
		viewer("m3u", true, "audio/x-mpegurl", null);
		// Registered without CATEGORY_DEFAULT, this viewer does not count as available, per the
		// assertion below.
		viewer("mp3", false, "audio/mp3", null);
		// Navigation is matched by the google.navigation scheme, not by a MIME type.
		viewer("nav", true, null, "google.navigation");
		assertTrue(XUTIntentUtils.isDisplayPdfAvailable(ctx) && XUTIntentUtils.isDisplayM3U8Available(ctx));
		assertTrue(XUTIntentUtils.isDisplayNavigationAvailable(ctx));
		// video/m3u8 has no viewer registered at all, unlike audio/x-mpegurl.
		assertFalse(XUTIntentUtils.isDisplayMp3Available(ctx) || XUTIntentUtils.isViewIntentAvailableForMimetype(ctx, "video/m3u8"));
	}

	@Test
	public void random() {
		Set<Integer> seen = new HashSet<>();
		// 500 draws over three values make a missing value very unlikely, so a set of size 3 shows
		// both bounds are reachable.
		for (int i = 0; i < 500; i++) {
			int r = XUTMath.random(-1, 1);
			assertTrue(r >= -1 && r <= 1);
			seen.add(r);
		}
		assertEquals(3, seen.size());
		// Equal bounds can only yield that bound.
		assertEquals(4, XUTMath.random(4, 4));
	}

	@Test
	public void webViews() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout f = new FrameLayout(a);
		WebView w = new WebView(a);
		// The utilities find the web view through this id, 7.
		w.setId(7);
		f.addView(w);
		// The web view starts as child 0. The later check that it is child 1 shows the setup moved
		// it to the last, topmost position.
		f.addView(new View(a));
		a.setContentView(f);
		// A raw resource of the android package serves as the local page.
		int raw = a.getResources().getIdentifier("loaderror", "raw", "android");
		XUTWebUtils.initAndShowWebviewWithLocalRessource(a, 7, true, "UTF-8", raw, "file:///b/");
		ShadowWebView.LoadDataWithBaseURL d = shadowOf(w).getLastLoadDataWithBaseURL();
		try (InputStream in = a.getResources().openRawResource(raw)) {
			assertEquals(new String(in.readAllBytes()), d.data);
		}
		assertEquals("file:///b/ text/html UTF-8", d.baseUrl + " " + d.mimeType + " " + d.encoding);
		WebSettings s = w.getSettings();
		assertTrue(s.getJavaScriptEnabled());
		assertSame(w, f.getChildAt(1));
		// The same web view and settings object are reused, so the checks below show this call
		// overrides what the previous one set.
		XUTWebUtils.initAndShowWebviewWithNetworkLink(a, 7, false, true, "UTF-8", "http://127.0.0.1/p", true);
		assertEquals("http://127.0.0.1/p", shadowOf(w).getLastLoadedUrl());
		assertTrue(!s.getJavaScriptEnabled() && s.getBuiltInZoomControls() && s.supportZoom() && s.getLoadWithOverviewMode() && s.getUseWideViewPort());
		// The installed client claims the link by returning true and loads it in the same web
		// view.
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://127.0.0.1/q"));
		assertEquals("http://127.0.0.1/q", shadowOf(w).getLastLoadedUrl());
		// This overload takes a string resource and loads that string's text as the URL.
		XUTWebUtils.initAndShowWebviewWithNetworkLink(a, 7, true, false, "UTF-8", R.string.syncing_game);
		assertEquals(a.getString(R.string.syncing_game), shadowOf(w).getLastLoadedUrl());
		assertTrue(s.getJavaScriptEnabled() && !s.supportZoom() && !s.getBuiltInZoomControls());
	}

	@Test
	public void loadImage() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The PNG is served as application/octet-stream, so the loader must not rely on an image
		// content type.
		srv.createContext("/i.png", x -> {
			x.getResponseHeaders().add("Content-Type", "application/octet-stream");
			x.sendResponseHeaders(200, png.size());
			x.getResponseBody().write(png.toByteArray());
			x.close();
		});
		srv.start();
		try {
			String u = "http://127.0.0.1:" + srv.getAddress().getPort();
			ImageView v = new ImageView(ctx);
			assertTrue(XUTWebUtils.loadImageFromUrlToImageView(v, u + "/i.png"));
			assertEquals(3, ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth());
			// A null image view gives false.
			assertFalse(XUTWebUtils.loadImageFromUrlToImageView(null, u + "/i.png"));
			// No handler exists for /none, so the server answers 404 and the loader returns false.
			assertFalse(XUTWebUtils.loadImageFromUrlToImageView(v, u + "/none"));
		} finally {
			srv.stop(0);
		}
	}
}
