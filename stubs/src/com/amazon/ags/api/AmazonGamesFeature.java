/* Stand-in for Amazon GameCircle's AmazonGamesFeature: not the real library, just enough for this app to run. */
package com.amazon.ags.api;

public enum AmazonGamesFeature
{
	Achievements,
	Whispersync
}
