/*
 * Robolectric tests that drive MainActivity and its web dialog through AppHost and check how the
 * app handles pages. They cover config fetched from a HomeServer and kept when a request fails,
 * launch and view intents turned into JavaScript for the page, link routing and the intercept
 * redirect, the offline page on error or timeout, the back key, pull to refresh, and signed device
 * params. Each test starts after AppHost.reset(), and a test that starts a server keeps it in the
 * server field so tearDown can stop it. Output meant for the page is read from the mobileApp
 * JavaScript queue, a JSON array of script strings; the assertions rely on each read leaving the
 * queue empty.
 */
package com.fenvonia.sfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;

import com.webapp.android.AsyncHTTP;
import com.webapp.android.WebAppActivity;
import com.webapp.android.WebViewDialog;

import homeserver.HomeServer;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
	/**
	 * Robolectric's application object; home is its home_url string resource, the base from which
	 * every test builds page URLs.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final String home = app.getString(R.string.home_url);
	/**
	 * Set only by tests that start a HomeServer, so it stays null otherwise; tearDown checks for
	 * that.
	 */
	private HomeServer server;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, ahead of any launch or server start in the test body.
		AppHost.reset();
	}

	@After
	public void tearDown() throws Exception {
		if (server != null) server.stop();
	}

	/**
	 * Returns the scripts pending for the page as a JSON array string; when nothing is pending the
	 * result is "[]".
	 */
	private static String queue(MainActivity activity) {
		return AppHost.mobileApp(activity).getJavascriptQueue();
	}

	@Test
	public void configFromTheServerIsSavedAndRead() throws Exception {
		server = AppHost.startServer(app);
		AppHost.launch(null);
		// GCMSenderId is set only once the server's config answer has been taken in, so the test
		// waits for it before reading the other keys.
		assertTrue(AppHost.await(() -> WebAppActivity.getConfig().GCMSenderId() != null));
		assertEquals("home-server-youtube-key", WebAppActivity.getConfig().YoutubeAPIDeveloperKey());
		// The config is also written to FILE_CONFIG as JSON, holding the sender id the server
		// sent.
		assertEquals("100000000001", new JSONObject(WebAppActivity.getFileContents(app, WebAppActivity.FILE_CONFIG)).getString("GCMSenderId"));
	}

	@Test
	public void configStaysWhenTheServerIsUnreachableOrRefusesTheSignature() throws Exception {
		// Seeds a saved config with a single key before launch, with no server running.
		WebAppActivity.setFileContents(app, WebAppActivity.FILE_CONFIG, "{\"YoutubeAPIDeveloperKey\":\"kept\"}");
		AppHost.launch(null);
		final boolean[] failed = { false };
		// With no server up, the home request must end in onError; a one-slot array lets the
		// anonymous listener set the flag.
		WebAppActivity.homeRequest("config", null, new AsyncHTTP.HttpListener() {
			public void onSuccess(String response) {
			}

			public void onError() {
				failed[0] = true;
			}
		});
		assertTrue(AppHost.await(() -> failed[0]));
		assertEquals("kept", WebAppActivity.getConfig().YoutubeAPIDeveloperKey());

		server = AppHost.startServer(app);
		// addServerParams(null) builds the signed param set. Putting action in afterwards leaves
		// it outside the signature, so the server answers with a bad signature error.
		HashMap<String, String> params = WebAppActivity.addServerParams(null);
		params.put("action", "config");  // added after signing
		final String[] reply = { null };
		WebAppActivity.serverRequest(home + "/ajax/mobile.php", params, new AsyncHTTP.HttpListener() {
			public void onSuccess(String response) {
				reply[0] = response;
			}
		});
		assertTrue(AppHost.await(() -> reply[0] != null));
		assertTrue(reply[0], reply[0].contains("bad signature"));
		// Passing that error reply through processHomeResponse must leave the seeded key as it
		// was.
		WebAppActivity.processHomeResponse(reply[0]);
		assertEquals("kept", WebAppActivity.getConfig().YoutubeAPIDeveloperKey());
	}

	@Test
	public void notificationDataAndViewLinksReachThePage() throws Exception {
		// Acts as a tapped notification: the intent carries the type gcm and a JSON data string.
		Intent tapped = new Intent(app, MainActivity.class).putExtra("LaunchIntentType", "gcm").putExtra("data", "{\"chat\":1}");
		ActivityController<MainActivity> controller = AppHost.launch(tapped);
		// The data reaches the page as a quoted string argument, followed by true. The expected
		// text escapes it once for that string literal and again for the JSON array that holds the
		// script.
		assertEquals("[\"MobileApp.handle_data(\\\"{\\\\\\\"chat\\\\\\\":1}\\\",true);\"]", queue(controller.get()));

		// A VIEW intent for a home URL while the activity is resumed queues handle_url, with the
		// URL quoted as a JSON string.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(home + "/item/7")));
		assertEquals("MobileApp.handle_url(" + JSONObject.quote(home + "/item/7") + ");", new JSONArray(queue(controller.get())).getString(0));

		// While paused, a new VIEW intent queues nothing; the call is held back and shows up only
		// after resume.
		controller.pause();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(home + "/item/8")));
		assertEquals("[]", queue(controller.get()));
		controller.resume();
		assertEquals("MobileApp.handle_url(" + JSONObject.quote(home + "/item/8") + ");", new JSONArray(queue(controller.get())).getString(0));
	}

	@Test
	public void linksStayOnTheHomeHostAndOthersGoToOtherApps() throws Exception {
		MainActivity activity = AppHost.launch(null).get();
		WebView view = activity.getWebDialog().getWebView();
		WebViewClient client = AppHost.webView(activity).getWebViewClient();

		// A home-host URL returns false, so the web view loads it itself and no activity starts.
		assertFalse(client.shouldOverrideUrlLoading(view, home + "/page"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Any other host returns true and is handed out as a VIEW intent carrying the URL.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/x"));
		assertEquals("https://example.org/x", shadowOf(activity).getNextStartedActivity().getDataString());
		// Non-http schemes such as mailto are handed out the same way.
		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@example.org"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void interceptWithoutClientIdPostsTheSignedParamsToTheRedirect() throws Exception {
		MainActivity activity = AppHost.launch(null).get();
		WebView view = activity.getWebDialog().getWebView();
		// Returns the list that POSTs from this web view are recorded into, each one as {url,
		// body}.
		List<String[]> posts = AppHost.recordPosts(view);

		// An intercept URL without a client_id returns true and posts to the decoded redirect_uri
		// instead of loading the intercept page.
		assertTrue(AppHost.webView(activity).getWebViewClient().shouldOverrideUrlLoading(view, home + "/mobile_intercept.php?redirect_uri=" + Uri.encode(home + "/next")));
		AppHost.await(() -> posts.size() > 0);
		assertEquals(home + "/next", posts.get(0)[0]);
		assertTrue(posts.get(0)[1].contains("intercept_processed=0"));
		// The s param must equal generateSignature over the other params, which withoutS recovers
		// from the posted body.
		assertTrue(posts.get(0)[1].contains("s=" + WebAppActivity.generateSignature(withoutS(posts.get(0)[1]))));

		// A redirect off the home host gets none of the params, and a missing one loads nothing.
		assertTrue(AppHost.webView(activity).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/mobile_intercept.php?redirect_uri=" + Uri.encode("https://example.org/next")));
		assertTrue(AppHost.webView(activity).getWebViewClient().shouldOverrideUrlLoading(view, home + "/mobile_intercept.php"));
		// Running the looper lets any queued post happen before the count, so a count of one shows
		// that neither later call posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, posts.size());
	}

	/**
	 * Turns a form body back into the map that was signed. It splits on & and on the first =,
	 * decodes keys and values with + read as a space, and drops s and intercept_processed. For
	 * example, a=1&s=x&b=x+y gives {a=1, b=x y}.
	 */
	private static HashMap<String, String> withoutS(String body) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (!kv[0].equals("s") && !kv[0].equals("intercept_processed")) params.put(Uri.decode(kv[0]), Uri.decode(kv[1].replace("+", " ")));
		}
		return params;
	}

	@Test
	public void aFailedStartUrlOrATimeoutShowsTheOfflinePage() throws Exception {
		MainActivity activity = AppHost.launch(null).get();
		WebView view = activity.getWebDialog().getWebView();
		WebViewClient client = AppHost.webView(activity).getWebViewClient();

		client.onPageStarted(view, home + "/", null);
		// An error on the page that just started swaps in the offline page, with the
		// check_internet and reconnect texts and a link back to the failed URL.
		client.onReceivedError(view, -2, "unreachable", home + "/");
		String page = AppHost.webView(activity).getLastLoadData().data;
		assertTrue(page, page.contains(app.getString(R.string.check_internet)) && page.contains(app.getString(R.string.reconnect)) && page.contains("href=\"" + home + "/\""));
		// A URL holding a quote and angle brackets must come back HTML-escaped inside the href,
		// and no raw <b> may appear.
		client.onPageStarted(view, home + "/?q=\"><b>", null);
		client.onReceivedError(view, -2, "unreachable", home + "/?q=\"><b>");
		page = AppHost.webView(activity).getLastLoadData().data;
		assertTrue(page, page.contains("href=\"" + home + "/?q=&quot;&gt;&lt;b&gt;\"") && !page.contains("<b>"));

		// setPageTimeout stores the value in preferences under PREFS_TIMEOUT, as the next line
		// reads back.
		AppHost.mobileApp(activity).setPageTimeout(5000);
		assertEquals(5000, WebAppActivity.getPreferenceLong(WebViewDialog.PREFS_TIMEOUT, 0));
		// No error is reported for /slow. The loop waits up to eight rounds of one real second
		// plus one second of looper time for the 5000 ms timeout to load the offline page.
		client.onPageStarted(view, home + "/slow", null);
		for (int i = 0; i < 8 && !AppHost.webView(activity).getLastLoadData().data.contains("/slow"); i++) {
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		}
		assertTrue(AppHost.webView(activity).getLastLoadData().data.contains("href=\"" + home + "/slow\""));

		// Queues a call to the named function with a whole number of milliseconds, matched here as
		// took(<digits>);.
		AppHost.mobileApp(activity).getPageLoadTime("took");
		assertTrue(queue(activity).matches("\\[\"took\\(\\d+\\);\"\\]"));
		// A WebViewDialog built afterwards reads the stored timeout into its loadTimeout field.
		assertEquals(5000L, (long) ReflectionHelpers.getField(new WebViewDialog(activity), "loadTimeout"));
	}

	@Test
	public void backKeyAsksThePageAndGoesToTheBackUnlessThePageKeepsIt() throws Exception {
		MainActivity activity = AppHost.launch(null).get();
		WebViewDialog dialog = activity.getWebDialog();

		pressBack(dialog);
		// The first back press loads a script URL that asks the page's MobileApp.onBackPressed,
		// wrapped in try/catch.
		assertEquals("javascript:try{MobileApp.onBackPressed();}catch(e){};", AppHost.webView(activity).getLastLoadedUrl());
		// The page marks the back press as handled, so after a second of looper time the task has
		// not moved to the back.
		AppHost.mobileApp(activity).setBackProcessed(true);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertFalse(shadowOf(activity).isTaskMovedToBack());

		// With no answer from the page this time, the wait ends with the task moved to the back.
		pressBack(dialog);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	/**
	 * Sends a whole press, so the dialog sees both the down and the up of the back key.
	 */
	private static void pressBack(WebViewDialog dialog) {
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void pullToRefreshReloadsThePage() throws Exception {
		MainActivity activity = AppHost.launch(null).get();
		View pull = activity.getWebDialog().getPullToRefreshWebView();
		// Plays the device's web view, which fills its frame and takes the touches given to it.
		WebView web = activity.getWebDialog().getWebView();
		// Wraps the web view's provider in a proxy that forwards every call except
		// getViewDelegate, which returns a second proxy around the real delegate.
		WebViewProvider provider = ReflectionHelpers.getField(web, "mProvider");
		WebViewProvider.ViewDelegate delegate = provider.getViewDelegate();
		ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { WebViewProvider.class },
				(p, m, a) -> !m.getName().equals("getViewDelegate") ? m.invoke(provider, a)
						: Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { WebViewProvider.ViewDelegate.class }, (p2, m2, a2) -> {
							if (m2.getName().equals("onTouchEvent")) return true;
							// setFrame copies its four arguments into View's mLeft, mTop, mRight
							// and mBottom, so the web view has real bounds.
							if (m2.getName().equals("setFrame")) {
								String[] sides = { "mLeft", "mTop", "mRight", "mBottom" };
								for (int i = 0; i < 4; i++) ReflectionHelpers.setField(View.class, web, sides[i], a2[i]);
								return true;
							}
							// onMeasure sets the measured size from the two specs, then falls
							// through so the real delegate still gets the call.
							if (m2.getName().equals("onMeasure")) ReflectionHelpers.callInstanceMethod(View.class, web, "setMeasuredDimension",
									ClassParameter.from(int.class, MeasureSpec.getSize((Integer) a2[0])), ClassParameter.from(int.class, MeasureSpec.getSize((Integer) a2[1])));
							return m2.invoke(delegate, a2);
						})));
		// Forces a new layout of the web view, its parent and the pull view, then measures and
		// lays out the pull view at its current size so the proxy's bounds apply.
		web.forceLayout();
		((View) web.getParent()).forceLayout();
		pull.forceLayout();
		pull.measure(MeasureSpec.makeMeasureSpec(pull.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pull.getHeight(), MeasureSpec.EXACTLY));
		pull.layout(pull.getLeft(), pull.getTop(), pull.getRight(), pull.getBottom());

		// All events carry the same time t: a press at y 0, moves down to y 1000 at x 50, then a
		// release. This must give exactly one reload and leave the refresh indicator off.
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 0, 0));
		for (float y : new float[] { 20, 40, 60, 1000 }) pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1000, 0));
		assertEquals(1, AppHost.webView(activity).getReloadInvocations());
		assertFalse(activity.getWebDialog().getPullToRefreshWebView().isRefreshing());
	}

	@Test
	public void deviceParamsAreSignedAsTheServerChecksAndSetAsCookies() throws Exception {
		server = AppHost.startServer(app);
		MainActivity activity = AppHost.launch(null).get();
		AppHost.mobileApp(activity).getDeviceParams("got");
		String call = new JSONArray(queue(activity)).getString(0);
		// The queued call is got(<json>);, so the substring strips got( and the trailing ); to
		// leave the JSON object.
		JSONObject params = new JSONObject(call.substring("got(".length(), call.length() - 2));
		assertEquals("Android", params.getString("device_name"));

		// Copies every key, s included, into a string map and posts it to mobile.php unchanged.
		HashMap<String, String> posted = new HashMap<String, String>();
		for (java.util.Iterator<String> it = params.keys(); it.hasNext();) {
			String key = it.next();
			posted.put(key, params.getString(key));
		}
		final String[] reply = { null };
		WebAppActivity.serverRequest(home + "/ajax/mobile.php", posted, new AsyncHTTP.HttpListener() {
			public void onSuccess(String response) {
				reply[0] = response;
			}
		});
		assertTrue(AppHost.await(() -> reply[0] != null));
		// An empty object reply means the server accepted the signature the app made.
		assertEquals("{}", reply[0]);

		String cookies = CookieManager.getInstance().getCookie(home);
		// The same params, s among them, are also set as cookies for the home URL.
		assertTrue(cookies, cookies.contains("device_name=Android") && cookies.contains("s=" + params.getString("s")));
	}
}
