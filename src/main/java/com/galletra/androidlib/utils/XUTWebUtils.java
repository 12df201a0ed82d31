package com.galletra.androidlib.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * WebView Funktionen, die in mehreren Activities genutzt werden können.
 * 
 */
public class XUTWebUtils {
	/**
	 * Lädt eine Raw-Resource als HTML in das WebView und bringt es in den Vordergrund.
	 * 
	 * @param webviewResID
	 *          Resource-ID des WebViews
	 * @param idOfRawResouce
	 *          Resource-ID der Raw-Resource mit dem HTML-Inhalt
	 */
	public static void initAndShowWebviewWithLocalRessource(Activity currentAct, int webviewResID,
																													boolean javaScriptEnabled, String codierung,
																													int idOfRawResouce, String baseURL) {
		// Throws NullPointerException on the next line if the layout has no view with this id.
		WebView webview = (WebView) currentAct.findViewById(webviewResID);
		// JavaScript is set before loading so it applies to the loaded page.
		webview.getSettings().setJavaScriptEnabled(javaScriptEnabled);
		initWebViewWithLocalRessource(currentAct, webview, codierung, idOfRawResouce, baseURL);
		// Raises the WebView above its siblings in the same parent.
		webview.bringToFront();
	}

	/**
	 * Lädt die Webseite mit den entsprechenden Einstellungen. Es wird ein WebViewClient gesetzt, der dafür sorgt, dass
	 * Links immer im WebView selbst geöffnet werden, also keinen Standardbrowser des Endgeräts.
	 * 
	 * @param webviewResID
	 *          Resource-ID des WebViews
	 * @param idOfStringLink
	 *          Resource-ID einer String-Resource, die die Linkinformationen enthält
	 */
	public static void initAndShowWebviewWithNetworkLink(Activity currentAct, int webviewResID,
																											 boolean javaScriptEnabled, boolean plusMinusEnabled, String codierung,
																											 int idOfStringLink) {
		WebView webview = (WebView) currentAct.findViewById(webviewResID);
		webview.loadUrl(currentAct.getString(idOfStringLink));
		initWebviewSettings(webview, javaScriptEnabled, plusMinusEnabled);
		webview.bringToFront();
	}

	/**
	 * Lädt die Webseite mit den entsprechenden Einstellungen. Es wird ein WebViewClient gesetzt, der dafür sorgt, dass
	 * Links immer im WebView selbst geöffnet werden, also keinen Standardbrowser des Endgeräts.
	 * 
	 * @param webviewResID
	 *          Resource-ID des WebViews
	 * @param link
	 *          Als String
	 */
	public static void initAndShowWebviewWithNetworkLink(Activity currentAct, int webviewResID,
																											 boolean javaScriptEnabled, boolean plusMinusEnabled, String codierung,
																											 String link) {
		// Delegates without wide-viewport scaling.
		initAndShowWebviewWithNetworkLink(currentAct, webviewResID, javaScriptEnabled, plusMinusEnabled, codierung, link,
				false);
	}

	/**
	 * Lädt die Webseite mit den entsprechenden Einstellungen. Es wird ein WebViewClient gesetzt, der dafür sorgt, dass
	 * Links immer im WebView selbst geöffnet werden, also keinen Standardbrowser des Endgeräts.
	 * 
	 * @param webviewResID
	 *          Resource-ID des WebViews
	 * @param link
	 *          Als String
	 * @param webViewWideViewPort
	 *          bei true wird das WebView mittels setLoadWithOverviewMode() auf Desktopgröße Skaliert
	 */
	public static void initAndShowWebviewWithNetworkLink(Activity currentAct, int webviewResID,
																											 boolean javaScriptEnabled, boolean plusMinusEnabled, String codierung,
																											 String link, boolean webViewWideViewPort) {
		WebView webview = (WebView) currentAct.findViewById(webviewResID);
		webview.loadUrl(link);
		initWebviewSettings(webview, javaScriptEnabled, plusMinusEnabled);
		// Together these lay the page out at its own viewport width and zoom out to fit the
		// screen.
		if (webViewWideViewPort) {
			webview.getSettings().setLoadWithOverviewMode(true);
			webview.getSettings().setUseWideViewPort(true);
		}
		webview.bringToFront();
	}

	/**
	 * Die Resource wird geladen in das Webview
	 * 
	 * @param act
	 *          Context
	 * @param webview
	 *          WebView, das geladen wird
	 * @param encoding
	 *          zeichencodierung der resource
	 * @param rawId
	 *          resource
	 * @param baseurl
	 *          Basis Url
	 */
	public static void initWebViewWithLocalRessource(Context act, WebView webview, String encoding, int rawId,
																									 String baseurl) {
		// An unknown rawId throws Resources.NotFoundException.
		InputStream inputStream = act.getResources().openRawResource(rawId);
		if (inputStream != null) {
			try (inputStream) {
				// An empty resource loads nothing, and the WebView keeps what it showed before.
				if (inputStream.available() > 0) {
					byte[] buffer = new byte[inputStream.available()];

					inputStream.read(buffer);
					// The bytes are decoded with the platform default charset; the encoding
					// argument is only passed on to the WebView.
					String data = new String(buffer);

					// baseurl resolves relative links and images in the HTML; no history URL is
					// set.
					webview.loadDataWithBaseURL(baseurl, data, "text/html", encoding, null);

				}
			} catch (IOException e) {
				// Lesefehler werden ignoriert, das WebView bleibt dann leer
			}
		}
	}

	private static void initWebviewSettings(WebView webview, boolean javaScriptEnabled, boolean plusMinusEnabled) {
		// JavaScript und Zoom-Steuerelemente einstellen
		webview.getSettings().setJavaScriptEnabled(javaScriptEnabled);
		// Zoom support and the built-in zoom controls follow the same flag.
		webview.getSettings().setBuiltInZoomControls(plusMinusEnabled);
		webview.getSettings().setSupportZoom(plusMinusEnabled);

		// Kein Weiterleiten nach draußen, nur im WebView anzeigen
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

	}

	/**
	 * Lädt ein Bild von einer URL und weist es der übergebenen ImageView zu.
	 * 
	 * @param imageView
	 *          Die ImageView, zu der das Bild zugewiesen werden soll
	 * @param imageToLoadUrl
	 *          URL des Bildes, das geladen werden soll.
	 * @return true, falls es geklappt hat, ansonsten false
	 */
	public static boolean loadImageFromUrlToImageView(ImageView imageView, String imageToLoadUrl) {
		// The download runs on the calling thread; on the main thread Android throws
		// NetworkOnMainThreadException, which ends up as false.
		boolean result = false;
		// A null imageView returns false without any network access.
		if (imageView != null) {
			try {
				// decodeStream returns null for undecodable data, which clears the image and still
				// counts as success.
				try (InputStream in = (InputStream) new URL(imageToLoadUrl).getContent()) {
					imageView.setImageBitmap(BitmapFactory.decodeStream(in));
				}
				result = true;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
