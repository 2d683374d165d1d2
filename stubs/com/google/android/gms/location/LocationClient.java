/*
 * Stand-in for Play services' LocationClient (Play services is a device service no registry
 * serves). It hands on to android.location.LocationManager: connect reports onConnected,
 * requestLocationUpdates asks the manager for updates at the request's interval and displacement
 * and passes each fix on, disconnect ends them, getLastLocation gives the manager's newest last
 * known fix.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {
	private final LocationManager manager;
	private final ConnectionCallbacks connectionCallbacks;
	private boolean connected = false;
	private android.location.LocationListener updates = null;

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.connectionCallbacks = connectionCallbacks;
	}

	@Override
	public void connect() {
		connected = true;
		connectionCallbacks.onConnected(null);
	}

	@Override
	public void disconnect() {
		connected = false;
		if (updates != null) {
			manager.removeUpdates(updates);
			updates = null;
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean isConnecting() {
		return false;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		updates = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), updates, Looper.getMainLooper());
	}

	public Location getLastLocation() {
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}
}
