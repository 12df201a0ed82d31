package com.galletra.androidlib.downloader;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galletra.androidlib.downloader.XozDownloadState.EDownloadState;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the backend whether additional data must be downloaded, sending device details as query
 * parameters. onPostExecute is empty, so the result is only available as the value doInBackground
 * returns.
 */
public class XozStatusCheck extends
		AsyncTask<XozStatusCheckParams, String, XozStatusCheckReturn> {

	private static final String JSON_PARSE_TAG_STATUS = "status";
	private static final String JSON_PARSE_TAG_DLC_URL = "dlc_url";
	private static final String JSON_PARSE_TAG_DLC_SIZE = "dlc_size";
	private static final String JSON_PARSE_TAG_DLC_VERSION = "dlc_version";

	private static final String STATUS_UPDATE = "update";

	JsonHelper mJsonHelper;

	private int mDeviceWidth;
	private int mDeviceHeight;
	private int mDeviceDpi;
	private int mDeviceSize; // size : Xlarge=4, large=3, normal=2, small=1
	private String mDeviceManufacturer;
	private String mDeviceModel;
	private String mDeviceOsVersion;

	@Override
	protected void onCancelled() {

	}

	@Override
	protected void onPostExecute(XozStatusCheckReturn statusCheckReturn) {

	}

	@Override
	protected void onPreExecute() {
		// onPreExecute runs before doInBackground, so the Build fields and mJsonHelper are ready
		// when the request is built.
		super.onPreExecute();

		mDeviceManufacturer = android.os.Build.MANUFACTURER;
		mDeviceModel = android.os.Build.MODEL;
		mDeviceOsVersion = android.os.Build.VERSION.RELEASE;

		mJsonHelper = new JsonHelper();

		Log.d("XozDownloadManager", "onPreExecute");
	}

	@Override
	protected void onProgressUpdate(String... values) {

	}

	@SuppressWarnings("deprecation")
	@Override
	protected XozStatusCheckReturn doInBackground(XozStatusCheckParams... params) {
		
		// Callers must pass one non-null params object. Only params[0] is read, and this access
		// sits outside the try block below.
		if (params[0].getDisplay() != null) {
			mDeviceWidth = params[0].getDisplay().getWidth();
			mDeviceHeight = params[0].getDisplay().getHeight();
			DisplayMetrics dm = new DisplayMetrics();
			params[0].getDisplay().getMetrics(dm);
			mDeviceDpi = dm.densityDpi;

		} else {
			// Without a display, -1 for width and height and 1 for dpi are sent to the server.
			mDeviceWidth = -1;
			mDeviceHeight = -1;
			mDeviceDpi = 1;
		}

		int pureDisplaySize = 1;
		if (params[0].getConfiguration() != null) {
			try {
				// Any reflection failure leaves pureDisplaySize at 1, which masks to 1, the small
				// size class.
				Field f = params[0].getConfiguration().getClass()
						.getDeclaredField("screenLayout");
				pureDisplaySize = f.getInt(params[0].getConfiguration());
			} catch (Exception ex) {

			}
		}
		// Keeps only the size bits, e.g. screenLayout 0x13 & 0x0F = 3, which is large.
		mDeviceSize = pureDisplaySize & Configuration.SCREENLAYOUT_SIZE_MASK;

		// the return values
		XozStatusCheckReturn statusCheckReturn = new XozStatusCheckReturn();

		try {
			Log.d("XozDownloadManager", "doInBackground");
			// build the url, attach the appversion
			String url = params[0].getUrlString() + "?app_version="
					+ String.valueOf(params[0].getAppVersion());

			// app_version must stay the first parameter, because it follows "?" and addGetParam
			// always prefixes "&".
			StringBuilder getParams = new StringBuilder(url);
			addGetParam(getParams, "device_manufacturer", mDeviceManufacturer);
			addGetParam(getParams, "device_model", mDeviceModel);
			addGetParam(getParams, "device_screen_density",
					String.valueOf(mDeviceDpi));
			addGetParam(getParams, "device_screen_size",
					String.valueOf(mDeviceSize));
			addGetParam(getParams, "device_screen_width",
					String.valueOf(mDeviceWidth));
			addGetParam(getParams, "device_screen_height",
					String.valueOf(mDeviceHeight));
			addGetParam(getParams, "device_os_version", mDeviceOsVersion);
			addGetParam(getParams, "distribution_channel",
					params[0].getDistributionChannel());
			addGetParam(getParams, "requested_assets",
					params[0].getRequestedAssets());
			addGetParam(getParams, "dlc_version_current",
					String.valueOf(params[0].getCurrentDlcVersion()));

			// request to backend
			JSONObject json = mJsonHelper.getJSONFromUrl(getParams.toString());

			// if the request was successful
			if (json != null) {
				// check, if we need to download something
				try {
					// A missing "status" key throws JSONException and gives statusCheckError. Any
					// value other than "update" means startGame.
					if (json.getString(JSON_PARSE_TAG_STATUS).equals(
							STATUS_UPDATE)) {
						// the url from the dlc
						statusCheckReturn.setDlcUrl(json
								.getString(JSON_PARSE_TAG_DLC_URL));
						// the size of the dlc which we should download
						statusCheckReturn.setDlcSize(Long.parseLong(json
								.getString(JSON_PARSE_TAG_DLC_SIZE)));
						// A non-numeric size or version throws NumberFormatException, which the
						// outer Throwable catch turns into statusCheckError.
						statusCheckReturn.setDlcVersion(Integer.parseInt(json
								.getString(JSON_PARSE_TAG_DLC_VERSION)));
						// just return the state that we need to download
						statusCheckReturn
								.setDownloadState(EDownloadState.hintNeededData);
					} else {
						// if the status was not update, then start the application
						// because all necessary data are there
						statusCheckReturn
								.setDownloadState(EDownloadState.startGame);
					}
				} catch (JSONException e) {
					statusCheckReturn
							.setDownloadState(EDownloadState.statusCheckError);
				}
			} else {
				// if we can't reach the url, just show a status check error
				statusCheckReturn
						.setDownloadState(EDownloadState.statusCheckError);
			}

		} catch (Throwable t) {
			statusCheckReturn
					.setDownloadState(EDownloadState.statusCheckError);
		}

		return statusCheckReturn;
	}

	private void addGetParam(StringBuilder url, String param, String value) {
		String encodedValue = value;
		// The Java platform always supports UTF-8, so the raw-value fallback never applies. A
		// value left null, such as the assets of the six-argument params, is sent empty.
		try {
			encodedValue = URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {

		}
		url.append("&" + param + "=" + encodedValue);
	}
}
