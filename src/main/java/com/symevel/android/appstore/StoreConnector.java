/*
 * Contract for the billing backend used by the store screens: lifecycle forwarding from the
 * hosting activity, purchase and restore requests, and the sea add-on product id, with results
 * delivered through UpdateReceiver.
 */
package com.symevel.android.appstore;

import android.app.Activity;

public interface StoreConnector {
    public void onStartActivity();
    public void onStopActivity();
    public void onDestroyActivity();
    public void setActivity(Activity activity, UpdateReceiver updateReceiver);
    public boolean isStoreAvailable();
    public boolean requestPurchase(String productId);
    public void requestRestoreTransactions();
    public String getSeafarersInAppProductId();
}
