package com.DalveLix.NetworkReachability;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayer;

/**
 * Listens for connectivity changes and reports each one to a Unity object as "true" or "false".
 */
public class NetworkReachability implements Runnable
{
	/**
	 * Static and read by the registered receiver, so a later initialize call redirects it to the
	 * new object.
	 */
	static String m_CallbackObjectName;
	static BroadcastReceiver m_Receiver;
	
	public static void InitializeReachabilityWrapper(String callbackObjectName)
	{
		m_CallbackObjectName = callbackObjectName;
		
		NetworkReachability networkReachabilityContainer = new NetworkReachability();
		
		// The receiver is registered from the UI thread.
		UnityPlayer.currentActivity.runOnUiThread(networkReachabilityContainer);
	}
	
	@Override
	public void run()
	{
		BroadcastReceiver brc = new BroadcastReceiver()
		{
			
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// EXTRA_NO_CONNECTIVITY set to true means no network at all, so the network query
				// is skipped.
				boolean connectivityReported = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				boolean hasConnection = false;
				
			    if(connectivityReported)
			    {
			    	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			    	NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			    	
			    	  for (NetworkInfo ni : netInfo)
				        {
				            // One connected network is enough to report a connection.
				            hasConnection |= ni.isConnected();
				        }
			    }
			    boolean hasInternetConnectivity = connectivityReported && hasConnection;
			    UnityPlayer.UnitySendMessage(m_CallbackObjectName, "InternetIsReachableCallback", hasInternetConnectivity ? "true" : "false");
			}
		};
		
		// Each call to InitializeReachabilityWrapper replaces the receiver of the call before. The
		// application context holds it, so no activity is kept alive by it.
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		if (m_Receiver != null)
		{
			context.unregisterReceiver(m_Receiver);
		}
		m_Receiver = brc;
		context.registerReceiver(brc, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
