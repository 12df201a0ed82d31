/*
 * Talks to the market's billing service over a binder: each request is a Bundle from request(),
 * sent at once when connected or queued in mPending until onServiceConnected drains it. Answers
 * come two ways: the direct response to sendBillingRequest, handled in send, and the market's
 * broadcasts, handled in onReceive. A purchase notification triggers an information request with a
 * fresh nonce; the state-change broadcast it brings is verified, matched against mNonces, passed
 * order by order to ResponseHandler, and the accepted notifications are confirmed. setContext must
 * come first, since every request reads mContext, and unbind undoes both the registration and the
 * binding.
 */
package com.zenveria.appstore_market;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.symevel.android.gameservices.GameServiceUtils;
import com.symevel.android.tools.IAP.Security;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Client of the market's billing service: binds it, sends requests (queued until connected) and
 * takes the market's broadcast answers. Only signed data that verifies and carries a nonce sent
 * here reaches ResponseHandler.
 */
public class BillingService extends BroadcastReceiver implements ServiceConnection {
    private static final String TAG = "BillingService";
    private static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    private static final String MARKET_PACKAGE = "com.android.vending";
    private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    private static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    private static final String ACTION_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    private static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    private static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
    private static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
    private static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
    private static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";
    private static final String BILLING_REQUEST = "BILLING_REQUEST";
    private static final String NONCE = "NONCE";
    private static final String NOTIFY_IDS = "NOTIFY_IDS";
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 6;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Context mContext;
    private IMarketBillingService mService;
    /**
     * True once bindService succeeds until unbind runs; onServiceDisconnected leaves it set.
     */
    private boolean mBound;
    /**
     * Requests waiting for the connection, sent oldest first; cleared when binding fails and on
     * unbind.
     */
    private final LinkedList<Bundle> mPending = new LinkedList<Bundle>();
    /**
     * Nonces of requests whose signed answers are still expected; each is removed when its data
     * arrives, so the same data is accepted only once.
     */
    private final HashSet<Long> mNonces = new HashSet<Long>();
    /**
     * Request ids of restore calls, matched against RESPONSE_CODE broadcasts to report when a
     * restore has finished.
     */
    private final HashSet<Long> mRestoreIds = new HashSet<Long>();

    public void setContext(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter(ACTION_RESPONSE_CODE);
        filter.addAction(ACTION_NOTIFY);
        filter.addAction(ACTION_STATE_CHANGED);
        // The market's broadcasts come from another app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    /** False when the market's billing service can't be bound. */
    public boolean checkBillingSupported() {
        // Support is reported through ResponseHandler.billingSupported from send, not by this
        // return value.
        return post(request(CHECK_BILLING_SUPPORTED));
    }

    /** False when the market refuses; on success the market's purchase screen is started. */
    public boolean requestPurchase(String productId, String developerPayload) {
        Bundle request = request(REQUEST_PURCHASE);
        request.putString("ITEM_ID", productId);
        if (developerPayload != null) {
            request.putString("DEVELOPER_PAYLOAD", developerPayload);
        }
        return post(request);
    }

    public void restoreTransactions() {
        // The nonce lets the restored purchase data pass the nonce check in purchaseStateChanged.
        post(withNonce(request(RESTORE_TRANSACTIONS)));
    }

    public void unbind() {
        try {
            mContext.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // not registered
        }
        if (mBound) {
            mContext.unbindService(this);
        }
        mBound = false;
        mService = null;
        // Queued requests are dropped, not sent, so a later post starts a fresh binding.
        mPending.clear();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        mService = IMarketBillingService.Stub.asInterface(binder);
        // Sends queued requests in the order they were posted.
        while (!mPending.isEmpty()) {
            Bundle request = mPending.removeFirst();
            if (mService != null) {
                send(request);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the service is dropped; mBound stays true, so later posts queue without binding
        // again and wait for onServiceConnected.
        mService = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_NOTIFY.equals(action)) {
            // The notification carries only an id; the purchase details are fetched with a fresh
            // nonce.
            String id = intent.getStringExtra("notification_id");
            if (id != null) {
                Bundle request = withNonce(request(GET_PURCHASE_INFORMATION));
                request.putStringArray(NOTIFY_IDS, new String[] { id });
                post(request);
            }
        } else if (ACTION_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
        } else if (ACTION_RESPONSE_CODE.equals(action)) {
            // Example: a restore whose response held REQUEST_ID 42 and whose broadcast carries
            // response_code 0 removes 42 and reports the finish once; a second broadcast for 42
            // finds nothing.
            if (mRestoreIds.remove(intent.getLongExtra("request_id", -1))
                    && intent.getIntExtra("response_code", RESULT_ERROR) == RESULT_OK) {
                ResponseHandler.restoreTransactionsFinished();
            }
        }
    }

    private Bundle request(String method) {
        Bundle request = new Bundle();
        // Every request carries the method name, the API version and this app's package.
        request.putString(BILLING_REQUEST, method);
        request.putInt("API_VERSION", 2);
        request.putString("PACKAGE_NAME", mContext.getPackageName());
        return request;
    }

    private Bundle withNonce(Bundle request) {
        // SecureRandom keeps nonces unpredictable, so signed data can only match a request
        // actually sent from here.
        long nonce = RANDOM.nextLong();
        mNonces.add(nonce);
        request.putLong(NONCE, nonce);
        return request;
    }

    /** Sends now when connected, else queues and binds; false when binding fails. */
    private boolean post(Bundle request) {
        // True only means sent or queued: with no service and no binding, the request is queued,
        // bindService is tried and its result returned; if binding fails the whole queue,
        // including earlier requests, is emptied.
        if (mService != null) {
            return send(request);
        }
        mPending.add(request);
        if (!mBound) {
            try {
                mBound = mContext.bindService(new Intent(BIND_ACTION).setPackage(MARKET_PACKAGE), this,
                        Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                Log.w(TAG, "Cannot bind the market: " + e);
            }
            if (!mBound) {
                mPending.clear();
            }
        }
        return mBound;
    }

    @SuppressWarnings("deprecation")
    private boolean send(Bundle request) {
        String method = request.getString(BILLING_REQUEST);
        try {
            Bundle response = mService.sendBillingRequest(request);
            // A null response or one without a code counts as an error.
            int code = response == null ? RESULT_ERROR : response.getInt("RESPONSE_CODE", RESULT_ERROR);
            if (code != RESULT_OK) {
                Log.w(TAG, method + " refused: " + code);
                return false;
            }
            if (CHECK_BILLING_SUPPORTED.equals(method)) {
                ResponseHandler.billingSupported();
            } else if (REQUEST_PURCHASE.equals(method)) {
                // A successful answer without a purchase intent still fails the request, and
                // nothing is launched.
                PendingIntent purchase = response.getParcelable("PURCHASE_INTENT");
                if (purchase == null) {
                    return false;
                }
                mContext.startIntentSender(purchase.getIntentSender(), new Intent(), 0, 0, 0);
            } else if (RESTORE_TRANSACTIONS.equals(method)) {
                // The id is kept so the later RESPONSE_CODE broadcast can be tied to this restore.
                mRestoreIds.add(response.getLong("REQUEST_ID", -1));
            }
            return true;
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Log.w(TAG, method + " failed: " + e);
            return false;
        }
    }

    private void purchaseStateChanged(String signedData, String signature) {
        // Nothing is parsed until the signature verifies against the key in GameServiceUtils.
        if (!Security.verifyPurchase(GameServiceUtils.mSignatureBase64, signedData, signature)) {
            Log.w(TAG, "Purchase data not verified");
            return;
        }
        try {
            JSONObject data = new JSONObject(signedData);
            // remove both checks and consumes the nonce in one step.
            if (!mNonces.remove(data.optLong("nonce"))) {
                Log.w(TAG, "Unknown nonce");
                return;
            }
            JSONArray orders = data.optJSONArray("orders");
            ArrayList<String> confirm = new ArrayList<String>();
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // An order is confirmed only when ResponseHandler accepts it and it has a
                // notification id.
                if (ResponseHandler.purchaseStateChanged(order.getString("productId"), order.getInt("purchaseState"))
                        && order.has("notificationId")) {
                    confirm.add(order.getString("notificationId"));
                }
            }
            if (!confirm.isEmpty()) {
                // One CONFIRM_NOTIFICATIONS request confirms all accepted ids together.
                Bundle request = request(CONFIRM_NOTIFICATIONS);
                request.putStringArray(NOTIFY_IDS, confirm.toArray(new String[0]));
                post(request);
            }
        } catch (JSONException e) {
            // A malformed order ends the loop, so later orders aren't handled and none of the
            // data's orders are confirmed.
            Log.w(TAG, "Bad purchase data: " + e);
        }
    }
}
