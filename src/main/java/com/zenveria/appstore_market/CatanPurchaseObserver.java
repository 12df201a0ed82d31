/*
 * Receives billing results and re-posts each onto the handler, so the native store and the
 * UpdateReceiver are updated on the handler's thread rather than the caller's.
 */
package com.zenveria.appstore_market;

import android.app.Activity;
import android.os.Handler;

import com.symevel.android.appstore.UpdateReceiver;

import opengl.scenes.NativeInterface;

/**
 * Turns the market's answers into native and page updates, run on the UI thread by the handler.
 */
public class CatanPurchaseObserver {
    private static final int STATE_PURCHASED = 0;
    /**
     * The product id is read once, when the class loads, from a new MarketAppstore.
     */
    private static final String SEAFARERS_ID = new MarketAppstore().getSeafarersInAppProductId();

    private final UpdateReceiver mUpdateReceiver;
    private final Handler mHandler;

    // The activity is not needed: the handler already runs on its UI thread.
    public CatanPurchaseObserver(Activity activity, UpdateReceiver updateReceiver, Handler handler) {
        mUpdateReceiver = updateReceiver;
        mHandler = handler;
    }

    public void onBillingSupported() {
        mHandler.post(() -> mUpdateReceiver.onBillingSupported());
    }

    // Called only for verified orders; only a purchased seafarers order unlocks anything.
    public void onPurchaseStateChange(String productId, int purchaseState) {
        // Any other state or product is ignored without a callback.
        if (purchaseState == STATE_PURCHASED && SEAFARERS_ID.equals(productId)) {
            // The native store is told first and then the receiver, in one posted task so both
            // happen in the same turn.
            mHandler.post(() -> {
                NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_SEA, false);
                mUpdateReceiver.onPurchased();
            });
        }
    }

    public void onRestoreTransactionsFinished() {
        // Tells the engine the market is reachable once a restore has finished successfully.
        mHandler.post(() -> NativeInterface.SetMarketplaceConnected());
    }
}
