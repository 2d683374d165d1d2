package com.fenvonia.sfg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.UnpaidBillingService;
import com.webapp.android.Billing;
import com.webapp.android.Camera;
import com.webapp.android.LocationService;
import com.webapp.android.WebAppActivity;
import com.webapp.android.WebViewDialog;

import homeserver.HomeServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Plays the host's and the device's part: the home server, the store's billing, the launch. */
public final class AppHost {
	public static final UnpaidBillingService billing = new UnpaidBillingService();

	private AppHost() {
	}

	/** Forgets what the app's classes kept statically from an earlier launch in this JVM. */
	public static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] { WebAppActivity.class, WebViewDialog.class, Billing.class, LocationService.class, Camera.class }) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
				f.setAccessible(true);
				Object value = f.get(null);
				if (value instanceof Collection) ((Collection<?>) value).clear();
				else if (value instanceof Map) ((Map<?, ?>) value).clear();
				else if (f.getType() == boolean.class) f.set(null, false);
				else if (!f.getType().isPrimitive()) f.set(null, null);
			}
		}
	}

	public static HomeServer startServer(Application app) throws Exception {
		return HomeServer.start(app.getString(R.string.home_url));
	}

	/** Starts MainActivity from the launcher intent as Android does, with billing bound. */
	public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Targeting 19, the app holds what its manifest asks for from install on.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		Intent launcher = intent != null ? intent : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	public static ShadowWebView webView(MainActivity activity) {
		WebView view = activity.getWebDialog().getWebView();
		return shadowOf(view);
	}

	/** The page's side of `mobileApp`: what the page would read from getJavascriptQueue(). */
	public static WebAppActivity.WebViewDialogControls mobileApp(MainActivity activity) {
		return (WebAppActivity.WebViewDialogControls) webView(activity).getJavascriptInterface("mobileApp");
	}

	/** Records the URL and body of each POST that the web view is asked to load. */
	public static List<String[]> recordPosts(WebView view) {
		final List<String[]> posts = new ArrayList<String[]>();
		final Object provider = ReflectionHelpers.getField(view, "mProvider");
		ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(provider.getClass().getClassLoader(),
				provider.getClass().getInterfaces(), (proxy, method, args) -> {
					if (method.getName().equals("postUrl")) posts.add(new String[] { (String) args[0], new String((byte[]) args[1], StandardCharsets.UTF_8) });
					return method.invoke(provider, args);
				}));
		return posts;
	}

	/** Runs the main looper until the condition holds or ten seconds pass. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		return false;
	}
}
