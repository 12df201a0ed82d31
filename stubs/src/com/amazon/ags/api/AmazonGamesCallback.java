/* Stand-in for Amazon GameCircle's AmazonGamesCallback: not the real library, just enough for this app to run. */
package com.amazon.ags.api;

public interface AmazonGamesCallback
{
	void onServiceReady(AmazonGamesClient client);
	void onServiceNotReady(AmazonGamesStatus status);
}
