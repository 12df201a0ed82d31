/* Stand-in for Google Play Games services' SnapshotMetadata: not the real library, just enough for this app to run. */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata
{
	private final String mName;
	private final long mLastModified;

	SnapshotMetadata(String name, long lastModified)
	{
		mName = name;
		mLastModified = lastModified;
	}

	public String getUniqueName()
	{
		return mName;
	}

	public long getLastModifiedTimestamp()
	{
		return mLastModified;
	}
}
