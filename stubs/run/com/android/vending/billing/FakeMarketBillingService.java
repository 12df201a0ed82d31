/* Stand-in for the market's in-app billing service: not the real market, just enough for a run to buy, restore and get signed orders. */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Nothing is owned until the run calls buy(). Answers go back as broadcasts to the context's
 * package; orders are signed (SHA1withRSA) with the run's key.
 */
public class FakeMarketBillingService extends IMarketBillingService.Stub {
    private static final String PREFIX = "com.android.vending.billing.";
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private final Context mContext;
    private final PrivateKey mKey;
    private final Map<String, JSONObject> mOrders = new LinkedHashMap<>();
    private final Set<String> mConfirmed = new HashSet<>();
    private long mNextId = 1;
    private int mPurchaseResponse = RESULT_OK;

    public FakeMarketBillingService(Context context, PrivateKey key) {
        mContext = context;
        mKey = key;
    }

    /** The code REQUEST_PURCHASE answers with; anything but RESULT_OK refuses. */
    public void setPurchaseResponse(int code) {
        mPurchaseResponse = code;
    }

    /** Completes a purchase, as the market's purchase screen would, and notifies the app. Returns the notification id. */
    public String buy(String productId) throws Exception {
        String id = String.valueOf(mNextId++);
        mOrders.put(id, new JSONObject().put("notificationId", id).put("orderId", "order." + id)
                .put("packageName", mContext.getPackageName()).put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0));
        broadcast(new Intent(PREFIX + "IN_APP_NOTIFY").putExtra("notification_id", id));
        return id;
    }

    public boolean isConfirmed(String notificationId) {
        return mConfirmed.contains(notificationId);
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        // API_VERSION and PACKAGE_NAME are never read, so CHECK_BILLING_SUPPORTED always answers
        // RESULT_OK, while the market answered RESULT_BILLING_UNAVAILABLE for an API version it
        // did not recognise.
        String method = request.getString("BILLING_REQUEST");
        long requestId = mNextId++;
        int code = RESULT_OK;
        Bundle response = new Bundle();
        try {
            if ("REQUEST_PURCHASE".equals(method)) {
                code = mPurchaseResponse;
                if (code == RESULT_OK) {
                    Intent screen = new Intent(PREFIX + "PURCHASE").setPackage("com.android.vending")
                            .putExtra("ITEM_ID", request.getString("ITEM_ID"));
                    response.putParcelable("PURCHASE_INTENT",
                            PendingIntent.getActivity(mContext, (int) requestId, screen, PendingIntent.FLAG_IMMUTABLE));
                }
            } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
                ArrayList<JSONObject> orders = new ArrayList<>();
                for (String id : ids(request)) {
                    if (mOrders.containsKey(id)) {
                        orders.add(mOrders.get(id));
                    }
                }
                sendState(request.getLong("NONCE"), orders);
            } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
                for (String id : ids(request)) {
                    if (mOrders.containsKey(id)) {
                        mConfirmed.add(id);
                    }
                }
            } else if ("RESTORE_TRANSACTIONS".equals(method)) {
                if (!mOrders.isEmpty()) {
                    sendState(request.getLong("NONCE"), mOrders.values());
                }
            } else if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
                code = RESULT_DEVELOPER_ERROR;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        response.putInt("RESPONSE_CODE", code);
        response.putLong("REQUEST_ID", requestId);
        broadcast(new Intent(PREFIX + "RESPONSE_CODE").putExtra("request_id", requestId).putExtra("response_code", code));
        return response;
    }

    private static String[] ids(Bundle request) {
        String[] ids = request.getStringArray("NOTIFY_IDS");
        return ids == null ? new String[0] : ids;
    }

    private void sendState(long nonce, Collection<JSONObject> orders) throws Exception {
        String data = new JSONObject().put("nonce", nonce).put("orders", new JSONArray(orders)).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKey);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        broadcast(new Intent(PREFIX + "PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", data)
                .putExtra("inapp_signature", Base64.getEncoder().encodeToString(signer.sign())));
    }

    private void broadcast(Intent intent) {
        mContext.sendBroadcast(intent.setPackage(mContext.getPackageName()));
    }
}
