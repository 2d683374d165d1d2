/*
 * Negative-button handler that runs the optional cancel callback; unlike the positive handler, it
 * does not call dismiss itself.
 */
package com.webapp.android;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
	private final Runnable oncancel;

	NegativeClickListener(Runnable oncancel) {
		this.oncancel = oncancel;
	}
	
	public void onClick(final DialogInterface dialog, final int which) {
		if(oncancel != null)
			oncancel.run();
	}
}
