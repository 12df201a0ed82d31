/*
 * Hands out one shared instance that builds the path of a package's folder under Android/obb on
 * external storage, giving null whenever that storage is not mounted.
 */
package com.galletra.androidlib.downloader;

import android.os.Environment;

import java.io.File;

/**
 * Process-wide access to the downloader's storage locations.
 */
public class XozDownloadManager {

	private static XozDownloadManager mInstance = null;

	public static XozDownloadManager getInstance() {
		// Created on the first call; every later call returns the same object.
		if (mInstance == null) {
			mInstance = new XozDownloadManager();
		}
		return mInstance;
	}

	/**
	 * The package's download location on external storage, or null while external storage is not
	 * mounted.
	 */
	public File getExternalDownloadAbsoluteFile(String packageName) {
		// Callers must handle the null result rather than assume a path exists.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
	}
}
