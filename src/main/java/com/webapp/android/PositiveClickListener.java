package com.webapp.android;

import android.content.DialogInterface;

/**
 * Dismisses the dialog, then runs the callback if one was given.
 */
class PositiveClickListener implements DialogInterface.OnClickListener {
	private final Runnable callback;

	PositiveClickListener(Runnable callback) {
		this.callback = callback;
	}
	
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		if(callback != null)
			callback.run();
	}		
}
