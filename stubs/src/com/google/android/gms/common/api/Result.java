/* Stand-in for Google Play services' Result: not the real library, just enough for this app to run. */
package com.google.android.gms.common.api;

public interface Result
{
	Status getStatus();
}
