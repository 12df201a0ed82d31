/* Stand-in for Google Play Games services' Games entry point: not the real library, just enough for this app to run. */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games
{
	public static final Achievements Achievements = new Achievements();
	public static final Snapshots Snapshots = new Snapshots();

	public static PendingResult<Status> signOut(GoogleApiClient client)
	{
		requireConnected(client);
		client.disconnect();
		return new PendingResult<Status>(new Status(GamesStatusCodes.STATUS_OK));
	}

	/** Throws as the real services do when a call needs a signed-in client. */
	public static void requireConnected(GoogleApiClient client)
	{
		if (client == null || !client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
	}

	/** For runs: clears the cloud, the unlocked achievements and the connect flag. */
	public static void reset()
	{
		com.google.android.gms.games.snapshot.Snapshots.reset();
		com.google.android.gms.games.achievement.Achievements.unlocked.clear();
		GoogleApiClient.failConnect = false;
	}
}
