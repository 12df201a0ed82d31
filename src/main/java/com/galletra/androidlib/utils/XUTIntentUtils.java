/*
 * Checks whether any installed activity can handle an ACTION_VIEW intent, either for a MIME type
 * or for a navigation URI, by querying the PackageManager. The per-format checks for M3U8, MP3 and
 * PDF all delegate to isViewIntentAvailableForMimetype.
 */
package com.galletra.androidlib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class XUTIntentUtils {

	public static final String MIME_TYPE_M3U8 = "audio/x-mpegurl";

	public static final String MIME_TYPE_M3U8_VID = "video/m3u8";

	public static final String MIME_TYPE_MP3 = "audio/mp3";

	public static final String MIME_TYPE_PDF = "application/pdf";

	public static boolean isDisplayM3U8Available(Context ctx) {
		return isViewIntentAvailableForMimetype(ctx, MIME_TYPE_M3U8);
	}

	public static boolean isDisplayMp3Available(Context ctx) {
		return isViewIntentAvailableForMimetype(ctx, MIME_TYPE_MP3);
	}

	public static boolean isDisplayNavigationAvailable(Context ctx) {
		PackageManager manager = ctx.getPackageManager();
		// The query matches on the URI scheme and intent filters, not on the location, so the
		// result only says whether a navigation handler exists.
		Uri loc = Uri.parse("google.navigation:q=0.0,0.0");
		Intent navigation = new Intent(Intent.ACTION_VIEW, loc);
		List<ResolveInfo> resolveInfoList = manager.queryIntentActivities(navigation,
				PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfoList.size() > 0;
	}

	public static boolean isDisplayPdfAvailable(Context ctx) {
		return isViewIntentAvailableForMimetype(ctx, MIME_TYPE_PDF);
	}

	public static boolean isViewIntentAvailableForMimetype(Context ctx, String mimetypeToTest) {
		PackageManager pm = ctx.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType(mimetypeToTest);
		// MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, the ones an implicit
		// startActivity could launch; an empty list yields false.
		List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return resInfo.size() > 0;
	}
}
