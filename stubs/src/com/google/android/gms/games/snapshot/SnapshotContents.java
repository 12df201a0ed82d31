/* Stand-in for Google Play Games services' SnapshotContents: not the real library, just enough for this app to run. */
package com.google.android.gms.games.snapshot;

public class SnapshotContents
{
	private byte[] mData;

	SnapshotContents(byte[] data)
	{
		mData = data.clone();
	}

	public byte[] readFully()
	{
		return mData.clone();
	}

	public boolean writeBytes(byte[] data)
	{
		mData = data.clone();
		return true;
	}
}
