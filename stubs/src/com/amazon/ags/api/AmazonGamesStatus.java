/* Stand-in for Amazon GameCircle's AmazonGamesStatus: not the real library, just enough for this app to run. */
package com.amazon.ags.api;

public enum AmazonGamesStatus
{
	CANNOT_INITIALIZE,
	SERVICE_NOT_OPTED_IN
}
