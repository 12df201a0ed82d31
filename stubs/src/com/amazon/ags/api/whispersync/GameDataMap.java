/* Stand-in for Amazon GameCircle's GameDataMap: named strings and numbers, created unset on first use. */
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.whispersync.model.SyncableNumber;
import com.amazon.ags.api.whispersync.model.SyncableString;

import java.util.HashMap;
import java.util.Map;

/**
 * Values are kept in memory only, whereas GameCircle's GameDataMap syncs them to the cloud.
 */
public class GameDataMap
{
	private final Map<String, SyncableString> mStrings = new HashMap<String, SyncableString>();
	private final Map<String, SyncableNumber> mNumbers = new HashMap<String, SyncableNumber>();

	GameDataMap()
	{
	}

	public synchronized SyncableString getLatestString(String name)
	{
		SyncableString s = mStrings.get(name);
		if (s == null)
			mStrings.put(name, s = new SyncableString());
		return s;
	}

	public synchronized SyncableNumber getLatestNumber(String name)
	{
		SyncableNumber n = mNumbers.get(name);
		if (n == null)
			mNumbers.put(name, n = new SyncableNumber());
		return n;
	}
}
