/*
 * Connects the game to whichever in-app store the build uses, either the Amazon purchasing SDK or
 * the Google Play billing service, and turns store answers into add-on unlocks and prices on the
 * native side. init must run first: it stores the activity and context, reads the store type, and
 * either registers the Amazon listener or starts binding the Google billing service. For Google,
 * the bind completes asynchronously in the inner connection class, which then calls queryIAPs to
 * push prices and already-owned purchases to NativeInterface. Purchases start in purchase. Google
 * results come back through onGooglePlayStoreActivityResult, while Amazon results go to the
 * registered listener. The static flag purchaseViaNewsPopup carries the popup origin from purchase
 * to the unlock calls and is cleared afterwards.
 */
package com.symevel.android.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.IInAppBillingService;
import com.symevel.android.catan.CatanMain;
import com.symevel.android.catan.R;
import com.symevel.android.gameservices.GameServiceUtils;
import com.symevel.android.tools.IAP.IAPUtil;
import com.symevel.android.tools.IAP.Security;
import com.galletra.androidlib.utils.XUTVarLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import opengl.scenes.NativeInterface;

import org.json.JSONException;
import org.json.JSONObject;

/* Adapter between Amazon and Google IAP API. The store for the current build is taken from GameServiceUtils.getCurrentStoreType
 * and the corresponding API calls are made.
 */
public class PurchasingServiceProxy {

	/**
	 * Log tag passed to XUTVarLogger for every log line written here.
	 */
	public static final String TAG = "PurchasingServiceProxy";
	
	/**
	 * These product ids drive Amazon product-data requests, Google SKU-detail queries and the
	 * mapping to native add-on ids. The unlock mappings also accept the first four with a ".free"
	 * suffix.
	 */
	public static final String IAP_PRODUCT_ID_SEA = "com.symevel.catan.dlc.seafarers";
	public static final String IAP_PRODUCT_ID_CAK = "com.symevel.catan.dlc.citiesandknights";
	public static final String IAP_PRODUCT_ID_SCENARIOPACK_0_ADDON = "com.symevel.catan.dlc.scenariopack_0";
	public static final String IAP_PRODUCT_ID_SCENARIOPACK_1_ADDON = "com.symevel.catan.dlc.scenariopack_1";
	public static final String IAP_PRODUCT_ID_ALLBUNDLE_ADDON = "com.symevel.catan.dlc.allbundle";
	
	/**
	 * Null until the bind finishes in onServiceConnected, and null again after
	 * onServiceDisconnected. purchase checks it, while queryIAPs relies on being called from
	 * onServiceConnected, where it was just set.
	 */
	private IInAppBillingService mGoogleBillingService;
	/**
	 * Also enables the "IAP service connected" toast, and isIAPTestingEnabled exposes it to
	 * callers.
	 */
	private boolean mEnableIAPTesting = false; 		// testing mode: owned purchases are not applied when querying
	private boolean mEnableIAPTestingWithoutCrash = false; // also keeps owned purchases from being applied when querying
	
	/**
	 * Static and shared by all instances. It holds the product id given to purchase, not an id
	 * issued by the store.
	 */
	public static String LastPurchaseRequestId = "";

	/**
	 * Both references stay null until init. The activity is used for UI-thread work, dialogs and
	 * launching the buy intent. The context is used for the package manager, binding and the
	 * package name.
	 */
	private Activity mMainActivity = null;
	private Context mAppContext = null; 
	
	/**
	 * Static and set by purchase. It is forwarded as the popup flag to the native unlock calls,
	 * and cleared by enablePurchase and after every handled Google activity result.
	 */
	static public boolean purchaseViaNewsPopup = false;
	
	/**
	 * Stays Unknown until init. Every store-specific method checks it, so with Unknown those
	 * methods do nothing beyond bookkeeping.
	 */
	private GameServiceUtils.StoreTypes mCurrentStore = GameServiceUtils.StoreTypes.Unknown;
	
	// set up connection to Google Billing service
    GoogleBillingServiceConnection mGoogleBillingServiceConn = null;
    
    
    /**
     * Maps the native store name to a store type without regard to case. For example "GooglePlay"
     * lowercases to "googleplay" and gives GooglePlay. Any other name gives Unknown. Locale.US
     * keeps the lowercasing independent of the device locale.
     */
    private void DetermineStore() {   	
    	String storeName = NativeInterface.GetActiveStoreName();
    	
    	if (storeName.toLowerCase(Locale.US).equals("amazon")) {
    		mCurrentStore = GameServiceUtils.StoreTypes.Amazon;
    	} else if (storeName.toLowerCase(Locale.US).equals("googleplay")) {
    		mCurrentStore = GameServiceUtils.StoreTypes.GooglePlay;
    	} else {
    		mCurrentStore = GameServiceUtils.StoreTypes.Unknown;
    	}
    }
    
    // connect to google play store
    private void connectToGoogleStore() {
    	// Setting the package limits resolution to the store app, so only its billing service can
    	// match the bind intent.
    	Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Queries the service before binding, so a device without the billing service gets a
		// warning instead of a bind that never connects.
		List<ResolveInfo> infoArrayList = mAppContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		// No matching service means billing cannot be bound. A warning is shown on the UI thread,
		// and mGoogleBillingService stays null.
		if (infoArrayList == null || infoArrayList.isEmpty()){
			// The dialog must be built and shown on the UI thread, and this method may be reached
			// from init on another thread.
			mMainActivity.runOnUiThread(new Runnable() {
		        @Override
		        public void run() 
		        {
		        	AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
		        	builder.setMessage(mMainActivity.getResources().getString(R.string.warning_playstore_ood))
		    	           .setCancelable(false)
		    	           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    	               public void onClick(DialogInterface dialog, int id) {
		    	                    dialog.cancel();
		    	               }
		    	           });
		        	builder.create().show();
		        } 
		    });
		} else {
			// A new connection object is made on each call. Binding only happens when no service
			// is connected yet. The connected callback arrives later, and only then does queryIAPs
			// run.
			mGoogleBillingServiceConn = new GoogleBillingServiceConnection();
			if(mGoogleBillingService == null) {
				mAppContext.bindService(serviceIntent, mGoogleBillingServiceConn, Context.BIND_AUTO_CREATE);
			}
		}
    }
    
    /*******************************************************************************
	* consumes all owned purchases so they can be bought again
	******************************************************************************/
	public void consumeAllPurchases () {
    	// Shows a toast, then pages through every owned "inapp" purchase and consumes each one by
    	// its purchase token, with a toast per consumed product.
    	CatanMain.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() 
            {
            	Toast.makeText(CatanMain.mActivity, "Consume all purchases...", Toast.LENGTH_SHORT).show();
            } 
        });
    	
    	String continuation_token = null;
		do {
			try {
				// Billing API version 3. A null continuation token requests the first page.
				Bundle ownedItems = mGoogleBillingService.getPurchases(3, mAppContext.getPackageName(), "inapp", continuation_token);
				if (ownedItems.getInt("RESPONSE_CODE") == 0) {
					ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					// The store returns a null token on the last page, which ends the do-while
					// loop.
					continuation_token = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String purchaseData = purchaseDataList.get(i);
						// Declared final so the UI-thread Runnable below can capture it.
						final String sku = ownedSkus.get(i);
	
						JSONObject json = new JSONObject(purchaseData);
						// Uses the "token" field if present, otherwise "purchaseToken". If neither
						// exists, optString yields an empty string.
						String productToken = json.optString("token", json.optString("purchaseToken"));	
						// Consuming removes ownership in the store, so a later getPurchases no
						// longer reports this product and it can be bought again.
						mGoogleBillingService.consumePurchase(3, mAppContext.getPackageName(), productToken);
						
						CatanMain.mActivity.runOnUiThread(new Runnable() {
				            @Override
				            public void run() 
				            {
				            	Toast.makeText(CatanMain.mActivity, "Product deactivated: " + sku, Toast.LENGTH_SHORT).show();
				            } 
				        });
					}
				}	
			} catch (RemoteException e) {
				// After a caught exception the loop condition reuses the token as last assigned.
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} while (continuation_token != null);
    }
	
	/*******************************************************************************
	* unlocks the add-ons belonging to the given product
	******************************************************************************/
	public void enablePurchase(String productId, boolean viaNewsPopup) {
		
		// Maps a product id, or its ".free" variant, to native add-on ids and records each as
		// purchased. An unrecognised id unlocks nothing, but the popup flag is still cleared.
		if (productId.equals(IAP_PRODUCT_ID_SEA) || 
				productId.equals("com.symevel.catan.dlc.seafarers.free")) {
    		NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_SEA, viaNewsPopup);
    	} else if (productId.equals(IAP_PRODUCT_ID_CAK) ||
    			productId.equals("com.symevel.catan.dlc.citiesandknights.free")){
    		NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_CAK, viaNewsPopup);
    	} else if (productId.equals(IAP_PRODUCT_ID_SCENARIOPACK_0_ADDON) 
    			|| productId.equals("com.symevel.catan.dlc.scenariopack_0.free")){
    		NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_SCENARIO_PACK_0, viaNewsPopup);
    	} else if (productId.equals(IAP_PRODUCT_ID_SCENARIOPACK_1_ADDON) 
    			|| productId.equals("com.symevel.catan.dlc.scenariopack_1.free")){
    		NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_SCENARIO_PACK_1, viaNewsPopup);
    	} else if (productId.equals(IAP_PRODUCT_ID_ALLBUNDLE_ADDON)) {
    		// The bundle records four ids: sea, cities and knights, scenario pack 0 and the bundle
    		// id itself. Scenario pack 1 is not among them.
    		NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_SEA, viaNewsPopup);
    		NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_CAK, viaNewsPopup);
        	NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_SCENARIO_PACK_0, viaNewsPopup);
        	NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_ALLBUNDLE, viaNewsPopup);
    	}
		
		// Clearing the static flag keeps later unlocks from being attributed to the news popup.
		purchaseViaNewsPopup = false;
	}
    
	/**
	 * Amazon only. The SDK call is asynchronous, and its answer goes to the listener registered in
	 * init.
	 */
	public void getUserData()	{
		if (mCurrentStore == GameServiceUtils.StoreTypes.Amazon) {			
			PurchasingService.getUserData();
		}
	}
	
	/**
	 * Must run before any other method, because it sets the activity, context and store type that
	 * the others depend on.
	 */
	public void init(Activity activity, Context context) {
		
		mMainActivity = activity;
		mAppContext = context;
		
		// set the store
		mCurrentStore = GameServiceUtils.getCurrentStoreType();
		XUTVarLogger.dumpToLogCat(TAG, "init PurchasingServiceProxy with store: " + mCurrentStore);
				
		// if on Amazon then required initialization for Amazon InApp Purchasing
		if (mCurrentStore == GameServiceUtils.StoreTypes.Amazon) {
			XUTVarLogger.dumpToLogCat(TAG, "PurchasingService.registerListener...");
			XUTVarLogger.dumpToLogCat(TAG, "SDK mode:"+LicensingService.getAppstoreSDKMode());
			// The listener receives this proxy so it can call back, for example into
			// enablePurchase.
			PurchasingService.registerListener(mAppContext, new AmazonPurchasingListener(this));
		} else if (mCurrentStore == GameServiceUtils.StoreTypes.GooglePlay) {
			connectToGoogleStore();
		}
	}
	
	public boolean isIAPTestingEnabled() { 
		return mEnableIAPTesting;
	}
	
	// unbinds the Google billing service
	public void onDestroy() {
		// mGoogleBillingServiceConn is created before binding, so it is non-null whenever the
		// service reference is set.
		if (mCurrentStore == GameServiceUtils.StoreTypes.GooglePlay) {
			if (mGoogleBillingService != null) {mAppContext.unbindService(mGoogleBillingServiceConn);}
		}
	}
	
	// handles the result of a Google store IAP purchase
    public void onGooglePlayStoreActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only acts when the store is Google Play. RESPONSE_CODE defaults to 0 when the extra is
    	// absent, so only resultCode then decides between success and failure.
    	if (mCurrentStore == GameServiceUtils.StoreTypes.GooglePlay) {
	    	int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	        
	        
	        // Requires both a successful activity result and a billing response of 0. Any other
	        // combination is tracked as a failed purchase.
	        if (resultCode == CatanMain.RESULT_OK && responseCode == 0) {
	        	try {
					JSONObject jo = new JSONObject(purchaseData);
					String productId = jo.getString("productId"); 
						
					// The product id is parsed before this check. Malformed JSON jumps to the
					// catch, so no analytics event is sent, but the flag is still cleared below.
					if (Security.verifyPurchase(GameServiceUtils.mSignatureBase64, purchaseData, dataSignature)) {
				        if (productId.equals(IAP_PRODUCT_ID_SEA) || 
				        		productId.equals("com.symevel.catan.dlc.seafarers.free")) {
				        	NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_SEA, purchaseViaNewsPopup);
				        } else if (productId.equals(IAP_PRODUCT_ID_CAK) ||
				        		productId.equals("com.symevel.catan.dlc.citiesandknights.free")){
				        	NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_CAK, purchaseViaNewsPopup);
				        } else if (productId.equals(IAP_PRODUCT_ID_SCENARIOPACK_0_ADDON) 
				        		|| productId.equals("com.symevel.catan.dlc.scenariopack_0.free")){
				        	NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_SCENARIO_PACK_0, purchaseViaNewsPopup);
				        } else if (productId.equals(IAP_PRODUCT_ID_SCENARIOPACK_1_ADDON) 
				        		|| productId.equals("com.symevel.catan.dlc.scenariopack_1.free")){
				        	NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_SCENARIO_PACK_1, purchaseViaNewsPopup);
				        } else if (productId.equals(IAP_PRODUCT_ID_ALLBUNDLE_ADDON)) {
				        	NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_SEA, purchaseViaNewsPopup);
				        	NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_CAK, purchaseViaNewsPopup);
				        	NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_SCENARIO_PACK_0, purchaseViaNewsPopup);
				        	NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_ALLBUNDLE, purchaseViaNewsPopup);
				        }   
				        // Success is tracked for any verified purchase, even if its product id
				        // matched none of the branches above.
				        NativeInterface.OnGameAnalyticsTrackInAppPurchaseSuccess();
					} else {
						NativeInterface.OnGameAnalyticsTrackInAppPurchaseFailed();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        } else {
	        	NativeInterface.OnGameAnalyticsTrackInAppPurchaseFailed();
	        }
	        
	        // Runs on every handled Google result, whether the purchase succeeded, failed or could
	        // not be parsed.
	        purchaseViaNewsPopup = false;
    	}
    }
	
	// on Amazon, requests product data, user data and purchase updates again
	public void onResume()	{
		// Re-requests product data (including the ".free" ids), user data and purchase updates.
		// Passing false asks the Amazon SDK only for updates since the last request, and each
		// answer arrives at the registered listener.
		if (mCurrentStore == GameServiceUtils.StoreTypes.Amazon) {
			validateSKUs(); // check for new availability
			getUserData();
			PurchasingService.getPurchaseUpdates(false);
		}
	}
	
	/**
	 * Amazon only. Requests product data for the five paid products, and the answer goes to the
	 * registered listener.
	 */
	public void onStart() {
		// on Amazon, request the product data
		if (mCurrentStore == GameServiceUtils.StoreTypes.Amazon) {
			// In this case, we will just retrieve the data for all of our products
			final Set<String> productSkus = new HashSet<String>();
			productSkus.add(IAP_PRODUCT_ID_SEA);
			productSkus.add(IAP_PRODUCT_ID_CAK);
			productSkus.add(IAP_PRODUCT_ID_SCENARIOPACK_0_ADDON);
			productSkus.add(IAP_PRODUCT_ID_SCENARIOPACK_1_ADDON);
			productSkus.add(IAP_PRODUCT_ID_ALLBUNDLE_ADDON);
			
			XUTVarLogger.dumpToLogCat(TAG, "PurchasingService.getProductData...");
			PurchasingService.getProductData(productSkus);
		}
	}
	
	/**
	 * Starts a purchase in the active store. On Amazon the GL renderer is paused before the SDK
	 * purchase screen opens, and the outcome arrives at the listener. On Google nothing happens
	 * while the billing service is not connected.
	 */
	public void purchase(String productId, boolean viaNewsPopup) {

		// Recorded for every purchase attempt, whichever store is active, for the store's answer to read.
		LastPurchaseRequestId = productId;
		purchaseViaNewsPopup = viaNewsPopup;
		
		if (mCurrentStore == GameServiceUtils.StoreTypes.Amazon) {
			CatanMain.getGLRenderer().pause();
			
			PurchasingService.purchase(productId);
		} else if (mCurrentStore == GameServiceUtils.StoreTypes.GooglePlay) {
			Bundle buyIntentBundle;
			try {
				if (mGoogleBillingService != null) {
					// The last argument is an empty developer payload.
					buyIntentBundle = mGoogleBillingService.getBuyIntent(3, mAppContext.getPackageName(), 
							productId, "inapp", "");
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT"); 
					// The response code is read through IAPUtil instead of directly from the
					// bundle.
					int responseCode = IAPUtil.getResponseCodeFromBundle(buyIntentBundle);
					
					// Code 0 means the buy intent is valid, so the store's purchase screen is
					// launched.
					if (responseCode == 0) {
						// The result arrives in onGooglePlayStoreActivityResult, which ignores the
						// request code.
						mMainActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), CatanMain.REQUEST_PURCHASE, new Intent(), 
				        		0, 0, 0);
					} else if (responseCode == 7) {
						// item already owned
						if (hasVerifiedPurchase(productId)) {
							// When the store reports the item as already owned (code 7), the
							// add-on is unlocked only if a signed, verifiable owned purchase of
							// that exact product exists.
							enablePurchase(productId, viaNewsPopup);
						}
					}
				}
			} catch (RemoteException e) {
				// On an exception no purchase screen opens, and purchaseViaNewsPopup keeps its
				// value until the next reset.
				e.printStackTrace();
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			} 
		}
    }

	// checks whether the Google store reports a signed, verifiable purchase of the given product
	private boolean hasVerifiedPurchase(String productId) throws RemoteException {
		// Pages through owned purchases. It returns false on a non-zero response or a missing
		// list, skips entries whose signature fails or whose JSON is malformed, and returns true
		// on the first verified entry whose productId matches. For example, if the second entry of
		// page one is a verified match, it returns true without fetching page two.
		String continuationToken = null;
		do {
			Bundle ownedItems = mGoogleBillingService.getPurchases(3, mAppContext.getPackageName(), "inapp", continuationToken);
			if (ownedItems.getInt("RESPONSE_CODE") != 0) {
				return false;
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			if (purchaseDataList == null || signatureList == null) {
				return false;
			}
			// Bounding by both sizes keeps a shorter signature list from causing an index out of
			// range.
			for (int i = 0; i < purchaseDataList.size() && i < signatureList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				if (!Security.verifyPurchase(GameServiceUtils.mSignatureBase64, purchaseData, signatureList.get(i))) {
					continue;
				}
				try {
					if (productId.equals(new JSONObject(purchaseData).optString("productId"))) {
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} while (continuationToken != null);
		return false;
	}

	/**
	 * Each price starts as "?" and stays "?" if the SKU details lack that product. For example, if
	 * only sea and cities-and-knights come back, both scenario-pack prices and the bundle price
	 * reach InitializeStore as "?".
	 */
	public void queryIAPs() {
		String SEAPRICE = "?";
		String CAKPRICE = "?";
		String SEASCENARIOPRICE_0 = "?";
		String ALLPRICE = "?";
		String SEASCENARIOPRICE_1 = "?";
		
		// determining price of the item(s)
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(IAP_PRODUCT_ID_SEA);
        skuList.add(IAP_PRODUCT_ID_CAK);
        skuList.add(IAP_PRODUCT_ID_SCENARIOPACK_0_ADDON);
        skuList.add(IAP_PRODUCT_ID_ALLBUNDLE_ADDON);
        skuList.add(IAP_PRODUCT_ID_SCENARIOPACK_1_ADDON);
        Bundle querySkus = new Bundle();
        // "ITEM_ID_LIST" is the bundle key under which the billing service expects the queried
        // product ids.
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        
        try {
        	// get the prices (if present for query products)
			Bundle skuDetails = mGoogleBillingService.getSkuDetails(3, mAppContext.getPackageName(), "inapp", querySkus);
			// A non-zero response leaves every price at "?", but owned purchases are still
			// processed below.
			if (skuDetails.getInt("RESPONSE_CODE") == 0) {
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				for (String thisResponse : responseList) {
				    JSONObject object = new JSONObject(thisResponse);
				    String sku = object.getString("productId");
					// The store's price field is used unchanged as the text passed to the native
					// side.
					final String price = object.getString("price");
					if (sku.equals(IAP_PRODUCT_ID_SEA)) {
						SEAPRICE = price;
					} else if (sku.equals(IAP_PRODUCT_ID_CAK)) {
						CAKPRICE = price;
					} else	if (sku.equals(IAP_PRODUCT_ID_SCENARIOPACK_0_ADDON)) {
						SEASCENARIOPRICE_0 = price;
					} else	if (sku.equals(IAP_PRODUCT_ID_SCENARIOPACK_1_ADDON)) {
						SEASCENARIOPRICE_1 = price;
					} else if (sku.equals(IAP_PRODUCT_ID_ALLBUNDLE_ADDON)) {
						ALLPRICE = price;
					}
				}
			}
			
			// determining purchases
			String continuation_token = null;
			// Same paging as in consumeAllPurchases: the loop ends when the store returns no
			// continuation token.
			do {
				Bundle ownedItems = mGoogleBillingService.getPurchases(3, mAppContext.getPackageName(), "inapp", continuation_token);
				if (ownedItems.getInt("RESPONSE_CODE") == 0) {
					ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					continuation_token = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String purchaseData = purchaseDataList.get(i);
						String signature = signatureList.get(i);
						String sk = ownedSkus.get(i);
	
						// Only purchases whose data verifies against the signature unlock
						// anything. These unlocks always pass false for the popup flag.
						if (Security.verifyPurchase(GameServiceUtils.mSignatureBase64, purchaseData, signature)) {
							if (sk.equals(IAP_PRODUCT_ID_SEA) ||
									sk.equals("com.symevel.catan.dlc.seafarers.free")) {
								// If either testing flag is set, owned purchases are listed but no
								// add-on is unlocked.
								if (mEnableIAPTesting == false && mEnableIAPTestingWithoutCrash == false) {
									NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_SEA, false);
								}
							} else if (sk.equals(IAP_PRODUCT_ID_CAK) ||
									sk.equals("com.symevel.catan.dlc.citiesandknights.free")){
								if (mEnableIAPTesting == false && mEnableIAPTestingWithoutCrash == false) {
									NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_CAK, false);
								}
							} else if (sk.equals(IAP_PRODUCT_ID_SCENARIOPACK_0_ADDON) 
									|| sk.equals("com.symevel.catan.dlc.scenariopack_0.free")){
								if (mEnableIAPTesting == false && mEnableIAPTestingWithoutCrash == false) {
									NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_SCENARIO_PACK_0, false);
								}
							} else	if (sk.equals(IAP_PRODUCT_ID_SCENARIOPACK_1_ADDON) 
									|| sk.equals("com.symevel.catan.dlc.scenariopack_1.free")){
								if (mEnableIAPTesting == false && mEnableIAPTestingWithoutCrash == false) {
									NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_SCENARIO_PACK_1, false);
								}
							} else if (sk.equals(IAP_PRODUCT_ID_ALLBUNDLE_ADDON)) {
								if (mEnableIAPTesting == false && mEnableIAPTestingWithoutCrash == false) {
									NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_SEA, false);
									NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_CAK, false);
									NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_SCENARIO_PACK_0, false);
									NativeInterface.StoreCatanAddOnWasPurchased(NativeInterface.ADDON_ID_ALLBUNDLE, false);
								}
							}
						}
					}
				}	
			} while (continuation_token != null);
			
			// Reached only if no RemoteException or JSONException was thrown above. The native
			// argument order is sea, cities and knights, scenario pack 0, bundle, scenario pack 1,
			// which differs from the order of the query list.
			NativeInterface.InitializeStore(SEAPRICE, CAKPRICE,	SEASCENARIOPRICE_0, ALLPRICE, SEASCENARIOPRICE_1);
			
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
	}
	
	/**
	 * Requests Amazon product data for the five paid ids plus ".free" variants of sea, cities and
	 * knights and scenario pack 0, nine ids in all. The answer goes to the registered listener.
	 */
	public void validateSKUs() {
		final Set<String> productSkus = new HashSet<String>();
		productSkus.add(IAP_PRODUCT_ID_SEA);
		productSkus.add(IAP_PRODUCT_ID_CAK);
		productSkus.add(IAP_PRODUCT_ID_SCENARIOPACK_0_ADDON);
				
		productSkus.add(IAP_PRODUCT_ID_SEA+".free");
		productSkus.add(IAP_PRODUCT_ID_CAK+".free");
		productSkus.add(IAP_PRODUCT_ID_SCENARIOPACK_0_ADDON+".free");
		
		productSkus.add(IAP_PRODUCT_ID_ALLBUNDLE_ADDON);
		productSkus.add(IAP_PRODUCT_ID_SCENARIOPACK_1_ADDON);
		PurchasingService.getProductData(productSkus);
	}
	
	/*******************************************************************************
	* connection to Google Play Store
	******************************************************************************/
	class GoogleBillingServiceConnection implements ServiceConnection {
		  @Override
		  public void onServiceConnected(ComponentName name, IBinder service){
			  // Converts the binder into the billing interface. Every later Google call goes
			  // through this reference.
			  mGoogleBillingService = IInAppBillingService.Stub.asInterface(service);
			  
			  // The toast appears only in testing mode.
			  if (mEnableIAPTesting) {
				  CatanMain.mActivity.runOnUiThread(new Runnable() {
			          @Override
			          public void run() 
			          {
			        	  Toast.makeText(CatanMain.mActivity, "IAP service connected", Toast.LENGTH_SHORT).show();
			          } 
			      });
			  }
			  
			  // Runs on each connection, including reconnects after a disconnect, so prices and
			  // owned add-ons are sent to the native side again.
			  queryIAPs();
		  }
		  
		  @Override
		  public void onServiceDisconnected(ComponentName name) {
		    // After this, purchase does nothing on Google until the service connects again.
		    mGoogleBillingService = null;
		  }
	}
}
