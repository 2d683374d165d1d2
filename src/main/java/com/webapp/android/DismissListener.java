/*
 * Removes its dialog from WebAppActivity.showingDialogs on dismissal, pairing with the add made
 * when the dialog was shown.
 */
package com.webapp.android;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {
	private final AlertDialog alert;

	DismissListener(AlertDialog alert) {
		this.alert = alert;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		WebAppActivity.showingDialogs.remove(this.alert);
	}
	
}
