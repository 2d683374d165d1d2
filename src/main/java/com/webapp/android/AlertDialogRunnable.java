/*
 * Keeps the dialog options given at construction and, when run, builds an AlertDialog with a
 * positive button, an optional negative button and an optional close button laid over its content.
 * The dialog is shown only while the activity is not finishing. Once shown, it is added to
 * WebAppActivity.showingDialogs, and a DismissListener removes it again, so that shared list holds
 * the dialogs still on screen.
 */
package com.webapp.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;

class AlertDialogRunnable implements Runnable {
	private final Activity activity;
	private final boolean cancelable;
	private final String title;
	private final String message;
	private final String okayText;
	private final boolean useCloseButton;
	private final boolean isChoice;
	private final String cancelText;
	/**
	 * Runs after the positive button is pressed; may be null.
	 */
	private final Runnable callback;
	/**
	 * Runs on the negative button and also on the close button; may be null.
	 */
	private final Runnable oncancel;

    AlertDialogRunnable(final Activity activity,
    		final boolean cancelable, final String title,
			final String message, final String okayText,
			final boolean useCloseButton,
			final boolean isChoice, final String cancelText,
			final Runnable callback, final Runnable oncancel) {
		this.activity = activity;
		this.cancelable = cancelable;
		this.title = title;
		this.message = message;
		this.okayText = okayText;
		this.useCloseButton = useCloseButton;
		this.isChoice = isChoice;
		this.cancelText = cancelText;
		this.callback = callback;
		this.oncancel = oncancel;
	}
    
	@Override
	public void run() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(this.cancelable);
		builder.setTitle(this.title);
		builder.setMessage(this.message);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton(this.okayText, new PositiveClickListener(this.callback));
		// The close view and its layout are prepared before the dialog is created but attached
		// only after show().
		View clsbtn = null;
		RelativeLayout.LayoutParams clspos = null;
		if(this.useCloseButton) {
			clsbtn = activity.getLayoutInflater().inflate(R.layout.dialog_close, null);
			clspos = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Together with the next rule, this pins the close button to the dialog's top-left
			// corner.
			clspos.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			clspos.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		if(this.isChoice) {
			builder.setNegativeButton(this.cancelText, new NegativeClickListener(this.oncancel));
		}
		final AlertDialog alert = builder.create();
		// Showing a dialog on a finishing activity can fail, so in that case the dialog is built
		// and then dropped.
		if(!activity.isFinishing()) {
			alert.show();
			if(clsbtn != null && clspos != null) {
				// Added after show(), once the dialog's window content exists.
				alert.addContentView(clsbtn,clspos);
				clsbtn.findViewById(android.R.id.closeButton).setOnClickListener(new CloseButtonListener(alert,this.oncancel));
			}
			// Registration follows show() so that only displayed dialogs enter the shared list.
			WebAppActivity.showingDialogs.add(alert);
			alert.setOnDismissListener(new DismissListener(alert));
		}
	}
}
