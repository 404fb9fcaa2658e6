/*
 * Drives the Google Play store plug-in end to end against the in-memory billing stub and checks,
 * in order, the messages it sends to the Unity object named Store. Each test clears the plug-in's
 * static setup flag, fills the shared catalogue with two products and starts a host activity.
 * Initialization runs from a separate thread, and the store reports itself ready only after the
 * main looper is idled. Purchases go through buy, which follows BuyAsset's intent to the proxy
 * activity, checks that a second purchase starts nothing while one is open, and then hands the
 * store's answer back.
 */
package com.FenriRia.GooglePlay;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.Core.UnityHost;
import com.FenriRia.GooglePlay.Utils.IabHelper;
import com.FenriRia.GooglePlay.Utils.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FenriRia_GooglePlayTest
{
	private Activity m_Activity;

	/** Each test starts as a new process does, with the store not yet set up. */
	@Before
	public void start()
	{
		// The flag is static and so may outlive a test; clearing it lets each test see the store
		// as not yet set up.
		ReflectionHelpers.setStaticField(FenriRia_GooglePlay.class, "m_IsHelperInitialized", false);
		// Putting the same keys again replaces the entries, so repeated runs never grow the
		// catalogue past these two products.
		IabHelper.CATALOGUE.put("gems", new SkuDetails("gems", "Gems", "A bag of gems", "CAD", "$1.99"));
		IabHelper.CATALOGUE.put("coins", new SkuDetails("coins", "Coins", "A pile of coins", "CAD", "$0.99"));
		m_Activity = UnityHost.start();
	}

	/** Unity calls from its own thread; the helper is set up once the UI thread runs. */
	private static void initializeFromUnityThread() throws InterruptedException
	{
		// The thread is joined, so InitializeBudgeStore has returned before the test goes on,
		// while any work it posted to the main looper stays queued until the test idles that
		// looper.
		Thread unity = new Thread(() -> FenriRia_GooglePlay.InitializeBudgeStore("Store", "public-key", true));
		unity.start();
		unity.join();
	}

	@Test
	public void storeIsSetUpOnTheUiThreadAndRestoreFailsBeforeThat() throws InterruptedException
	{
		initializeFromUnityThread();
		assertFalse(FenriRia_GooglePlay.CanMakePurchases());
		// Restore is asked for while the setup is still queued; after idling, RestoreFailed is the
		// only message it has produced.
		FenriRia_GooglePlay.RestorePurchases("gems");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(FenriRia_GooglePlay.CanMakePurchases());
		assertEquals(Arrays.asList("Store.RestoreFailed()"), UnityHost.messages());
	}

	@Test
	public void productInformationReachesUnityAndQueuedSkusAreAnsweredNext() throws InterruptedException
	{
		initializeFromUnityThread();
		shadowOf(Looper.getMainLooper()).idle();
		FenriRia_GooglePlay.GetProductInformation("gems");
		// An unknown SKU has no catalogue entry, so it yields no details and no message, and the
		// coins answer follows straight after gems.
		FenriRia_GooglePlay.GetProductInformation("unknown");
		FenriRia_GooglePlay.GetProductInformation("coins");
		shadowOf(Looper.getMainLooper()).idle();
		// Each known product gives seven messages, from ProductIdStart to ProductStoreCountry, so
		// two products give fourteen; the store country is reported as the currency code, CAD
		// here.
		assertEquals(Arrays.asList("Store.ProductIdStart(gems)", "Store.ProductTitle(Gems)", "Store.ProductDescription(A bag of gems)",
				"Store.ProductCurrency(CAD)", "Store.ProductPrice($1.99)", "Store.ProductIdEnd(gems)", "Store.ProductStoreCountry(CAD)",
				"Store.ProductIdStart(coins)", "Store.ProductTitle(Coins)", "Store.ProductDescription(A pile of coins)",
				"Store.ProductCurrency(CAD)", "Store.ProductPrice($0.99)", "Store.ProductIdEnd(coins)", "Store.ProductStoreCountry(CAD)"),
				UnityHost.messages());
	}

	/** Starts the proxy activity that BuyAsset asked for, and gives the store's answer to it. */
	private Activity buy(String sku, int storeAnswer)
	{
		FenriRia_GooglePlay.BuyAsset(sku);
		Intent proxyIntent = shadowOf(m_Activity).getNextStartedActivity();
		assertEquals(sku, proxyIntent.getStringExtra("product"));
		// Building the proxy through setup() makes it launch the purchase request, which carries
		// the SKU in the billing stub's EXTRA_SKU extra.
		Activity proxy = Robolectric.buildActivity(FenriRia_GooglePlay_ProxyActivity.class, proxyIntent).setup().get();
		ShadowActivity.IntentForResult purchase = shadowOf(proxy).getNextStartedActivityForResult();
		assertEquals(sku, purchase.intent.getStringExtra(IabHelper.EXTRA_SKU));
		// This also takes the purchase intent off the host's record, so the check after the second
		// BuyAsset sees only what that call starts.
		assertEquals(purchase.intent, shadowOf(m_Activity).getNextStartedActivity());
		FenriRia_GooglePlay.BuyAsset("coins");
		assertNull(shadowOf(m_Activity).getNextStartedActivity());
		// The proxy finishes on either answer, cancelled or OK.
		shadowOf(proxy).receiveResult(purchase.intent, storeAnswer, null);
		assertTrue(proxy.isFinishing());
		return proxy;
	}

	@Test
	public void purchaseIsCancelledOrCompletedByTheStoresAnswerAndThenOwned() throws InterruptedException
	{
		initializeFromUnityThread();
		shadowOf(Looper.getMainLooper()).idle();
		// A cancelled answer leaves gems unowned, which is why it can be bought again on the next
		// line; the OK answer adds gems to the stub's owned list.
		buy("gems", Activity.RESULT_CANCELED);
		buy("gems", Activity.RESULT_OK);
		// Gems is now owned, so nothing starts and Unity gets PurchaseCompleteAlreadyOwn, followed
		// as always by PurchaseTransactionOver.
		FenriRia_GooglePlay.BuyAsset("gems");
		assertNull(shadowOf(m_Activity).getNextStartedActivity());
		// The two SKUs are separated by a space; only gems is owned, so RestoreCompleted lists
		// gems followed by a comma.
		FenriRia_GooglePlay.RestorePurchases("gems coins");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Store.PurchaseCancelled(gems)", "Store.PurchaseTransactionOver()",
				"Store.PurchaseCompleted(gems)", "Store.PurchaseTransactionOver()",
				"Store.PurchaseCompleteAlreadyOwn(gems)", "Store.PurchaseTransactionOver()",
				"Store.RestoreCompleted(gems,)"), UnityHost.messages());
	}
}
