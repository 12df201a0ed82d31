/*
 * Robolectric tests for the add-on store screens: the overview list, detail pages that activate
 * tilesets or buy add-ons, and the billing flow. FakeMarketBillingService is bound in place of the
 * market service. setUp resets the native-interface shadow and the static store connector, starts
 * the game, and trusts a freshly generated RSA public key. The fake market signs its purchase
 * notices with the matching private key. Tests then check what reaches the native side and how
 * buttons and dialogs change.
 */
package com.symevel.android.appstore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.FakeMarketBillingService;
import com.symevel.android.catan.CatanMain;
import com.symevel.android.catan.R;
import com.symevel.android.gameservices.GameServiceUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.GameHost;
import standin.ShadowNativeInterface;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
	/**
	 * SEA is the product whose verified purchase unlocks add-on 1 on the native side.
	 */
	static final String SEA = "com.symevel.catan.dlc.seafarers", BIND = "com.android.vending.billing.MarketBillingService.BIND";
	/**
	 * keys signs the fake market's notices. Trusting other instead makes those signatures fail to
	 * verify.
	 */
	static KeyPair keys = keys(), other = keys();
	Application app;
	ActivityController<CatanMain> main;
	FakeMarketBillingService market;

	static KeyPair keys() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void setUp() {
		ShadowNativeInterface.reset();
		// Clears the static store connector so each test binds to the market afresh.
		ReflectionHelpers.setStaticField(AppStoreContentHelper.class, "mStoreConnector", null);
		main = GameHost.start(1920, 1080);
		app = RuntimeEnvironment.getApplication();
		// Sets the public key that purchase signatures are verified against, and pairs it with the
		// private key handed to the fake market.
		trust(keys);
		market = new FakeMarketBillingService(app, keys.getPrivate());
		// A bind for the market intent, limited to the vending package, now reaches the fake
		// service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Market"), market);
	}

	@After
	public void tearDown() {
		// The key is static, so it is restored here rather than left for later tests.
		GameServiceUtils.mSignatureBase64 = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		main.pause().stop().destroy();
	}

	static void trust(KeyPair pair) {
		GameServiceUtils.mSignatureBase64 = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	static Intent click(AppStoreOverviewListActivity list, int item) {
		ListView rows = list.getListView();
		// The row position also serves as the item id. The click is expected to start an activity,
		// which is then returned.
		rows.performItemClick(rows.getChildAt(item), item, item);
		return shadowOf(list).getNextStartedActivity();
	}

	// the detail page as the overview opens it
	AppStoreDetailActivity open(int item) {
		AppStoreOverviewListActivity list = Robolectric.buildActivity(AppStoreOverviewListActivity.class).setup().get();
		// Runs queued main-looper work so the list has its rows before one is clicked.
		idle();
		AppStoreDetailActivity page = Robolectric.buildActivity(AppStoreDetailActivity.class, click(list, item)).setup().get();
		idle();
		return page;
	}

	static Button button(AppStoreDetailActivity page) {
		return page.findViewById(R.id.button_purchase);
	}

	static String rows(AppStoreOverviewListActivity list, int id) {
		String shown = "";
		for (int i = 0; i < list.getListView().getChildCount(); i++) {
			shown += text(list.getListView().getChildAt(i).findViewById(id)) + ",";
		}
		return shown;
	}

	@Test
	public void overviewListsItemsAndOpensThem() {
		ActivityController<AppStoreOverviewListActivity> overview = Robolectric.buildActivity(AppStoreOverviewListActivity.class).setup();
		idle();
		AppStoreOverviewListActivity list = overview.get();
		assertEquals("text 7,text 9,text 11,text 13,text 15,", rows(list, R.id.text_row_label));
		assertEquals("text 5,text 5,text 4,text 4,text 3,", rows(list, R.id.text_row_state_info));
		// After a pause and resume the list reads these values again. With tileset 2 selected,
		// item 1 drops from 5 to 4 and item 3 rises from 4 to 5. Owning add-on 1 moves item 4 from
		// 3 to 5.
		ShadowNativeInterface.selectedTileset = 2;
		ShadowNativeInterface.purchasedAddOns.add(1);
		overview.pause().resume();
		idle();
		assertEquals("text 5,text 4,text 4,text 5,text 5,", rows(list, R.id.text_row_state_info));
		Intent detail = click(list, 3);
		assertEquals(AppStoreDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(3, detail.getIntExtra(AppStoreOverviewListActivity.FLAG_APP_ITEM, -1));
	}

	@Test
	public void tilesetPageActivatesItsTileset() {
		AppStoreDetailActivity page = open(2);
		assertEquals("text 11", text(page.findViewById(R.id.text_detail_label)));
		assertEquals("text 12", text(page.findViewById(R.id.text_detail_description)));
		Button button = button(page);
		assertEquals("text 4", text(button));
		assertTrue(button.performClick());
		// Item 2 activates tileset 1, matching the overview, where tileset 2 marked item 3.
		assertEquals(1, ShadowNativeInterface.last("ActivateTileset").args[0]);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		assertEquals("text 6", shadowOf(confirm).getMessage().toString());
		assertEquals("text 5", text(button));
		// The button is checked on the new page for item 0, which shows no preview image.
		page = open(0);
		assertFalse(button(page).isEnabled());
		assertEquals(View.GONE, page.findViewById(R.id.image_preview).getVisibility());
	}

	@Test
	public void purchaseUnlocksTheAddOn() throws Exception {
		AppStoreDetailActivity page = open(4);
		Button button = button(page);
		assertEquals("text 3", text(button));
		assertTrue(button.isEnabled());
		assertTrue(button.performClick());
		idle();
		// The click only launched the market's checkout through an intent sender. Nothing is
		// unlocked until the market reports the purchase.
		assertNotNull(shadowOf(page).getLastIntentSenderRequest());
		assertTrue(ShadowNativeInterface.purchasedAddOns.isEmpty());
		// The fake market sends a purchase notice signed with the trusted key and returns its
		// order id.
		String order = market.buy(SEA);
		idle();
		assertEquals("[1, false]", Arrays.toString(ShadowNativeInterface.last("StoreCatanAddOnWasPurchased").args));
		// The order is confirmed after the app has applied the notice.
		assertTrue(market.isConfirmed(order));
		assertFalse(button.isEnabled());
		assertEquals("text 5", text(button));
	}

	@Test
	public void unverifiedOrOtherPurchaseUnlocksNothing() throws Exception {
		Button button = button(open(4));
		// Notices signed by keys now fail verification against other, so this one is neither
		// applied nor confirmed.
		trust(other);
		String forged = market.buy(SEA);
		idle();
		trust(keys);
		// A verified purchase of an unknown product is confirmed but unlocks nothing.
		String otherProduct = market.buy("other");
		idle();
		assertFalse(market.isConfirmed(forged));
		assertTrue(market.isConfirmed(otherProduct));
		assertTrue(ShadowNativeInterface.purchasedAddOns.isEmpty());
		assertTrue(button.isEnabled());
		assertEquals("text 3", text(button));
	}

	@Test
	public void billingSupportRestoresEarlierPurchasesOnce() throws Exception {
		// No store page is open yet when this purchase is made. The checks below show it is
		// applied once a page opens and billing is found supported.
		market.buy(SEA);
		idle();
		Button button = button(open(4));
		assertTrue(ShadowNativeInterface.purchasedAddOns.contains(1));
		assertTrue(ShadowNativeInterface.marketplaceConnected);
		assertFalse(button.isEnabled());
		// A second page does not report the marketplace connection again.
		open(4);
		assertEquals(1, ShadowNativeInterface.callsOf("SetMarketplaceConnected").size());
	}

	@Test
	public void ownedAddOnCannotBeBoughtAgain() {
		ShadowNativeInterface.purchasedAddOns.add(1);
		Button button = button(open(4));
		assertFalse(button.isEnabled());
		assertEquals("text 5", text(button));
	}

	@Test
	public void refusedPurchaseShowsDialog2() {
		// The market refuses the purchase request, so the click shows dialog 2 and never starts a
		// checkout.
		market.setPurchaseResponse(FakeMarketBillingService.RESULT_BILLING_UNAVAILABLE);
		AppStoreDetailActivity page = open(4);
		assertTrue(button(page).performClick());
		assertEquals("text 19", dialogTitle(page, 2));
		assertNull(shadowOf(page).getLastIntentSenderRequest());
	}

	@Test
	public void unreachableMarketShowsDialog1() {
		// Binding fails outright, so dialog 1 shows as soon as the page opens and the button stays
		// disabled.
		shadowOf(app).declareActionUnbindable(BIND);
		AppStoreDetailActivity page = open(4);
		assertEquals("text 17", dialogTitle(page, 1));
		assertFalse(button(page).isEnabled());
	}

	/**
	 * Asserts that id was the last dialog shown, then reads that dialog's title.
	 */
	static String dialogTitle(AppStoreDetailActivity page, int id) {
		assertEquals(Integer.valueOf(id), shadowOf(page).getLastShownDialogId());
		return shadowOf((AlertDialog) shadowOf(page).getDialogById(id)).getTitle().toString();
	}
}
