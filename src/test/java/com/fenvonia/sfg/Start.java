/*
 * Launches the app against a HomeServer under Robolectric and prints its state for a person
 * running it by hand. It waits until the server's YouTube key is in the config, then prints
 * whether the activity is active and the web dialog is showing, along with the last loaded URL,
 * the mobileApp interface and both config values. Finally it stops the server.
 */
package com.fenvonia.sfg;

import com.webapp.android.WebViewDialog;

import homeserver.HomeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app in its host (not a test): mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		HomeServer server = AppHost.startServer(RuntimeEnvironment.getApplication());
		MainActivity activity = AppHost.launch(null).get();
		WebViewDialog dialog = activity.getWebDialog();
		AppHost.await(() -> MainActivity.getConfig().YoutubeAPIDeveloperKey() != null);
		System.out.println("activity resumed:  " + activity.isActive());
		System.out.println("web dialog shown:  " + dialog.isShowing());
		System.out.println("URL loaded:        " + AppHost.webView(activity).getLastLoadedUrl());
		System.out.println("mobileApp:         " + AppHost.webView(activity).getJavascriptInterface("mobileApp"));
		System.out.println("config from server: GCMSenderId=" + MainActivity.getConfig().GCMSenderId()
				+ " YoutubeAPIDeveloperKey=" + MainActivity.getConfig().YoutubeAPIDeveloperKey());
		server.stop();
	}
}
