/* Stand-in for Amazon GameCircle's UpdateProgressResponse: not the real library, just enough for this app to run. */
package com.amazon.ags.api.achievements;

public class UpdateProgressResponse
{
	private final boolean mError;

	public UpdateProgressResponse(boolean error)
	{
		mError = error;
	}

	public boolean isError()
	{
		return mError;
	}
}
