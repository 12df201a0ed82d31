/* Stand-in for Google Play Games services' SnapshotMetadataChange: not the real library, just enough for this app to run. */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange
{
	private final String mDescription;

	private SnapshotMetadataChange(String description)
	{
		mDescription = description;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public static class Builder
	{
		private String mDescription;

		public Builder setDescription(String description)
		{
			mDescription = description;
			return this;
		}

		public SnapshotMetadataChange build()
		{
			return new SnapshotMetadataChange(mDescription);
		}
	}
}
