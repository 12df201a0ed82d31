/*
 * Posts and updates two download notifications, one for progress and one for the final result,
 * each under its own fixed id so they can be replaced or cancelled apart. The constructor
 * registers the helper with the shared XozDownloadManager. Both create methods fetch the
 * NotificationManager and overwrite the shared mBuilder, so createDownloadProgressNotification
 * must run before downloadProgressUpdate, which edits whichever builder was made last. A tap on
 * either notification opens DownloaderActivity with extras that describe the download's state, and
 * the finish path also reports success or failure to the manager.
 */
package com.galletra.androidlib.downloader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class XozNotificationHelper {

	private static final String TAG = "XozNotification";

	private Context mContext;
	private XozDownloadManager mDownloadManager;

	public XozNotificationHelper(Context context) {
		mContext = context;
		mDownloadManager = XozDownloadManager.getInstance();
		// Registers this instance with the singleton returned by getInstance, so the manager can
		// reach the helper that was created.
		mDownloadManager.setNotificationHelper(this);
	}

	/**
	 * Holds the builder of the most recent notification; downloadProgressUpdate changes its text
	 * and posts it again without building a new one.
	 */
	NotificationCompat.Builder mBuilder;

	private PendingIntent mDownloadSuccessIntent;
	private CharSequence mDownloadSuccessTitle;

	private PendingIntent mDownloadContentIntent;
	private CharSequence mDownloadContentTitle;

	/**
	 * Public and not final, so other code can change these flags for every intent built later.
	 * NEW_TASK lets the activity start from a non-activity context, CLEAR_TOP reuses an existing
	 * DownloaderActivity at the top of its task, and NO_HISTORY keeps it off the back stack once
	 * left.
	 */
	public static int INTENT_FLAGS = Intent.FLAG_ACTIVITY_NO_HISTORY
			| Intent.FLAG_ACTIVITY_NEW_TASK
			| Intent.FLAG_ACTIVITY_CLEAR_TOP;

	// INTENT_FLAGS are activity flags for the intent itself. The PendingIntent keeps working after
	// a tap and takes the latest extras.
	private static final int PENDING_INTENT_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT
			| PendingIntent.FLAG_IMMUTABLE;

	private NotificationManager mNotificationManager;

	/**
	 * The two ids differ, so a finish notification does not replace the progress one, and each can
	 * be cancelled on its own.
	 */
	private int DOWNLOAD_PROGRESS_NOTIFICATION_ID = 1;
	private int DOWNLOAD_FINISH_NOTIFICATION_ID = 2;

	/**
	 * Does nothing until a create method has fetched mNotificationManager.
	 */
	public void cancelDownloadFinishNotification() {
		if (mNotificationManager != null) {
			mNotificationManager.cancel(DOWNLOAD_FINISH_NOTIFICATION_ID);
		}
	}

	@SuppressWarnings("deprecation")
	public void createDownloadFinishNotification(boolean success,
			String absolutePath, String message, String packageName,
			String appName) {
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String contentTitle = appName
				+ " "
				+ mContext.getString(R.string.keyDownloadNotificationTitleFinish);

		mBuilder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(contentTitle);

		mDownloadSuccessTitle = appName + " "
				+ mContext.getString(R.string.keyDownloadNotificationTitleFinish);
		
		// The manager is told the download is no longer active before the result is recorded, in
		// both branches.
		mDownloadManager.shouldDownloadBeActive(false);
		
		if (success) {
			mDownloadManager.updateDownloadFailStatus(false);
			mDownloadManager.updateDownloadSuccessStatus(true, absolutePath, message);
			String text = appName
					+ " "
					+ mContext.getString(R.string.keyDownloadNotificationTextSuccess);
			mBuilder.setContentText(text);

			Intent notificationIntent = new Intent(mContext,
					DownloaderActivity.class);
			notificationIntent.putExtra("DOWNLOAD_FAILED", false);
			notificationIntent.putExtra("DOWNLOAD_SUCCESS_ABSOLUTE_PATH",
					absolutePath);
			notificationIntent.putExtra("DOWNLOAD_SUCCESS_PACKAGENAME",
					packageName);
			notificationIntent.addFlags(INTENT_FLAGS);
			// Request codes 10, 20 and 30 keep the progress, success and failure PendingIntents
			// apart; all target the same activity, so with one shared code FLAG_UPDATE_CURRENT
			// would overwrite the extras of the others.
			mDownloadSuccessIntent = PendingIntent.getActivity(mContext, 20,
					notificationIntent, PENDING_INTENT_FLAGS);

		} else {
			mDownloadManager.updateDownloadFailStatus(true);
			String text = appName
					+ " "
					+ mContext.getString(R.string.keyDownloadNotificationTextFail);
			mBuilder.setContentText(text);

			Intent notificationIntent = new Intent(mContext,
					DownloaderActivity.class);
			// The failure intent carries the same path and package extras as the success one; only
			// DOWNLOAD_FAILED tells them apart.
			notificationIntent.putExtra("DOWNLOAD_FAILED", true);
			notificationIntent.putExtra("DOWNLOAD_SUCCESS_ABSOLUTE_PATH",
					absolutePath);
			notificationIntent.putExtra("DOWNLOAD_SUCCESS_PACKAGENAME",
					packageName);
			notificationIntent.addFlags(INTENT_FLAGS);
			mDownloadSuccessIntent = PendingIntent.getActivity(mContext, 30,
					notificationIntent, PENDING_INTENT_FLAGS);
		}

		// Despite its name, mDownloadSuccessIntent holds the failure intent when success is false.
		mBuilder.setContentIntent(mDownloadSuccessIntent);

		// The progress notification stays posted here; downloadCompleted is what removes it.
		mNotificationManager.notify(DOWNLOAD_FINISH_NOTIFICATION_ID,
				mBuilder.build());
		Log.d(TAG, "Download in Progress");
	}

	@SuppressWarnings("deprecation")
	public void createDownloadProgressNotification(
			String amountOfDownloadString, String packageName) {
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String contentTitle = packageName + " "
				+ mContext.getString(R.string.keyInstalling);
		mDownloadContentTitle = packageName + " "
				+ mContext.getString(R.string.keyInstalling);
		// The first text always shows 0 downloaded out of the given total.
		String info = mContext.getString(R.string.keyDownloading, "0",amountOfDownloadString);

		Intent notificationIntent = new Intent(mContext,
				DownloaderActivity.class);
		notificationIntent.addFlags(INTENT_FLAGS);
		notificationIntent.putExtra("DOWNLOAD_IN_PROGRESS", true);
		mDownloadContentIntent = PendingIntent.getActivity(mContext, 10,
				notificationIntent, PENDING_INTENT_FLAGS);

		mBuilder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(contentTitle).setContentText(info)
				.setContentIntent(mDownloadContentIntent);

		// Posting under the same id again replaces the earlier progress notification instead of
		// adding a second one.
		mNotificationManager.notify(DOWNLOAD_PROGRESS_NOTIFICATION_ID,
				mBuilder.build());
		Log.d(TAG, "Download in Progress");
	}

	/**
	 * Removes only the progress notification; a posted finish notification stays until
	 * cancelDownloadFinishNotification.
	 */
	public void downloadCompleted() {
		if (mNotificationManager != null) {
			mNotificationManager.cancel(DOWNLOAD_PROGRESS_NOTIFICATION_ID);
		}

		Log.d(TAG, "Download finished");
	}

	/**
	 * If no create method ran before, mBuilder and mNotificationManager are still null and this
	 * throws a NullPointerException. After the finish notification has been built, this edits the
	 * finish builder and posts it under the progress id.
	 */
	public void downloadProgressUpdate(String mAmountOfDownloadString,
			String sofarString, String amountString) {
		String info = mContext
				.getString(R.string.keyDownloading, sofarString, amountString);
		mBuilder.setContentText(info);
		mNotificationManager.notify(DOWNLOAD_PROGRESS_NOTIFICATION_ID,
				mBuilder.build());
	}
}
