/* Stand-in for Google Play Games services' status codes: not the real library, just enough for this app to run. */
package com.google.android.gms.games;

public final class GamesStatusCodes
{
	public static final int STATUS_OK = 0;
	public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
	public static final int STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE = 4002;
	public static final int STATUS_SNAPSHOT_CONFLICT = 4004;
	public static final int STATUS_SNAPSHOT_FOLDER_UNAVAILABLE = 4005;
}
