package com.torderex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps connectivity in static flags that other code can read without a Context.
 */
public class NetworkReceiver extends BroadcastReceiver {
	public static boolean wifiConnected = false;
	public static boolean mobileConnected = false;
	public static NetworkReceiver receiver=null;
	
	public void onReceive(Context context, Intent intent) {
		updateConnection(context);
	}
	
	public void updateConnection(Context CONTEXT) {
		ConnectivityManager connMgr = (ConnectivityManager) CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		// Both flags follow any active connected network together, whether it is Wi-Fi or mobile.
		if (activeInfo != null && activeInfo.isConnected()) {
			wifiConnected = true;
			mobileConnected = true;
		} else {
			wifiConnected = false;
			mobileConnected = false;
		}
	}
}
