package com.symevel.android.gameservices;

import static com.symevel.android.gameservices.GameServiceProxy.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.whispersync.GameDataMap;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.Snapshots;
import com.symevel.android.catan.CatanMain;
import com.symevel.android.catan.R;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import opengl.scenes.NativeInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.GameHost;
import standin.ShadowNativeInterface;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class GameServiceProxyTest {
	/**
	 * F and G are the statistics file and the latest savegame, the files most tests sync.
	 */
	static final String F = FILENAME_STATISTICS, G = FILENAME_LATEST_SAVEGAME;
	CatanMain main;

	@Before
	public void setUp() throws Exception {
		ShadowNativeInterface.reset();
		Games.reset();
		AmazonGamesClient.reset();
		firstStart(false);
	}

	@After
	public void tearDown() {
		// mHasFocus is static, so a focus change made in one test would otherwise carry into the
		// next.
		CatanMain.mHasFocus = false;
	}

	static void firstStart(boolean on) throws Exception {
		// mFirstStart is a private static field, so it is set by reflection.
		Field f = GameServiceProxy.class.getDeclaredField("mFirstStart");
		f.setAccessible(true);
		f.set(null, on);
	}

	ActivityController<CatanMain> start(String store) {
		Application app = RuntimeEnvironment.getApplication();
		// The store is read from the "store" metadata entry, so it must be set before the activity
		// starts.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("store", store);
		ActivityController<CatanMain> c = GameHost.start(1920, 1080);
		main = c.get();
		idle();
		return c;
	}

	ActivityController<CatanMain> signedIn(String store) {
		ActivityController<CatanMain> c = start(store);
		NativeInterface.serviceLogin();
		idle();
		assertTrue(main.getGameServices().isSignedIn());
		return c;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void until(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times, running the main looper and sleeping 10 ms between checks, which
		// is at least five seconds. A last assertion makes a timeout fail the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static int count(String call) {
		return ShadowNativeInterface.callsOf(call).size();
	}

	String read(String name) {
		File f = new File(main.getFilesDir(), name);
		try {
			// null marks a file that was never written, which the comparisons treat as no match.
			return f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	void write(String name, String text) throws IOException {
		Files.write(new File(main.getFilesDir(), name).toPath(), text.getBytes());
	}

	static boolean cloud(String name, String text) {
		Snapshot s = Snapshots.peek(name);
		return s != null && new String(s.getSnapshotContents().readFully()).equals(text);
	}

	static GameDataMap data() {
		return AmazonGamesClient.getWhispersyncClient().getGameData();
	}

	static String b64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes());
	}

	static void amazonPut(String name, String text, long ts) {
		// Whispersync holds each file as a Base64 string plus a number under the name with
		// TIMESTAMP_SUFFIX. This is the same pair the proxy writes on save.
		data().getLatestString(name).set(b64(text));
		data().getLatestNumber(name + TIMESTAMP_SUFFIX).set(ts);
	}

	static Set<String> achievementIds() throws Exception {
		Set<String> ids = new HashSet<String>();
		for (Field f : R.string.class.getFields()) {
			if (f.getName().endsWith("_active")) {
				ids.add(RuntimeEnvironment.getApplication().getString(f.getInt(null)));
			}
		}
		// Every string resource whose name ends in _active is read as an achievement id. There
		// must be 28 distinct ones, matching the indexes 0 to 27 that submitAll sends.
		assertEquals(28, ids.size());
		return ids;
	}

	static void submitAll() {
		for (int i = 0; i < 28; i++) {
			NativeInterface.submitAchievement(i);
		}
	}

	static void save(String name) {
		// The native calls take the file name as bytes.
		NativeInterface.saveSnapshot(name.getBytes());
	}

	static void load(String name) {
		NativeInterface.loadSnapshot(name.getBytes());
	}

	@Test
	public void loginQueuesFirstSyncAndLogoutSignsOut() throws Exception {
		ShadowNativeInterface.autoLoginEnabled = false;
		start("googleplay");
		// With the flag set, a successful login downloads every listed file, as the polling below
		// checks.
		firstStart(true);
		String[] files = {FILENAME_GLOBAL_SETTINGS, FILENAME_LATEST_SAVEGAME, FILENAME_CAMPAIGN_SEA_SAVEGAME, FILENAME_CAMPAIGN_CAK_SAVEGAME, F};
		for (String f : files) {
			// Each cloud copy holds its own name as content at timestamp 1000, so a local file
			// equal to its name proves it was downloaded.
			Snapshots.putVersion(f, f.getBytes(), 1000);
		}
		// A failed connect is reported as one logout.
		GoogleApiClient.failConnect = true;
		NativeInterface.serviceLogin();
		idle();
		assertEquals(1, count("ServiceLoggedOut"));
		GoogleApiClient.failConnect = false;
		NativeInterface.serviceLogin();
		until(() -> {
			for (String f : files) {
				if (!f.equals(read(f))) return false;
			}
			return true;
		});
		assertEquals(1, count("ServiceLoggedIn"));
		NativeInterface.serviceLogout();
		idle();
		assertEquals(2, count("ServiceLoggedOut"));
		assertFalse(main.getGameServices().isSignedIn());
	}

	@Test
	public void loginWorksAgainAfterTheActivityIsRecreated() throws Exception {
		signedIn("googleplay").pause().stop().destroy();
		signedIn("googleplay");
		assertTrue(count("ServiceLoggedIn") >= 2);
	}

	@Test
	public void achievementsOnGooglePlay() throws Exception {
		signedIn("googleplay");
		submitAll();
		assertEquals(achievementIds(), new HashSet<String>(Achievements.unlocked));
		NativeInterface.openAchievementScreen();
		// While signed in, the achievement screen starts at once.
		assertEquals(Achievements.ACTION_VIEW, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		NativeInterface.serviceLogout();
		idle();
		// Signed out, the request starts nothing right away. The screen only starts after the main
		// looper runs.
		NativeInterface.openAchievementScreen();
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		idle();
		assertEquals(Achievements.ACTION_VIEW, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void saveSyncOnGooglePlay() throws Exception {
		signedIn("googleplay");
		main.onWindowFocusChanged(true);
		write(F, "a");
		save(F);
		Dialog syncing = ShadowDialog.getLatestDialog();
		assertTrue(syncing.isShowing());
		until(() -> cloud(F, "a") && !syncing.isShowing());
		// localTimestamps holds the timestamp the proxy gave the local file when it was saved.
		long ts = ShadowNativeInterface.localTimestamps.get(F);
		// Cloud F carries the local timestamp and G a newer one. So loading keeps local F as "a"
		// and replaces G with "new".
		Snapshots.putVersion(F, "old".getBytes(), ts);
		Snapshots.putVersion(G, "new".getBytes(), ts + 1000);
		load(F);
		load(G);
		until(() -> "new".equals(read(G)));
		assertEquals("a", read(F));
		// A version x at ts+1 and a conflicting y at ts+2. The load settles on y, writes it
		// locally, and leaves y in the cloud.
		Snapshots.putVersion(F, "x".getBytes(), ts + 1);
		Snapshots.putConflict(F, "y".getBytes(), ts + 2);
		load(F);
		until(() -> "y".equals(read(F)));
		assertTrue(cloud(F, "y"));
		// a save that meets a conflict resolves it off the main thread and then writes
		Snapshots.putConflict(F, "z".getBytes(), ts + 3);
		write(F, "b");
		save(F);
		until(() -> cloud(F, "b"));
		NativeInterface.deleteSnapshot(F.getBytes());
		// Deletion removes the snapshot entirely, so peek finds nothing.
		until(() -> Snapshots.peek(F) == null);
		NativeInterface.serviceLogout();
		idle();
		// Even after the logout, this save ends up in the cloud, as the poll shows.
		write(F, "d");
		save(F);
		until(() -> cloud(F, "d"));
		// signed out, deleting all snapshots deletes each of them after the login
		NativeInterface.serviceLogout();
		idle();
		Snapshots.putVersion(G, "g".getBytes(), 1);
		main.getGameServices().deleteSnapshots();
		until(() -> Snapshots.peek(F) == null && Snapshots.peek(G) == null);
	}

	/**
	 * Runs a held task on a thread of its own and waits for it, so the task runs off the main
	 * thread but finishes before the test goes on.
	 */
	static void runInBackground(Runnable r) throws InterruptedException {
		Thread t = new Thread(r);
		t.start();
		t.join();
	}

	@Test
	public void aSyncTaskThatFailsLetsTheNextOneRun() throws Exception {
		signedIn("googleplay");
		main.onWindowFocusChanged(true);
		Snapshots.putVersion(G, "new".getBytes(), 1000);
		List<Runnable> held = new ArrayList<Runnable>();
		// Async tasks are captured instead of executed, so each can be run by hand at a chosen
		// moment.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		load(F);
		load(G);
		// the connection is lost while the first load opens its snapshot
		main.getApiClient().disconnect();
		// The first load runs while disconnected. Only once it has ended does a second task
		// appear, so the loads are queued one behind the other and a failure still lets the next
		// run.
		runInBackground(held.get(0));
		idle();
		assertEquals(2, held.size());
		main.getApiClient().connect();
		idle();
		runInBackground(held.get(1));
		idle();
		assertEquals("new", read(G));
		// The syncing dialog is hidden once the remaining load has finished.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void saveInterruptedByPauseCompletesAfterResume() throws Exception {
		ActivityController<CatanMain> c = signedIn("googleplay");
		write(F, "p");
		save(F);
		// Pausing in the middle of the upload must not lose it. The poll shows it completes after
		// the resume.
		c.pause().resume();
		until(() -> cloud(F, "p"));
	}

	@Test
	public void signInAndAchievementsOnAmazon() throws Exception {
		ActivityController<CatanMain> c = start("amazon");
		// Starting with the amazon store signs in without any login call.
		assertTrue(count("ServiceLoggedIn") >= 1);
		c.pause().resume();
		idle();
		assertTrue(AmazonGamesClient.isInitialized());
		NativeInterface.serviceLogout();
		idle();
		assertEquals(1, count("ServiceLoggedOut"));
		assertFalse(AmazonGamesClient.isInitialized());
		// A failed initialization is reported as a logout.
		AmazonGamesClient.failWith = AmazonGamesStatus.CANNOT_INITIALIZE;
		NativeInterface.serviceLogin();
		idle();
		assertEquals(2, count("ServiceLoggedOut"));
		AmazonGamesClient.failWith = null;
		int in = count("ServiceLoggedIn");
		NativeInterface.serviceLogin();
		idle();
		assertEquals(in + 1, count("ServiceLoggedIn"));
		submitAll();
		assertEquals(achievementIds(), AchievementsClient.progress.keySet());
		// Each of the 28 achievements is reported with progress 100.
		assertEquals(28, Collections.frequency(AchievementsClient.progress.values(), 100f));
		NativeInterface.openAchievementScreen();
		assertEquals(1, AmazonGamesClient.signInPagesShown);
	}

	@Test
	public void saveSyncOnAmazon() throws Exception {
		signedIn("amazon");
		write(F, "a");
		save(F);
		until(() -> b64("a").equals(data().getLatestString(F).getValue()));
		long ts = ShadowNativeInterface.localTimestamps.get(F);
		// The upload also stores the local save timestamp next to the data.
		assertEquals(ts, data().getLatestNumber(F + TIMESTAMP_SUFFIX).asLong());
		// F is older in the cloud and keeps its local "a". G is newer and gets downloaded.
		amazonPut(F, "old", ts - 1);
		amazonPut(G, "new", ts + 1000);
		load(F);
		load(G);
		until(() -> "new".equals(read(G)));
		assertEquals("a", read(F));
		NativeInterface.deleteSnapshot(F.getBytes());
		// On Amazon a deleted file is left as an empty string rather than removed.
		until(() -> "".equals(data().getLatestString(F).getValue()));
		NativeInterface.serviceLogout();
		idle();
		write(F, "d");
		save(F);
		until(() -> b64("d").equals(data().getLatestString(F).getValue()));
	}
}
