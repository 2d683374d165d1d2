/*
 * Robolectric tests of start-up: each test resets AppHost and launches MainActivity, then checks
 * the web dialog, the URL it loaded, the mobileApp JavaScript bridge and billing readiness, or
 * that a page reached in one launch reopens in the next.
 */
package com.fenvonia.sfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.webapp.android.Billing;
import com.webapp.android.WebAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	@Test
	public void launchShowsTheWebDialogWithTheHomeUrlAndBindsBilling() throws Exception {
		MainActivity activity = AppHost.launch(null).get();

		assertTrue(activity.getWebDialog().isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.home_url), AppHost.webView(activity).getLastLoadedUrl());
		assertTrue(AppHost.webView(activity).getJavascriptInterface("mobileApp") instanceof WebAppActivity.WebViewDialogControls);
		// A one-element array lets the lambda set a flag it could not reassign as a local, and the
		// assertion below passes only if onReady runs the callback before it returns.
		final boolean[] ready = { false };
		Billing.getInstance().onReady(() -> ready[0] = true);
		assertTrue("billing service bound", ready[0]);
	}

	@Test
	public void relaunchLoadsTheLastPageSavedForTheSameHomeUrl() throws Exception {
		String home = RuntimeEnvironment.getApplication().getString(R.string.home_url);
		MainActivity first = AppHost.launch(null).get();
		// Calling onPageStarted by hand stands for navigating to home + "/news", which the second
		// launch must then load instead of home_url.
		AppHost.webView(first).getWebViewClient().onPageStarted(first.getWebDialog().getWebView(), home + "/news", null);
		first.finish();
		AppHost.reset();

		MainActivity second = AppHost.launch(null).get();
		assertEquals(home + "/news", AppHost.webView(second).getLastLoadedUrl());
	}
}
