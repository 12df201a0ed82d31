/* Stand-in for Amazon GameCircle's Whispersync client: game data lives in memory, syncing keeps it as it is. */
package com.amazon.ags.api.whispersync;

public class WhispersyncClient
{
	private final GameDataMap mGameData = new GameDataMap();

	public void synchronize()
	{
	}

	/**
	 * This does nothing, whereas GameCircle writes pending game-data changes out.
	 */
	public void flush()
	{
	}

	public GameDataMap getGameData()
	{
		return mGameData;
	}
}
