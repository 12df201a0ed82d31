/* Stand-in for Amazon GameCircle's SyncableNumber: not the real library, just enough for this app to run. */
package com.amazon.ags.api.whispersync.model;

public class SyncableNumber
{
	private Long mValue;

	public synchronized boolean isSet()
	{
		return mValue != null;
	}

	public synchronized long asLong()
	{
		return mValue == null ? 0 : mValue;
	}

	public synchronized void set(long value)
	{
		mValue = value;
	}
}
