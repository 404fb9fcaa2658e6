package com.FenriRia.GooglePlay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class FenriRia_GooglePlay_ProxyActivity extends Activity 
{
	
	private String m_Product;

	/**
	 * The request code must match the 10001 used in onCreate for the helper to claim the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Pass on the activity result to the helper for handling
        if (!FenriRia_GooglePlay.m_Helper.handleActivityResult(requestCode, resultCode, data))
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing)
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            Log.d("FenriRia_GooglePlay_ProxyActivity", "onActivityResult handled.");
        }
        
        // Always finish!
        finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
	    super.onCreate(savedInstanceState);

	    Intent intent = this.getIntent();
	    Bundle extras = intent.getExtras();
	    m_Product = extras.getString("product");
	    try
	    {
	    	// The request code 10001 must match the one used in the catch below and the one the
	    	// helper checks in onActivityResult.
	    	FenriRia_GooglePlay.m_Helper.launchPurchaseFlow(this, m_Product, 10001, FenriRia_GooglePlay.m_PurchaseFinishedListener);	
	    }
	    catch(Exception e)
	    {
	    	// A cancelled result (0, Activity.RESULT_CANCELED) is handed over for the same request
	    	// code, and then the proxy closes instead of being left open with no flow running.
	    	FenriRia_GooglePlay.m_Helper.handleActivityResult(10001, 0, null);
	    	finish();
	    }
	}
}
