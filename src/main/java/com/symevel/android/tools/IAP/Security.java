/*
 * Checks store purchase data by decoding the base64 X.509 RSA public key and verifying the
 * signature over the UTF-8 bytes of the signed data, answering false with a log line on empty
 * input, bad base64, an unusable key or a mismatch.
 */
package com.symevel.android.tools.IAP;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

// checks the store's RSA signature on purchase data
public class Security {

	private static final String TAG = "IAPSecurity";

	// true only if signature is a valid SHA1withRSA signature of signedData under the base64 X.509 key
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// TextUtils.isEmpty treats null as empty, so null arguments fail here too.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.w(TAG, "Purchase verification failed: missing data");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The bytes must be exactly those the store signed, so the string must reach here
			// unaltered.
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return true;
			}
			Log.w(TAG, "Purchase verification failed: signature does not match");
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.w(TAG, "Purchase verification failed: " + e);
		}
		return false;
	}
}
