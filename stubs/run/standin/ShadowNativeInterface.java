/*
 * Stand-in for the native game engine behind opengl.scenes.NativeInterface's native methods: a
 * Robolectric shadow, not the engine. It keeps what the Java side hands it and answers from that
 * state; runs read the state to see what reached the engine.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import opengl.scenes.NativeInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeInterface.class)
public class ShadowNativeInterface {

	/** One call that reached the engine: its name, arguments and the thread it came on. */
	public static class Call {
		public final String name;
		public final Object[] args;
		public final String thread;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
			this.thread = Thread.currentThread().getName();
		}

		@Override
		public String toString() {
			return name + Arrays.deepToString(args) + " on " + thread;
		}
	}

	public static final List<Call> calls = new ArrayList<Call>();

	// settings the engine answers with; a run may change them
	public static boolean dataSyncEnabled = true;
	public static boolean autoLoginEnabled = true;
	public static boolean localTimestampsEnabled = true;

	// state built from what the Java side hands the engine
	public static final Set<Integer> purchasedAddOns = new HashSet<Integer>();
	public static final Map<String, Long> localTimestamps = new HashMap<String, Long>();
	public static int selectedTileset = 0;
	public static boolean loggedIn = false;
	public static boolean soundPaused = false;
	public static boolean marketplaceConnected = false;

	public static synchronized void reset() {
		calls.clear();
		purchasedAddOns.clear();
		localTimestamps.clear();
		dataSyncEnabled = autoLoginEnabled = localTimestampsEnabled = true;
		loggedIn = soundPaused = marketplaceConnected = false;
		selectedTileset = 0;
	}

	private static synchronized void record(String name, Object... args) {
		calls.add(new Call(name, args));
	}

	/** The calls of that name so far, oldest first. */
	public static synchronized List<Call> callsOf(String name) {
		List<Call> found = new ArrayList<Call>();
		for (Call call : calls) {
			if (call.name.equals(name)) {
				found.add(call);
			}
		}
		return found;
	}

	/** The latest call of that name, or null. */
	public static synchronized Call last(String name) {
		List<Call> found = callsOf(name);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	@Implementation
	protected static boolean IsGameServiceDataSyncEnabled() {
		return dataSyncEnabled;
	}

	@Implementation
	protected static boolean IsGameServiceAutoLoginEnabled() {
		return autoLoginEnabled;
	}

	@Implementation
	protected static boolean IsLocalTimestampsEnabled() {
		return localTimestampsEnabled;
	}

	@Implementation
	protected static void InitializeXOZOpenGLEngine(String deviceId, String language, String region, String osVersion, int width, int height,
			String path, int screenDensity, float cameraZoomScreen2MapRatio, boolean forceTabletVersion, String app) {
		record("InitializeXOZOpenGLEngine", deviceId, language, region, osVersion, width, height, path, screenDensity,
				cameraZoomScreen2MapRatio, forceTabletVersion, app);
	}

	@Implementation
	protected static synchronized long GetLocalTimestampForFile(String name) {
		Long timestamp = localTimestamps.get(name);
		return timestamp == null ? 0 : timestamp;
	}

	@Implementation
	protected static synchronized void SaveLocalTimestampForFile(String name) {
		localTimestamps.put(name, System.currentTimeMillis());
		record("SaveLocalTimestampForFile", name);
	}

	@Implementation
	protected static void ContinueSnapshotLoading() {
		record("ContinueSnapshotLoading");
	}

	@Implementation
	protected static void SyncingSuccessfull() {
		record("SyncingSuccessfull");
	}

	@Implementation
	protected static void NativeInitBitmapDC(int bitmapWidth, int bitmapHeight, byte[] imageData, int width, int height) {
		record("NativeInitBitmapDC", bitmapWidth, bitmapHeight, imageData, width, height);
	}

	@Implementation
	protected static void ServiceLoggedIn() {
		loggedIn = true;
		record("ServiceLoggedIn");
	}

	@Implementation
	protected static void ServiceLoggedOut() {
		loggedIn = false;
		record("ServiceLoggedOut");
	}

	@Implementation
	protected static void PauseSoundSystem() {
		soundPaused = true;
		record("PauseSoundSystem");
	}

	@Implementation
	protected static void ResumeSoundSystem() {
		soundPaused = false;
		record("ResumeSoundSystem");
	}

	@Implementation
	protected static void ApplicationWillTerminate() {
		record("ApplicationWillTerminate");
	}

	@Implementation
	protected static void InitializeStore(String price1, String price2, String price3, String price4, String price5) {
		record("InitializeStore", price1, price2, price3, price4, price5);
	}

	@Implementation
	protected static void ActivateTileset(int tileset) {
		selectedTileset = tileset;
		record("ActivateTileset", tileset);
	}

	@Implementation
	protected static boolean IsTilesetSelected(int tileset) {
		return selectedTileset == tileset;
	}

	@Implementation
	protected static synchronized void StoreCatanAddOnWasPurchased(int addOn, boolean checking) {
		purchasedAddOns.add(addOn);
		record("StoreCatanAddOnWasPurchased", addOn, checking);
	}

	@Implementation
	protected static synchronized boolean IsCatanAddOnPurchased(int addOn) {
		return purchasedAddOns.contains(addOn);
	}

	@Implementation
	protected static void SetSurfaceSize(int width, int height) {
		record("SetSurfaceSize", width, height);
	}

	@Implementation
	protected static String GetTextForKey(int key) {
		return "text " + key;
	}

	@Implementation
	protected static void ProcessEvent(String json) {
		record("ProcessEvent", json);
	}

	@Implementation
	protected static void ProcessOnConnect() {
		record("ProcessOnConnect");
	}

	@Implementation
	protected static void ProcessOnDisconnectWithError(String json) {
		record("ProcessOnDisconnectWithError", json);
	}

	@Implementation
	protected static void ProcessResponse(String json) {
		record("ProcessResponse", json);
	}

	@Implementation
	protected static void ProcessOnSocketCameOnline() {
		record("ProcessOnSocketCameOnline");
	}

	@Implementation
	protected static void ProcessOnSocketWentOffline() {
		record("ProcessOnSocketWentOffline");
	}

	@Implementation
	protected static void ProcessPageLoaded() {
		record("ProcessPageLoaded");
	}

	@Implementation
	protected static void OnPageError(String json) {
		record("OnPageError", json);
	}

	@Implementation
	protected static void Update() {
		record("Update");
	}

	@Implementation
	protected static void AddTouchEvent(float x, float y, float pressure, float size, int action, int actionId) {
		record("AddTouchEvent", x, y, pressure, size, action, actionId);
	}

	@Implementation
	protected static boolean UpdateGameMenus() {
		record("UpdateGameMenus");
		return true;
	}

	@Implementation
	protected static boolean MenuGoBackFromCurrent() {
		record("MenuGoBackFromCurrent");
		return true;
	}

	@Implementation
	protected static byte[] GetGameAnalyticsGameKeyAsByteArray() {
		return new byte[0];
	}

	@Implementation
	protected static byte[] GetGameAnalyticsSecretKeyAsByteArray() {
		return new byte[0];
	}

	@Implementation
	protected static void OnGameAnalyticsTrackInAppPurchaseFailed() {
		record("OnGameAnalyticsTrackInAppPurchaseFailed");
	}

	@Implementation
	protected static void OnGameAnalyticsTrackInAppPurchaseSuccess() {
		record("OnGameAnalyticsTrackInAppPurchaseSuccess");
	}

	@Implementation
	protected static void SetMarketplaceConnected() {
		marketplaceConnected = true;
		record("SetMarketplaceConnected");
	}

	@Implementation
	protected static boolean WasMarketplaceConnected() {
		return marketplaceConnected;
	}
}
