/*
 * Nests one enum, EDownloadState, whose 23 constants name states and carry no fields or methods;
 * their ordinals follow the declaration order below.
 */
package com.galletra.androidlib.downloader;

public class XozDownloadState
{
	public enum EDownloadState
	{
		/**
		 * Ordinal 0, the first constant declared.
		 */
		noState,
		initialDownloadCheck,
		initialNoWifiHint,
		initialNoWifiNorSimHint,
		initialNoDataConnectionHint,
		initialNoSdSaveInternHint,
		checkDownloadStatus,
		statusCheckError,
		hintNeededData,
		hintNotEnoughSpace,
		downloadNoWifiHint,
		downloadNoDataConnectionHint,
		downloadProgress,
		downloadPermission,
		downloadPermissionDenied,
		downloadPermissionDeniedPermanently,
		downloadLaterHint,
		downloadError,
		downloadAbortRequest,
		unzipNotEnoughSpace,
		unzipProgress,
		unzipError,
		startGame
	}
}
