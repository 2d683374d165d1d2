/*
 * Stand-in for the YouTube app's player API (a host program no registry serves): the outcome of
 * asking for the YouTube service.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
	SUCCESS, SERVICE_MISSING;

	public boolean isUserRecoverableError() {
		return this == SERVICE_MISSING;
	}

	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("The YouTube app is missing.").create();
	}
}
