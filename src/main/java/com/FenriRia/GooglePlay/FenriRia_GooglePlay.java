/*
 * Connects a Unity game to Google Play in-app billing through IabHelper and reports every result
 * back with UnitySendMessage to one named Unity object. InitializeBudgeStore must run first. It
 * stores the callback name and key, creates the id lists and sets up the helper on the UI thread,
 * and most calls are refused until that asynchronous setup succeeds. Product-information requests
 * are queued and sent in batches by QueryInventory. The shared inventory listener sends each
 * product's details and then starts the next batch. Purchases are started through
 * FenriRia_GooglePlay_ProxyActivity, and m_ProductIdForPurchase holds the single purchase in
 * progress until the purchase listener clears it.
 */
package com.FenriRia.GooglePlay;

import android.content.Intent;
import android.util.Log;

import com.FenriRia.GooglePlay.Utils.IabException;
import com.FenriRia.GooglePlay.Utils.IabHelper;
import com.FenriRia.GooglePlay.Utils.IabResult;
import com.FenriRia.GooglePlay.Utils.Inventory;
import com.FenriRia.GooglePlay.Utils.Purchase;
import com.FenriRia.GooglePlay.Utils.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FenriRia_GooglePlay 
{
	//====================================================
	// Static Helper variables
	//====================================================
	private static String m_Base64EncodedPublicKey;
	/**
	 * Name of the Unity GameObject that receives every UnitySendMessage callback; it is set in
	 * InitializeBudgeStore.
	 */
	private static String m_CallbackObjectName;
	/**
	 * Public so the proxy activity can launch the purchase flow and forward activity results to
	 * this helper.
	 */
	public static IabHelper m_Helper;
	private static boolean m_IsHelperInitialized = false;
	/**
	 * Allows only one inventory query at a time. QueryInventory and RestorePurchases set it, and
	 * the inventory listener clears it when it finishes.
	 */
	private static boolean m_IsRequestingProductInformation = false;
	/**
	 * An empty string means no purchase is in progress. BuyAsset starts a purchase only while this
	 * is empty, and the purchase listener resets it.
	 */
	private static String m_ProductIdForPurchase = "";
	/**
	 * Ids of the batch being queried now; the inventory listener reads them and then clears the
	 * list.
	 */
	private static ArrayList<String> m_ProductRequestIds;
	/**
	 * Ids waiting for the next query, with no duplicates. Both lists are created in
	 * InitializeBudgeStore, which must run before GetProductInformation.
	 */
	private static ArrayList<String> m_PendingProductRequestIds;
	private static boolean m_IsRestoringPurchases = false;
	
	/**
	 * The debug and error helpers below write to the log only while this flag is true.
	 */
	private static boolean m_IsDevMode = false;
	private static String TAG = "FenriRia_GooglePlay";
	
	//====================================================
	// Helper methods
	//====================================================
	private static void DevModeLogDebug(String message)
	{
		if(m_IsDevMode)
		{
			Log.d(TAG, message);
		}
	}
	
	private static void DevModeLogError(String message)
	{
		if(m_IsDevMode)
		{
			Log.e(TAG, message);
		}
	}	
	
	
	//====================================================
	// Public interface methods
	//====================================================
	public static void BuyAsset(final String productId)
	{
		if(m_IsHelperInitialized)
		{
			// While another purchase is pending, a second BuyAsset call does nothing.
			if(m_ProductIdForPurchase.isEmpty())
			{
				// We make sure we don't already have this purchase
				boolean isProductPurchased = IsProductPurchased(productId);
				// An owned product is reported as owned and its transaction is closed without
				// opening the store UI.
				if(isProductPurchased)
				{
					UnityPlayer.UnitySendMessage(m_CallbackObjectName, "PurchaseCompleteAlreadyOwn", productId);
					UnityPlayer.UnitySendMessage(m_CallbackObjectName, "PurchaseTransactionOver", "");
					return;
				}
				else
				{
					// Stored before the runnable is posted, because the runnable reads this field
					// on the UI thread and the purchase listener reports the same id.
					m_ProductIdForPurchase = productId;
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
					{
					    public void run() 
					    {
					    	// The proxy activity reads the "product" extra and launches the
					    	// purchase flow, whose result reaches m_PurchaseFinishedListener.
					    	Intent intent = new Intent(UnityPlayer.currentActivity, FenriRia_GooglePlay_ProxyActivity.class);
					    	intent.putExtra("product", m_ProductIdForPurchase);
					    	UnityPlayer.currentActivity.startActivity(intent);
					    }
					});
				}
			}
		}
		else
		{
			DevModeLogError("Getting Product Information before Store is initialized");
		}
	}
	
	public static boolean CanMakePurchases()
	{
		return m_IsHelperInitialized;
	}
	
	public static void CancelPurchase()
	{
		
	}
	
	public static void GetProductInformation(final String productId)
	{
		// The id is queued even when the store is not ready or a query is running. A later batch
		// picks it up once the listener sees pending ids.
		if(!m_PendingProductRequestIds.contains(productId))
		{
			m_PendingProductRequestIds.add(productId);
		}		
		// our callback will trigger a new QueryInventory once
		// it finishes if there are any more items in our queue
		if(m_IsHelperInitialized && !m_IsRequestingProductInformation)
		{
			QueryInventory();
		}
		else
		{
			DevModeLogError("Getting Product Information before Store is initialized");
		}
	}
	
	private static void InitBilling()
	{
		// The helper is created and set up on the UI thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
		    public void run() 
		    {
		    	// Create the helper, passing it our context and the public key to verify signatures with
				m_Helper = new IabHelper(UnityPlayer.currentActivity, m_Base64EncodedPublicKey);
		
				// Start setup. This is asynchronous and the specified listener
				// will be called once setup completes.
				m_Helper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
				{
					public void onIabSetupFinished(IabResult result) 
					{
						if (!result.isSuccess()) 
						{
							// Oh noes, there was a problem.
							DevModeLogError("Problem setting up In-App Billing: " + result);
						} 
						else
						{
							// If setup fails, this flag stays false, so later calls keep being
							// refused; there is no retry here.
							m_IsHelperInitialized = true;
						}
					}
				});
		    }
		});
	}
	
	/**
	 * Entry point from Unity. It creates new id lists, so calling it again drops any queued ids.
	 */
	public static void InitializeBudgeStore(String callbackObjectName, String base64EncordedPublicKey, boolean isDevMode)
	{	
		m_CallbackObjectName = callbackObjectName;
		m_Base64EncodedPublicKey = base64EncordedPublicKey;
		m_ProductRequestIds = new ArrayList<String>();
		m_PendingProductRequestIds = new ArrayList<String>();
		m_IsDevMode = isDevMode;
		InitBilling();
	}
	
	public static boolean IsProductPurchased(String productId)
	{
		boolean isProductPurchased = false;
		
		try
		{
			// Blocks the calling thread until the owned items are returned.
			Inventory inventory = m_Helper.queryInventory(true, null);
			// On IabException the result stays false, so a failed check counts as not owned.
			isProductPurchased = inventory.getAllOwnedSkus().contains(productId);
		}
		catch (IabException e)
		{
			DevModeLogError("IsProductPurchased (productId == " + productId + ") Failed.");
		}
		
		return isProductPurchased;
	}
	
	//====================================================
	// PRIVATE HELPER METHODS
	//====================================================
	private static void QueryInventory()
	{
		if(!m_IsRequestingProductInformation)
		{
			m_IsRequestingProductInformation = true;
			
			// Moves the pending ids into the current batch and empties the pending list, so ids
			// added while this query runs wait for the next batch.
			m_ProductRequestIds.clear();
			for(String pId : m_PendingProductRequestIds)
			{
				m_ProductRequestIds.add(pId);
			}
			m_PendingProductRequestIds.clear();
			
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
			    public void run() 
			    {
			    	// The shared list is passed by reference, and the listener reads the same
			    	// field.
			    	m_Helper.queryInventoryAsync(true, m_ProductRequestIds, m_QueryInventoryFinishedListener);
			    }
			});
		}
	}
	
	public static void RestorePurchases(final String products)
	{
		// Refused while any query is running, because restore shares the same listener and lists.
		if(m_IsHelperInitialized && !m_IsRestoringPurchases && !m_IsRequestingProductInformation)
		{
			m_IsRestoringPurchases = true;
			// Also sets the query flag, so GetProductInformation waits until the restore finishes.
			m_IsRequestingProductInformation = true;
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
			    public void run() 
			    {			    	
			    	// Products are separated by spaces, e.g. "gold gems" becomes ["gold", "gems"].
			    	String[] tokens = products.split(" ");
			    	ArrayList<String> productNames = new ArrayList<String>(Arrays.asList(tokens));
			    	m_Helper.queryInventoryAsync(true, productNames, m_QueryInventoryFinishedListener);
			    }
			});
		}
		else
		{
			// Unity receives RestoreFailed for any refusal, including when a query is already in
			// progress.
			UnityPlayer.UnitySendMessage(m_CallbackObjectName, "RestoreFailed", "");
			DevModeLogError("Restoring Purchases before Store is initialized");
		}
	}
	
	//====================================================
	// In-App Billing listeners
	//====================================================
	private static IabHelper.QueryInventoryFinishedListener m_QueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() 
	{		
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	    {
	    	// On failure the result is only logged, but the flag below is still cleared and
	    	// pending ids are still processed.
	    	if (result.isFailure()) 
	    	{
	    		DevModeLogError("Error retrieving inventory: " + result);
	        } 
	    	else
	    	{  	    		
	    		// Ids that have no details in the inventory give null, which SendSkuDetailsToUnity
	    		// skips.
	    		for (int i = 0; i < m_ProductRequestIds.size(); i++)
	    		{
	    			SendSkuDetailsToUnity(inventory.getSkuDetails(m_ProductRequestIds.get(i)));
	    		}
	    		m_ProductRequestIds.clear();
	    		
	    		if(m_IsRestoringPurchases)
	    		{
	    			m_IsRestoringPurchases = false;
	    			List<String> purchasedSkus = inventory.getAllOwnedSkus();
	    			String purchases = "";
	    			for(int i = 0; i < purchasedSkus.size(); i++)
	    			{
	    				// Each owned SKU is followed by a comma, e.g. ["a", "b"] becomes "a,b,";
	    				// with no owned items it stays "".
	    				purchases = String.format("%s%s%s", purchases, purchasedSkus.get(i), ",");
	    			}
	    			UnityPlayer.UnitySendMessage(m_CallbackObjectName, "RestoreCompleted", purchases);
	    		}
	    	}
	    	// Cleared after both success and failure, so the next pending batch can start.
	    	m_IsRequestingProductInformation = false;
	    	if(m_PendingProductRequestIds.size() > 0)
	    	{
	    		// Starts the next queued batch, so requests made during this query are not lost.
	    		QueryInventory();
	    	}
	    }
	    
	    private void SendSkuDetailsToUnity(SkuDetails skuDetails)
	    {
	    	if(skuDetails == null)
	    	{
	    		DevModeLogDebug("Attempted SendSkuDetailsToUnity with null skuDetails");
	    	}
	    	else
	    	{
	    		// Each field goes in its own message between ProductIdStart and ProductIdEnd, so
	    		// Unity can group the fields by product.
	    		UnityPlayer.UnitySendMessage(m_CallbackObjectName, "ProductIdStart", skuDetails.getSku());
		    	UnityPlayer.UnitySendMessage(m_CallbackObjectName, "ProductTitle", skuDetails.getTitle()); 
		    	UnityPlayer.UnitySendMessage(m_CallbackObjectName, "ProductDescription", skuDetails.getDescription()); 
		    	UnityPlayer.UnitySendMessage(m_CallbackObjectName, "ProductCurrency", skuDetails.getCurrency()); 
		    	UnityPlayer.UnitySendMessage(m_CallbackObjectName, "ProductPrice", skuDetails.getPrice());
		    	UnityPlayer.UnitySendMessage(m_CallbackObjectName, "ProductIdEnd", skuDetails.getSku());
		    	UnityPlayer.UnitySendMessage(m_CallbackObjectName, "ProductStoreCountry", skuDetails.getCurrency().toString());
	    	}
	    }   
	};
	
	public static IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	    {
	    	// An item that is already owned counts as a completed purchase.
	    	if(result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED || result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_OK)
	    	{
	    		UnityPlayer.UnitySendMessage(m_CallbackObjectName, "PurchaseCompleted", m_ProductIdForPurchase);
	    	}
	    	else if(result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED)
	    	{
	    		UnityPlayer.UnitySendMessage(m_CallbackObjectName, "PurchaseCancelled", m_ProductIdForPurchase);
	    	}
	    	else
	    	{
	    		UnityPlayer.UnitySendMessage(m_CallbackObjectName, "PurchaseFailed", m_ProductIdForPurchase);
	    	}
	    	// Sent after each of the three outcome messages. The purchase slot is then freed so
	    	// BuyAsset can start another purchase.
	    	UnityPlayer.UnitySendMessage(m_CallbackObjectName, "PurchaseTransactionOver", "");
	    	m_ProductIdForPurchase = "";
	    }
	};
}
