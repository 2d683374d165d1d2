package com.webapp.android;

import android.content.DialogInterface;

/**
 * Dismisses the dialog, then runs the callback if one was given; outer is not kept.
 */
class PositiveClickListener implements DialogInterface.OnClickListener {
	private final Runnable callback;

	PositiveClickListener(final AlertDialogRunnable outer, Runnable callback) {
		this.callback = callback;
	}
	
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		if(callback != null)
			callback.run();
	}		
}
