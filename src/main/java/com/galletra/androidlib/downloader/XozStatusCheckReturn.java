/*
 * Holds the outcome of a status check: the state to move to and, for an update, the DLC URL, size
 * and version. Size and version start at -1 and the URL at null until set, and the state stays
 * null because the constructor never sets it.
 */
package com.galletra.androidlib.downloader;

import com.galletra.androidlib.downloader.XozDownloadState.EDownloadState;

public class XozStatusCheckReturn {

	private int mDlcVersion;
	private String mDlcUrl;
	private long mDlcSize;
	private EDownloadState mDownloadState;

	public XozStatusCheckReturn() {
		
		mDlcVersion = -1;
		mDlcUrl = null;
		mDlcSize = -1;
	}

	public long getDlcSize() {
		return mDlcSize;
	}

	public String getDlcUrl() {
		return mDlcUrl;
	}

	public int getDlcVersion() {
		return mDlcVersion;
	}

	public EDownloadState getDownloadState() {
		return mDownloadState;
	}

	public void setDlcSize(long dlcSize) {
		this.mDlcSize = dlcSize;
	}

	public void setDlcUrl(String dlcUrl) {
		this.mDlcUrl = dlcUrl;
	}

	public void setDlcVersion(int dlcVersion) {
		this.mDlcVersion = dlcVersion;
	}

	public void setDownloadState(EDownloadState downloadState) {
		this.mDownloadState = downloadState;
	}

}
