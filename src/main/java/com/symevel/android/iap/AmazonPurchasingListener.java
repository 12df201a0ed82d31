/*
 * Receives the asynchronous callbacks of the Amazon in-app purchasing service and forwards their
 * results. Product data becomes five price strings passed to native store initialization.
 * Successful or already-owned purchases, and purchase updates, are unlocked through the
 * PurchasingServiceProxy given at construction, and both purchase callbacks then resume the GL
 * renderer whatever the outcome. User data callbacks only record the user id and marketplace in
 * fields. The ALREADY_PURCHASED path reads and clears the static
 * PurchasingServiceProxy.LastPurchaseRequestId, so it depends on that field being set before the
 * response arrives.
 */
package com.symevel.android.iap;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.symevel.android.catan.CatanMain;
import com.galletra.androidlib.utils.XUTVarLogger;

import java.util.Map;
import java.util.Set;

import opengl.scenes.NativeInterface;

public class AmazonPurchasingListener implements PurchasingListener 
{
    private static final String TAG = "AmazonPurchasingListener";
    
    /**
     * Set only by a successful user data response. A failed or unsupported response leaves the
     * earlier values, or null if none has arrived yet.
     */
    private String currentUserId = null;
    private String currentMarketplace = null;
    
    private PurchasingServiceProxy mPurchaseServiceProxy = null;
    
    public AmazonPurchasingListener(PurchasingServiceProxy purchaseServiceProxy)
    {
        this.mPurchaseServiceProxy = purchaseServiceProxy;
    }
                
    @Override
     public void onProductDataResponse(ProductDataResponse response) 
    {
        // Each price starts as "?", so native initialization still gets a value for any SKU
        // missing from the response. All five stay "?" when the request fails or is not supported.
        String seafarersPrice = "?";
        String citiesAndKnightsPrice = "?";
        String scenarioPack0Price = "?";
        String allBundlePrice = "?";
        String scenarioPack1Price = "?";
        
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) 
        {
            case SUCCESSFUL:
                for(final String s : response.getUnavailableSkus()) 
                {
                    XUTVarLogger.dumpToLogCat(TAG, "Unavailable SKU:" + s);
                }

                final Map<String, Product> products = response.getProductData();
                Set<String> skus = products.keySet();
                for(final String key : skus) 
                {
                    Product product = products.get(key);
                    
                    String productPrice = product.getPrice();
                    
                    // SKUs are matched ignoring case against five fixed identifiers. Any other
                    // product is only logged and changes no price.
                    if(key.equalsIgnoreCase("com.symevel.catan.dlc.seafarers"))
                    {
                        seafarersPrice = productPrice;
                    }
                    else if(key.equalsIgnoreCase("com.symevel.catan.dlc.citiesandknights"))
                    {
                        citiesAndKnightsPrice = productPrice;
                    }
                    else if(key.equalsIgnoreCase("com.symevel.catan.dlc.scenariopack_0"))
                    {
                        scenarioPack0Price = productPrice;
                    }
                    else if(key.equalsIgnoreCase("com.symevel.catan.dlc.allbundle"))
                    {
                        allBundlePrice = productPrice;
                    }
                    else if(key.equalsIgnoreCase("com.symevel.catan.dlc.scenariopack_1"))
                    {
                        scenarioPack1Price = productPrice;
                    }
                    
                    // This string is built only for the log line below and does not affect the
                    // prices.
                    String productString = String.format(
                            "Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                            product.getTitle(),
                            product.getProductType(),
                            product.getSku(),
                            product.getPrice(),
                            product.getDescription());
                
                    XUTVarLogger.dumpToLogCat(TAG, productString);
                }
                
                break;
            case FAILED:
                XUTVarLogger.dumpToLogCat(TAG, "ProductDataRequestStatus: FAILED");
                break;
            case NOT_SUPPORTED:
                XUTVarLogger.dumpToLogCat(TAG, "ProductDataRequestStatus: NOT_SUPPORTED");
                break;
        }
        
        // This call runs after every status, so the native store is initialized once per product
        // data response even on failure. The arguments are positional, so reordering them would
        // silently attach prices to the wrong products.
        NativeInterface.InitializeStore(seafarersPrice,
                                        citiesAndKnightsPrice, 
                                        scenarioPack0Price,
                                        allBundlePrice,
                                        scenarioPack1Price);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) 
    {
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        final Receipt receipt = response.getReceipt();
        
        switch (status) 
        {
            case SUCCESSFUL:
                String skuSuccess = response.getReceipt().getSku();
                XUTVarLogger.dumpToLogCat(TAG, "onPurchaseResponse: SUCCESSFUL " + skuSuccess);
                // The receipt is reported to the purchasing service as fulfilled before the SKU is
                // unlocked locally through the proxy.
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                mPurchaseServiceProxy.enablePurchase(skuSuccess, PurchasingServiceProxy.purchaseViaNewsPopup);
                break;
                
            case FAILED:
                XUTVarLogger.dumpToLogCat(TAG, "onPurchaseResponse: FAILED");
                break;
                
            case INVALID_SKU:
                XUTVarLogger.dumpToLogCat(TAG, "onPurchaseResponse: INVALID_SKU");
                break;
            
            // Unlike the SUCCESSFUL case, no receipt is read and nothing is reported as fulfilled.
            // The SKU comes only from the proxy's static field.
            case ALREADY_PURCHASED:
                XUTVarLogger.dumpToLogCat(TAG, "onPurchaseResponse: ALREADY_PURCHASED");
                // Enable the most recently requested item, then clear it
                mPurchaseServiceProxy.enablePurchase(PurchasingServiceProxy.LastPurchaseRequestId, PurchasingServiceProxy.purchaseViaNewsPopup);
                PurchasingServiceProxy.LastPurchaseRequestId = "";
                break;
                
            case NOT_SUPPORTED:
                XUTVarLogger.dumpToLogCat(TAG, "onPurchaseResponse: NOT_SUPPORTED");
                break;
        }
        
        // Rendering resumes after every status, failures included, so the game continues whatever
        // the purchase outcome.
        CatanMain.getGLRenderer().resume();
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) 
    {
        final PurchaseUpdatesResponse.RequestStatus status =  response.getRequestStatus();
        switch (status) 
        {
            case SUCCESSFUL:
                // Every receipt in the response is unlocked with the same news-popup flag as a
                // fresh purchase. SKUs that are already owned are therefore passed to
                // enablePurchase again on each update.
                for (final Receipt receipt : response.getReceipts()) 
                {
                    String purchaseUpdateSku = receipt.getSku();
                    XUTVarLogger.dumpToLogCat(TAG, "onPurchaseUpdatesResponse: SUCCESSFUL " + purchaseUpdateSku);
                    mPurchaseServiceProxy.enablePurchase(purchaseUpdateSku, PurchasingServiceProxy.purchaseViaNewsPopup);
                }
                break;

            case FAILED:
                XUTVarLogger.dumpToLogCat(TAG, "onPurchaseUpdatesResponse: FAILED ");
                break;
            case NOT_SUPPORTED:
                XUTVarLogger.dumpToLogCat(TAG, "onPurchaseUpdatesResponse: NOT_SUPPORTED ");
                break;
        }
        
        // As in onPurchaseResponse, the renderer resumes after any status, not only after success.
        CatanMain.getGLRenderer().resume();
    }
    
        @Override
    public void onUserDataResponse(UserDataResponse response) 
    {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
            
        // Unlike the two purchase callbacks, this one never resumes the renderer. It only stores
        // or logs the result.
        switch (status) 
        {
            case SUCCESSFUL:
                currentUserId = response.getUserData().getUserId();
                currentMarketplace = response.getUserData().getMarketplace();
                XUTVarLogger.dumpToLogCat(TAG, "onUserDataResponse: SUCCESSFUL " + currentUserId + " " + currentMarketplace);
            break;
                
            case FAILED:
                XUTVarLogger.dumpToLogCat(TAG, "onUserDataResponse: FAILED ");
            break;

            case NOT_SUPPORTED:
                XUTVarLogger.dumpToLogCat(TAG, "onUserDataResponse: NOT_SUPPORTED ");
            break;
        }
    }
}
