/*
 * Stand-in for Play services' LocationListener (Play services is a device service no registry
 * serves).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
