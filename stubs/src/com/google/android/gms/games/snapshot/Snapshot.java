/* Stand-in for Google Play Games services' Snapshot: not the real library, just enough for this app to run. */
package com.google.android.gms.games.snapshot;

public class Snapshot
{
	private final SnapshotMetadata mMetadata;
	private final SnapshotContents mContents;

	Snapshot(String name, byte[] data, long lastModified)
	{
		mMetadata = new SnapshotMetadata(name, lastModified);
		mContents = new SnapshotContents(data);
	}

	public SnapshotMetadata getMetadata()
	{
		return mMetadata;
	}

	public SnapshotContents getSnapshotContents()
	{
		return mContents;
	}

	Snapshot copy()
	{
		return new Snapshot(mMetadata.getUniqueName(), mContents.readFully(), mMetadata.getLastModifiedTimestamp());
	}
}
