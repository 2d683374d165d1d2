/*
 * Stand-in for Play services' LocationRequest (Play services is a device service no registry
 * serves): the priority, intervals and displacement that LocationClient asks the manager for.
 */
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long interval = 60 * 60 * 1000;
	private float smallestDisplacement = 0;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public int getPriority() {
		return priority;
	}

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	public LocationRequest setFastestInterval(long millis) {
		// The manager is asked at the interval alone.
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		this.smallestDisplacement = meters;
		return this;
	}

	public float getSmallestDisplacement() {
		return smallestDisplacement;
	}
}
