/*
 * Shows one store item, chosen by the list position passed in the FLAG_APP_ITEM extra: its icon,
 * title, description, preview, and a button labelled by getStateForItem. For the purchasable item,
 * the activity binds itself to the shared StoreConnector and forwards start, stop and destroy. The
 * connector answers through onBillingSupported and onPurchased, which drive mButtonIsEnabled. For
 * a tileset item, a click activates that tileset, shows a confirmation dialog and refreshes the
 * view.
 */
package com.symevel.android.appstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.symevel.android.catan.CatanMain;
import com.symevel.android.catan.R;
import com.zenveria.appstore_market.MarketAppstore;

import opengl.scenes.NativeInterface;

public class AppStoreDetailActivity extends Activity implements View.OnClickListener, UpdateReceiver {

    private static final String RESTORE_KEY_ACTIVE_BUTTON = "com.symevel.android.catan.RESTORE_KEY_ACTIVE_BUTTON";
    private static final String RESTORE_KEY_DETAIL_ID = "com.symevel.android.catan.RESTORE_KEY_DETAIL_ID";

    private int mDetailId;
    
    /**
     * Enabled state of the purchase button. It starts false, becomes true when billing is
     * supported and the add-on is not owned, turns false after a purchase, and is restored from
     * saved state.
     */
    private boolean mButtonIsEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_page_appstore_detail);

        // The default of -1 makes the ICON_RES_KEYS access below throw, so a caller must always
        // pass a position.
        mDetailId = getIntent().getIntExtra(AppStoreOverviewListActivity.FLAG_APP_ITEM, -1);

        TextView titleText = (TextView) findViewById(R.id.text_overview_title);
        titleText.setText(NativeInterface.GetTextForKey(CatanMain.TEXT_ABOUT_TITLE));

        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), AppStoreContentHelper.ICON_RES_KEYS[mDetailId]);
        ((ImageView) findViewById(R.id.image_icon)).setImageBitmap(iconBitmap);

        ((TextView) findViewById(R.id.text_detail_label)).setText(AppStoreContentHelper
                .getTitleForItem(mDetailId));
        ((TextView) findViewById(R.id.text_detail_description)).setText(AppStoreContentHelper
                .getDescriptionForItem(mDetailId));

        // onCreate runs before onStart, so the connector already holds this activity when
        // onStartActivity is called.
        if (AppStoreContentHelper.isPurchaseItem(mDetailId)) {
            AppStoreContentHelper.getStoreConnector().setActivity(this, this);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // The label is refreshed on every resume, so changes made while the screen was hidden show
        // up.
        updateView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (AppStoreContentHelper.isPurchaseItem(mDetailId)) {
            AppStoreContentHelper.getStoreConnector().onStartActivity();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if (AppStoreContentHelper.isPurchaseItem(mDetailId)) {
            AppStoreContentHelper.getStoreConnector().onStopActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppStoreContentHelper.isPurchaseItem(mDetailId)) {
            AppStoreContentHelper.getStoreConnector().onDestroyActivity();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The button state is saved so a recreated activity does not lose the enabled state the
        // billing callback granted.
        outState.putInt(RESTORE_KEY_DETAIL_ID, mDetailId);
        
        Button button = (Button) findViewById(R.id.button_purchase);
        boolean buttonIsActive = button.isEnabled();
        outState.putBoolean(RESTORE_KEY_ACTIVE_BUTTON, buttonIsActive);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // onRestoreInstanceState runs between onStart and onResume, so the restored flag is
        // applied by the updateView call in onResume.
        if (savedInstanceState != null) {
            int detailId = savedInstanceState.getInt(RESTORE_KEY_DETAIL_ID);
            
            if (AppStoreContentHelper.isPurchaseItem(detailId)) {
                mButtonIsEnabled = savedInstanceState.getBoolean(RESTORE_KEY_ACTIVE_BUTTON);
           }
        }
    }

    @Override
    public void onClick(View v) {
        if (AppStoreContentHelper.isPurchaseItem(mDetailId)) {
            // If the store is unavailable, the click does nothing.
            if(AppStoreContentHelper.getStoreConnector().isStoreAvailable()) {
                AppStoreContentHelper.getStoreConnector().requestPurchase(AppStoreContentHelper.getStoreConnector().getSeafarersInAppProductId());
            }
        } else {
            
            if(!NativeInterface.IsTilesetSelected(mDetailId - 1))
            {
                
            }
            
            // show does not block, so the tileset is activated and the view refreshed straight
            // after the dialog appears.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(null);
            alertBuilder.setMessage(NativeInterface.GetTextForKey(CatanMain.TEXT_INAPPSTORE_PRODUCT_TILES_ACTIVATED));
            alertBuilder.setPositiveButton(NativeInterface.GetTextForKey(CatanMain.TEXT_INAPPSTORE_OK),
                            null);
            alertBuilder.create().show();
           
            // Position 1 maps to tileset 0, and so on.
            NativeInterface.ActivateTileset(mDetailId - 1);
            updateView();
        }

    }
    
    public void updateView() {
        ImageView detailImageView = (ImageView) findViewById(R.id.image_preview);
        Button button = (Button) findViewById(R.id.button_purchase);
        
        button.setText(AppStoreContentHelper.getStateForItem(mDetailId));

        // Position 0 has no preview and no action, so its button stays disabled.
        if (mDetailId != 0) {

            Bitmap previewBitmap = BitmapFactory.decodeResource(getResources(),
                    AppStoreContentHelper.PREVIEW_RES_KEYS[mDetailId]);
            detailImageView.setImageBitmap(previewBitmap);
            detailImageView.setVisibility(View.VISIBLE);

            if (AppStoreContentHelper.isPurchaseItem(mDetailId)) {
                updatePurchaseButton();
            } else {
                button.setEnabled(true);
                button.setOnClickListener(this);
            }
        } else {
            detailImageView.setVisibility(View.GONE);
            button.setEnabled(false);
        }
    }

    /**
     * Earlier purchases are restored once billing is confirmed. Purchase is enabled only when the
     * add-on is not already owned.
     */
    @Override
    public void onBillingSupported() {
        AppStoreContentHelper.getStoreConnector().requestRestoreTransactions();
        if(!NativeInterface.IsCatanAddOnPurchased(NativeInterface.ADDON_ID_SEA)) {
            mButtonIsEnabled = true;
            updatePurchaseButton();
        }
    }

    @Override
    public void onPurchased() {
        // The refreshed label reads installed once NativeInterface reports the add-on as
        // purchased.
        mButtonIsEnabled = false;
        updateView();
    }
    
    /**
     * The listener is attached only when the button is enabled; a disabled button receives no
     * clicks anyway.
     */
    private void updatePurchaseButton() {
        Button button = (Button) findViewById(R.id.button_purchase);
        
        button.setEnabled(mButtonIsEnabled);
        if(mButtonIsEnabled) {
            button.setOnClickListener(this);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Only the two MarketAppstore dialog ids are handled; any other id returns null.
        switch (id) {
        case MarketAppstore.DIALOG_CANNOT_CONNECT_ID:
            dialog = createDialog(NativeInterface.GetTextForKey(CatanMain.TEXT_MARKET_CANNOT_CONNECT_TITLE),
                    NativeInterface.GetTextForKey(CatanMain.TEXT_MARKET_CANNOT_CONNECT_MESSAGE));
            break;
        case MarketAppstore.DIALOG_BILLING_NOT_SUPPORTED_ID:
            dialog = createDialog(NativeInterface.GetTextForKey(CatanMain.TEXT_MARKET_BILLING_NOT_SUPPORTED_TITLE),
                    NativeInterface.GetTextForKey(CatanMain.TEXT_MARKET_BILLING_NOT_SUPPORTED_MESSAGE));
            break;
        }
        return dialog;
    }
    
    /**
     * Builds a warning dialog whose OK button only dismisses it.
     */
    private Dialog createDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setIcon(android.R.drawable.stat_sys_warning)
               .setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
