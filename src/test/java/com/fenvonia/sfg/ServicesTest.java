/*
 * Robolectric tests of the mobileApp JavaScript controls that reach platform services: in-app
 * billing, ads, the YouTube player, and Facebook login, requests and posts. setUp gives each test
 * a reset AppHost, a running HomeServer and a launched MainActivity, and tearDown stops the
 * server. Results come back as calls queued for the page, which answer() waits for and returns as
 * a JSON array string.
 */
package com.fenvonia.sfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.webapp.android.Billing;
import com.webapp.android.WebAppActivity;
import com.webapp.android.YoutubeDialog;

import homeserver.HomeServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final String home = app.getString(R.string.home_url);
	private MainActivity activity;
	/**
	 * The JavaScript controls of the launched activity, through which each test calls the app the
	 * way the page would.
	 */
	private WebAppActivity.WebViewDialogControls mobileApp;
	private HomeServer server;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		server = AppHost.startServer(app);
		activity = AppHost.launch(null).get();
		mobileApp = AppHost.mobileApp(activity);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls the queue until it reads something other than []. The assignment inside the condition
	 * keeps the last value read, which is then returned.
	 */
	private String answer() throws Exception {
		final String[] answer = { null };
		AppHost.await(() -> !"[]".equals(answer[0] = mobileApp.getJavascriptQueue()));
		return answer[0];
	}

	/**
	 * Builds purchase JSON with an orderId derived from the sku: purchase("vip", "t-vip") gives
	 * productId vip, orderId order-vip and purchaseToken t-vip.
	 */
	private static String purchase(String sku, String token) throws Exception {
		return new JSONObject().put("productId", sku).put("orderId", "order-" + sku).put("purchaseToken", token).toString();
	}

	@Test
	public void purchasesAreUnpaidUnlessOwnedThenVerifiedAndConsumed() throws Exception {
		// The callback URL passes through to the Billing singleton.
		mobileApp.setPurchaseCallback(home + "/mobile_purchase.php");
		assertEquals(home + "/mobile_purchase.php", Billing.getInstance().getPurchaseCallback());
		// With nothing owned, a purchase prompt answers null and the subscription list is empty.
		mobileApp.promptPurchase("gold", "bought");
		assertEquals("[\"bought(null);\"]", answer());
		mobileApp.getSubscriptions("subs");
		assertEquals("[\"subs([]);\"]", answer());

		// Once vip is owned as a subscription, prompting for it answers with that purchase,
		// renamed to product_id and order_id.
		AppHost.billing.addOwnedItem("subs", "vip", purchase("vip", "t-vip"), "sig");
		mobileApp.promptPurchase("vip", "bought");
		// Strips the bought("...") wrapper and unescapes the quotes to read the JSON argument.
		JSONObject reply = new JSONObject(new JSONArray(answer()).getString(0).replaceAll("^bought\\(\"|\"\\);$", "").replace("\\\"", "\""));
		assertEquals("vip", reply.getString("product_id"));
		assertEquals("order-vip", reply.getString("order_id"));
		// After the answer, vip is gone from the owned subscription list.
		assertEquals("[]", AppHost.billing.getPurchases(3, app.getPackageName(), "subs", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").toString());

		// A purchase result that arrives through onActivityResult with the buy request code and
		// RESPONSE_CODE 0 also reaches the page, carrying order-coins.
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase("coins", "t-coins")).putExtra("INAPP_DATA_SIGNATURE", "sig");
		activity.onActivityResult(Billing.BUY_ITEM_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, result);
		assertTrue(answer().contains("order-coins"));
	}

	@Test
	public void subscriptionListsOfUnevenLengthGiveTheKeysTheyHave() throws Exception {
		// A plain Billing wired directly to a stub service whose lists differ in length: two
		// items, two data entries, one signature.
		Billing billing = new Billing(app);
		billing.onServiceConnected(null, new IInAppBillingService.Stub() {
			public Bundle getPurchases(int v, String p, String type, String token) {
				Bundle owned = new Bundle();
				owned.putInt("RESPONSE_CODE", 0);
				owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList("a", "b")));
				owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList("da", "db")));
				owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList("sa")));
				return owned;
			}

			public Bundle getSkuDetails(int v, String p, String t, Bundle s) {
				return null;
			}

			public Bundle getBuyIntent(int v, String p, String s, String t, String d) {
				return null;
			}

			public int consumePurchase(int v, String p, String t) {
				return 0;
			}
		});
		// Entries are paired by index, and a list too short for an index leaves that key out, so
		// item b has no signature.
		assertEquals("[{\"item\":\"a\",\"data\":\"da\",\"signature\":\"sa\"},{\"item\":\"b\",\"data\":\"db\"}]", billing.getSubscriptions().toString());
	}

	@Test
	public void adFrameShowsAndHidesAndTheInterstitialCloses() throws Exception {
		View ad = activity.getWebDialog().findViewById(R.id.adview);
		mobileApp.setAdVisibility(true);
		// Visibility changes are posted to the main looper, so each one is idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, ad.getVisibility());
		mobileApp.setAdVisibility(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, ad.getVisibility());

		// The interstitial shows as a dialog, and a click on the first child of its content view
		// closes it.
		mobileApp.showAdInterstitial();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog interstitial = ShadowDialog.getLatestDialog();
		assertTrue(interstitial.isShowing());
		((android.view.ViewGroup) interstitial.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertFalse(interstitial.isShowing());
	}

	@Test
	public void youtubePlaysTheRangeOnlyWithAKeyAndTheApp() throws Exception {
		// Before the YouTube package is installed, both canPlayYoutube and playYoutube answer
		// false.
		mobileApp.canPlayYoutube("can");
		assertEquals("[\"can(false);\"]", answer());
		mobileApp.playYoutube("abc", 2, 3, "played");
		assertEquals("[\"played(false);\"]", answer());

		// Registering a package named com.google.android.youtube is enough for canPlayYoutube to
		// answer true.
		PackageInfo youtube = new PackageInfo();
		youtube.packageName = "com.google.android.youtube";
		shadowOf(app.getPackageManager()).installPackage(youtube);
		mobileApp.canPlayYoutube("can");
		assertEquals("[\"can(true);\"]", answer());

		// playYoutube("abc", 2, 3, ...) starts at 2000 ms, give or take 100. It is still playing
		// and in range after 500 ms of looper time, and stopped and out of range after another
		// 1000 ms.
		mobileApp.playYoutube("abc", 2, 3, "played");
		shadowOf(Looper.getMainLooper()).idle();
		YoutubeDialog dialog = (YoutubeDialog) ShadowDialog.getLatestDialog();
		YouTubePlayerSupportFragment.Player player = ReflectionHelpers.getField(dialog, "player");
		assertEquals("abc", player.getVideoId());
		assertEquals(2000, player.getCurrentTimeMillis(), 100);
		assertTrue(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.isPlaying() && dialog.isWithinPlaybackRange());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(player.isPlaying());
		assertFalse(dialog.isWithinPlaybackRange());

		// Backing out of the dialog after playback answers true.
		dialog.onBackPressed();
		assertEquals("[\"played(true);\"]", answer());
	}

	@Test
	public void facebookAsksForALoginAndAnswersEmptyWhenItIsCancelled() throws Exception {
		// With no saved Facebook session, a request prompt starts LoginActivity for a result;
		// cancelling it answers with an empty call.
		mobileApp.promptFBRequests("{\"app_id\":\"123\",\"message\":\"Join\"}", "requested");
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
		shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertEquals("[\"requested();\"]", answer());

		// The share prompt answers false.
		mobileApp.promptFBShare("{\"app_id\":\"123\",\"url\":\"https://example.org\"}", "shared");
		assertEquals("[\"shared(false);\"]", answer());

		WebView view = activity.getWebDialog().getWebView();
		List<String[]> posts = AppHost.recordPosts(view);
		// An intercept URL with a client_id starts a login for a result instead of posting at
		// once. Once that login is cancelled, the redirect is posted with intercept_processed=1.
		AppHost.webView(activity).getWebViewClient().shouldOverrideUrlLoading(view, home + "/mobile_intercept.php?client_id=123&scope=email&redirect_uri=" + android.net.Uri.encode(home + "/next"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent interceptLogin = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(interceptLogin, Activity.RESULT_CANCELED, null);
		assertTrue(AppHost.await(() -> posts.size() == 1));
		assertEquals(home + "/next", posts.get(0)[0]);
		assertTrue(posts.get(0)[1].contains("intercept_processed=1"));
	}

	@Test
	public void facebookRequestsWithASavedSessionOpenTheDialogAndAnswerItsResult() throws Exception {
		// Saves an app id, a token and an expiry one hour (3600000 ms) ahead in the app's shared
		// preferences. This lets the request open a Facebook dialog directly.
		app.getSharedPreferences(app.getPackageName(), 0).edit().putString(WebAppActivity.PREFS_FB_APP_ID, "123").putString(WebAppActivity.PREFS_FB_ACCESS_TOKEN, "token")
				.putLong(WebAppActivity.PREFS_FB_ACCESS_EXPIRES, System.currentTimeMillis() + 3600000).commit();
		mobileApp.promptFBRequests("{\"app_id\":\"123\",\"message\":\"Join\"}", "requested");
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.getClass().getName(), dialog.getClass().getName().startsWith("com.facebook."));
		WebView web = (WebView) findWebView(dialog.getWindow().getDecorView());
		// Sends the dialog's web view to the fbconnect success URL; the to[0] and to[1] params are
		// gathered into a to array in the answer.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success?request=99&to%5B0%5D=5&to%5B1%5D=6");
		assertEquals("[\"requested({\\\"request\\\":\\\"99\\\",\\\"to\\\":[\\\"5\\\",\\\"6\\\"]});\"]", answer());

		// A feed post goes the same way and answers with its post_id.
		mobileApp.promptFBFeedPost("{\"app_id\":\"123\",\"link\":\"https://example.org\"}", "posted");
		shadowOf(Looper.getMainLooper()).idle();
		web = (WebView) findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success?post_id=1_2");
		assertEquals("[\"posted({\\\"post_id\\\":\\\"1_2\\\"});\"]", answer());
	}

	/**
	 * Depth-first search for the first WebView under view, returning null when there is none.
	 */
	private static View findWebView(View view) {
		if (view instanceof WebView) return view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findWebView(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
