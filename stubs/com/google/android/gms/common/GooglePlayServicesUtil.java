/*
 * Stand-in for Play services' GooglePlayServicesUtil (Play services is a device service no
 * registry serves): its location part is the device's LocationManager, so it is there whenever
 * that manager is.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return context.getSystemService(Context.LOCATION_SERVICE) != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
	}
}
