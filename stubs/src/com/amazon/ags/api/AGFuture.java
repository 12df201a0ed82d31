/* Stand-in for Amazon GameCircle's AGFuture: the response is ready at once, setCallback delivers it. */
package com.amazon.ags.api;

public class AGFuture<T>
{
	private final T mResponse;

	public AGFuture(T response)
	{
		mResponse = response;
	}

	public void setCallback(AGResponseCallback<T> callback)
	{
		callback.onComplete(mResponse);
	}
}
