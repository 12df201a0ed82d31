/* Stand-in for Amazon GameCircle's AGResponseCallback: not the real library, just enough for this app to run. */
package com.amazon.ags.api;

public interface AGResponseCallback<T>
{
	void onComplete(T result);
}
