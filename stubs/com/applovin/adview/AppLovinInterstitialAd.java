/*
 * Stand-in for the AppLovin ad SDK's interstitial (an ad service, not rebuilt): show puts up a
 * plain placeholder interstitial that the user can close.
 */
package com.applovin.adview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

public final class AppLovinInterstitialAd {
	private AppLovinInterstitialAd() {
	}

	public static void show(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
				Button close = new Button(activity);
				close.setText("Close ad");
				close.setBackgroundColor(Color.DKGRAY);
				close.setTextColor(Color.WHITE);
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setContentView(close);
				dialog.show();
			}
		});
	}
}
