/* Stand-in for Google Play services' PendingResult: the work is done synchronously, await() hands the result back. */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result>
{
	private final R mResult;

	public PendingResult(R result)
	{
		mResult = result;
	}

	public R await()
	{
		return mResult;
	}
}
