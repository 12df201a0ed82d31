/*
 * Sends HTTP requests described as JSON by the native engine and hands each response back to it. A
 * request enters through the static request method, is moved onto the UI thread, and there
 * runHTTPTask builds an HttpURLConnection from its url, method, parameters, cookie and
 * Authorization fields. The network exchange then runs on a new thread. The outcome, a JSON object
 * with status, responsetype and content, goes back through the UI thread and is queued on the GL
 * thread for NativeInterface.ProcessResponse. mRequests holds the requests still in flight, so
 * that a newer request of the same responsetype marks older ones dirty.
 */
package com.symevel.android.network;

import android.util.Log;

import com.symevel.android.catan.CatanMain;
import com.symevel.android.tools.LogTags;
import com.galletra.androidlib.utils.XUTVarLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import opengl.scenes.NativeInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpManager {
	private static HttpManager mInstance = null;
	HttpURLConnection mUrlConnection = null;
	boolean mIsPost = false;

	// the UI thread adds and walks the list while request threads remove from it
	private List<JSONObject> mRequests = new CopyOnWriteArrayList<JSONObject>();
	private CookieManager mCookieManager = new CookieManager();

	/**
	 * Creates the single instance on first use; every caller reaches it only through the static
	 * request method.
	 */
	private static HttpManager getInstance() {
		if (HttpManager.mInstance == null) {
			HttpManager.mInstance = new HttpManager();
		}
		return HttpManager.mInstance;
	}

	/**
	 * Installing this CookieManager as the process-wide default lets HttpURLConnection keep
	 * cookies set by responses and send them on later requests.
	 */
	private HttpManager() {
		CookieManager.setDefault(mCookieManager);
	}

	/**
	 * Posting to the UI thread means runHTTPTask calls run one after another, so the shared fields
	 * request, mParams and mUrlConnection are filled by only one build at a time.
	 */
	private void processRequest(final String jsonString) {
		CatanMain.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				runHTTPTask(jsonString);
			}
		});
	}

	public static void request(String jsonString) {
		HttpManager.getInstance().processRequest(jsonString);
	}

	JSONObject request = null;

	StringBuilder mParams;

	private void runHTTPTask(String jsonString) {
		try {

			this.request = new JSONObject(jsonString);
			int responseType = request.getInt("responsetype");
			// Every request still in flight with the same responsetype is flagged dirty; for
			// example, if two type 3 requests are sent before the first answers, the older one is
			// flagged.
			for (JSONObject r : mRequests) {
				int rt = r.getInt("responsetype");
				if (rt == responseType) {
					r.put("dirty", true);
				}
			}

			mRequests.add(request);

		} catch (Exception ex) {
			XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES,XUTVarLogger.stackTraceToString(ex));
		}

		Map<String, String> params = new HashMap<String, String>();

		mParams = null;
		mUrlConnection = null;
		try {
			JSONObject json = this.request.getJSONObject("parameters");
			// Array values are flattened into indexed keys: "ids" holding [5,7] becomes ids[0]=5
			// and ids[1]=7; other values are read as strings.
			for (Iterator iterator = json.keys(); iterator.hasNext();) {
				String key = (String) iterator.next();
				JSONArray array = json.optJSONArray(key);
				if (array != null) {
					for (int j = 0; j < array.length(); j++) {
						String arrayKey = key + "[" + j + "]";
						String value = array.getString(j);
						params.put(arrayKey, value);
					}
				} else {
					params.put(key, json.getString(key));
				}
			}

			// i counts the pairs already written so that "&" goes only between pairs, giving
			// a=1&b=2. Only values are URL-encoded, and the HashMap fixes no order for the pairs.
			int i = 0;
			mParams = new StringBuilder();
			for (String key : params.keySet()) {
				try {
					if (i != 0) {
						mParams.append("&");
					}
					mParams.append(key).append("=")
							.append(URLEncoder.encode(params.get(key), "UTF-8"));

				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
				}
				i++;
			}

			// Any method other than exactly "POST" is sent as GET with the query in the URL; POST
			// sends the same query as the body and also sets a read timeout.
			mIsPost = this.request.getString("method").equals("POST");

			if (mIsPost) {
				try {
					mUrlConnection = (HttpURLConnection) new URL(request.getString("url")).openConnection();
					mUrlConnection.setReadTimeout(15000);
					mUrlConnection.setConnectTimeout(15000);
					mUrlConnection.setDoOutput(true);
					mUrlConnection.setRequestMethod("POST");
					mUrlConnection.setRequestProperty("Accept-Charset","UTF-8");
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				String urlString = request.getString("url");

				// The "?" is added only when there are parameters, so an empty map leaves the URL
				// unchanged.
				if (mParams.length() != 0) {
					urlString += "?" + mParams.toString();
				}

				try {
					mUrlConnection = (HttpURLConnection) new URL(urlString).openConnection();
					mUrlConnection.setDoOutput(false);
					mUrlConnection.setRequestMethod("GET");
					mUrlConnection.setRequestProperty("Accept-Charset","UTF-8");
					mUrlConnection.setConnectTimeout(15000);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			if (request.has("cookie")) {
				JSONObject cookie = request.getJSONObject("cookie");
				// The header is built as name=value; from the cookie object's name and value
				// fields.
				mUrlConnection.addRequestProperty("Cookie", cookie.getString("name") + "=" + cookie.getString("value") + ";");
			}
			if (request.has("Authorization")) {
				JSONObject authorization = request.getJSONObject("Authorization");
				// The header value is auth_name and auth_value joined by a space, for example
				// "Bearer abc".
				mUrlConnection.addRequestProperty("Authorization", authorization.getString("auth_name") + " " + authorization.getString("auth_value"));
			}

			// the thread keeps this request's own connection, parameters and JSON; the fields are reused by the next request
			final HttpURLConnection connection = mUrlConnection;
			final boolean isPost = mIsPost;
			final StringBuilder query = mParams;
			final JSONObject request = this.request;
			// Send HTTP request on a thread
			(new Thread(new Runnable() {
				public void run() {
					JSONObject result = null;
					try {
						// POST params
						if (isPost) {
							// The body has to be written before the response code is read, because
							// reading the response completes the request.
							DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
							wr.writeBytes(query.toString());
							wr.flush();
							wr.close();
						}

						// When url.openConnection() is called, there is no
						// actual communication yet done. It is merely an
						// in-memory object construction representing the HTTP
						// communication.
						connection.connect();
						InputStream is = null;

						// getResponseCode blocks this thread until the server's status line
						// arrives or a timeout throws.
						int response = connection.getResponseCode();
						XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES,"response: " + response);

						// an error status comes with its own body, which the engine gets as the content
						is = new BufferedInputStream(response < 400 ? connection.getInputStream() : connection.getErrorStream());

						// Reading data
						BufferedReader reader = new BufferedReader(new InputStreamReader(is));
						StringBuilder sb = new StringBuilder();
						String line = null;

						// readLine drops line breaks, so the content is the body's lines joined
						// with no separators.
						while ((line = reader.readLine()) != null) {
							sb.append(line);
						}
						reader.close();

						Log.d("JSON Parser", "result: " + sb.toString());

						if (sb != null && request != null && !request.getBoolean("dirty")) {
							result = new JSONObject();
							result.put("status",connection.getResponseCode());
							result.put("responsetype", request.getInt("responsetype"));
							result.put("content", sb);
							{
								XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES,"HttpManager::onPostExecute() : Response Status : " + connection.getResponseCode());
								XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES,"HttpManager::onPostExecute() : Response Type : "+ request.getInt("responsetype"));
							}

							// The result reaches the native code in two hops: first to the UI
							// thread, where the GL view is reached, then queued onto the GL
							// thread, where ProcessResponse runs.
							final JSONObject res = result;
							CatanMain.getInstance().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									CatanMain.mGLSurfaceView.mGLThread.queueEvent(new Runnable() {

										@Override
										public void run() {
											NativeInterface.ProcessResponse(res.toString());									
										}
									});
								}
							});
						}
						connection.disconnect();

					} catch (Exception ex) {

						XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES,XUTVarLogger.stackTraceToString(ex));
						// no answer came (no connection, a timeout): the engine gets status 0 and no content
						if (result == null && !request.optBoolean("dirty")) {
							final String res = "{\"status\":0,\"responsetype\":" + request.optInt("responsetype") + ",\"content\":\"\"}";
							CatanMain.getInstance().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									CatanMain.mGLSurfaceView.mGLThread.queueEvent(new Runnable() {

										@Override
										public void run() {
											NativeInterface.ProcessResponse(res);
										}
									});
								}
							});
						}
					}

					// Removal follows both the success and the failure path, so a finished request
					// no longer takes part in dirty marking.
					mRequests.remove(request);

				}
			})).start();

		} catch (Exception ex) {
			XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, XUTVarLogger.stackTraceToString(ex));
		}

	}
}
