/*
 * Carries the inputs of a status check: the display and configuration used for the screen metrics,
 * the backend URL, the app version, the distribution channel, the current DLC version and an
 * optional asset list. Callers either use a full constructor or the empty one followed by setters.
 * XozStatusCheck reads only the getters and tolerates the defaults: a null display or
 * configuration gives fallback metrics, and null strings are sent as empty query values.
 */
package com.galletra.androidlib.downloader;

import android.content.res.Configuration;
import android.view.Display;

public class XozStatusCheckParams {

	private Display mDisplay;
	private Configuration mConfiguration;

	private String mUrlString;
	private int mAppVersion;

	private String mDistributionChannel;

	private int mCurrentDlcVersion;
	private String mRequestedAssets;
	
	/**
	 * Defaults are -1 for both versions and null elsewhere; a -1 version is sent to the backend as
	 * "-1".
	 */
	public XozStatusCheckParams(){
		mDisplay = null;
		mConfiguration = null;

		mUrlString = null;
		mAppVersion = -1;
		mDistributionChannel = null;
		mCurrentDlcVersion = -1;
		mRequestedAssets = null;
	}

	/**
	 * Leaves the requested assets null, so the query carries an empty requested_assets value.
	 */
	public XozStatusCheckParams(Display display, Configuration configuration,
			String urlString, int appVersion, String distributionChannel,
			int currentDlcVersion) {
		mDisplay = display;
		mConfiguration = configuration;

		mUrlString = urlString;
		mAppVersion = appVersion;
		mDistributionChannel = distributionChannel;
		mCurrentDlcVersion = currentDlcVersion;

		mRequestedAssets = null;
	}

	
	
	/**
	 * Same as the six-argument form, except that the asset list is set as well.
	 */
	public XozStatusCheckParams(Display display, Configuration configuration,
			String urlString, int appVersion, String distributionChannel, int currentDlcVersion,
			String requestedAssets) {
		mDisplay = display;
		mConfiguration = configuration;

		mUrlString = urlString;
		mAppVersion = appVersion;
		mDistributionChannel = distributionChannel;
		mCurrentDlcVersion = currentDlcVersion;
		mRequestedAssets = requestedAssets;
	}

	
	public int getAppVersion() {
		return mAppVersion;
	}

	public Configuration getConfiguration() {
		return mConfiguration;
	}

	public int getCurrentDlcVersion() {
		return mCurrentDlcVersion;
	}

	public Display getDisplay() {
		return mDisplay;
	}

	public String getDistributionChannel() {
		return mDistributionChannel;
	}

	public String getRequestedAssets() {
		return mRequestedAssets;
	}

	public String getUrlString() {
		return mUrlString;
	}

	public void setAppVersion(int mAppVersion) {
		this.mAppVersion = mAppVersion;
	}

	public void setConfiguration(Configuration mConfiguration) {
		this.mConfiguration = mConfiguration;
	}

	public void setCurrentDlcVersion(int mCurrentDlcVersion) {
		this.mCurrentDlcVersion = mCurrentDlcVersion;
	}

	public void setDisplay(Display mDisplay) {
		this.mDisplay = mDisplay;
	}

	public void setDistributionChannel(String mDistributionChannel) {
		this.mDistributionChannel = mDistributionChannel;
	}

	public void setRequestedAssets(String mRequestedAssets) {
		this.mRequestedAssets = mRequestedAssets;
	}

	public void setUrlString(String mUrlString) {
		this.mUrlString = mUrlString;
	}

}
