/*
 * Setup reports success at once on the caller's thread, the constructor ignores its context and
 * key, and ownership sits in one static list that all instances share. The IabHelper of Google's
 * billing sample instead binds to the Play billing service, reports setup once bound and verifies
 * each purchase's signature with that key.
 */
package com.FenriRia.GooglePlay.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play billing, which is not rebuilt here. The store's catalogue is filled by
 * the host; nothing is owned until the store's purchase screen answers RESULT_OK, and a device
 * without that screen answers unpaid.
 */
public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	public static final String ACTION_PURCHASE = "com.FenriRia.GooglePlay.Utils.PURCHASE";
	public static final String EXTRA_SKU = "sku";

	/** The store's products by SKU, filled by the host. */
	public static final Map<String, SkuDetails> CATALOGUE = new HashMap<String, SkuDetails>();
	private static final List<String> OWNED_SKUS = new ArrayList<String>();

	private String m_PurchaseSku;
	private int m_PurchaseRequestCode;
	private OnIabPurchaseFinishedListener m_PurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey)
	{
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException
	{
		Inventory inventory = new Inventory(OWNED_SKUS);
		if (querySkuDetails && moreSkus != null)
		{
			for (String sku : moreSkus)
			{
				if (CATALOGUE.containsKey(sku))
				{
					inventory.addSkuDetails(CATALOGUE.get(sku));
				}
			}
		}
		return inventory;
	}

	/** Answers on the main looper, as the store's answer comes back after the call returns. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				try
				{
					Inventory inventory = queryInventory(querySkuDetails, moreSkus);
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
				}
				catch (IabException e)
				{
					listener.onQueryInventoryFinished(new IabResult(-1003, e.getMessage()), null);
				}
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		m_PurchaseSku = sku;
		m_PurchaseRequestCode = requestCode;
		m_PurchaseListener = listener;
		activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != m_PurchaseRequestCode || m_PurchaseListener == null)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = m_PurchaseListener;
		m_PurchaseListener = null;
		if (resultCode == Activity.RESULT_OK)
		{
			OWNED_SKUS.add(m_PurchaseSku);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(m_PurchaseSku));
		}
		else
		{
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		}
		return true;
	}
}
