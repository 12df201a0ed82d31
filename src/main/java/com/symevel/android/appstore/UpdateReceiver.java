/*
 * Callbacks from a StoreConnector to the receiver passed to setActivity.
 */
package com.symevel.android.appstore;

public interface UpdateReceiver {
    public void onBillingSupported();
    public void onPurchased();
}
