/* Stand-in for Amazon GameCircle's achievements client: records progress in memory. */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGFuture;
import com.amazon.ags.api.AmazonGamesClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AchievementsClient
{
	/** Progress in percent by achievement id, readable by runs. */
	public static final Map<String, Float> progress = new ConcurrentHashMap<String, Float>();

	/** Answers an error, recording nothing, while the service is not initialized. */
	public AGFuture<UpdateProgressResponse> updateProgress(String id, float percent)
	{
		boolean ready = AmazonGamesClient.isInitialized();
		if (ready)
			progress.put(id, percent);
		return new AGFuture<UpdateProgressResponse>(new UpdateProgressResponse(!ready));
	}
}
