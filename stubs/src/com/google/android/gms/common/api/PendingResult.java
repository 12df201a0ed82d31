/* Stand-in for Google Play services' PendingResult: the work is done synchronously, await() hands the result back
   and, as the real one does, refuses the main thread. */
package com.google.android.gms.common.api;

import android.os.Looper;

public class PendingResult<R extends Result>
{
	private final R mResult;

	public PendingResult(R result)
	{
		mResult = result;
	}

	public R await()
	{
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("await must not be called on the UI thread");
		return mResult;
	}
}
