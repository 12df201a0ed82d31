/* Stand-in for Google Play Games services' saved-games API: an in-memory cloud shared by all clients. */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public class Snapshots
{
	private static final Map<String, Snapshot> CLOUD = new HashMap<String, Snapshot>();
	/** Second versions put by runs; the conflict id is the snapshot name. */
	private static final Map<String, Snapshot> CONFLICTS = new HashMap<String, Snapshot>();

	public static class OpenSnapshotResult implements Result
	{
		private final Status mStatus;
		private final Snapshot mSnapshot, mConflict;

		OpenSnapshotResult(int status, Snapshot snapshot, Snapshot conflict)
		{
			mStatus = new Status(status);
			mSnapshot = snapshot;
			mConflict = conflict;
		}

		public Status getStatus()
		{
			return mStatus;
		}

		public Snapshot getSnapshot()
		{
			return mSnapshot;
		}

		public Snapshot getConflictingSnapshot()
		{
			return mConflict;
		}

		public String getConflictId()
		{
			return mConflict == null ? null : mSnapshot.getMetadata().getUniqueName();
		}
	}

	private static PendingResult<OpenSnapshotResult> answer(int status, Snapshot snapshot, Snapshot conflict)
	{
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(status, snapshot, conflict));
	}

	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean create)
	{
		Games.requireConnected(client);
		synchronized (CLOUD)
		{
			Snapshot s = CLOUD.get(name);
			if (s == null && create)
				CLOUD.put(name, s = new Snapshot(name, new byte[0], System.currentTimeMillis()));
			if (s == null)
				return answer(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null);
			Snapshot c = CONFLICTS.get(name);
			if (c == null)
				return answer(GamesStatusCodes.STATUS_OK, s.copy(), null);
			return answer(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, s.copy(), c.copy());
		}
	}

	/** Keeps the given version (its data and timestamp) and drops the other. */
	public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot)
	{
		Games.requireConnected(client);
		synchronized (CLOUD)
		{
			if (CONFLICTS.remove(conflictId) == null)
				throw new IllegalArgumentException("no conflict " + conflictId);
			Snapshot kept = new Snapshot(conflictId, snapshot.getSnapshotContents().readFully(),
					snapshot.getMetadata().getLastModifiedTimestamp());
			CLOUD.put(conflictId, kept);
			return answer(GamesStatusCodes.STATUS_OK, kept.copy(), null);
		}
	}

	public PendingResult<Status> delete(GoogleApiClient client, SnapshotMetadata metadata)
	{
		Games.requireConnected(client);
		synchronized (CLOUD)
		{
			CONFLICTS.remove(metadata.getUniqueName());
			boolean found = CLOUD.remove(metadata.getUniqueName()) != null;
			return new PendingResult<Status>(new Status(found ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND));
		}
	}

	public PendingResult<Status> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change)
	{
		Games.requireConnected(client);
		String name = snapshot.getMetadata().getUniqueName();
		// The metadata change is ignored here, whereas the real call applies it to the saved
		// game's metadata; the stored version takes the commit time as its last-modified time.
		putVersion(name, snapshot.getSnapshotContents().readFully(), System.currentTimeMillis());
		return new PendingResult<Status>(new Status(GamesStatusCodes.STATUS_OK));
	}

	/** Nothing is held open here, so the cloud keeps its version as it is. */
	public void discardAndClose(GoogleApiClient client, Snapshot snapshot)
	{
		Games.requireConnected(client);
	}

	/** For runs: stores a version in the cloud. */
	public static void putVersion(String name, byte[] data, long lastModified)
	{
		synchronized (CLOUD)
		{
			CLOUD.put(name, new Snapshot(name, data, lastModified));
		}
	}

	/** For runs: adds a second version of an existing snapshot, so open answers a conflict. */
	public static void putConflict(String name, byte[] data, long lastModified)
	{
		synchronized (CLOUD)
		{
			if (!CLOUD.containsKey(name))
				throw new IllegalStateException("no version of " + name);
			CONFLICTS.put(name, new Snapshot(name, data, lastModified));
		}
	}

	/** For runs: a copy of the stored version, or null. */
	public static Snapshot peek(String name)
	{
		synchronized (CLOUD)
		{
			Snapshot s = CLOUD.get(name);
			return s == null ? null : s.copy();
		}
	}

	public static void reset()
	{
		synchronized (CLOUD)
		{
			CLOUD.clear();
			CONFLICTS.clear();
		}
	}
}
