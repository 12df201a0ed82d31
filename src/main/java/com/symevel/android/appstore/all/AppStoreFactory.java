/*
 * Supplies the app's store connector, which is always a fresh MarketAppstore.
 */
package com.symevel.android.appstore.all;

import com.symevel.android.appstore.StoreConnector;
import com.zenveria.appstore_market.MarketAppstore;

public class AppStoreFactory {
    public StoreConnector getStoreConnector() {
        return new MarketAppstore();
    }
}
