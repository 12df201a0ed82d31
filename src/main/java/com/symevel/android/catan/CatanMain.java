/*
 * Drives the game's startup and lifecycle. onCreate sets up the purchase and game-service proxies
 * and starts ResolutionCheckerActivity, and only its result builds the GL view and renderer, so
 * mGLSurfaceView stays null until then and the lifecycle and input handlers check it. The renderer
 * starts the native engine once, on the first surface change, and steps it every frame that isn't
 * paused. Touches, back presses and web view page events are queued onto the GL thread so the
 * native calls they make run there. Static fields expose the current activity, view and renderer
 * to other code, and mFixedSizeFactor converts between engine and screen pixels in both
 * directions.
 */
package com.symevel.android.catan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.symevel.android.gameservices.GameServiceProxy;
import com.symevel.android.iap.PurchasingServiceProxy;
import com.symevel.android.tools.Defines;
import com.symevel.android.tools.LogTags;
import com.symevel.android.utils.ResolutionChecker.ResolutionCheckerActivity;
import com.galletra.androidlib.utils.XUTVarLogger;
import com.galletra.androidlib.utils.XUTWebUtils;

import java.util.Iterator;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import opengl.scenes.NativeInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's activity. It measures the screen through ResolutionCheckerActivity, then runs the
 * native engine in a GL view, with the add-on store, the game services and a web view frame
 * around it.
 */
public class CatanMain extends Activity {

	/**
	 * Text keys of the in-app store screens, handed to NativeInterface.GetTextForKey.
	 */
	public static final int TEXT_ABOUT_TITLE = 0;
	public static final int TEXT_CANVAS_MAINMENU_ITEM_LABEL_INAPPSTORE = 1;
	public static final int TEXT_INAPPSTORE_OK = 2;
	public static final int TEXT_INAPPSTORE_PRODUCT_BUY = 3;
	public static final int TEXT_INAPPSTORE_PRODUCT_INSTALL = 4;
	public static final int TEXT_INAPPSTORE_PRODUCT_INSTALLED = 5;
	public static final int TEXT_INAPPSTORE_PRODUCT_TILES_ACTIVATED = 6;
	public static final int TEXT_INAPPSTORE_PRODUCT_CATAN2LITE_TITLE = 7;
	public static final int TEXT_INAPPSTORE_PRODUCT_CATAN2LITE_DESCRIPTION = 8;
	public static final int TEXT_INAPPSTORE_PRODUCT_TILES_KOSMOS_TITLE = 9;
	public static final int TEXT_INAPPSTORE_PRODUCT_TILES_KOSMOS_DESCRIPTION = 10;
	public static final int TEXT_INAPPSTORE_PRODUCT_TILES_MAYFAIR_TITLE = 11;
	public static final int TEXT_INAPPSTORE_PRODUCT_TILES_MAYFAIR_DESCRIPTION = 12;
	public static final int TEXT_INAPPSTORE_PRODUCT_TILES_RETRO_TITLE = 13;
	public static final int TEXT_INAPPSTORE_PRODUCT_TILES_RETRO_DESCRIPTION = 14;
	public static final int TEXT_INAPPSTORE_PRODUCT_CATAN2_TITLE = 15;
	public static final int TEXT_INAPPSTORE_PRODUCT_CATAN2_DESCRIPTION = 16;
	public static final int TEXT_MARKET_CANNOT_CONNECT_TITLE = 17;
	public static final int TEXT_MARKET_CANNOT_CONNECT_MESSAGE = 18;
	public static final int TEXT_MARKET_BILLING_NOT_SUPPORTED_TITLE = 19;
	public static final int TEXT_MARKET_BILLING_NOT_SUPPORTED_MESSAGE = 20;

	// request codes: the resolution check, and the Google Play buy request PurchasingServiceProxy starts
	private static final int REQUEST_RESOLUTION = 1;
	/**
	 * Must differ from REQUEST_RESOLUTION, because onActivityResult tells the two results apart by
	 * request code alone.
	 */
	public static final int REQUEST_PURCHASE = 1001;

	// the engine renders at most this many pixels high; ResolutionCheckerActivity scales the surface down to it
	private static final int MAX_RENDER_HEIGHT = 720;

	static {
		// Loading the engine library when the class is initialized puts it in place before
		// onCreate or any other method here runs.
		System.loadLibrary("gameengine");
	}

	/**
	 * Set in onCreate and never cleared, so the static helpers below (web views, network checks,
	 * browser) use whichever activity was created last.
	 */
	public static CatanMain mActivity = null;
	public static Context mContext = null;
	/**
	 * Mirrors the last value passed to onWindowFocusChanged.
	 */
	public static boolean mHasFocus = false;
	public static boolean mUseGoogleServices = false;
	/**
	 * Null until the resolution result arrives; handlers test it before touching the view or its
	 * GL thread.
	 */
	public static CatanGLSurfaceView mGLSurfaceView = null;

	/**
	 * Created together with mGLSurfaceView in onActivityResult, so getGLRenderer returns null
	 * before that.
	 */
	private static CatanRenderer mRenderer = null;
	/**
	 * Static so consumeAllPurchases can reach it without an instance; a new one replaces it on
	 * each onCreate.
	 */
	private static PurchasingServiceProxy mPurchasingServiceProxy = null;

	private GameServiceProxy mGameServices = null;
	private GoogleApiClient mApiClient = null;

	// engine pixels to screen pixels, for touches and web view rects
	private static float mFixedSizeFactor = 1;

	/**
	 * Returns the activity created last, or null before the first onCreate.
	 */
	public static CatanMain getInstance() {
		return mActivity;
	}

	public static CatanRenderer getGLRenderer() {
		return mRenderer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mContext = this;

		// Both proxies are made before the resolution check starts, because onStart, onResume,
		// onPause and onDestroy call them without a null check.
		mPurchasingServiceProxy = new PurchasingServiceProxy();
		mPurchasingServiceProxy.init(this, getApplicationContext());
		// the Google client is this activity's, so a new activity sets it up again
		mUseGoogleServices = false;
		mGameServices = new GameServiceProxy(false);
		mGameServices.init(this, getApplicationContext());

		// The GL view isn't built here; the measured size comes back through onActivityResult
		// under REQUEST_RESOLUTION.
		Intent intent = new Intent(this, ResolutionCheckerActivity.class);
		intent.putExtra(ResolutionCheckerActivity.PARAM_IS_FULLSCREEN, true);
		intent.putExtra(ResolutionCheckerActivity.PARAM_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		intent.putExtra(ResolutionCheckerActivity.PARAM_MAX_HEIGHT, MAX_RENDER_HEIGHT);
		startActivityForResult(intent, REQUEST_RESOLUTION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without data builds no GL view, and the lifecycle and input handlers then leave
		// the engine alone.
		if (requestCode == REQUEST_RESOLUTION && data != null) {
			// If the factor comes back as 2, a touch at screen x 800 reaches the engine as 400,
			// and a web view rect 300 engine pixels wide is laid out 600 screen pixels wide.
			mFixedSizeFactor = data.getFloatExtra(ResolutionCheckerActivity.FIXED_SIZE_FACTOR, 1);
			setContentView(R.layout.layout_main);
			mGLSurfaceView = new CatanGLSurfaceView(this);
			mRenderer = new CatanRenderer(data);
			mGLSurfaceView.setRenderer(mRenderer);
			// The surface buffer is rendered at the measured engine size and scaled by the system
			// to the view's size; adding the view at index 0 puts it beneath any children the
			// layout already placed in the frame.
			mGLSurfaceView.getHolder().setFixedSize(data.getIntExtra(ResolutionCheckerActivity.FIXED_WIDTH, 0),
					data.getIntExtra(ResolutionCheckerActivity.FIXED_HEIGHT, 0));
			((FrameLayout) findViewById(R.id.main_frame)).addView(mGLSurfaceView, 0);
		} else if (requestCode == REQUEST_PURCHASE) {
			// Purchase results are forwarded to the proxy whether or not data is null.
			mPurchasingServiceProxy.onGooglePlayStoreActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mPurchasingServiceProxy.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPurchasingServiceProxy.onResume();
		// Without a GL view there is no engine to resume, so sound and game-service tasks are left
		// alone too.
		if (mGLSurfaceView != null) {
			mGLSurfaceView.onResume();
			NativeInterface.ResumeSoundSystem();
			mGameServices.resumeTasks();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Game services pause even without a GL view, matching their unconditional setup in
		// onCreate.
		mGameServices.onPause();
		if (mGLSurfaceView != null) {
			mGLSurfaceView.onPause();
			NativeInterface.PauseSoundSystem();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mGameServices.shutdown();
		mPurchasingServiceProxy.onDestroy();
		// Runs even when the GL view was never created.
		NativeInterface.ApplicationWillTerminate();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mHasFocus = hasFocus;
		if (hasFocus) {
			// Reapplied on each focus gain, since the bars can come back while the window is
			// unfocused.
			hideSystemUI(getWindow().getDecorView());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGLSurfaceView == null) {
			return super.onTouchEvent(event);
		}
		// getActionMasked strips the pointer index, so the same action value goes to the engine
		// for every pointer sent.
		final int action = event.getActionMasked();
		// a move reports every pointer, any other action only the pointer it concerns
		for (int i = 0; i < event.getPointerCount(); i++) {
			// Example: a second finger going down gives ACTION_POINTER_DOWN with action index 1,
			// so only pointer 1 is sent; a move with two fingers down sends both.
			if (action == MotionEvent.ACTION_MOVE || i == event.getActionIndex()) {
				// Dividing by the factor turns screen pixels into engine pixels.
				final float x = event.getX(i) / mFixedSizeFactor;
				final float y = event.getY(i) / mFixedSizeFactor;
				// Values are copied into finals now because the Runnable runs later on the GL
				// thread, after this method returns and the event may have been reused.
				final float pressure = event.getPressure(i);
				final float size = event.getSize(i);
				final int pointerId = event.getPointerId(i);
				mGLSurfaceView.mGLThread.queueEvent(new Runnable() {
					public void run() {
						NativeInterface.AddTouchEvent(x, y, pressure, size, action, pointerId);
					}
				});
			}
		}
		// Every touch is consumed once the GL view exists.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handed to the engine's menu and swallowed; before the GL view exists it falls
		// through to the default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK && mGLSurfaceView != null) {
			mGLSurfaceView.mGLThread.queueEvent(new Runnable() {
				public void run() {
					NativeInterface.MenuGoBackFromCurrent();
				}
			});
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static void hideSystemUI(View view) {
		// The LAYOUT_ flags let content lay out as if the bars were hidden, so the view doesn't
		// resize when they show; IMMERSIVE_STICKY lets a swipe bring them back only briefly.
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/*******************************************************************************
	 * add-on purchases
	 ******************************************************************************/
	public void purchaseSeafarers(boolean viaNewsPopup) {
		// The purchase methods differ only in product id; viaNewsPopup is passed on unchanged.
		mPurchasingServiceProxy.purchase(PurchasingServiceProxy.IAP_PRODUCT_ID_SEA, viaNewsPopup);
	}

	public void purchaseCaK(boolean viaNewsPopup) {
		mPurchasingServiceProxy.purchase(PurchasingServiceProxy.IAP_PRODUCT_ID_CAK, viaNewsPopup);
	}

	public void purchaseScenarioPack0(boolean viaNewsPopup) {
		mPurchasingServiceProxy.purchase(PurchasingServiceProxy.IAP_PRODUCT_ID_SCENARIOPACK_0_ADDON, viaNewsPopup);
	}

	public void purchaseScenarioPack1(boolean viaNewsPopup) {
		mPurchasingServiceProxy.purchase(PurchasingServiceProxy.IAP_PRODUCT_ID_SCENARIOPACK_1_ADDON, viaNewsPopup);
	}

	public void purchaseAllBundle(boolean viaNewsPopup) {
		mPurchasingServiceProxy.purchase(PurchasingServiceProxy.IAP_PRODUCT_ID_ALLBUNDLE_ADDON, viaNewsPopup);
	}

	public static void consumeAllPurchases() {
		// Needs onCreate to have run, since the proxy is only created there.
		mPurchasingServiceProxy.consumeAllPurchases();
	}

	/*******************************************************************************
	 * game services
	 ******************************************************************************/
	public GameServiceProxy getGameServices() {
		return mGameServices;
	}

	public void startServiceAppSyncProcess() {
		mGameServices.startAppSyncProcess();
	}

	public void submitServiceAchievement(GameServiceProxy.EAchievementType achievement) {
		mGameServices.submitAchievement(achievement);
	}

	public void startServicesLogin() {
		// Sign-in starts here only when the engine's auto-login setting is on.
		if (NativeInterface.IsGameServiceAutoLoginEnabled()) {
			mGameServices.signIn();
		}
	}

	public void setupPlayServiceHelper() {
		// Builds the client without connecting it; startGooglePlaySignIn connects it, and the
		// callbacks report the outcome to the game service proxy, so this must run before
		// startGooglePlaySignIn or getApiClient is used.
		mApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					public void onConnected(Bundle connectionHint) {
						mGameServices.onServiceSignInSucceeded();
					}

					public void onConnectionSuspended(int cause) {
						// A suspended connection is reconnected straight away.
						mApiClient.connect();
					}
				})
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					public void onConnectionFailed(ConnectionResult result) {
						mGameServices.onServiceSignInFailed();
					}
				})
				.build();
	}

	public GoogleApiClient getApiClient() {
		return mApiClient;
	}

	public boolean isSignedIn() {
		// False before setupPlayServiceHelper has built the client.
		return mApiClient != null && mApiClient.isConnected();
	}

	public void startGooglePlaySignIn() {
		mApiClient.connect();
	}

	public void startGooglePlaySignOut() {
		// An unconnected client is neither signed out nor disconnected.
		if (isSignedIn()) {
			Games.signOut(mApiClient);
			mApiClient.disconnect();
		}
	}

	/*******************************************************************************
	 * web views and the device's network
	 ******************************************************************************/
	public static void showContentWebView(String jsonString, String userAgent) {
		// The show methods differ only in what they pass on: a user agent here, a local HTML file
		// for the localized page, the fixed flag for showWorldOfCatanWebView; the others are
		// identical.
		showWebView(jsonString, userAgent, null, false);
	}

	public static void showLocalizedHTMLContentWebView(String jsonString, String htmlFileName) {
		showWebView(jsonString, null, htmlFileName, false);
	}

	public static void showOnlineHelpWebView(String jsonString) {
		showWebView(jsonString, null, null, false);
	}

	public static void showMapSelectionWebView(String jsonString) {
		showWebView(jsonString, null, null, false);
	}

	public static void showOnlineWebView(String jsonString) {
		showWebView(jsonString, null, null, false);
	}

	public static void showWorldOfCatanWebView(String jsonString, boolean fixed) {
		showWebView(jsonString, null, null, fixed);
	}

	public static void showAlmanacWebView(String jsonString) {
		showWebView(jsonString, null, null, false);
	}

	public static void showURLWebView(String jsonString) {
		showWebView(jsonString, null, null, false);
	}

	public static void hideCurrentWebview() {
		// Only hides the view; the page stays loaded until showWebView loads another.
		mActivity.findViewById(R.id.web_view).setVisibility(View.GONE);
	}

	public static void openExternalBrowser(String jsonString) {
		try {
			// Builds the url as the web views do but never from a local file, so the request must
			// carry the url key or only a log line results.
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl(new JSONObject(jsonString), null))));
		} catch (JSONException e) {
			XUTVarLogger.dumpToLogCat(LogTags.TAG_GUI, XUTVarLogger.stackTraceToString(e));
		}
	}

	public static boolean isNetworkAvailable() {
		// getActiveNetworkInfo returns null when no network is active, hence the null check.
		NetworkInfo info = ((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiNetwork() {
		NetworkInfo info = ((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * The request's url (or the named local page) with its parameters and anchor.
	 */
	private static String requestUrl(JSONObject request, String htmlFileName) throws JSONException {
		Uri.Builder builder = Uri.parse(htmlFileName != null ? "file:///android_asset/" + htmlFileName
				: request.getString(Defines.JNI_URL)).buildUpon();
		JSONObject parameters = request.optJSONObject(Defines.JNI_PARAMETERS);
		if (parameters != null) {
			// Each parameter is appended as an encoded query pair, so url u with parameters {lang:
			// en} and anchor top becomes u?lang=en#top.
			for (Iterator<String> keys = parameters.keys(); keys.hasNext();) {
				String key = keys.next();
				builder.appendQueryParameter(key, parameters.getString(key));
			}
		}
		if (request.has(Defines.JNI_ANCHOR)) {
			builder.fragment(request.getString(Defines.JNI_ANCHOR));
		}
		return builder.build().toString();
	}

	/**
	 * Shows the request's page in the web view frame over the game, at the request's rect (in
	 * engine pixels), and tells the engine on the GL thread when the page has loaded or failed.
	 */
	private static void showWebView(String jsonString, String userAgent, String htmlFileName, boolean fixed) {
		try {
			JSONObject request = new JSONObject(jsonString);
			String url = requestUrl(request, htmlFileName);
			WebView webView = (WebView) mActivity.findViewById(R.id.web_view);

			// Without a rect the view keeps its previous layout params; with one, x 10 and w 300
			// at factor 1.5 give a left margin of 15 and a width of 450 screen pixels, the casts
			// truncating fractions.
			JSONObject rect = request.optJSONObject(Defines.JNI_RECT);
			if (rect != null) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						(int) (rect.getInt(Defines.JNI_W) * mFixedSizeFactor), (int) (rect.getInt(Defines.JNI_H) * mFixedSizeFactor));
				params.leftMargin = (int) (rect.getInt(Defines.JNI_X) * mFixedSizeFactor);
				params.topMargin = (int) (rect.getInt(Defines.JNI_Y) * mFixedSizeFactor);
				webView.setLayoutParams(params);
			}
			JSONObject cookie = request.optJSONObject(Defines.JNI_COOKIE);
			if (cookie != null) {
				// Set before the page loads so the first request already carries the cookie.
				CookieManager.getInstance().setCookie(url, cookie.getString(Defines.JNI_COOKIE_NAME) + "=" + cookie.getString(Defines.JNI_COOKIE_VALUE));
			}
			// A null user agent, which every caller but showContentWebView passes, restores the
			// web view's default.
			webView.getSettings().setUserAgentString(userAgent);
			// XUTWebUtils only ever turns the wide viewport on; one web view serves every variant
			webView.getSettings().setLoadWithOverviewMode(fixed);
			webView.getSettings().setUseWideViewPort(fixed);
			webView.setVisibility(View.VISIBLE);
			XUTWebUtils.initAndShowWebviewWithNetworkLink(mActivity, R.id.web_view, true, false, "UTF-8", url, fixed);

			// replaces XUTWebUtils' client, keeping links inside the web view
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// Queued so the engine hears of the load on its own thread.
					mGLSurfaceView.mGLThread.queueEvent(new Runnable() {
						public void run() {
							NativeInterface.ProcessPageLoaded();
						}
					});
				}

				// every API level calls this form for the main frame's errors
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Packs url, status and description into one JSON string; if a put fails, what
					// was added so far is still sent.
					final JSONObject result = new JSONObject();
					try {
						result.put(Defines.JNI_URL, failingUrl);
						result.put(Defines.JNI_STATUS, errorCode);
						result.put(Defines.JNI_CONTENT, description);
					} catch (JSONException e) {
						XUTVarLogger.dumpToLogCat(LogTags.TAG_GUI, XUTVarLogger.stackTraceToString(e));
					}
					mGLSurfaceView.mGLThread.queueEvent(new Runnable() {
						public void run() {
							NativeInterface.OnPageError(result.toString());
						}
					});
				}
			});
		} catch (JSONException e) {
			// A malformed request or a missing required key only logs; every call that can throw
			// comes before the view is made visible.
			XUTVarLogger.dumpToLogCat(LogTags.TAG_GUI, XUTVarLogger.stackTraceToString(e));
		}
	}

	/*******************************************************************************
	 * the GL view and the engine's renderer
	 ******************************************************************************/
	public static class CatanGLSurfaceView extends GLSurfaceView {

		/**
		 * Wraps the view's own queueEvent so outside code gets one handle carrying both the queue
		 * and the running flag.
		 */
		public final GLThread mGLThread = new GLThread();

		/**
		 * True between onResume and onPause, read through GLThread.isThreadRunning.
		 */
		private boolean mRunning = false;

		public CatanGLSurfaceView(Context context) {
			super(context);
		}

		@Override
		public void onResume() {
			super.onResume();
			mRunning = true;
		}

		@Override
		public void onPause() {
			super.onPause();
			mRunning = false;
		}

		/**
		 * The view's GL thread, as the network code and the engine reach it.
		 */
		public class GLThread {
			public void queueEvent(Runnable runnable) {
				CatanGLSurfaceView.this.queueEvent(runnable);
			}

			public boolean isThreadRunning() {
				return mRunning;
			}
		}
	}

	/**
	 * Non-static so it can read the activity's content resolver, files folder and application info
	 * when the engine starts.
	 */
	public class CatanRenderer implements GLSurfaceView.Renderer {

		/**
		 * The resolution result, kept until the engine starts on the GL thread.
		 */
		private final Intent mMeasured;
		private boolean mEngineInitialized = false;
		/**
		 * Set by pause and cleared by resume; while true, frames skip the engine's update.
		 */
		private boolean mPaused = false;

		CatanRenderer(Intent measured) {
			mMeasured = measured;
		}

		public void pause() {
			mPaused = true;
		}

		public void resume() {
			mPaused = false;
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// The flag makes every later surface change skip setup, so one renderer starts the
			// engine once.
			if (!mEngineInitialized) {
				mEngineInitialized = true;
				// Example: 2560 + 1600 pixels at density 2.0 gives 2080 dp, and the device counts
				// as a tablet if that reaches TABLET_MIN_DP_WEIGHT.
				float density = mMeasured.getFloatExtra(ResolutionCheckerActivity.DENSITY, 1);
				// a tablet's width + height in dp reaches TABLET_MIN_DP_WEIGHT
				boolean tablet = (mMeasured.getIntExtra(ResolutionCheckerActivity.RES_WIDTH, 0)
						+ mMeasured.getIntExtra(ResolutionCheckerActivity.RES_HEIGHT, 0)) / density >= ResolutionCheckerActivity.TABLET_MIN_DP_WEIGHT;
				// Passes the measured fixed size, falling back to the surface's width and height
				// when those extras are missing; density dpi falls back to 0.
				NativeInterface.InitializeXOZOpenGLEngine(
						Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
						Locale.getDefault().getLanguage(), Locale.getDefault().getCountry(), Build.VERSION.RELEASE,
						mMeasured.getIntExtra(ResolutionCheckerActivity.FIXED_WIDTH, width),
						mMeasured.getIntExtra(ResolutionCheckerActivity.FIXED_HEIGHT, height),
						getFilesDir().getAbsolutePath(),
						mMeasured.getIntExtra(ResolutionCheckerActivity.DENSITY_DPI, 0),
						mFixedSizeFactor, tablet, getApplicationInfo().sourceDir);
			}
		}

		public void onDrawFrame(GL10 gl) {
			// While paused, frames still arrive but the engine isn't stepped.
			if (!mPaused) {
				NativeInterface.Update();
			}
		}
	}
}
