/*
 * Keeps two static flags that say whether the active network is Wi‑Fi or mobile. onReceive
 * refreshes them from ConnectivityManager on each broadcast, and other code can read the flags or
 * call updateConnection directly.
 */
package com.torderex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver {
	/**
	 * The flags are static so any class can read the last known state without a receiver
	 * reference. Both stay false until the first update.
	 */
	public static boolean wifiConnected = false;
	public static boolean mobileConnected = false;
	public static NetworkReceiver receiver=null;
	
	public void onReceive(Context context, Intent intent) {
		updateConnection(context);
	}
	
	/**
	 * At most one flag ends up true, and both are false when there is no active network or it is
	 * not connected.
	 */
	public void updateConnection(Context CONTEXT) {
		ConnectivityManager connMgr = (ConnectivityManager) CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		// Each flag follows the active connected network only when it is of that flag's type.
		if (activeInfo != null && activeInfo.isConnected()) {
			wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
			mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		} else {
			wifiConnected = false;
			mobileConnected = false;
		}
	}
}
