/*
 * Implements the store connector over a billing service, a response handler and a purchase
 * observer. setActivity must run before any other call, because it creates the billing service,
 * handler and observer that the other methods use, and registers the observer. onStartActivity and
 * onStopActivity register and unregister the observer, and onDestroyActivity unbinds the billing
 * service. Failures are reported to the user through managed dialogs with the two dialog IDs
 * below.
 */
package com.zenveria.appstore_market;

import android.app.Activity;
import android.os.Handler;

import com.symevel.android.appstore.StoreConnector;
import com.symevel.android.appstore.UpdateReceiver;

import opengl.scenes.NativeInterface;

public class MarketAppstore implements StoreConnector {
    public static final String TAG = "Catan";

    /**
     * The Activity requesting payments.
     */
    private Activity mActivity;

    /**
     * Used to send billing requests.
     */
    private BillingService mBillingService;

    /**
     * Used for billing response callbacks.
     */
    private Handler mHandler;

    /**
     * Used by the ResponseHandler class to notify us of purchase state changes.
     */
    private CatanPurchaseObserver mCatanPurchaseObserver;

    // Dialog ID used for managed dialogs
    public static final int DIALOG_CANNOT_CONNECT_ID = 1;
    public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    @Override
    public boolean isStoreAvailable() {
        return true;
    }

    @Override
    public String getSeafarersInAppProductId() {
        return "com.symevel.catan.dlc.seafarers";
    }

    @Override
    public boolean requestPurchase(String productId) {
        boolean result = true;

        // When the billing service cannot send the request, the dialog appears only if an activity
        // is set, but false is returned either way.
        if (!mBillingService.requestPurchase(productId, null)) {
            if (mActivity != null) {
                mActivity.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
            result = false;
        }
        return result;
    }

    @Override
    public void requestRestoreTransactions() {
        // Check if marketplace was already connected
        boolean marketplaceConnected = NativeInterface.WasMarketplaceConnected();

        // Not connected yet, so restore previous purchases
        if (!marketplaceConnected) {
            // The restore runs only when the native side reports no earlier marketplace
            // connection, so calls made after connecting do nothing.
            mBillingService.restoreTransactions();
        }
    }

    @Override
    public void setActivity(Activity activity, UpdateReceiver updateReceiver) {
        mActivity = activity;
        mBillingService = new BillingService();
        mBillingService.setContext(mActivity);
        mHandler = new Handler();
        mCatanPurchaseObserver = new CatanPurchaseObserver(mActivity, updateReceiver, mHandler);
        // The observer is registered on setup and again in onStartActivity, and it is removed only
        // in onStopActivity.
        ResponseHandler.register(mCatanPurchaseObserver);

        // An unsupported result only shows the cannot-connect dialog, and setup still completes.
        if (!mBillingService.checkBillingSupported()) {
            mActivity.showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
    }

    @Override
    public void onStartActivity() {
        ResponseHandler.register(mCatanPurchaseObserver);
    }

    @Override
    public void onStopActivity() {
        ResponseHandler.unregister(mCatanPurchaseObserver);
    }

    @Override
    public void onDestroyActivity() {
        mBillingService.unbind();
    }
}
