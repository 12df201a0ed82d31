/* Stand-in for Amazon GameCircle's SyncableString: a value with the time it was set. */
package com.amazon.ags.api.whispersync.model;

public class SyncableString
{
	private String mValue;
	private long mTimestamp;

	public synchronized boolean isSet()
	{
		return mValue != null;
	}

	public synchronized String getValue()
	{
		return mValue;
	}

	public synchronized long getTimestamp()
	{
		return mTimestamp;
	}

	public synchronized void set(String value)
	{
		mValue = value;
		mTimestamp = System.currentTimeMillis();
	}
}
