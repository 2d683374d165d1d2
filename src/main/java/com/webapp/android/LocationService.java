/*
 * Background service that passes periodic location fixes from Google Play services to the app's
 * registered callbacks. onCreate builds the request and client and stores the instance in the
 * static service field. onStartCommand connects the client when Play services are available,
 * onConnected then requests updates, and onDisconnected reconnects. Each fix arrives in
 * onLocationChanged, which sends latitude and longitude as JSON either to a URL by server request
 * or to a JavaScript function in the WebView, depending on each callback string.
 */
package com.webapp.android;

import android.app.Service;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
	/**
	 * Request code passed with the resolution activity started from onConnectionFailed.
	 */
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * Points at the instance from the most recent onCreate.
	 */
	public static LocationService service = null;

	private final IBinder mBinder = new LocationBinder();
	protected LocationRequest locationRequest = null;
	protected LocationClient locationClient = null;

	public class LocationBinder extends Binder {
		LocationBinder getService() {
			return(this);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		// when service is created we create reusable location client service with interval of updates and start
		service = this;
		locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		locationRequest.setInterval(60 * 60 * 1000); // every hour
		locationRequest.setFastestInterval(5 * 60 * 1000); // at most every 5 minutes
		locationRequest.setSmallestDisplacement(400.0f); // and then only if the distance has changed by 400m
		
		// The service itself is the connection and failure listener, so the client's callbacks
		// land in onConnected, onDisconnected and onConnectionFailed below.
		locationClient = new LocationClient(this, this, this);
		// CookieSyncManager.createInstance is called before CookieManager is used, as older
		// platform versions require.
		CookieSyncManager.createInstance(this);
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// start location client service when start command is sent by WebAppActivity
		if(Build.VERSION.SDK_INT >= 8) {
			try {
				int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
				// onStartCommand can run once per start request, so connect() is skipped while the
				// client is already connected or connecting.
				if(resultCode == ConnectionResult.SUCCESS && !locationClient.isConnected() && !locationClient.isConnecting()) {
					locationClient.connect();
				}
			}
			catch (Exception e) {
				// Any failure is only printed; the service still returns its restart mode.
				e.printStackTrace();
			}
		}
    	return(START_REDELIVER_INTENT); // repeat onStartCommand on restarting if service crashes
	}

	@Override
	public void onDestroy() {
		locationClient.disconnect();
	}
	
	@Override
	public void onConnected(Bundle dataBundle) {
		// connect for updates when connection was established
		locationClient.requestLocationUpdates(locationRequest, this);
	}
	
	@Override
	public void onDisconnected() {
		// reconnect if connection was lost
		locationClient.connect();
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// A resolution dialog is started only when one exists and an activity is available;
		// otherwise the failure is dropped and no updates arrive until the next start command.
		if(connectionResult.hasResolution()) {
	        WebAppActivity a = WebAppActivity.getWebAppActivity();
			if(a != null) {
				try {
					connectionResult.startResolutionForResult(a, CONNECTION_FAILURE_RESOLUTION_REQUEST);
	             }
				catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
	             }
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLocationChanged(Location location) {
		// post location changes to callback
		String message = "Updated Location: " + Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude());

		String[] locationUpdateCallbacks = WebAppActivity.getLocationUpdateCallbacks();

		JSONObject data = new JSONObject();
		try {
			// putOpt fails only for NaN or infinite values, in which case that key is left out,
			// e.g. data becomes {"latitude":51.5,"longitude":-0.1}.
			data.putOpt("latitude", location.getLatitude());
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			data.putOpt("longitude", location.getLongitude());
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		for(int i = 0; i < locationUpdateCallbacks.length; i++) {
			// Null entries in the callback array are skipped.
			if(locationUpdateCallbacks[i] != null) {
				if(locationUpdateCallbacks[i].toLowerCase().startsWith("http://") || locationUpdateCallbacks[i].toLowerCase().startsWith("https://")) {
					HashMap<String,String> params = new HashMap<String,String>();
					HashMap<String,String> loggerProperties = new HashMap<String,String>();
					// The whole JSON text travels as one "location" parameter, and addServerParams
					// then adds the app's common request parameters.
					params.put("location", data.toString());
					params = WebAppActivity.addServerParams(params);
					WebAppActivity.serverRequest(locationUpdateCallbacks[i], params, null, loggerProperties);
				}
				else {
					// With no activity, this update is not delivered to the JavaScript callback.
					WebAppActivity a = WebAppActivity.getWebAppActivity();
					if(a != null) { // report back to WebView
						a.callJavascript(locationUpdateCallbacks[i], data);
					}
				}
			}
		}
	}
}
