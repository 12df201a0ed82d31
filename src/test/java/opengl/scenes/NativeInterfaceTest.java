/*
 * Drives NativeInterface's static bridge calls against a CatanMain started by GameHost, with
 * ShadowNativeInterface in place of the native engine, recording every call it receives and the
 * thread it came on. Each test clears that static record and then triggers bridge calls. It checks
 * what shows on the Android side (the WebView's URL, layout, cookie and settings, started intents,
 * toasts, network and storage answers) or what reached the engine (OnPageError, ProcessPageLoaded,
 * NativeInitBitmapDC arguments). UI work only appears after idle() drains the main looper, and
 * calls that reach the engine from the GL thread are polled for with GameHost.await.
 */
package opengl.scenes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.symevel.android.catan.CatanMain;
import com.symevel.android.catan.R;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.GameHost;
import standin.ShadowNativeInterface;
import standin.ShadowNativeInterface.Call;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class NativeInterfaceTest {
	/**
	 * Both fields are rebuilt for every test by setUp; wv is the one WebView that all the web-view
	 * calls below act on.
	 */
	CatanMain main;
	WebView wv;

	@Before
	public void setUp() {
		// The shadow's call log and engine state are static and would carry over between tests;
		// clearing before start leaves only this test's start-up calls and later ones.
		ShadowNativeInterface.reset();
		main = GameHost.start(1920, 1080).get();
		wv = main.findViewById(R.id.web_view);
	}

	/**
	 * Uses the platform's default charset; the JSON strings here are plain ASCII, so UTF-8 or
	 * Latin-1 give the same bytes.
	 */
	static byte[] b(String s) {
		return s.getBytes();
	}

	/**
	 * Runs what is queued on the main looper, so UI work that NativeInterface posts there has
	 * happened before the asserts that follow.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void webViewsShowTheRequestedPage() throws Exception {
		// Expected from the request below: the url, then '?' and the parameters with the space
		// encoded as %20, then '#' and the anchor.
		String url = "http://127.0.0.1/p?a=b%20c#top";
		// rect is in engine pixels and cookie is a name/value pair for the page; each is checked
		// against the WebView after idling.
		NativeInterface.showURLWebViewFrame(b("{url:'http://127.0.0.1/p',parameters:{a:'b c'},anchor:'top',rect:{x:10,y:20,w:300,h:200},cookie:{name:'n',value:'v'}}"));
		idle();
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());
		assertEquals(View.VISIBLE, wv.getVisibility());
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) wv.getLayoutParams();
		// engine pixels scaled by 1.5 to the 1920x1080 screen
		assertArrayEquals(new int[] { 15, 30, 450, 300 }, new int[] { lp.leftMargin, lp.topMargin, lp.width, lp.height });
		// The cookie is stored for the loaded URL in name=value form.
		assertEquals("n=v", CookieManager.getInstance().getCookie(url));
		// Robolectric's WebView loads nothing, so the page-finished callback is fired by hand; the
		// client passes it to the engine's ProcessPageLoaded from another thread, hence the
		// polling await and the check of the recorded thread name.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		assertTrue(GameHost.await("ProcessPageLoaded").thread.startsWith("GLThread"));

		// The second argument becomes the WebView's user agent.
		NativeInterface.showContentWebViewFrame(b("{url:'http://127.0.0.1/c'}"), "agent/1");
		idle();
		assertEquals("agent/1", wv.getSettings().getUserAgentString());
		// Both calls are queued before idling and run in order, so the localized asset page is
		// loaded and then the view hidden: the last URL is the asset while the view is GONE.
		NativeInterface.showLocalizedHTMLContentWebViewFrame(b("{url:'http://127.0.0.1/c'}"), "help.html");
		NativeInterface.hideCurrentWebview();
		idle();
		assertEquals("file:///android_asset/help.html", shadowOf(wv).getLastLoadedUrl());
		assertEquals(View.GONE, wv.getVisibility());

		// With no parameters the external URL gets no '?', only '#' and the anchor, and it leaves
		// through an ACTION_VIEW intent instead of the WebView.
		NativeInterface.openExternalURL(b("{url:'http://127.0.0.1/e',anchor:'x'}"));
		idle();
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://127.0.0.1/e#x", i.getDataString());
	}

	/**
	 * Builds a WebResourceRequest as a dynamic proxy: getUrl gives a fixed loopback URL and every
	 * other method returns mainFrame, so only boolean getters such as isForMainFrame answer
	 * meaningfully; a method with another return type would throw ClassCastException.
	 */
	WebResourceRequest request(Object mainFrame) {
		return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { WebResourceRequest.class },
				(p, m, a) -> m.getName().equals("getUrl") ? Uri.parse("http://127.0.0.1/f") : mainFrame);
	}

	@Test
	public void failedPageIsReportedAndVariantsShowTheirPageKeepingNoSettings() throws Exception {
		// The Fixed variant turns on overview mode and wide viewport, which the end of this test
		// expects the plain variant to switch off again.
		NativeInterface.showWorldOfCatanWebViewFrameFixed(b("{url:'http://127.0.0.1/w'}"));
		idle();
		WebSettings s = wv.getSettings();
		assertTrue(s.getLoadWithOverviewMode() && s.getUseWideViewPort());
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the description is expected back as the report's
		// content.
		WebResourceError error = new WebResourceError() {
			public int getErrorCode() {
				return -2;
			}

			public CharSequence getDescription() {
				return "down";
			}
		};
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// The same failure is reported through the request-based overload, for a request that is
		// not the main frame, and through the older four-argument one; the count check below
		// requires that exactly one OnPageError reaches the engine.
		client.onReceivedError(wv, request(false), error);
		client.onReceivedError(wv, -2, "down", "http://127.0.0.1/f");
		// The report reaches the engine on the GL thread, so it is awaited instead of read at
		// once.
		Call c = GameHost.await("OnPageError");
		assertTrue(c.thread.startsWith("GLThread"));
		// JSONObject writes / as \/, which is why the expected URL has escaped slashes; status and
		// content carry the error code and description.
		assertEquals("{\"url\":\"http:\\/\\/127.0.0.1\\/f\",\"status\":-2,\"content\":\"down\"}", c.args[0]);
		assertEquals(1, ShadowNativeInterface.callsOf("OnPageError").size());

		// Sets a custom user agent that showWorldOfCatanWebViewFrame later has to drop.
		NativeInterface.showContentWebViewFrame(b("{url:'http://127.0.0.1/c'}"), "agent/1");
		int n = 0;
		// Each variant gets its own URL, /1 to /4, because the pre-increment raises n before it
		// goes into the string; after each idle the last loaded URL must match it.
		for (Consumer<byte[]> show : Arrays.<Consumer<byte[]>> asList(NativeInterface::showOnlineHelpWebViewFrame,
				NativeInterface::showMapSelectionWebViewFrame, NativeInterface::showOnlineWebViewFrame, NativeInterface::showAlmanacWebViewFrame)) {
			show.accept(b("{url:'http://127.0.0.1/" + ++n + "'}"));
			idle();
			assertEquals("http://127.0.0.1/" + n, shadowOf(wv).getLastLoadedUrl());
		}
		NativeInterface.showWorldOfCatanWebViewFrame(b("{url:'http://127.0.0.1/w'}"));
		idle();
		// With the next line: showing this page resets the user agent and both viewport settings
		// on the settings object read at the start of the test.
		assertNotEquals("agent/1", s.getUserAgentString());
		assertFalse(s.getLoadWithOverviewMode() || s.getUseWideViewPort());
	}

	// a colour's pixel bytes as this platform's bitmaps hold them
	static byte[] bytes(int colour) {
		// A 1x1 bitmap erased to the colour holds exactly one pixel, so the four bytes compare
		// directly with pixels in the same ARGB_8888 buffer layout.
		Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		byte[] px = new byte[4];
		b.copyPixelsToBuffer(ByteBuffer.wrap(px));
		return px;
	}

	// {opaque pixels, opaque pixels not in the colour, last inked row, last inked column}
	static int[] ink(Call c, int colour) {
		// args[2] is the pixel buffer and args[0] the texture width used as row stride; e.g. with
		// a width of 256, byte 1028 is pixel 257, so row 1, column 1.
		byte[] px = (byte[]) c.args[2], want = bytes(colour);
		int[] r = new int[4];
		for (int i = 0; i < px.length; i += 4) {
			// -1 is alpha 0xFF as a signed byte; only fully opaque pixels are colour-checked,
			// since blended edge pixels would not match.
			if (px[i + 3] == -1) {
				r[0]++;
				r[1] += Arrays.equals(want, Arrays.copyOfRange(px, i, i + 4)) ? 0 : 1;
			}
			// Any pixel with some alpha, edges included, counts toward the inked extent.
			if (px[i + 3] != 0) {
				r[2] = Math.max(r[2], i / 4 / (int) c.args[0]);
				r[3] = Math.max(r[3], i / 4 % (int) c.args[0]);
			}
		}
		return r;
	}

	static void assertPowerOfTwoFor(int tex, int used) {
		// Requires tex to be the smallest power of two that holds used: for used 100, 128 passes
		// (64 < 100 <= 128) while 256 fails because 128 is not below 100.
		assertTrue(tex + " for " + used, Integer.bitCount(tex) == 1 && tex / 2 < used && used <= tex);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textBitmapHoldsTheTextFlippedInItsColour() {
		int[] h = new int[2], w = new int[2];
		for (int i = 0; i < 2; i++) {
			// The second text adds a backslash and another underscore; the asserts after the loop
			// expect it laid out as a second line of the same width.
			NativeInterface.createTextBitmap(200, 100, 20, 49, 0, 0, 0xFF20C040, false, i == 0 ? "_" : "_\\_");
			// Its arguments are texture width, texture height, pixel bytes, then the text's own
			// width and height.
			Call c = ShadowNativeInterface.last("NativeInitBitmapDC");
			w[i] = (int) c.args[3];
			h[i] = (int) c.args[4];
			assertPowerOfTwoFor((int) c.args[0], w[i]);
			assertPowerOfTwoFor((int) c.args[1], h[i]);
			int[] ink = ink(c, 0xFF20C040);
			// Some ink is drawn, and every fully opaque pixel is exactly the requested colour.
			assertTrue(ink[0] > 0);
			assertEquals(0, ink[1]);
			// the underscore fills the text's width and lies low in its line: flipped, in the line's upper half
			assertEquals(w[i] - 1, ink[3]);
			assertTrue(ink[2] < h[i] - h[0] / 2);
		}
		assertEquals(w[0], w[1]);
		// Two lines, so more than one and a half times the height of one.
		assertTrue(h[1] > 1.5 * h[0]);
	}

	static byte[] png(int w, int h) {
		// A w by h blue image whose top row is red, encoded as PNG, so a vertical flip shows up as
		// red in the last row.
		Bitmap png = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		png.eraseColor(Color.BLUE);
		for (int x = 0; x < w; x++) {
			png.setPixel(x, 0, Color.RED);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		png.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static Call url(String url) {
		// The result is read right after this call, so the test relies on createURLBitmap fetching
		// the image and calling NativeInitBitmapDC before it returns.
		NativeInterface.createURLBitmap(0, 0, url);
		return ShadowNativeInterface.last("NativeInitBitmapDC");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void urlBitmapHoldsTheImageFlippedOrTheFallback() throws Exception {
		// Port 0 lets the system pick a free loopback port; the handler answers every path with
		// status 200.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String p = x.getRequestURI().getPath();
			// /small is a 3x2 PNG, /big a 2049x1 PNG, any other path a body that is not an image.
			byte[] d = p.equals("/small") ? png(3, 2) : p.equals("/big") ? png(2049, 1) : b("no image");
			x.sendResponseHeaders(200, d.length);
			x.getResponseBody().write(d);
			x.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Call c = url(base + "/small");
		byte[] blue = bytes(Color.BLUE), red = bytes(Color.RED), none = new byte[4];
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// Expected 4x2 texture row by row: the blue bottom row first, then the red top row, each
		// padded from width 3 to 4 with a transparent pixel.
		for (byte[] p : new byte[][] { blue, blue, blue, none, red, red, red, none }) {
			expected.write(p);
		}
		// Texture 4x2 for a 3x2 image: the width rounds up to a power of two and the height 2
		// already is one.
		assertArrayEquals(new Object[] { 4, 2, 3, 2 }, new Object[] { c.args[0], c.args[1], c.args[3], c.args[4] });
		assertArrayEquals(expected.toByteArray(), (byte[]) c.args[2]);

		byte[] white = new byte[256 * 256 * 4];
		// The fallback: a 256x256 texture whose first 192 rows are opaque white and whose
		// remaining rows stay zero.
		Arrays.fill(white, 0, 256 * 192 * 4, (byte) -1);
		// too large, not an image, unreachable
		for (String u : new String[] { "/big", "/text", "/small" }) {
			if (u.equals("/small")) {
				// Stopping the server before the last request makes /small, which loaded above,
				// unreachable.
				server.stop(0);
			}
			c = url(base + u);
			// u is the assert message, naming the failing case.
			assertArrayEquals(u, new Object[] { 256, 256, 256, 192 }, new Object[] { c.args[0], c.args[1], c.args[3], c.args[4] });
			assertArrayEquals(u, white, (byte[]) c.args[2]);
		}
	}

	static NetworkInfo net(int type, NetworkInfo.State state) {
		// The detailed state is looked up by the state's name, which works for CONNECTED and
		// DISCONNECTED but would throw for UNKNOWN, which DetailedState lacks; subtype is 0 and
		// the network is marked available.
		return ShadowNetworkInfo.newInstance(DetailedState.valueOf(state.name()), type, 0, true, state);
	}

	@Test
	public void deviceFacts() {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
		// The last entry, null, means no active network.
		NetworkInfo[] infos = { net(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED),
				net(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED),
				net(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED), null };
		String seen = "";
		for (NetworkInfo info : infos) {
			cm.setActiveNetworkInfo(info);
			seen += NativeInterface.isNetworkAvailable() + " " + NativeInterface.isWifiNetwork() + ",";
		}
		// Availability needs a connected network of any type; the Wi-Fi flag needs a connected
		// Wi-Fi, so a disconnected Wi-Fi gives false false.
		assertEquals("true true,true false,false false,false false,", seen);

		assertEquals("googleplay", NativeInterface.GetActiveStoreName());
		// Putting a store name in the package's metadata changes the answer at once, and the
		// mixed-case value comes back lowercased.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).applicationInfo.metaData.putString("store", "AmazON");
		assertEquals("amazon", NativeInterface.GetActiveStoreName());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage mounted the path is the external obb folder for the package; unmounted
		// gives an empty string.
		assertEquals(Environment.getExternalStorageDirectory() + "/Android/obb/com.symevel.android.catan", NativeInterface.getAdditionalZipFileName());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("", NativeInterface.getAdditionalZipFileName());

		// Idling first lets a toast posted to the main looper be shown before its text is read.
		NativeInterface.openAppStore();
		idle();
		assertEquals("Deprecated Store can no longer be called", ShadowToast.getTextOfLatestToast());
	}
}
