/* Stand-in for the Play store's billing service, for runs and tests: keeps a catalogue and the purchases a test makes,
 * and signs purchase data with the private key the run supplies. Nothing is owned until a test calls buy. */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FakeBillingService extends IInAppBillingService.Stub {

	private static final int OK = 0, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final PrivateKey mKey;
	private final Map<String, String> mPrices = new LinkedHashMap<>();
	private final Map<String, String> mOwned = new LinkedHashMap<>(); // sku -> purchase data
	private final Map<String, String> mTokens = new HashMap<>(); // purchase token -> sku
	private int mOrders = 0;

	public FakeBillingService(Context context, PrivateKey signingKey) {
		mContext = context;
		mKey = signingKey;
	}

	public synchronized void addProduct(String sku, String price) {
		mPrices.put(sku, price);
	}

	// completes a purchase as the store's buy screen would; returns the result data it delivers
	public synchronized Intent buy(String sku) {
		Intent result = new Intent();
		int code = !mPrices.containsKey(sku) ? ITEM_UNAVAILABLE : mOwned.containsKey(sku) ? ITEM_ALREADY_OWNED : OK;
		result.putExtra("RESPONSE_CODE", code);
		if (code == OK) {
			String token = "token-" + (++mOrders);
			String data = json("orderId", "order-" + mOrders, "packageName", mContext.getPackageName(), "productId", sku,
					"purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "purchaseToken", token);
			mOwned.put(sku, data);
			mTokens.put(token, sku);
			result.putExtra("INAPP_PURCHASE_DATA", data);
			result.putExtra("INAPP_DATA_SIGNATURE", sign(data));
		}
		return result;
	}

	// base64 SHA1withRSA signature of data with the run's key
	public String sign(String data) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(mKey);
			s.update(data.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus != null) {
			for (String sku : skus) {
				if (mPrices.containsKey(sku)) {
					// Each detail carries only productId and price, while the Play billing service
					// also gives type, title, description and price_amount_micros.
					details.add(json("productId", sku, "price", mPrices.get(sku)));
				}
			}
		}
		Bundle b = response(OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	/**
	 * The type and continuationToken arguments are ignored, so every owned item comes back in one
	 * page. The Play billing service instead filters by item type and pages long lists through
	 * INAPP_CONTINUATION_TOKEN.
	 */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> signatures = new ArrayList<>();
		for (String data : mOwned.values()) {
			signatures.add(sign(data));
		}
		Bundle b = response(OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mOwned.keySet()));
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwned.values()));
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	/**
	 * developerPayload is ignored and never reaches the purchase data, unlike the Play billing
	 * service, which returns it there as developerPayload.
	 */
	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (mOwned.containsKey(sku)) {
			return response(ITEM_ALREADY_OWNED);
		} else if (!mPrices.containsKey(sku)) {
			return response(ITEM_UNAVAILABLE);
		}
		Bundle b = response(OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0,
				new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		String sku = mTokens.remove(purchaseToken);
		if (sku == null) {
			return ITEM_NOT_OWNED;
		}
		mOwned.remove(sku);
		return OK;
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	private static String json(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				o.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o.toString();
	}
}
