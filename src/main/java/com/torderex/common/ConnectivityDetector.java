/*
 * Reports whether an active network is connected, using MyClass.isConnected.
 */
package com.torderex.common;

import android.content.Context;

public class ConnectivityDetector {
	public static boolean isConnectingToInternet(Context ctx) {
		return new MyClass().isConnected(ctx);
	}
}
