/*
 * Bridges the native game engine and the Android side: the native methods declared here call into
 * the engine, and the public static methods are the Java calls the game code makes back. Most
 * callbacks take their text as a byte array, decode it to a String, and hand it to the main class,
 * often by posting a Runnable to the activity's UI thread. The one piece of shared state is the
 * static listener, which receives buffer-swap requests and decoded messages. UI work is posted
 * only when the main class's mActivity is non-null, and game-service calls run only when
 * getGameServices() returns non-null.
 */
package opengl.scenes;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import com.symevel.android.catan.CatanMain;
import com.symevel.android.gameservices.AsmodeeServices;
import com.symevel.android.gameservices.GameServiceProxy;
import com.symevel.android.network.HttpManager;
import com.symevel.android.network.SocketManager;
import com.symevel.android.tools.FontUtils;
import com.symevel.android.tools.LogTags;
import com.galletra.androidlib.downloader.XozDownloadManager;
import com.galletra.androidlib.utils.XUTVarLogger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class NativeInterface {
	
	/**
	 * Single listener shared by every caller; each setListener call replaces it, and while it is
	 * null the GLSwapBuffers and OnMessage callbacks are dropped.
	 */
	private static EventListener listener;
		
	/**
	 * Receives the forwarded events: OnMessage gets the already-decoded message text, and
	 * GLSwapBuffers gets the swap request with no arguments.
	 */
	public interface EventListener {
		void OnMessage(String message);
		void GLSwapBuffers();
	}

	/**
	 * purchaseAddon compares against these exact values, so they are not sequential by name:
	 * ALLBUNDLE is 4 and SCENARIO_PACK_1 is 5.
	 */
	public static final int ADDON_ID_SEA = 1;
	public static final int ADDON_ID_CAK = 2;
	public static final int ADDON_ID_SCENARIO_PACK_0 = 3;
	public static final int ADDON_ID_SCENARIO_PACK_1 = 5;
	public static final int ADDON_ID_ALLBUNDLE = 4;
	
	public static native boolean IsGameServiceDataSyncEnabled();
	public static native boolean IsGameServiceAutoLoginEnabled();
	public static native boolean IsLocalTimestampsEnabled();
	
	public static native void AudioDemo();

	public static native void InitializeXOZOpenGLEngine(String deviceId, String language, String region, String osVersion, int width, int height, String path, int screenDensity, float cameraZoomScreen2MapRatio, boolean forceTabletVersion, String app);
	public static native long GetLocalTimestampForFile( String saveGameData );
	public static native void ContinueSnapshotLoading();
	
	public static native void SaveLocalTimestampForFile( String saveGameData );
	
	public static native void SyncingSuccessfull();
	
	/**
	 * Forwards the swap request to the listener, or does nothing if no listener is registered.
	 */
	private static void GLSwapBuffers() {
		if ( listener != null ) {
			listener.GLSwapBuffers();
		}
	}
	
	/**
	 * Does nothing when the game services object is null, so no sync starts without it.
	 */
	public static void startAppSyncProcess() {
		if ( CatanMain.getInstance().getGameServices() != null ) {
			CatanMain.getInstance().startServiceAppSyncProcess();
		}
	}	

	/**
	 * The bytes are decoded with the platform default charset, which is UTF-8 on Android, before
	 * being passed on as a String.
	 */
	private static void OnMessage(byte[] message) {
		String jsonString = new String(message);
		
		if ( listener != null ) {
			listener.OnMessage(jsonString);
		}
	}
	
	/**
	 * Passing null detaches the current listener, and the forwarding callbacks become no-ops.
	 */
	public static void setListener(EventListener listener) {
		NativeInterface.listener = listener;
	}
	
	/**
	 * Returns the absolute path of the external download location keyed by the main class's
	 * package name, or an empty string when no location is available, so callers should test for
	 * emptiness rather than null.
	 */
	public static String getAdditionalZipFileName(){
		File downloadPath = XozDownloadManager.getInstance().getExternalDownloadAbsoluteFile(CatanMain.class.getPackage().getName());
		if (downloadPath == null){
			return "";
		}
		
		return downloadPath.getAbsolutePath();
	}
	
	/*
	 * The following methods will be called by the game code.
	 */

	public static boolean isNetworkAvailable() {
		
		// Without an activity there is nothing to query, so the answer defaults to false rather
		// than failing.
		if ( CatanMain.mActivity != null ) {
			return CatanMain.isNetworkAvailable();
		}
		
		return false;		
	}

	public static boolean isWifiNetwork()
	{
		// Uses the same activity guard and false default as isNetworkAvailable.
		if ( CatanMain.mActivity != null ) {
			return CatanMain.isWifiNetwork();
		}
		
		return false;		
	}
	
	public static byte[] GetActiveStoreNameAsByteArray()
	{
		// Encodes the store name with the platform default charset for the native side.
		return GetActiveStoreName().getBytes();
	}
	
	public static String GetActiveStoreName()
	{
		// "unknown" survives only if getApplicationInfo throws NameNotFoundException before the
		// meta-data is read.
		String storeName = "unknown";
		try {
			Context context = CatanMain.getInstance().getApplicationContext();
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo ai = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			// Reads the "store" entry from the application's manifest meta-data bundle.
			storeName = aBundle.getString("store");
			// Locale.US keeps the lowering independent of the device language, so "MyStore" always
			// becomes "mystore", including on locales with special case rules for 'I'.
			storeName = storeName.toLowerCase(Locale.US);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return storeName;
	}

	public static void serviceLogout()
	{
		// Sign-out runs later on the UI thread, so this method returns before it has completed.
		CatanMain.mActivity.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				CatanMain.getInstance().getGameServices().signOut();
			}
		});
	}
	
	public static void serviceLogin()
	{
		// Sign-in is likewise posted to the UI thread and finishes after this method returns.
		CatanMain.mActivity.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				CatanMain.getInstance().getGameServices().signIn();
			}
		});
	}
	
	public static native void NativeInitBitmapDC(int bitmapWidth, int bitmapHeight, byte[] imageData, int width, int height);

    public static void createTextBitmap(int width, int height, int size, int alignment, int maxWidth, int maxHeight, int color, boolean isBold, String text)
    {
        // Only the red, green and blue channels of color are passed on, and maxWidth is reduced to
        // a flag that is true for any positive value.
        FontUtils.createTextBitmap(text, size, alignment, width, height, Color.red(color), Color.green(color), Color.blue(color), maxWidth > 0);
    }

    public static void createURLBitmap(
                                       int imageWidth,
                                       int imageHeight,
                                       String url)
    {
        // The bitmap request is built from the URL alone.
        AsmodeeServices.generateJNIBitmapFromWebImage(url);
    }
	
	public static native void ServiceLoggedIn();
	
	public static native void ServiceLoggedOut();
	
	public static native void PauseSoundSystem();
	
	public static native void ResumeSoundSystem();
	
	public static native void SetScenarioIndex(int index);
	
	public static void loadSnapshot (byte[] nameAsBytes){
		// Loading is skipped entirely when the game services object is null.
		if ( CatanMain.getInstance().getGameServices() != null )
		{
			String name = new String (nameAsBytes);
			CatanMain.getInstance().getGameServices().loadSnapshot(name);
		}
	}
	
	public static void saveSnapshot (byte[] nameAsBytes){
		if ( CatanMain.getInstance().getGameServices() != null )
		{
			// Declared final so the Runnable below can capture it.
			final String name = new String (nameAsBytes);
			CatanMain.getInstance().getGameServices().saveSnapshot(name);
			// The native side decides whether local timestamps are used; when it does, the
			// timestamp is saved only after the save request has been issued.
			if( IsLocalTimestampsEnabled() )
			{
				// The timestamp write is posted to the UI thread and runs after saveSnapshot has
				// returned.
				CatanMain.getInstance().runOnUiThread(new Runnable()
				{
					public void run() 
					{            
			    		NativeInterface.SaveLocalTimestampForFile(name);
					}
				});
			}
		}
	}

	/**
	 * Does nothing when the game services object is null, like load and save.
	 */
	public static void deleteSnapshot (byte[] nameAsBytes){
		if ( CatanMain.getInstance().getGameServices() != null )
		{
			String name = new String (nameAsBytes);
			CatanMain.getInstance().getGameServices().deleteSnapshot(name);
		}
	}
	
	public static void submitAchievement(int achievement)
	{
		// The int is an index into the enum's declaration order, so 0 selects the first
		// EAchievementType constant, and the native numbering must follow that order.
		CatanMain.getInstance().submitServiceAchievement(GameServiceProxy.EAchievementType.values()[achievement]);
	}

	public static void openAchievementScreen() 
	{
		// Does nothing when the game services object is null.
		if ( CatanMain.getInstance().getGameServices() != null )
		{
			CatanMain.getInstance().getGameServices().openAchievementIntent();
		}
	}

	public native static void ApplicationWillTerminate();
	
	public static void hideCurrentWebview() 
	{
		// The log entry is written on the calling thread before the hide is posted to the UI
		// thread.
		XUTVarLogger.dumpToLogCat(LogTags.TAG_MODEL, "@hideCurrentWebview");
		if ( CatanMain.mActivity != null ) 
		{
			CatanMain.mActivity.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					CatanMain.hideCurrentWebview();
				}
			});
		}
	}
	
	/**
	 * Each known id goes to its own purchase method together with the monitoring flag, and an
	 * unrecognised id is ignored.
	 */
	public static void purchaseAddon(int addonId, boolean appStoreIsJustMonitoringPurchases) {
		if (addonId == ADDON_ID_SEA) {
			CatanMain.getInstance().purchaseSeafarers(appStoreIsJustMonitoringPurchases);
		}
		else if (addonId == ADDON_ID_CAK) {
			CatanMain.getInstance().purchaseCaK(appStoreIsJustMonitoringPurchases);
		}
		else if (addonId == ADDON_ID_SCENARIO_PACK_0) {
			CatanMain.getInstance().purchaseScenarioPack0(appStoreIsJustMonitoringPurchases);
		}
		else if (addonId == ADDON_ID_SCENARIO_PACK_1) {
			CatanMain.getInstance().purchaseScenarioPack1(appStoreIsJustMonitoringPurchases);
		}
		else if (addonId == ADDON_ID_ALLBUNDLE) {
			CatanMain.getInstance().purchaseAllBundle(appStoreIsJustMonitoringPurchases);
		}
	}
	
	public static void openAppStore()
	{
		if ( CatanMain.mActivity != null ) 
		{
			// Shows only a short toast; no store is opened.
			CatanMain.mActivity.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					Toast.makeText(CatanMain.mActivity, "Deprecated Store can no longer be called", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}	
	
	public static void showContentWebViewFrame(
			final byte[] jsonStringAsByteArray,
			final String userAgent) 
	{
		if ( CatanMain.mActivity != null ) 
		{
			// Unlike the other view callbacks, decoding happens inside the UI Runnable and names
			// UTF-8 explicitly.
			CatanMain.mActivity.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					try {
						String jsonString = new String(jsonStringAsByteArray, "UTF-8");
						
						XUTVarLogger.dumpToLogCat(LogTags.TAG_MODEL, "@showContentWebViewFrame");
						XUTVarLogger.dumpToLogCat(LogTags.TAG_MODEL, jsonString);
						
						CatanMain.showContentWebView(jsonString, userAgent);
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public static void showLocalizedHTMLContentWebViewFrame(
			final byte[] requestAsBytes,
			final String htmlFileName) 
	{
		// Decoding and logging happen on the calling thread, even when no activity exists to show
		// the view.
		final String jsonString = new String(requestAsBytes);
		
		XUTVarLogger.dumpToLogCat(LogTags.TAG_MODEL, "@showLocalizedHTMLContentWebViewFrame");
		XUTVarLogger.dumpToLogCat(LogTags.TAG_MODEL, jsonString);
		
		if ( CatanMain.mActivity != null ) 
		{
			CatanMain.mActivity.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					CatanMain.showLocalizedHTMLContentWebView(jsonString, htmlFileName);
				}
			});
		}
	}
	
	public static void showOnlineHelpWebViewFrame(byte[] requestAsBytes) 
	{
		// Decoded before posting so the Runnable captures a String, not the byte array.
		final String jsonString = new String(requestAsBytes);
		
		if ( CatanMain.mActivity != null ) 
		{
			CatanMain.mActivity.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					CatanMain.showOnlineHelpWebView(jsonString);
				}
			});
		}
	}
	
	public static void showMapSelectionWebViewFrame(byte[] requestAsBytes) 
	{
		// Follows the same decode-then-post pattern as showOnlineHelpWebViewFrame.
		final String jsonString = new String(requestAsBytes);
		
		if ( CatanMain.mActivity != null ) 
		{
			CatanMain.mActivity.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					CatanMain.showMapSelectionWebView(jsonString);
				}
			});
		}
	}
	
	public static void showOnlineWebViewFrame(
			final byte[] requestAsBytes)
	{
		final String jsonString = new String(requestAsBytes);
		
		// Logs the request, then shows the view only if an activity is present.
		XUTVarLogger.dumpToLogCat(LogTags.TAG_MODEL, "@showOnlineWebViewFrame");
		XUTVarLogger.dumpToLogCat(LogTags.TAG_MODEL, jsonString);
		
		if ( CatanMain.mActivity != null ) 
		{
			CatanMain.mActivity.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					CatanMain.showOnlineWebView(jsonString);
				}
			});
		}
	}
	
	/**
	 * Shares one view method with showWorldOfCatanWebViewFrameFixed; this variant passes false and
	 * that one passes true.
	 */
	public static void showWorldOfCatanWebViewFrame(
			final byte[] requestAsBytes)
	{
		final String jsonString = new String(requestAsBytes);
		if ( CatanMain.mActivity != null ) 
		{
			CatanMain.mActivity.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					CatanMain.showWorldOfCatanWebView(jsonString, false);
				}
			});
		}
	}
	
	public static void showWorldOfCatanWebViewFrameFixed(
			final byte[] requestAsBytes)
	{
		final String jsonString = new String(requestAsBytes);
		if ( CatanMain.mActivity != null ) 
		{
			CatanMain.mActivity.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					// true is the only difference from showWorldOfCatanWebViewFrame.
					CatanMain.showWorldOfCatanWebView(jsonString, true);
				}
			});
		}
	}
	
	/**
	 * Uses the same guard and UI-thread posting as the other view callbacks.
	 */
	public static void showAlmanacWebViewFrame(
			final byte[] requestAsBytes)
	{
		final String jsonString = new String(requestAsBytes);
		
		if ( CatanMain.mActivity != null ) 
		{
			CatanMain.mActivity.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					CatanMain.showAlmanacWebView(jsonString);
				}
			});
		}
	}
	
	public static void openExternalURL(
			final byte[] requestAsBytes)
	{
		// The decoded text is passed unchanged as the browser request.
		final String jsonString = new String(requestAsBytes);
		if ( CatanMain.mActivity != null ) 
		{
			CatanMain.mActivity.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					CatanMain.openExternalBrowser(jsonString);
				}
			});
		}
	}
	
	public static void showURLWebViewFrame(
			final byte[] requestAsBytes)
	{
		// Logged on the calling thread before the activity check, like the other logging variants.
		final String jsonString = new String(requestAsBytes);
		
		XUTVarLogger.dumpToLogCat(LogTags.TAG_MODEL, "@showURLWebViewFrame");
		XUTVarLogger.dumpToLogCat(LogTags.TAG_MODEL, jsonString);
		
		if ( CatanMain.mActivity != null ) 
		{
			CatanMain.mActivity.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					CatanMain.showURLWebView(jsonString);
				}
			});
		}
	}
	
	/**
	 * The address bytes are decoded with the default charset before connecting.
	 */
	public static void socketConnect(byte[] address)
	{
		SocketManager.connect(new String(address));
	}
	
	public static void socketDisconnect()
	{
		SocketManager.disconnect();
	}
	
	/**
	 * The decoded message goes to SocketManager.emitUnreliable, while socketEmit uses
	 * SocketManager.emit.
	 */
	public static void socketEmitUnreliable( byte[] message )
	{
		SocketManager.emitUnreliable( new String(message) );
	}
	
	public static void socketEmit( byte[] message )
	{
		SocketManager.emit( new String(message) );
	}
	
	/**
	 * Passes the decoded request text to HttpManager.
	 */
	public static void request(byte[] message)
	{
		HttpManager.request(new String(message));
	}
	
	public static boolean isThreadRunning()
	{
		// Reads the state through the surface view's GL thread field.
		return CatanMain.mGLSurfaceView.mGLThread.isThreadRunning();
	}
	
    public static long getSystemTime ()
    {
    	// Wall-clock milliseconds since the epoch; the value can jump if the device clock is
    	// changed.
    	return System.currentTimeMillis ();
    }
    
    public static void consumeAllPurchases()
    {
    	// Consumption runs later on the UI thread, after this call returns.
    	CatanMain.mActivity.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				CatanMain.consumeAllPurchases();
			}
		});
    }    
	
	
	/************************************************************
	 * JNI Method declarations file
	 ************************************************************/
	public native static void InitializeStore(String storeName, String bundleName, String packageName, String versionName, String versionCode);
	
	public native static void ActivateTileset(int newSelectedTileset);
	
	public native static boolean IsTilesetSelected(int tilesetToCheckAgainstCurrentlySelectedTileset);
	
	public native static void InitializeGameSettings(String json);
	
	public native static boolean IsNetworkGameResumed();
	
	public native static void StoreCatanAddOnWasPurchased(int purchasedAddOnType, boolean checking);
	
	public native static void SetSurfaceSize(int width, int height);	
	
	public static native boolean isTablet();
	
	public static native void InitializeLocalization(String jsonString, String language);
	
	public static native String GetTextForKey(int key);
	
	public static native boolean IsCatanAddOnPurchased(int addOnType);
	
	public static native void ResumeNetworkGame();
	
	public static native void ProcessEvent(String jsonString);
	
	public static native void ProcessOnConnect();
	
	public static native void ProcessOnDisconnectWithError(String jsonString);
	
	public static native void ProcessResponse(String jsonString);
	
	public static native void ProcessOnSocketCameOnline();

	public static native void ProcessOnSocketWentOffline();
	
	public static native void ProcessPageLoaded();
	
	public static native void OnPageError(String jsonString);
	
	public static native void Update();
	
	public static native void AddTouchEvent( float touch_x, float touch_y, float pressure, float size, int action, int actionID );
	
	public static native void LogCat( String message );
	
	public static native boolean GameSessionExists();
	
	public static native boolean UpdateGameMenus();
	
	public static native boolean MenuGoBackFromCurrent();
	
	public static native void OpenIngameMenu();
	
	public static native void OnIAPPurchaseWebRequest(String requestJSON);
	
	/**
	 * Decodes the native byte array with the platform default charset.
	 */
	public static String GetGameAnalyticsGameKey()
	{
		return new String(GetGameAnalyticsGameKeyAsByteArray());
	}
	
	public static native byte[] GetGameAnalyticsGameKeyAsByteArray();
	
	/**
	 * Uses the same default-charset decoding as GetGameAnalyticsGameKey.
	 */
	public static String GetGameAnalyticsSecretKey()
	{
		return new String(GetGameAnalyticsSecretKeyAsByteArray());
	}
	
	public static native byte[] GetGameAnalyticsSecretKeyAsByteArray();
	
	public static native void OnGameAnalyticsTrackInAppPurchaseFailed();
	
	public static native void  OnGameAnalyticsTrackInAppPurchaseSuccess();
	
	public static native void OnGameAnalyticsTrackInAppPurchaseRequest(String currency, boolean isItemCurrency);
	
	public static native void OnGameAnalyticsTrackInAppPurchaseRestored();
	
	public static native void SetIntroState();
	
	public static native void SetMarketplaceConnected();
	
	public static native boolean WasMarketplaceConnected();
	
	public static native void OnLoggedOut();
	
}
