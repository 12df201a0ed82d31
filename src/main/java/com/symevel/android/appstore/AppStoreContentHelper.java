/*
 * Supplies the content for a fixed catalogue of five store items, where position n picks entry n
 * of each parallel array of title keys, description keys, icon resources and preview resources.
 * Titles, descriptions and state labels are localized strings fetched from NativeInterface by text
 * key. Position 0 is always reported installed, and the last position is the one purchasable item,
 * whose state depends on the sea add-on. Every other position is a tileset whose state comes from
 * whether tileset position-1 is selected. It also holds one StoreConnector, created on first
 * request and shared by every caller.
 */
package com.symevel.android.appstore;

import com.symevel.android.appstore.all.AppStoreFactory;
import com.symevel.android.catan.CatanMain;
import com.symevel.android.catan.R;

import opengl.scenes.NativeInterface;

public class AppStoreContentHelper {

    /**
     * The arrays are parallel, so index i in each one describes the same item; they must keep the
     * same length and order, and COUNT_APP_ITEMS is taken from this one.
     */
    private static final int[] TITLE_LOCALE_KEYS = new int[] {
            CatanMain.TEXT_INAPPSTORE_PRODUCT_CATAN2LITE_TITLE,
            CatanMain.TEXT_INAPPSTORE_PRODUCT_TILES_KOSMOS_TITLE,
            CatanMain.TEXT_INAPPSTORE_PRODUCT_TILES_MAYFAIR_TITLE,
            CatanMain.TEXT_INAPPSTORE_PRODUCT_TILES_RETRO_TITLE,
            CatanMain.TEXT_INAPPSTORE_PRODUCT_CATAN2_TITLE
    };
    
    private static final int[] DESCRIPTION_LOCALE_KEYS = new int[] {
            CatanMain.TEXT_INAPPSTORE_PRODUCT_CATAN2LITE_DESCRIPTION,
            CatanMain.TEXT_INAPPSTORE_PRODUCT_TILES_KOSMOS_DESCRIPTION,
            CatanMain.TEXT_INAPPSTORE_PRODUCT_TILES_MAYFAIR_DESCRIPTION,
            CatanMain.TEXT_INAPPSTORE_PRODUCT_TILES_RETRO_DESCRIPTION,
            CatanMain.TEXT_INAPPSTORE_PRODUCT_CATAN2_DESCRIPTION
    };
    
    public static final int[] ICON_RES_KEYS = new int[] { 
            R.drawable.icon_dlc_seafarers_lite, 
            R.drawable.icon_dlc_kosmos, 
            R.drawable.icon_dlc_mayfair,
            R.drawable.icon_dlc_classic, 
            R.drawable.icon_dlc_seafarers 
    };
    
    /**
     * Position 0 has no preview, hence -1; updateView in AppStoreDetailActivity skips position 0,
     * so this entry is never decoded.
     */
    public static final int[] PREVIEW_RES_KEYS = new int[] { 
        -1, 
        R.drawable.thumb_kosmos, 
        R.drawable.thumb_mayfair ,
        R.drawable.thumb_standard,
        R.drawable.thumb_seafarers
    };
    
    private static StoreConnector mStoreConnector = null;
    
    public static final int COUNT_APP_ITEMS = TITLE_LOCALE_KEYS.length;
    
    /**
     * itemPosition must lie in 0..COUNT_APP_ITEMS-1, otherwise the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getTitleForItem(int itemPosition) {
        return NativeInterface.GetTextForKey(TITLE_LOCALE_KEYS[itemPosition]);
    }
    
    public static String getDescriptionForItem(int itemPosition) {
        return NativeInterface.GetTextForKey(DESCRIPTION_LOCALE_KEYS[itemPosition]);
    }
    
    /**
     * Returns a localized label: installed or install for tilesets, and installed or buy for the
     * purchase item. For example, position 2 checks tileset 1.
     */
    public static String getStateForItem(int itemPosition) {
        boolean isInstalled = false;
        
        if (itemPosition == 0) {
            isInstalled = true;
        } else if (isInstalled == false && isPurchaseItem(itemPosition)) {
            // The purchase item is tied to the sea add-on, so owning it reads as installed and not
            // owning it offers the buy label.
            if (NativeInterface.IsCatanAddOnPurchased(NativeInterface.ADDON_ID_SEA)) {
                isInstalled = true;
            } else {
                return NativeInterface.GetTextForKey(CatanMain.TEXT_INAPPSTORE_PRODUCT_BUY);
            }
        } else {
            // Tileset indices are shifted by one because position 0 is not a tileset.
            isInstalled = NativeInterface.IsTilesetSelected(itemPosition - 1);
        }
        
        return isInstalled ? NativeInterface.GetTextForKey(CatanMain.TEXT_INAPPSTORE_PRODUCT_INSTALLED) 
                : NativeInterface.GetTextForKey(CatanMain.TEXT_INAPPSTORE_PRODUCT_INSTALL);
    }
    
    public static boolean isPurchaseItem(int itemPosition) {
        // With five items, only position 4 matches.
        return itemPosition == COUNT_APP_ITEMS-1;
    }

    public static StoreConnector getStoreConnector() {
        // Lazy creation means the factory runs on the first call only, and later calls reuse the
        // same connector.
        if(mStoreConnector == null) {
            mStoreConnector = new AppStoreFactory().getStoreConnector();
        }
        
        return mStoreConnector;
    }
}
