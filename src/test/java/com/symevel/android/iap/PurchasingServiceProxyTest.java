/*
 * Exercises in-app purchasing for the two stores chosen by the "store" meta-data, seen from the
 * engine's side through the native calls ShadowNativeInterface records: InitializeStore with
 * prices, StoreCatanAddOnWasPurchased with an add-on id and flag, failure analytics and Update
 * frames. For Google Play a FakeBillingService is bound where the billing service would be, and it
 * signs purchases with a fresh RSA key whose public half is placed in
 * GameServiceUtils.mSignatureBase64. For Amazon, ShadowPurchasing records each request the app
 * sends, and the test feeds answers straight to the listener. setUp registers the billing service
 * before any test calls start, and tearDown puts the static key field back so one test's key never
 * reaches the next.
 */
package com.symevel.android.iap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.d;
import com.amazon.device.iap.internal.model.*;
import com.amazon.device.iap.model.*;
import com.android.vending.billing.FakeBillingService;
import com.symevel.android.catan.CatanMain;
import com.symevel.android.gameservices.GameServiceUtils;
import com.symevel.android.tools.IAP.IAPUtil;
import com.symevel.android.tools.IAP.Security;

import java.security.KeyPairGenerator;
import java.security.KeyPair;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.util.ReflectionHelpers;

import opengl.scenes.NativeInterface;
import standin.GameHost;
import standin.ShadowNativeInterface;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi", shadows = PurchasingServiceProxyTest.ShadowPurchasing.class)
public class PurchasingServiceProxyTest {
	/**
	 * Short aliases for the proxy's product ids, used to drive the billing service and to check
	 * requests.
	 */
	static final String SEA = PurchasingServiceProxy.IAP_PRODUCT_ID_SEA, CAK = PurchasingServiceProxy.IAP_PRODUCT_ID_CAK,
			SP1 = PurchasingServiceProxy.IAP_PRODUCT_ID_SCENARIOPACK_1_ADDON, ALL = PurchasingServiceProxy.IAP_PRODUCT_ID_ALLBUNDLE_ADDON;
	// in the order InitializeStore takes their prices
	static final String[] SKUS = {SEA, CAK, PurchasingServiceProxy.IAP_PRODUCT_ID_SCENARIOPACK_0_ADDON, ALL, SP1};
	/**
	 * Typed Object[] so it can be compared directly with the recorded argument array of
	 * InitializeStore.
	 */
	static final Object[] PRICES = {"1,99 €", "2,99 €", "3,99 €", "4,99 €", "5,99 €"};

	// records the requests the app hands the store SDK, which has no store app to send them to here
	@Implements(PurchasingService.class)
	public static class ShadowPurchasing {
		/**
		 * Static like the shadowed methods, so setUp clears it for each test; each entry is the
		 * request as Arrays.toString renders it, such as "[purchase, sku]".
		 */
		static final List<String> sent = new ArrayList<>();

		/**
		 * Returns a fresh RequestId so callers always get an id back.
		 */
		static RequestId send(Object... request) {
			sent.add(Arrays.toString(request));
			return new RequestId();
		}

		@Implementation
		protected static RequestId purchase(String sku) {
			return send("purchase", sku);
		}

		@Implementation
		protected static RequestId getProductData(Set<String> skus) {
			// Copied into a TreeSet so the recorded string lists the SKUs in sorted order,
			// whatever order the caller's set uses.
			return send("productData", new TreeSet<>(skus));
		}

		@Implementation
		protected static RequestId getPurchaseUpdates(boolean reset) {
			return send("updates", reset);
		}

		@Implementation
		protected static void notifyFulfillment(String receiptId, FulfillmentResult result) {
			// Recorded as "[receiptId, result]", for example "[r1, FULFILLED]".
			send(receiptId, result);
		}
	}

	Application app;
	String key;
	FakeBillingService billing;
	ActivityController<CatanMain> host;
	CatanMain main;

	@Before
	public void setUp() throws Exception {
		ShadowNativeInterface.reset();
		ShadowPurchasing.sent.clear();
		app = RuntimeEnvironment.getApplication();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		// A 1024-bit RSA pair; the public key's encoded bytes go in Base64 without line breaks,
		// and the same string is kept in key so tests can restore it after swapping in another
		// one.
		KeyPair kp = g.generateKeyPair();
		GameServiceUtils.mSignatureBase64 = key = Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP);
		billing = new FakeBillingService(app, kp.getPrivate());
		for (int i = 0; i < 5; i++) {
			// Products are added in SKUS order, each with the price at the same index.
			billing.addProduct(SKUS[i], (String) PRICES[i]);
		}
		ComponentName cn = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		ResolveInfo ri = new ResolveInfo();
		ri.serviceInfo = shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
		// Makes the billing BIND intent, limited to the com.android.vending package, resolve to
		// the registered component.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), ri);
		// Any bindService to that component connects to billing.
		shadowOf(app).setComponentNameAndServiceForBindService(cn, billing);
	}

	@After
	public void tearDown() {
		GameServiceUtils.mSignatureBase64 = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	}

	void start(String store) {
		// Written before the activity starts, since the store is chosen from this meta-data.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("store", store);
		main = (host = GameHost.start(1920, 1080)).get();
		// Runs the work start posted to the main looper, such as delivering the billing
		// connection.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the buy screen's answer, delivered to the activity for the request the purchase started
	void answer(int resultCode, Intent data) {
		// Uses the request code of the last buy request, so the result goes to the purchase that
		// launched it.
		shadowOf(main).callOnActivityResult(shadowOf(main).getLastIntentSenderRequest().requestCode, resultCode, data);
	}

	/**
	 * The add-on id (first argument) of every StoreCatanAddOnWasPurchased call, in order.
	 */
	static List<Object> stored() {
		List<Object> ids = new ArrayList<>();
		for (ShadowNativeInterface.Call c : ShadowNativeInterface.callsOf("StoreCatanAddOnWasPurchased")) {
			ids.add(c.args[0]);
		}
		return ids;
	}

	static int failed() {
		return ShadowNativeInterface.callsOf("OnGameAnalyticsTrackInAppPurchaseFailed").size();
	}

	// frames that reach the engine when the GL thread draws one
	static int frames() {
		int n = ShadowNativeInterface.callsOf("Update").size();
		CatanMain.getGLRenderer().onDrawFrame(null);
		return ShadowNativeInterface.callsOf("Update").size() - n;
	}

	List<String> owned() throws Exception {
		// Asks the billing API, version 3, for the owned in-app items, with no continuation token.
		return billing.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	@Test
	public void googlePlayPricesOwnedAndBoughtAddOns() throws Exception {
		// CAK is already owned before start, so start reports its add-on id, 2, at once.
		billing.buy(CAK);
		start("googleplay");
		assertArrayEquals(PRICES, ShadowNativeInterface.last("InitializeStore").args);
		assertEquals(List.of(2), stored());

		NativeInterface.purchaseAddon(NativeInterface.ADDON_ID_SEA, true);
		IntentSenderRequest buy = shadowOf(main).getLastIntentSenderRequest();
		// The purchase starts the billing buy screen through an intent sender.
		assertEquals("com.android.vending.billing.PURCHASE", shadowOf(app).getNextStartedActivity().getAction());
		answer(Activity.RESULT_OK, billing.buy(SEA));
		// The flag passed to purchaseAddon comes back as the second argument.
		assertEquals(true, ShadowNativeInterface.last("StoreCatanAddOnWasPurchased").args[1]);
		NativeInterface.purchaseAddon(NativeInterface.ADDON_ID_ALLBUNDLE, false);
		assertNotSame(buy, shadowOf(main).getLastIntentSenderRequest());
		answer(Activity.RESULT_OK, billing.buy(ALL));
		// 2 from start, 1 from SEA, then the bundle unlocks 1 to 4 but not SP1's 5.
		assertEquals(List.of(2, 1, 1, 2, 3, 4), stored());
		assertEquals(false, ShadowNativeInterface.last("StoreCatanAddOnWasPurchased").args[1]);
		assertEquals(0, failed());

		NativeInterface.consumeAllPurchases();
		// Idling lets the consumption finish before the owned list is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), owned());
		host.pause().stop().destroy();
		// Destroying the activity unbinds its single billing connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void googlePlayUnlocksNothingWithoutAVerifiedPurchase() throws Exception {
		billing.buy(SEA);
		// With this key string no signature verifies, so the owned SEA purchase unlocks nothing
		// and no buy screen opens.
		GameServiceUtils.mSignatureBase64 = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		start("googleplay");
		assertNotNull(ShadowNativeInterface.last("InitializeStore"));
		NativeInterface.purchaseAddon(NativeInterface.ADDON_ID_SEA, false);
		assertNull(shadowOf(main).getLastIntentSenderRequest());
		assertEquals(List.of(), stored());
		GameServiceUtils.mSignatureBase64 = key;
		// Once the key verifies, the already-owned SEA is reported straight away, without a buy
		// screen.
		NativeInterface.purchaseAddon(NativeInterface.ADDON_ID_SEA, true);
		assertEquals(true, ShadowNativeInterface.last("StoreCatanAddOnWasPurchased").args[1]);

		// Clears the record so only the four failing answers below are counted.
		ShadowNativeInterface.reset();
		NativeInterface.purchaseAddon(NativeInterface.ADDON_ID_CAK, false);
		Intent paid = billing.buy(CAK);
		// Four answers, each failing once: a signature over changed data, a cancel, a
		// RESPONSE_CODE of 6, and valid data under a key that doesn't verify.
		answer(Activity.RESULT_OK, new Intent(paid).putExtra("INAPP_DATA_SIGNATURE", billing.sign(paid.getStringExtra("INAPP_PURCHASE_DATA") + " ")));
		answer(Activity.RESULT_CANCELED, paid);
		answer(Activity.RESULT_OK, new Intent(paid).putExtra("RESPONSE_CODE", 6));
		GameServiceUtils.mSignatureBase64 = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		answer(Activity.RESULT_OK, paid);
		assertEquals(4, failed());
		assertEquals(List.of(), stored());
	}

	@Test
	public void billingAnswersAreReadAndVerifiedStrictly() {
		String data = "{\"productId\":\"" + SEA + "\"}", sig = billing.sign(data);
		assertTrue(Security.verifyPurchase(key, data, sig));
		// Any change to the signed data, here one trailing space, fails verification.
		assertFalse(Security.verifyPurchase(key, data + " ", sig));
		assertFalse(Security.verifyPurchase(key, data, "not base64!"));
		assertFalse(Security.verifyPurchase(key, data, null));
		// A key with its first eight characters cut off fails rather than throwing.
		assertFalse(Security.verifyPurchase(key.substring(8), data, sig));
		assertFalse(Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", data, sig));
		Bundle b = new Bundle();
		// A bundle without RESPONSE_CODE gives 0.
		assertEquals(0, IAPUtil.getResponseCodeFromBundle(b));
		b.putLong("RESPONSE_CODE", 7);
		// A long value is accepted and read back as the int 7.
		assertEquals(7, IAPUtil.getResponseCodeFromBundle(b));
	}

	static Receipt receipt(String id, String sku) {
		// An entitled receipt dated now, as the listener needs for an unlock.
		return new ReceiptBuilder().setReceiptId(id).setSku(sku).setProductType(ProductType.ENTITLED).setPurchaseDate(new Date()).build();
	}

	@Test
	public void amazonAnswersStorePricesAndAddOnsAndResumeTheRenderer() {
		start("amazon");
		// Starting with Amazon asks for data on all five SKUs and for purchase updates without a
		// reset.
		assertTrue(ShadowPurchasing.sent.containsAll(List.of("[productData, " + new TreeSet<>(List.of(SKUS)) + "]", "[updates, false]")));
		ShadowPurchasing.sent.clear();
		PurchasingListener l = d.e().a();
		// The listener works on the same proxy object that CatanMain holds in its static field.
		assertSame(ReflectionHelpers.getStaticField(CatanMain.class, "mPurchasingServiceProxy"), ReflectionHelpers.getField(l, "mPurchaseServiceProxy"));
		Map<String, Product> products = new HashMap<>();
		for (int i = 0; i < 5; i++) {
			products.put(SKUS[i], new ProductBuilder().setSku(SKUS[i]).setProductType(ProductType.ENTITLED).setTitle("t").setDescription("d")
					.setSmallIconUrl("u").setPrice((String) PRICES[i]).build());
		}
		l.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
				.setUnavailableSkus(new HashSet<>()).setProductData(products).build());
		// A successful product data answer hands the prices to the engine in SKUS order.
		assertArrayEquals(PRICES, ShadowNativeInterface.last("InitializeStore").args);

		UserData user = new UserDataBuilder().setUserId("u").setMarketplace("m").build();
		NativeInterface.purchaseAddon(NativeInterface.ADDON_ID_SEA, true);
		// Rendering is held while the purchase is open, so the frame makes no Update.
		assertEquals(0, frames());
		l.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL)
				.setUserData(user).setReceipt(receipt("r1", SEA)).build());
		assertEquals(true, ShadowNativeInterface.last("StoreCatanAddOnWasPurchased").args[1]);
		// The purchase request is followed by fulfillment of receipt r1.
		assertEquals(List.of("[purchase, " + SEA + "]", "[r1, FULFILLED]"), ShadowPurchasing.sent);
		assertEquals(1, frames());
		// The updates answer below has to resume even a renderer paused here.
		CatanMain.getGLRenderer().pause();
		l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
				.setUserData(user).setReceipts(List.of(receipt("r2", CAK), receipt("r3", SP1))).build());
		// SEA's 1 from the purchase, then 2 and 5 for the CAK and SP1 receipts.
		assertEquals(List.of(1, 2, 5), stored());
		assertEquals(1, frames());
	}

	@Test
	public void amazonUnsuccessfulPurchaseAnswersResumeTheRenderer() {
		start("amazon");
		ShadowPurchasing.sent.clear();
		// Each of the four non-successful statuses must still let the next frame render.
		for (PurchaseResponse.RequestStatus s : PurchaseResponse.RequestStatus.values()) {
			if (s != PurchaseResponse.RequestStatus.SUCCESSFUL) {
				NativeInterface.purchaseAddon(NativeInterface.ADDON_ID_CAK, false);
				// the SDK sends a receipt only with a successful answer
				d.e().a().onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(s).build());
				assertEquals(1, frames());
			}
		}
		// Exactly one of those statuses unlocks CAK's add-on 2, and none sends a fulfillment.
		assertEquals(List.of(2), stored());
		assertEquals(Collections.nCopies(4, "[purchase, " + CAK + "]"), ShadowPurchasing.sent);
	}

	@Test
	public void anotherStoreContactsNoStore() throws Exception {
		PurchasingListener before = d.e().a();
		start("otherstore");
		for (int id = 1; id <= 5; id++) {
			NativeInterface.purchaseAddon(id, false);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing registers a new listener for a store that is neither Google Play nor Amazon.
		assertSame(before, d.e().a());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertNull(shadowOf(main).getLastIntentSenderRequest());
		// No purchase holds the renderer, and no billing service is bound or buy screen opened.
		assertEquals(1, frames());
		assertEquals(List.of(), stored());
		assertNull(ShadowNativeInterface.last("InitializeStore"));
		assertEquals(List.of(), ShadowPurchasing.sent);
	}
}
