/* Stand-in for Google Play Games services' achievements API: records unlocks in memory. */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class Achievements
{
	public static final String ACTION_VIEW = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

	/** Unlocked ids, readable by runs. */
	public static final Set<String> unlocked = Collections.synchronizedSet(new LinkedHashSet<String>());

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		Games.requireConnected(client);
		return new Intent(ACTION_VIEW);
	}

	public void unlock(GoogleApiClient client, String id)
	{
		Games.requireConnected(client);
		unlocked.add(id);
	}
}
