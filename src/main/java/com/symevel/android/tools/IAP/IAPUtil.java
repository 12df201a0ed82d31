/*
 * Reads the result code out of a billing bundle, accepting an Integer or a Long and throwing on
 * any other type.
 */
package com.symevel.android.tools.IAP;

import android.os.Bundle;
import android.util.Log;

// helpers for reading Google billing service answers
public class IAPUtil {

	private static final String TAG = "IAPUtil";

	// "RESPONSE_CODE" of a billing bundle; a missing code means OK (0)
	@SuppressWarnings("deprecation")
	public static int getResponseCodeFromBundle(Bundle b) {
		Object o = b.get("RESPONSE_CODE");
		if (o == null) {
			return 0;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Long) {
			// A Long is narrowed with intValue, so a value beyond int range would wrap.
			return ((Long) o).intValue();
		}
		String type = o.getClass().getName();
		Log.e(TAG, "Unexpected type for bundle response code: " + type);
		// Throws instead of guessing, so a bundle of unexpected shape stops the caller.
		throw new RuntimeException("Unexpected type for bundle response code: " + type);
	}
}
