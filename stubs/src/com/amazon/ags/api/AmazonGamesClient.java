/* Stand-in for Amazon GameCircle's AmazonGamesClient: local sign-in state and in-memory services, no network. */
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.whispersync.WhispersyncClient;

import java.util.EnumSet;

public class AmazonGamesClient
{
	/** Set by a run: initialize then reports onServiceNotReady with this status. */
	public static volatile AmazonGamesStatus failWith = null;
	/** How often the sign-in page was shown. */
	public static volatile int signInPagesShown = 0;

	private static volatile boolean sInitialized = false;
	private static AmazonGamesClient sClient;
	private static WhispersyncClient sWhispersync = new WhispersyncClient();

	private final AchievementsClient mAchievements = new AchievementsClient();

	private AmazonGamesClient()
	{
	}

	/** The outcome is posted to the main looper. */
	public static void initialize(Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features)
	{
		// The activity and the requested features are ignored here, whereas GameCircle uses them
		// to set up its service.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				AmazonGamesStatus failure = failWith;
				if (failure != null)
				{
					callback.onServiceNotReady(failure);
					return;
				}
				if (sClient == null)
					sClient = new AmazonGamesClient();
				sInitialized = true;
				callback.onServiceReady(sClient);
			}
		});
	}

	public static boolean isInitialized()
	{
		return sInitialized;
	}

	public static void release()
	{
		sInitialized = false;
	}

	public static void shutdown()
	{
		sInitialized = false;
		sClient = null;
	}

	public static WhispersyncClient getWhispersyncClient()
	{
		return sWhispersync;
	}

	/**
	 * This only counts the call, whereas GameCircle shows its sign-in screen to the player.
	 */
	public void showSignInPage()
	{
		signInPagesShown++;
	}

	public AchievementsClient getAchievementsClient()
	{
		return mAchievements;
	}

	/** For runs: forgets sign-in, game data, progress and flags. */
	public static void reset()
	{
		shutdown();
		sWhispersync = new WhispersyncClient();
		AchievementsClient.progress.clear();
		failWith = null;
		signInPagesShown = 0;
	}
}
