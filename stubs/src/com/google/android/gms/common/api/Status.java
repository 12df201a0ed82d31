/* Stand-in for Google Play services' Status: not the real library, just enough for this app to run. */
package com.google.android.gms.common.api;

public class Status implements Result
{
	private final int mCode;

	public Status(int code)
	{
		mCode = code;
	}

	public int getStatusCode()
	{
		return mCode;
	}

	public Status getStatus()
	{
		return this;
	}
}
