/*
 * Relays market billing answers to a single static observer. register replaces any earlier
 * observer, and unregister clears it only for that same instance. While no observer is set, each
 * relay does nothing, or returns false for a purchase change.
 */
package com.zenveria.appstore_market;

/**
 * Hands the market's answers from BillingService to the one registered observer.
 */
public class ResponseHandler {
    private static CatanPurchaseObserver sObserver;

    public static void register(CatanPurchaseObserver observer) {
        sObserver = observer;
    }

    public static void unregister(CatanPurchaseObserver observer) {
        // The identity check keeps a stale observer's unregister from dropping a newer
        // registration.
        if (sObserver == observer) {
            sObserver = null;
        }
    }

    public static void billingSupported() {
        if (sObserver != null) {
            sObserver.onBillingSupported();
        }
    }

    /**
     * False when no observer took the change; the order is then left unconfirmed, so the market
     * notifies it again.
     */
    public static boolean purchaseStateChanged(String productId, int purchaseState) {
        if (sObserver == null) {
            return false;
        }
        sObserver.onPurchaseStateChange(productId, purchaseState);
        return true;
    }

    public static void restoreTransactionsFinished() {
        if (sObserver != null) {
            sObserver.onRestoreTransactionsFinished();
        }
    }
}
