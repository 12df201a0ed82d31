/* Stand-in for Google Play Games services' SnapshotMetadataChange: not the real library, just enough for this app to run. The description is not kept. */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange
{
	public static class Builder
	{
		public Builder setDescription(String description)
		{
			return this;
		}

		public SnapshotMetadataChange build()
		{
			return new SnapshotMetadataChange();
		}
	}
}
