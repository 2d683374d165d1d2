/*
 * Handles a click on a dialog's close button. It dismisses the dialog first and then runs the
 * optional cancel callback, so it behaves like the negative button.
 */
package com.webapp.android;

import android.app.AlertDialog;
import android.view.View;

class CloseButtonListener implements View.OnClickListener {
	private final AlertDialog alert;
	private final Runnable oncancel;

	CloseButtonListener(final AlertDialog alert, Runnable oncancel) {
		this.alert = alert;
		this.oncancel = oncancel;
	}	
	
	@Override
	public void onClick(View v) {
		alert.dismiss();
		if(this.oncancel != null)
			this.oncancel.run();
	}
}
