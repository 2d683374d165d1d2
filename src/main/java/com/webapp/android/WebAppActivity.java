/*
 * Hosts a web page inside a native activity and connects it to device features. The page calls the
 * methods of an inner controls object that is exposed as the JavaScript object mobileApp. Each
 * result comes back as a JavaScript call string, which is queued until the page collects it
 * through getJavascriptQueue. Static helpers use the single activity instance as their Context and
 * fall back to a backup context when no instance exists. Server traffic passes through two static
 * FIFO queues that each run one request at a time, and any config object in a home reply is saved
 * to a private file and to the cached Config. Intents that arrive while the activity is paused are
 * kept and processed at the next onResume.
 */
package com.webapp.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.Loader;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.applovin.adview.AppLovinInterstitialAd;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.widget.FacebookDialog;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.webapp.android.AsyncHTTP.HttpListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for the app's main activity. Its static members are app-wide state shared by every
 * caller, so most helpers can reach a Context only after onCreate has run or setBackupContext has
 * been called.
 */
abstract public class WebAppActivity extends SherlockFragmentActivity {
	/**
	 * Holds the config JSON received from the server. Each getter prefers a value in that JSON and
	 * falls back to a string resource; it returns null when the key is absent and the resource is
	 * empty.
	 */
	public static class Config {
		private JSONObject data = null;
		public Config() {
		}
		/**
		 * Replaces the whole object, so keys missing from the new JSON fall back to resources.
		 * Passing null clears all server values.
		 */
		public void update(JSONObject config) {
			data = config;
		}
		/**
		 * Example: with no GCMSenderId key and an empty gcm_sender_id resource the result is null,
		 * and onCreate then skips GCM registration entirely.
		 */
		public String GCMSenderId() {
			if (data != null && data.has("GCMSenderId")) {
				String defaultGCM = data.optString("GCMSenderId", null);
				if (defaultGCM != null) return defaultGCM;
			}
			// This fallback is reached when the key is absent or the config was never loaded.
			String defaultGCM = WebAppActivity.translate(R.string.gcm_sender_id);
			if (defaultGCM != null && defaultGCM.length() > 0) return defaultGCM;
			return null;
		}
		/**
		 * Uses the same precedence as GCMSenderId. A null result makes canPlayYoutube report false
		 * and playYoutube answer false instead of playing.
		 */
		public String YoutubeAPIDeveloperKey() {
			if (data != null && data.has("YoutubeAPIDeveloperKey")) {
				String defaultKey = data.optString("YoutubeAPIDeveloperKey", null);
				if (defaultKey != null) return defaultKey;
			}
			String defaultKey = WebAppActivity.translate(R.string.youtube_api_developer_key);
			if (defaultKey != null && defaultKey.length() > 0) return defaultKey;
			return null;
		}
	}
	/**
	 * Holds everything serverRequest needs to send one POST later. Instances wait in requestQueue
	 * until checkRequestQueue reaches them.
	 */
	public static class ServerRequest {
		private String _url = null;
		private HashMap<String, String> _params = null;
		private HttpListener _listener = null;
		private HashMap<String, String> _headers = null;
		public ServerRequest(String url, HashMap<String, String> params, HttpListener listener, HashMap<String, String> headers) {
			_url = url;
			_params = params;
			_listener = listener;
			_headers = headers;
		}
		public String getUrl() {
			return _url;
		}
		public HashMap<String, String> getParams() {
			return _params;
		}
		public HttpListener getHTTPListener() {
			return _listener;
		}
		public HashMap<String, String> getHeaders() {
			return _headers;
		}
	}
	/**
	 * A home action with its extra params, waiting in homeRequestQueue. When its turn comes,
	 * _homeRequest turns it into a signed ServerRequest.
	 */
	public static class HomeRequest {
		private String _action = null;
		private HashMap<String, String> _params = null;
		private HttpListener _listener = null;
		public HomeRequest(String action, HashMap<String, String> params, HttpListener listener) {
			_action = action;
			_params = params;
			_listener = listener;
		}
		public String getAction() {
			return _action;
		}
		public HashMap<String, String> getParams() {
			return _params;
		}
		public HttpListener getHTTPListener() {
			return _listener;
		}
	}
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to find
	 * which page callback to answer. They only need to differ from each other and from the Camera,
	 * Billing and LocationService codes handled in the same switch.
	 */
	public static final int SHARE_ACTIVITY_REQUEST_CODE = 10039;
	public static final int SMS_ACTIVITY_REQUEST_CODE = 9034;
	public static final int YOUTUBE_ACTIVITY_REQUEST_CODE = 11041;
	
	public class WebViewDialogControls {
		protected WebViewDialog webViewDialog = null;
		/**
		 * Pending JavaScript commands, oldest first. The list is synchronized because library and
		 * UI callbacks add to it while the page drains it through getJavascriptQueue on the
		 * WebView's bridge thread.
		 */
		protected List<String> javascriptQueue = Collections.synchronizedList(new ArrayList<String>());

		public WebViewDialogControls(WebViewDialog web) {
			webViewDialog = web;
		}
		/**
		 * Builds a call string from the JSON form of each argument and queues it instead of
		 * running it. Example: callJavascript("done", "ok", 3) queues done("ok",3); and a call
		 * with no args queues done();. A null name or a missing WebView drops the call, and
		 * nothing runs until the page polls.
		 */
		public void callJavascript(String funcName, Object... args) {
			if (funcName == null) return;
		
			WebView webView = webViewDialog.getWebView();
			if (webView == null) return;
		
			JSONArray jsonArgs = new JSONArray();
			for (int i=0;i<args.length;i++) {
				jsonArgs.put(args[i]);
			}
		
			try {
				String cmd = funcName+"("+jsonArgs.join(",")+");";
				this.javascriptQueue.add(cmd);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		/**
		 * Cancels by the id that triggerNotification returned.
		 */
		@JavascriptInterface
		public void cancelNotification(int id) {
			NotificationManager nm = (NotificationManager)WebAppActivity.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(id);
		}

		@JavascriptInterface
		public void cancelAllNotifications() {
			NotificationManager nm = (NotificationManager)WebAppActivity.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
		}

		/**
		 * Turns a JSON object into notification extras and posts the notification. Returns the
		 * notification id so the page can cancel it later.
		 */
		@JavascriptInterface
		public int triggerNotification(String params) {
			String message = null;
			Bundle extras = null;

			if (params != null) {
				JSONObject json = null;
				try {
					json = new JSONObject(params);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only Boolean, Double, Integer, Long and String values are copied into the
				// extras. Nested objects, arrays and JSON nulls are dropped, and unparsable params
				// leave extras null.
				if (json != null) {
					extras = new Bundle();
					Iterator<String> it = json.keys();
					while (it.hasNext()) {
						String key = it.next();
						Object value = json.opt(key);
						if (value != null) {
							if (value instanceof Boolean) {
								extras.putBoolean(key, (Boolean)value);
							}
							else if (value instanceof Double) {
								extras.putDouble(key, (Double)value);
							}
							else if (value instanceof Integer) {
								extras.putInt(key, (Integer)value);
							}
							else if (value instanceof Long) {
								extras.putLong(key, (Long)value);
							}
							else if (value instanceof String) {
								extras.putString(key, (String)value);
							}
						}
					}
				}
			}
			
			// The message comes from notificationText, else from title, else from content. When
			// none of them is present it stays null.
			if (extras != null) {
				message = extras.getString("notificationText");
				if (message == null) {
					message = extras.getString("title");
					if (message == null) {
						message = extras.getString("content");
					}
				}
			}

			// The action is the class's toString, "class com.webapp.android.WebAppActivity". When
			// a type is given, "_" and the type are appended, so notifications of different types
			// carry distinct actions.
			String action = WebAppActivity.class.toString();
			if (extras != null) {
				String type = extras.getString("type");
				if (type != null) {
					action += "_"+type;
				}
			}

			// quickNotification takes the id from extras.notificationId when it is present and
			// nonzero, and otherwise uses a time-based id.
			return WebAppActivity.quickNotification(WebAppActivity.this, message, action, extras);
		}

		/**
		 * The page calls this to collect queued commands. It removes them oldest first into a JSON
		 * array of command strings and returns an empty array when nothing is waiting, so each
		 * command is handed out once.
		 */
		@JavascriptInterface
		public String getJavascriptQueue() {
			JSONArray queue = new JSONArray();
			while (javascriptQueue.size() > 0) {
				String command = javascriptQueue.remove(0);
				queue.put(command);
			}
			return queue.toString();
		}
		/**
		 * Sends the page the same signed device and user parameters that home requests carry, as
		 * one JSON object argument.
		 */
		@JavascriptInterface
		public void getDeviceParams(final String callback) {
			HashMap<String, String> params = WebAppActivity.addServerParams(null);
			JSONObject json = new JSONObject(params);
			this.callJavascript(callback, json);
		}
		/**
		 * Loads device contacts behind a progress dialog that can't be cancelled. The contacts go
		 * to the callback as a JSON array; a null list gives an empty array and null entries are
		 * skipped.
		 */
		@JavascriptInterface
		public void getPhoneContacts(final String callback) {
			
			final ProgressDialog dialog = ProgressDialog.show(WebAppActivity.this, "", WebAppActivity.translate(R.string.loading)+"...");
			dialog.setCancelable(false);
			
			ContactLoader ldr = new ContactLoader(WebAppActivity.this);
			ldr.registerListener(16,  new Loader.OnLoadCompleteListener<ArrayList<Contact>>() {
				@Override
				public void onLoadComplete(
						Loader<ArrayList<Contact>> loader,
						ArrayList<Contact> contacts) {
					JSONArray jsContacts = new JSONArray();
					
					if (contacts != null) {
						for (int i=0;i<contacts.size();i++) {
							Contact contact = contacts.get(i);
							if (contact != null) jsContacts.put(contact.toJSON());
						}
					}
					// The progress dialog is dismissed before the callback is queued.
					dialog.dismiss();
					WebViewDialogControls.this.callJavascript(callback, jsContacts);
				}
			});
			// Loading starts only after the listener is registered, so the result can't arrive
			// without a receiver.
			ldr.startLoading();
		}
		/**
		 * Shows the Facebook app-requests dialog after making sure a session exists for the app_id
		 * given in paramData.
		 */
		@JavascriptInterface
		public void promptFBRequests(String paramData, final String callback) {
			final Bundle params = new Bundle();

			JSONObject paramJSON = null;
			try {
				paramJSON = new JSONObject(paramData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Only string values become dialog parameters. Unparsable paramData leaves the bundle
			// empty, so app_id is null and the saved app id is used instead.
			if (paramJSON != null) {
				Iterator<String> it = paramJSON.keys();
				while (it.hasNext()) {
					String key = it.next();
					Object obj = paramJSON.opt(key);
					if (obj instanceof String) {
						params.putString(key, (String)obj);
					}
				}
			}

			// app_id is sent to the dialog as a parameter and also picks which cached Facebook
			// instance is used.
			final String fbAppId = params.getString("app_id");
			
			WebAppActivity.this.requireFBLogin(fbAppId, new DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					// Login can complete without leaving a valid session, so the check is repeated
					// before the dialog is shown.
					if (WebAppActivity.hasFBSession(fbAppId)) {
						WebAppActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The dialog is built on the UI thread through runOnUiThread.
								WebAppActivity.getFacebook(fbAppId).dialog(WebAppActivity.this, "apprequests", params, new DialogListener() {
									@Override
									public void onFacebookError(FacebookError e) { }
			
									@Override
									public void onError(DialogError e) { }

									@Override
									public void onComplete(Bundle values) {
										String request = null;
										ArrayList<String> to_ids = new ArrayList<String>();
										JSONObject result = null;
										// Result shape: {"request": id, "to": [ids]}. Recipient
										// keys are read in order until the first missing index, so
										// to[0] and to[1] with no to[2] give two ids.
										if (values != null && values.containsKey("request")) {
											result = new JSONObject();
											request = values.getString("request");
											try {
												result.put("request", request);
											} catch (JSONException e) {
												e.printStackTrace();
											}
											JSONArray to = new JSONArray();
											// recipients come back as to[0], to[1], ...
											for (int i=0;true;i++) {
												String key = "to["+i+"]";
												if (!values.containsKey(key)) break;
												
												String to_id = values.getString(key);
												// A missing value under an existing key is skipped,
												// and the loop goes on to the next index.
												if (to_id == null) continue;
												
												to_ids.add(to_id);
												to.put(to_id);
											}
											try {
												result.put("to", to);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										// The result is passed only when there is a request id and
										// at least one recipient. Otherwise the callback gets no
										// arguments, the same as for cancel and errors.
										if (request != null && to_ids.size() > 0) {
											WebViewDialogControls.this.callJavascript(callback, result);
										}
										else {
											WebViewDialogControls.this.callJavascript(callback);
										}
									}
			
									@Override
									public void onCancel() {
										WebViewDialogControls.this.callJavascript(callback);
									}
								});
							}
						});
					}
					else {
						// Every failure path answers the callback with no arguments, so the page
						// tells failure apart by the missing result argument.
						WebViewDialogControls.this.callJavascript(callback);
					}
				}
			
				@Override
				public void onFacebookError(FacebookError e) {
					WebViewDialogControls.this.callJavascript(callback);
				}
			
				@Override
				public void onError(DialogError e) {
					WebViewDialogControls.this.callJavascript(callback);
				}
			
				@Override
				public void onCancel() {
					WebViewDialogControls.this.callJavascript(callback);
				}
			});
		}

		/**
		 * Uses the same login flow as promptFBRequests and then shows the feed dialog. Every value
		 * the dialog returns is copied into one JSON object for the callback; a null or empty
		 * result gives a call with no arguments.
		 */
		@JavascriptInterface
		public void promptFBFeedPost(String paramData, final String callback) {
			final Bundle params = new Bundle();

			JSONObject paramJSON = null;
			try {
				paramJSON = new JSONObject(paramData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (paramJSON != null) {
				Iterator<String> it = paramJSON.keys();
				while (it.hasNext()) {
					String key = it.next();
					Object obj = paramJSON.opt(key);
					if (obj instanceof String) {
						params.putString(key, (String)obj);
					}
				}
			}
			final String fbAppId = params.getString("app_id");
			
			WebAppActivity.this.requireFBLogin(fbAppId, new DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					if (WebAppActivity.hasFBSession(fbAppId)) {
						Facebook fb = WebAppActivity.getFacebook(fbAppId);
						fb.dialog(WebAppActivity.this, "feed", params, new DialogListener() {
							@Override
							public void onComplete(Bundle values) {
								if (values != null && !values.isEmpty()) {
									JSONObject result = new JSONObject();
									Iterator<String> keys = values.keySet().iterator();
									while (keys.hasNext())
									{
										String key = keys.next();
										try {
											// putOpt skips null values, so keys whose values are
											// null are left out of the result.
											result.putOpt(key, values.get(key));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									WebViewDialogControls.this.callJavascript(callback, result);
								} else {
									WebViewDialogControls.this.callJavascript(callback);
								}
							}
		
							@Override
							public void onFacebookError(FacebookError e) {
								WebViewDialogControls.this.callJavascript(callback);
							}
		
							@Override
							public void onError(DialogError e) {
								WebViewDialogControls.this.callJavascript(callback);
							}
		
							@Override
							public void onCancel() {
								WebViewDialogControls.this.callJavascript(callback);
							}
						});
					}
					else {
						WebViewDialogControls.this.callJavascript(callback);
					}
				}
		
				@Override
				public void onFacebookError(FacebookError e) {
					WebViewDialogControls.this.callJavascript(callback);
				}
		
				@Override
				public void onError(DialogError e) {
					WebViewDialogControls.this.callJavascript(callback);
				}
		
				@Override
				public void onCancel() {
					WebViewDialogControls.this.callJavascript(callback);
				}
			});
		}

		/**
		 * Uses the native Facebook share dialog. The outcome arrives later in onActivityResult,
		 * which matches the pending call and reports true or false to the stored callback.
		 */
		@JavascriptInterface
		public void promptFBShare(String paramData, final String callback) {
			JSONObject shareData = null;
			try {
				shareData = new JSONObject(paramData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (shareData != null) {
				if (shareData.has("app_id")) {
					// This sets the SDK-wide application id, so it stays in effect for later
					// Facebook dialogs as well.
					Settings.setApplicationId(shareData.optString("app_id"));
				}
				// The native dialog is used only when the installed Facebook app can present it.
				if (FacebookDialog.canPresentShareDialog(WebAppActivity.this, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
					FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(WebAppActivity.this);
					if (shareData.has("url")) {
						builder.setLink(shareData.optString("url"));
					}
					if (shareData.has("text")) {
						builder.setName(shareData.optString("text"));
					}
					if (shareData.has("image")) {
						builder.setPicture(shareData.optString("image"));
					}
					// Only one share can be pending at a time: a second call replaces both the
					// stored callback and the tracked call.
					fbShareCallback = callback;
					WebAppActivity.this.fbSharePendingCall = builder.build().present();
					WebAppActivity.this.uiHelper.trackPendingDialogCall(fbSharePendingCall);
				}
				else {
					// Without a share dialog the callback gets false at once. Unparsable paramData
					// answers nothing at all.
					this.callJavascript(callback, false);
				}
			}
		}

		/**
		 * paramData is a JSON array of items typed text or url. Both kinds write EXTRA_TEXT, so a
		 * later item overwrites an earlier one: a text item followed by a url item sends only the
		 * url. A url item's own text becomes the subject.
		 */
		@JavascriptInterface
		public void promptShare(String paramData, final String callback) {
			JSONArray shareItems = null;
			try {
				shareItems = new JSONArray(paramData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (shareItems != null) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
			    // Asks for the target to open in a new document task.
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				
				for (int i=0;i<shareItems.length();i++) {
					JSONObject item = shareItems.optJSONObject(i);
					if (item == null) continue;
					
					// Items without a type, or with a type other than text or url, are ignored.
					String type = item.optString("type", null);
					if (type == null) continue;
					
					if (type.equals("text")) {
						intent.putExtra(Intent.EXTRA_TEXT, item.optString("text"));
					}
					else if (type.equals("url")) {
						intent.putExtra(Intent.EXTRA_TEXT, item.optString("url"));
						if (item.has("text")) {
							intent.putExtra(Intent.EXTRA_SUBJECT, item.optString("text"));
						}
					}
				}

				// onActivityResult answers this callback with false whatever result the chooser
				// returns.
				WebAppActivity.this.shareActivityCallback = callback;
				WebAppActivity.this.startActivityForResult(Intent.createChooser(intent, null), SHARE_ACTIVITY_REQUEST_CODE);
			}
			else {
				// Unparsable paramData answers false without showing the chooser.
				this.callJavascript(callback, false);
			}
		}
		/**
		 * Overloads without a callback pass null, which callJavascript ignores.
		 */
		@JavascriptInterface
		public void promptEmail(String paramData) {
			promptEmail(paramData, null);
		}
		
		/**
		 * Opens a mail composer. to may be a JSON array or a comma-separated string, and subject
		 * and body are optional.
		 */
		@JavascriptInterface
		public void promptEmail(String paramData, final String callback) {
			JSONObject paramJSON = new JSONObject();
			try {
				paramJSON = new JSONObject(paramData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String subject = null;
			String body = null;
			String to = null;
			if (paramJSON != null) {
				subject = paramJSON.optString("subject", null);
				body = paramJSON.optString("body", null);
				
				JSONArray toArray = paramJSON.optJSONArray("to");
				if (toArray != null) {
					try {
						// join writes each string in quotes, so ["a","b"] becomes "a","b" and then
						// a,b once the quotes are removed.
						to = toArray.join(",").replace("\"", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					to = paramJSON.optString("to", null);
				}
			}

			// The query starts with "?&" when a subject or body is present. The same values are
			// also set as extras below.
			Intent intent = new Intent (Intent.ACTION_SENDTO,
					Uri.parse(
							"mailto:"+to+"?"+
								(subject != null ? "&subject="+Uri.encode(subject) : "")+
								(body != null ? "&body="+Uri.encode(body) : "")
					)
			);
			if (to != null) {
				// EXTRA_EMAIL takes an array, so the comma list is split again here.
				intent.putExtra(Intent.EXTRA_EMAIL, to.split(","));
			}
			if (subject != null) {
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			if (body != null) {
				intent.putExtra(Intent.EXTRA_TEXT, body);
			}
			// exit_on_sent is an extra put on the intent; whether the composer uses it depends on
			// that app.
			intent.putExtra("exit_on_sent", true);

			// The email and SMS prompts share smsActivityCallback. onActivityResult answers it
			// with false however the composer closed.
			WebAppActivity.this.smsActivityCallback = callback;
			try {
				WebAppActivity.this.startActivityForResult(intent, SMS_ACTIVITY_REQUEST_CODE);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				this.callJavascript(callback);
			}
		}
		@JavascriptInterface
		public void promptSMS(String paramData) {
			promptSMS(paramData, null);
		}
		
		/**
		 * The SMS version of promptEmail. Recipients go into the sms: URI, and the message goes
		 * into both the body query and the sms_body extra.
		 */
		@JavascriptInterface
		public void promptSMS(String paramData, final String callback) {
			JSONObject paramJSON = new JSONObject();
			try {
				paramJSON = new JSONObject(paramData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String message = null;
			String to = null;
			if (paramJSON != null) {
				message = paramJSON.optString("message", null);
				
				JSONArray toArray = paramJSON.optJSONArray("to");
				if (toArray != null) {
					try {
						to = toArray.join(",").replace("\"", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					to = paramJSON.optString("to", null);
				}
			}

			Intent intent = new Intent (Intent.ACTION_SENDTO,
					Uri.parse("sms:"+to+
							(message != null ? "?body="+Uri.encode(message) : "")
							)
			);
			if (message != null) {
				intent.putExtra("sms_body", message);
			}
			intent.putExtra("exit_on_sent", true);

			WebAppActivity.this.smsActivityCallback = callback;
			try {
				WebAppActivity.this.startActivityForResult(intent, SMS_ACTIVITY_REQUEST_CODE);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				this.callJavascript(callback);
			}
		}
		@JavascriptInterface
		public void getPageLoadTime(final String callback) {
			this.callJavascript(callback, this.webViewDialog.getPageLoadTime());
		}
		@JavascriptInterface
		public void setPageTimeout(long milliseconds) {
			this.webViewDialog.setPageTimeout(milliseconds);
		}
		/**
		 * The callback names are persisted and decide whether LocationService runs: a non-empty
		 * array starts it and an empty one stops it.
		 */
		@JavascriptInterface
		public void requestLocationUpdates(String[] callbacks) {
			ArrayList<String> callbackList = new ArrayList<String>();
			for (int i=0;i<callbacks.length;i++) callbackList.add(callbacks[i]);
			WebAppActivity.setLocationUpdateCallbacks(callbackList);
		}
		/**
		 * Feeds the last known location straight into the running service's handler, which
		 * delivers it as a fresh update. Does nothing when the service isn't running.
		 */
		@JavascriptInterface
		public void updateUserLocation() {
			if (LocationService.service != null) {
				LocationService.service.onLocationChanged(LocationService.service.locationClient.getLastLocation());
			}
		}
		@JavascriptInterface
		public void showNativeInput(final String callback) {
			showNativeInput(callback, null);
		}
		/**
		 * The completion listener is installed before the field is shown. The field is cleared
		 * after it is read, so the next entry starts empty.
		 */
		@JavascriptInterface
		public void showNativeInput(final String callback, String paramData) {
			this.webViewDialog.setOnNativeInputCompleteListener(new WebViewDialog.OnNativeInputCompleteListener() {
				@Override
				public void onComplete(EditText input) {
					String text = input.getText().toString();
					input.setText("");
					WebViewDialogControls.this.callJavascript(callback, text);
				}
			});
			
			JSONObject params = null;
			if (paramData != null) {
				try {
					params = new JSONObject(paramData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Options change only when paramData parses; otherwise the options from an earlier
			// call stay in place.
			if (params != null) {
				this.webViewDialog.setNativeInputOptions(params);
			}
			
			this.webViewDialog.setNativeInputShown(true);
		}
		@JavascriptInterface
		public void hideNativeInput() {
			this.webViewDialog.setNativeInputShown(false);
		}
		/**
		 * Default compression here is a null format with quality 100.
		 */
		@JavascriptInterface
		public void takePhoto(final String callback, final int maxWidth, final int maxHeight) {
			takePhoto(callback, maxWidth, maxHeight, null, 100);
		}
		/**
		 * The callback receives the photo as base64 data, produced by getBase64EncodedData with
		 * maxWidth and maxHeight, or false when no photo came back.
		 */
		@JavascriptInterface
		public void takePhoto(final String callback, final int maxWidth, final int maxHeight, final String compressionFormat, final int compressionQuality) {
			Camera.takePhoto(new Camera.OnPhotoCompleteListener() {
				@Override
				public void onPhotoComplete(Camera.Photo photo) {
					if (photo != null) {
						photo.setCompression(compressionFormat, compressionQuality);
						WebViewDialogControls.this.callJavascript(callback, photo.getBase64EncodedData(maxWidth, maxHeight));
					}
					else {
						WebViewDialogControls.this.callJavascript(callback, false);
					}
				}
			});
		}
		/**
		 * The default quality here is 0, not the 100 that takePhoto uses.
		 */
		@JavascriptInterface
		public void selectPhoto(final String callback, final int maxWidth, final int maxHeight) {
			selectPhoto(callback, maxWidth, maxHeight, null, 0);
		}
		@JavascriptInterface
		public void selectPhoto(final String callback, final int maxWidth, final int maxHeight, final String compressionFormat, final int compressionQuality) {
			Camera.selectPhoto(new Camera.OnPhotoCompleteListener() {
				@Override
				public void onPhotoComplete(Camera.Photo photo) {
					if (photo != null) {
						photo.setCompression(compressionFormat, compressionQuality);
						WebViewDialogControls.this.callJavascript(callback, photo.getBase64EncodedData(maxWidth, maxHeight));
					}
					else {
						WebViewDialogControls.this.callJavascript(callback, false);
					}
				}
			});
		}
		@JavascriptInterface
		public void setPurchaseCallback(String url) {
			Billing.getInstance().setPurchaseCallback(url);
		}
		/**
		 * The purchase starts only after Billing reports it is ready. The billing response string
		 * is passed to the callback unchanged.
		 */
		@JavascriptInterface
		public void promptPurchase(final String productId, final String callback) {
			Billing.getInstance().onReady(new Runnable() {
				@Override
				public void run() {
					Billing.getInstance().purchaseItem(WebAppActivity.this, productId, new Billing.OnBillingResponseReceived() {
						@Override
						public void onBillingResponseReceived(String response) {
							WebViewDialogControls.this.callJavascript(callback, response);
						}
					});
				}
			});
		}
		/**
		 * Waits for Billing to be ready, then passes whatever getSubscriptions returns to the
		 * callback.
		 */
		@JavascriptInterface
		public void getSubscriptions(final String callback) {
			Billing.getInstance().onReady(new Runnable() {
				@Override
				public void run() {
					WebViewDialogControls.this.callJavascript(callback, Billing.getInstance().getSubscriptions());
				}
			});
		}
		@JavascriptInterface
		public void setAdVisibility(boolean shown) {
			this.webViewDialog.setAdVisibility(shown);
		}
		/**
		 * input is year-month-day with a 1-based month. The dialog starts at today, or at the
		 * parsed input when the input has exactly three numeric parts.
		 */
		@JavascriptInterface
		public void pickDate(final String callback, final String input) {
			Calendar calendar = GregorianCalendar.getInstance();
			int year = calendar.get(GregorianCalendar.YEAR);
			int month = calendar.get(GregorianCalendar.MONTH) + 0;
			int day = calendar.get(GregorianCalendar.DATE);

			if (input != null) {
				String[] parts = input.split("-");
				if (parts.length == 3) {
					try {
						int y = Integer.parseInt(parts[0]);
						int m = Integer.parseInt(parts[1]);
						int d = Integer.parseInt(parts[2]);
						
						// Years below 1900 fall back to the current year. The month is converted
						// to the 0-based form that DatePickerDialog takes.
						year = (y < 1900) ? calendar.get(GregorianCalendar.YEAR) : y;
						month = m - 1;
						day = d;
					}
					catch (NumberFormatException e) {
						// couldn't parse, leave as defaults
					}
				}
			}
			
			// set to 1 once a date was picked, so dismissing doesn't report the input again
			final int datePicked[] = { 0 };
			
			// The output is a zero-padded year-month-day string. For example, monthOfYear 2 and
			// dayOfMonth 5 give a value ending in -03-05.
			DatePickerDialog d = new DatePickerDialog(WebAppActivity.this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					String value = "";
					value += String.valueOf(year)+"-";
					int month = monthOfYear + 1;
					if (month < 10) value += "0";
					value += String.valueOf(month)+"-";
					if (dayOfMonth < 10) value += "0";
					value += String.valueOf(dayOfMonth);

					datePicked[0] = 1;
					WebViewDialogControls.this.callJavascript(callback, value);
				}
			}, year, month, day);
			// The dialog is also dismissed after a pick, so the flag prevents a second callback.
			// On a plain dismiss the original input, possibly null, is sent back unchanged.
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (datePicked[0] == 0) {
						WebViewDialogControls.this.callJavascript(callback, input);
					}
				}
			});
			d.show();
		}
		@JavascriptInterface
		public void pickDate(final String callback) {
			pickDate(callback, null);
		}
		/**
		 * Shows an AppLovin interstitial ad over this activity.
		 */
		@JavascriptInterface
		public void showAdInterstitial() {
			AppLovinInterstitialAd.show(WebAppActivity.this);
		}
		@JavascriptInterface
		public void showDialog(String paramData) {
			showDialog(paramData, null);
		}
		/**
		 * Handles three cases. More than two options, or a cancel label, gives a list dialog that
		 * reports the chosen index. One or two options without cancel go through showAlert and
		 * report 0 or 1. No options gives an ok/cancel alert that reports true or false.
		 */
		@JavascriptInterface
		public void showDialog(String paramData, final String callback) {
			JSONObject paramJSON = new JSONObject();
			try {
				paramJSON = new JSONObject(paramData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (paramJSON != null) {
				// Without a fallback, optString gives an empty string for absent keys. ok and
				// cancel use a null fallback so that their absence can be tested.
				String title = paramJSON.optString("title");
				String content = paramJSON.optString("content");
				String ok = paramJSON.optString("ok", null);
				String cancel = paramJSON.optString("cancel", null);
				final JSONArray options = paramJSON.optJSONArray("options");
				if (content == null) content = "";
				if (options != null && options.length() > 0) {
					if (options.length() > 2 || cancel != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(WebAppActivity.this);
						
						// The title and content are joined into the dialog title, separated by a
						// blank line.
						if (title != null && title.length() > 0) content = title+"\n\n"+content;
						builder.setTitle(content);
						
						CharSequence[] items = new CharSequence[options.length()];
						for (int i=0;i<options.length();i++) items[i] = options.optString(i);
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// An item index inside the options is reported as a number; any
								// other index reports false.
								if (which < options.length()) WebViewDialogControls.this.callJavascript(callback, which);
								else WebViewDialogControls.this.callJavascript(callback, false);
							}
						});
						// The back button cancels only when a cancel label was given, and both the
						// cancel button and back answer false.
						builder.setCancelable(cancel != null);
						if (cancel != null) {
							builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									WebViewDialogControls.this.callJavascript(callback, false);
								}
							});
						}
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								WebViewDialogControls.this.callJavascript(callback, false);
							}
						});
						builder.create().show();
					}
					else {
						// With two options the second becomes the cancel button (isChoice is
						// true); with one option only the ok button shows. The alert is cancelable
						// when a cancel label was given.
						WebAppActivity.showAlert(WebAppActivity.this, title, content, options.length() > 1, new Runnable() {
							public void run() {
								WebViewDialogControls.this.callJavascript(callback, 0);
							}
						}, new Runnable() {
							public void run() {
								WebViewDialogControls.this.callJavascript(callback, 1);
							}
						}, options.optString(0), options.optString(1), cancel != null);
					}
				}
				else {
					// No options: ok answers true and cancel answers false. The cancel button
					// shows only when a cancel label was given.
					WebAppActivity.showAlert(WebAppActivity.this, title, content, cancel != null, new Runnable() {
						public void run() {
							WebViewDialogControls.this.callJavascript(callback, true);
						}
					}, new Runnable() {
						public void run() {
							WebViewDialogControls.this.callJavascript(callback, false);
						}
					}, ok, cancel, false);
				}
			}
		}
		/**
		 * Each shorter overload passes null or false for its missing trailing arguments, down to
		 * the full prompt.
		 */
		@JavascriptInterface
		public void prompt(String promptText, String defaultInput, final String callback) {
			prompt(promptText, defaultInput, callback, null);
		}
		@JavascriptInterface
		public void prompt(String promptText, String defaultInput, final String callback, String okayText) {
			prompt(promptText, defaultInput, callback, okayText, null);
		}
		@JavascriptInterface
		public void prompt(String promptText, String defaultInput, final String callback, String okayText, String cancelText) {
			prompt(promptText, defaultInput, callback, okayText, cancelText, false);
		}
		@JavascriptInterface
		public void prompt(String promptText, String defaultInput, final String callback, String okayText, String cancelText, boolean secure) {
			prompt(promptText, defaultInput, callback, okayText, cancelText, secure, false);
		}
		@JavascriptInterface
		public void prompt(String promptText, String defaultInput, final String callback, String okayText, String cancelText, boolean secure, boolean multiline) {
			prompt(promptText, defaultInput, callback, okayText, cancelText, secure, multiline, null);
		}

		@JavascriptInterface
		public void prompt(String promptText, String defaultInput, final String callback, String okayText, String cancelText, boolean secure, boolean multiline, String title) {
			prompt(promptText, defaultInput, callback, okayText, cancelText, secure, multiline, title, null);
		}
		/**
		 * A modal text prompt: OK sends the entered text and Cancel sends false. When both
		 * multiline and secure are set, multiline wins.
		 */
		@SuppressLint("NewApi")
		@JavascriptInterface
		public void prompt(String promptText, String defaultInput, final String callback, String okayText, String cancelText, boolean secure, boolean multiline, String title, String placeholder) {
	
			AlertDialog.Builder builder = new AlertDialog.Builder(WebAppActivity.getContext());
	
			// Not cancelable, so the dialog closes only through its two buttons and one of them
			// answers the callback.
			builder.setCancelable(false);
			builder.setTitle(null);
			builder.setMessage(promptText);
			builder.setInverseBackgroundForced(true);
	
			// Missing button labels come from the okay and cancel string resources.
			String finalOkayText = okayText != null ? okayText : WebAppActivity.translate(R.string.okay);
			String finalCancelText = cancelText != null ? cancelText : WebAppActivity.translate(R.string.cancel);
	
			final EditText promptValue = new EditText(WebAppActivity.getContext());
			promptValue.setText(defaultInput);
			promptValue.setSelectAllOnFocus(true);
			if (multiline) {
				promptValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				// Caps the multiline field at 200 pixels high.
				promptValue.setMaxHeight(200);
			} else if (secure) {
				promptValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			if (placeholder != null) {
				promptValue.setHint(placeholder);
			}
			if (title != null) {
				builder.setTitle(title);
			}
			builder.setView(promptValue);
	
			builder.setPositiveButton(finalOkayText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					WebViewDialogControls.this.callJavascript(callback, promptValue.getText().toString());
				}
			});
			
			builder.setNegativeButton(finalCancelText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					WebViewDialogControls.this.callJavascript(callback, false);
				}
			});
	
			AlertDialog alert = builder.create();
			// OnShowListener exists from API 8 on. When the dialog shows, the field takes focus
			// and the soft keyboard is requested for it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				alert.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						promptValue.requestFocus(View.FOCUS_DOWN);
						InputMethodManager mgr =
								(InputMethodManager)WebAppActivity.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.showSoftInput(promptValue, InputMethodManager.SHOW_IMPLICIT);
					}
				});
			}
			alert.show();
		}
		@JavascriptInterface
		public void setReminders(String reminderData) {
			setReminders(reminderData, null);
		}
		/**
		 * Invalid or missing JSON passes null to Reminders. The callback is then called with no
		 * arguments whatever happened.
		 */
		@JavascriptInterface
		public void setReminders(String reminderData, final String callback) {
			JSONArray reminders = null;
			if (reminderData != null) {
				try {
					reminders = new JSONArray(reminderData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			WebAppActivity.setReminders(reminders);
			this.callJavascript(callback);
		}
		/**
		 * A URL that no app can handle is ignored.
		 */
		@JavascriptInterface
		public void systemOpenURL(String url) {
			try {
				WebAppActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException ex) {
				// no activity can handle the URL
			}		
		}
		@JavascriptInterface
		public void open(String url) {
			open(url, null);
		}
		/**
		 * Opens the URL through the system, the same way as systemOpenURL.
		 */
		@JavascriptInterface
		public void open(String url, String target) {
			this.systemOpenURL(url);
		}
		@JavascriptInterface
		public void setBackProcessed(boolean processed) {
			this.webViewDialog.setBackProcessed(processed);
		}
		/**
		 * Answers true only when a YouTube developer key is configured and the YouTube service is
		 * available on the device.
		 */
		@JavascriptInterface
		public void canPlayYoutube(String callback) {
			YouTubeInitializationResult apiStatus = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(WebAppActivity.this);
			String devKey = WebAppActivity.getConfig().YoutubeAPIDeveloperKey();
			if (devKey != null && apiStatus == YouTubeInitializationResult.SUCCESS) {
				this.callJavascript(callback, true);
			}
			else {
				this.callJavascript(callback, false);
			}
		}
		
		/**
		 * Start and end times are in seconds; 0.0 is passed when they are absent.
		 */
		@JavascriptInterface
		public void playYoutube(String videoId) {
			playYoutube(videoId, 0.0, 0.0);
		}
		@JavascriptInterface
		public void playYoutube(String videoId, double startTime, double endTime) {
			playYoutube(videoId, startTime, endTime, null);
		}
		/**
		 * Plays the video in a YoutubeDialog on the UI thread. When the dialog closes, the
		 * callback, if given, gets didPlay(). Without a key or the service, the callback gets
		 * false.
		 */
		@JavascriptInterface
		public void playYoutube(final String videoId, final double startTime, final double endTime, final String callback) {
			YouTubeInitializationResult apiStatus = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(WebAppActivity.this);
			final String devKey = WebAppActivity.getConfig().YoutubeAPIDeveloperKey();
			if (devKey != null && apiStatus == YouTubeInitializationResult.SUCCESS) {
				WebAppActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final YoutubeDialog youtube = new YoutubeDialog(WebAppActivity.this, devKey, videoId, startTime, endTime);
						youtube.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (callback != null)
									WebViewDialogControls.this.callJavascript(callback, youtube.didPlay());
							}
						});
						youtube.show();
					}
				});
			}
			else if (devKey != null && apiStatus == YouTubeInitializationResult.SUCCESS) {
				WebAppActivity.this.youtubeActivityCallback = callback;
				Intent intent = YouTubeStandalonePlayer.createVideoIntent(WebAppActivity.this, devKey, videoId, (int)(1000*startTime), true, false);
				WebAppActivity.this.startActivityForResult(intent, YOUTUBE_ACTIVITY_REQUEST_CODE);
			}
			else if (callback != null) {
				this.callJavascript(callback, false);
			}
		}
	}

	/**
	 * Set in onCreate; static helpers use it as the app's Context.
	 */
	private static WebAppActivity _instance = null;
	/**
	 * The Context used when no activity instance exists. onResume and setReminders refresh it with
	 * the current context.
	 */
	public static void setBackupContext(Context ctxt) {
		backupContext = ctxt;
	}
	public static Context getContext() {
		return getWebAppActivity() != null ? getWebAppActivity() : backupContext;
	}
	public static WebAppActivity getWebAppActivity() {
		return _instance;
	}
	/**
	 * Looks up a string by resource name. An unknown name gives id 0, for which getString throws
	 * Resources.NotFoundException. Returns null when no context exists at all.
	 */
	public static String translate(String resource_name) {
		Context ctxt = getWebAppActivity();
		if (ctxt == null) ctxt = backupContext;
		if (ctxt != null) return WebAppActivity.translate(ctxt.getResources().getIdentifier(resource_name, "string", ctxt.getPackageName()));
		return null;
	}
	/**
	 * Falls back to the backup context in the same way and returns null when neither context
	 * exists.
	 */
	public static String translate(int resource_id) {
		Context ctxt = getWebAppActivity();
		if (ctxt == null) ctxt = backupContext;
		if (ctxt != null) return ctxt.getResources().getString(resource_id);
		return null;
	}
	
	/**
	 * Shared-preference keys. The FB keys hold the saved session that getFacebook restores into a
	 * new instance.
	 */
	public static final String PREFS_NEXT_LAUNCH_TYPE = "nextLaunchType";
	public static final String PREFS_PURCHASE_CALLBACK = "purchaseCallback";
	public static final String PREFS_FB_APP_ID = "fbAppId";
	public static final String PREFS_FB_ACCESS_TOKEN = "access_token";
	public static final String PREFS_FB_ACCESS_EXPIRES = "access_expires";
	public static final String PREFS_FB_ME = "facebookMeData";
	public static final String PREFS_FB_SESSION_INVALID = "FBSessionInvalid";
	public static final String PREFS_LOCATION_UPDATE_CALLBACKS = "locationUpdateCallbacks";
	public static final String PREFS_REMINDERS = "reminders";
	public static final String PREFS_REMINDERS_LAST_CHECK = "remindersLastCheck";
	/**
	 * Names of private files in the app's files directory, read through getFileContents.
	 */
	public static final String FILE_CONFIG = "config";
	public static final String FILE_GCM_ID = "gcmRegId";
	/**
	 * Account types, listed in the default priority order used for owner emails.
	 */
	public static final String ACCOUNT_TYPE_GOOGLE = "com.google";
	public static final String ACCOUNT_TYPE_FACEBOOK = "com.facebook.auth.login";
	public static final String FILE_ID = "id";
	/**
	 * Email check: group 1 is the text before the @, and group 2 is the domain, which must contain
	 * a dot followed by a non-dot character.
	 */
	public static final String EMAIL_REGEX = "^([^\\@]+)\\@([^\\.]+\\.[^\\.].*)$";
	public static Pattern emailPattern = null;
	public static final String INTENT_DATA = "data";
	/**
	 * Intent extra keys that processIntent reads to recognize launches from reminders or GCM.
	 */
	public static final String INTENT_LAUNCH_TYPE = "LaunchIntentType";
	public static final String INTENT_LAUNCH_REMINDER = "reminder";
	public static final String INTENT_LAUNCH_GCM = "gcm";

	protected static Context backupContext = null;
	protected static SharedPreferences prefs = null;
	protected static JSONObject fb_me = null;
	/**
	 * One async runner per Facebook instance; getFacebook creates both together.
	 */
	private static HashMap<Facebook, AsyncFacebookRunner> mAsyncRunners;
	/**
	 * Two FIFO queues, each with at most one active request. A home request becomes a
	 * ServerRequest in requestQueue when it starts, so home requests also wait behind plain server
	 * requests.
	 */
	private static ArrayList<ServerRequest> requestQueue = new ArrayList<ServerRequest>();
	private static ServerRequest activeRequest = null;
	private static ArrayList<HomeRequest> homeRequestQueue = new ArrayList<HomeRequest>();
	private static HomeRequest activeHomeRequest = null;
	private static HashMap<String, Facebook> mFacebooks;
	/**
	 * Launch type of the last processed intent, sent to the server as last_source.
	 */
	private static String lastSource = null;
	private static Config config = null;
	private static String GCMRegId = null;
	/**
	 * Set while a Facebook authorize is in progress, so onActivityResult forwards the result to
	 * that app id's Facebook instance.
	 */
	private static boolean runFacebookAuthorize = false;
	private static String runFacebookAuthorizeAppId = null;
	/**
	 * The most recently shown activity comes first; see setDisplayedActivity.
	 */
	protected static ArrayList<Activity> displayedActivities = null;
	protected static HashSet<Dialog> showingDialogs = new HashSet<Dialog>();
	protected static Intent nextIntent = null;
	/**
	 * Owner details are filled lazily from the telephony and account services and kept for later
	 * calls.
	 */
	protected static String ownerPhoneNumber = null;
	protected static String ownerName = null;
	protected static String ownerEmail = null;
	protected static String ownerEmailType = null;
	protected static HashMap<String, String> phoneNameMapping = null;
	protected static HashMap<String, String> phoneNumberMapping = null;
	
	/**
	 * Lazily opens preferences named after the package. The result stays null while no context
	 * exists, and the typed readers then return their defaults.
	 */
	protected static SharedPreferences getSharedPreferences() {
		if (prefs == null) {
			Context ctxt = null;
			if (ctxt == null) ctxt = WebAppActivity.getWebAppActivity();
			if (ctxt == null) ctxt = WebAppActivity.backupContext;
			if (ctxt != null) prefs = ctxt.getSharedPreferences(ctxt.getPackageName(), MODE_PRIVATE);
		}
		return prefs;
	}
	/**
	 * Picks where to read forKey from: the package-named preferences, or the activity's own
	 * getPreferences store when only that store holds the key. A key found in neither still
	 * returns the package-named store.
	 */
	protected static SharedPreferences getSharedPreferencesReader(String forKey) {
		SharedPreferences sprefs = getSharedPreferences();
		if (sprefs == null || !sprefs.contains(forKey)) {
			if (WebAppActivity.getWebAppActivity() != null) {
				if (WebAppActivity.getWebAppActivity().mPrefs == null)
					WebAppActivity.getWebAppActivity().mPrefs = WebAppActivity.getWebAppActivity().getPreferences(MODE_PRIVATE);
				// The activity store is opened once and kept in mPrefs.
				if (WebAppActivity.getWebAppActivity().mPrefs.contains(forKey)) sprefs = WebAppActivity.getWebAppActivity().mPrefs;
			}
		}
		return sprefs;
	}
	public static boolean hasPreference(String key) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		return sprefs.contains(key);
	}
	public static boolean getPreferenceBoolean(String key, boolean defValue) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		if (sprefs != null) return sprefs.getBoolean(key, defValue);
		else return defValue;
	}
	public static float getPreferenceFloat(String key, float defValue) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		if (sprefs != null) return sprefs.getFloat(key, defValue);
		else return defValue;
	}
	public static int getPreferenceInt(String key, int defValue) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		if (sprefs != null) return sprefs.getInt(key, defValue);
		else return defValue;
	}
	/**
	 * If a value of another type is stored under this key, getLong throws ClassCastException and
	 * the default is returned.
	 */
	public static long getPreferenceLong(String key, long defValue) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		if (sprefs != null) try {
			return sprefs.getLong(key, defValue);
		} catch (ClassCastException e) {
			e.printStackTrace();
			return defValue;
		}
		else return defValue;
	}
	public static String getPreferenceString(String key, String defValue) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		if (sprefs != null) return sprefs.getString(key, defValue);
		else return defValue;
	}
	public static Pattern getEmailPattern() {
		// The pattern is compiled on first use and reused after that.
		if (emailPattern == null) emailPattern = Pattern.compile(EMAIL_REGEX);
		return emailPattern;
	}
	/**
	 * Returns the front of the list, or the main activity when none is tracked.
	 */
	public static Activity getDisplayedActivity() {
		if (displayedActivities != null && displayedActivities.size() > 0)
			return displayedActivities.get(0);
		else
			return WebAppActivity.getWebAppActivity();
	}
	/**
	 * Moves the activity to the front and removes any earlier entry, so each activity appears
	 * once.
	 */
	public static void setDisplayedActivity(Activity activity) {
		if (displayedActivities == null) displayedActivities = new ArrayList<Activity>();
		displayedActivities.remove(activity);
		displayedActivities.add(0, activity);
	}
	public static void stopDisplayedActivity(Activity activity) {
		if (displayedActivities != null) displayedActivities.remove(activity);
	}
	/**
	 * The cached profile is loaded from preferences on first use. It stays null when none was
	 * saved or the saved text doesn't parse.
	 */
	public static JSONObject getFBMe() {
		if (fb_me == null) {
			String data = WebAppActivity.getPreferenceString(PREFS_FB_ME, null);
			if (data != null) {
				try {
					fb_me = new JSONObject(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return fb_me;
	}
	public static void updateFBMe() {
		updateFBMe(null, null);
	}
	/**
	 * Fetches the Graph "me" object. On success it caches and persists the object; any error
	 * response or exception invalidates the whole session and runs onError. Without a session only
	 * onError runs.
	 */
	public static void updateFBMe(final Runnable onSuccess, final Runnable onError) {
		if (hasFBSession()) {
			Bundle params = new Bundle();
			WebAppActivity.getFacebookRunner().request("me", params, new AsyncFacebookRunner.RequestListener() {
				@Override
				public void onComplete(String response, Object state) {
					JSONObject json = null;
					try {
						json = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
		
					// A reply that parses but has an error key counts as a failure, just like a
					// parse failure.
					if (json != null && !json.has("error")) {
						fb_me = json;
						SharedPreferences.Editor editor = WebAppActivity.getSharedPreferences().edit();
						editor.putString(WebAppActivity.PREFS_FB_ME, fb_me.toString());
						editor.commit();
						if (onSuccess != null) onSuccess.run();
					}
					else {
						invalidateFBSession();
						if (onError != null) onError.run();
					}
				}
		
				@Override
				public void onIOException(IOException e, Object state) {
					invalidateFBSession();
					if (onError != null) onError.run();
				}
		
				@Override
				public void onFileNotFoundException(FileNotFoundException e,
						Object state) {
					invalidateFBSession();
					if (onError != null) onError.run();
				}
		
				@Override
				public void onMalformedURLException(MalformedURLException e,
						Object state) {
					invalidateFBSession();
					if (onError != null) onError.run();
				}
		
				@Override
				public void onFacebookError(FacebookError e, Object state) {
					invalidateFBSession();
					if (onError != null) onError.run();
				}
			});
		}
		else {
			if (onError != null) onError.run();
		}
	}
	/**
	 * startActivity throws ActivityNotFoundException when no app handles the URL.
	 */
	public void openURL(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	/**
	 * Each shorter overload fills in its next argument with null or false, down to the full
	 * showAlert.
	 */
	public static void showAlert(Activity context, String title, String message) {
		showAlert(context, title, message, false);
	}
	public static void showAlert(Activity context, String title, String message, boolean isChoice) {
		showAlert(context, title, message, isChoice, null);
	}
	public static void showAlert(Activity context, String title, String message, boolean isChoice, Runnable callback) {
		showAlert(context, title, message, isChoice, callback, null);
	}
	public static void showAlert(Activity context, String title, String message, boolean isChoice, Runnable callback, Runnable oncancel) {
		showAlert(context, title, message, isChoice, callback, oncancel, null);
	}
	public static void showAlert(Activity context, String title, String message, boolean isChoice, Runnable callback, Runnable oncancel, String okayText) {
		showAlert(context, title, message, isChoice, callback, oncancel, okayText, null);
	}
	public static void showAlert(Activity context, String title, String message, boolean isChoice, Runnable callback, Runnable oncancel, String okayText, String cancelText) {
		showAlert(context, title, message, isChoice, callback, oncancel, okayText, cancelText, false, false);
	}
	public static void showAlert(Activity context, String title, String message, boolean isChoice, Runnable callback, Runnable oncancel, String okayText, String cancelText, boolean cancelable) {
		showAlert(context, title, message, isChoice, callback, oncancel, okayText, cancelText, cancelable, false);
	}
	public static void showAlert(Activity context, String title, String message, boolean isChoice, Runnable callback, Runnable oncancel, String okayText, String cancelText, boolean cancelable, boolean useCloseButton) {

		// A null context means the activity currently shown.
		if (context == null) context = getDisplayedActivity();
	
		// The translations are resolved before switching to the UI thread.
		final String finalOkayText = okayText == null ? translate(R.string.okay) : okayText;
		final String finalCancelText = cancelText == null ? translate(R.string.cancel) : cancelText;
	
		final Activity finalContext = context;

		// The close-button variant is handed to AlertDialogRunnable. The rest of this method
		// builds the two-button layout.
		if (useCloseButton) {
			finalContext.runOnUiThread(new AlertDialogRunnable(finalContext, cancelable, title, message, finalOkayText, useCloseButton, isChoice, finalCancelText, callback, oncancel));
			return;
		}
	
		// Runs on the UI thread, so showAlert can be called from any thread.
		finalContext.runOnUiThread(new Runnable() {
			public void run() {
				final AlertDialog.Builder alertBox = new AlertDialog.Builder(finalContext);
				// Created from an empty builder; its content is replaced with the inflated layout
				// after show().
				final Dialog alertDialog = alertBox.create();
		
				LayoutInflater inflater = finalContext.getLayoutInflater();
				LinearLayout promptContents = (LinearLayout)inflater.inflate(R.layout.alert_dialog, null);
		
				// The title and message are joined into one text, with the title on its own line.
				String finalMessage = "";
				if (title != null) finalMessage += title+"\n";
				finalMessage += message;
		
				((TextView)promptContents.findViewById(R.id.message)).setText(finalMessage);
		
				if (useCloseButton) {
					promptContents.findViewById(R.id.buttons_container).setVisibility(View.GONE);
				}
				else {
					LinearLayout buttons = (LinearLayout)promptContents.findViewById(R.id.buttons_container);
					// With zero width and weight 1, the buttons share the row equally.
					LinearLayout.LayoutParams weightedParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
					LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
					for (int i=0;i<buttons.getChildCount();i++) {
						Button child = (Button)buttons.getChildAt(i);
						child.setLayoutParams(useCloseButton ? wrapParams : weightedParams);
						if (child.getId() == R.id.ok_button) {
							child.setText(finalOkayText);
							// Long text gets a taller button: when the message length plus the ok
							// text length exceeds 40, the height becomes 50dp, which is 100 pixels
							// at density 2.0.
							if (!useCloseButton && message.length() + finalOkayText.length() > 40) {
								child.setHeight((int)(50f*finalContext.getResources().getDisplayMetrics().density));
							}
							// Without a callback, no click listener is attached to the ok button
							// here.
							if (callback != null) {
								child.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										WebAppActivity.stopDisplayedActivity(finalContext);
										if (alertDialog != null) alertDialog.dismiss();
										callback.run();
									}
								});
							}
						}
						else if (child.getId() == R.id.cancel_button) {
							// The cancel button appears only for choices; otherwise it is hidden.
							if (isChoice) {
								child.setText(finalCancelText);
								if (oncancel != null) {
									child.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											WebAppActivity.stopDisplayedActivity(finalContext);
											if (alertDialog != null) alertDialog.dismiss();
											oncancel.run();
										}
									});
								}
							}
							else {
								child.setVisibility(View.GONE);
							}
						}
					}
				}
		
				// Registers the host as displayed; the button handlers remove it again when
				// clicked.
				WebAppActivity.setDisplayedActivity(finalContext);
				alertDialog.setCancelable(cancelable);
				// A back-press cancel, when cancelable, runs oncancel just as the cancel button
				// does.
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (oncancel != null) oncancel.run();
					}
				});
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						// When the dialog shows, focus moves to the ok button.
						View ok_button = alertDialog.findViewById(R.id.ok_button);
						if (ok_button != null) ok_button.requestFocus();
					}
				});
				alertDialog.show();
				// Set after show(), because AlertDialog installs its own layout when first shown
				// and would replace a content view set before.
				alertDialog.setContentView(promptContents);
			}
		});
	}
	
	/**
	 * Returns the runner for the saved app id, or null when none exists yet.
	 */
	public static AsyncFacebookRunner getFacebookRunner() {
		return getFacebookRunner(getFBSavedAppId());
	}
	public static AsyncFacebookRunner getFacebookRunner(String fbAppId) {
		Facebook fb = getFacebook(fbAppId);
		if (fb != null && mAsyncRunners != null) return mAsyncRunners.get(fb);
		return null;
	}
	public static Facebook getFacebook() {
		return getFacebook(null);
	}
	/**
	 * Returns the cached Facebook instance for an app id and creates it, with its async runner, on
	 * first use; a null id means the saved one. If that instance has no valid session, the token
	 * and expiry saved in preferences are applied, but only when they were saved for this same app
	 * id.
	 */
	public static Facebook getFacebook(String fbAppId) {
		if (fbAppId == null) fbAppId = getFBSavedAppId();
		if (mFacebooks == null) mFacebooks = new HashMap<String, Facebook>();
		Facebook fb = mFacebooks.get(fbAppId);
		if (fb == null) {
			fb = new Facebook(fbAppId);
			mFacebooks.put(fbAppId, fb);
			if (mAsyncRunners == null) mAsyncRunners = new HashMap<Facebook, AsyncFacebookRunner>();
			mAsyncRunners.put(fb, new AsyncFacebookRunner(fb));
		}
		if (!fb.isSessionValid()) {
			String savedAppId = getPreferenceString(PREFS_FB_APP_ID, null);
			String access_token = getPreferenceString(PREFS_FB_ACCESS_TOKEN, null);
			long expires = getPreferenceLong(PREFS_FB_ACCESS_EXPIRES, 0);
			if (savedAppId != null && savedAppId.equals(fbAppId)) {
				if (access_token != null) {
					fb.setAccessToken(access_token);
				}
				// An expiry of 0 means none was saved, so it is left unset.
				if (expires != 0) {
					fb.setAccessExpires(expires);
				}
			}
		}
		return fb;
	}
	/**
	 * Removes the saved token first so nothing restores it. Then it logs out in the background
	 * when a session was live, and empties the instance cache so the next getFacebook starts a
	 * fresh instance.
	 */
	public static void logoutFacebook() {
		final String fbAppId = WebAppActivity.getFBSavedAppId();

		SharedPreferences.Editor editor = WebAppActivity.getSharedPreferences().edit();
		editor.remove(PREFS_FB_ACCESS_TOKEN);
		editor.remove(PREFS_FB_ACCESS_EXPIRES);
		editor.commit();

		if (WebAppActivity.getFacebook(fbAppId).isSessionValid()) {
			// The network logout runs off the UI thread in an AsyncTask.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						WebAppActivity.getFacebook(fbAppId).logout(WebAppActivity.getContext());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
		}

		mFacebooks.clear();
	}
	/**
	 * Returns the manifest versionName, or null when it is missing or the package can't be found.
	 */
	public static String getAppVersion() {
		try {
			PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			String versionName = pInfo.versionName;
			if (versionName != null)
				return versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;
	}
	public static String getHomeUrl() {
		return translate(R.string.home_url);
	}
	public static String getFBSavedAppId() {
		return getPreferenceString(WebAppActivity.PREFS_FB_APP_ID, null);
	}
	/**
	 * Cached after the first non-null read; a null number is queried again on the next call.
	 */
	public static String getOwnerPhoneNumber() {
		if (ownerPhoneNumber == null) {
			TelephonyManager tm = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
			ownerPhoneNumber = tm.getLine1Number();
		}
		return ownerPhoneNumber;
	}
	/**
	 * With a type, returns the first email of that type in priority order. Without one, returns
	 * the cached primary email.
	 */
	public static String getOwnerEmail(String limitType) {
		String ownerEmail = null;
		if (limitType == null) ownerEmail = getOwnerEmail();
		else {
			ArrayList<String> emails = getOwnerEmails(limitType);
			ownerEmail = emails.size() > 0 ? emails.get(0) : null;
		}
		return ownerEmail;
	}
	/**
	 * The primary account is the first one after priority sorting. Its type is cached alongside it
	 * for getOwnerEmailType.
	 */
	public static String getOwnerEmail() {
		if (ownerEmail == null) {
			ArrayList<Account> accounts = getOwnerEmailAccounts();
			if (accounts.size() > 0) {
				Account account = accounts.get(0);
				ownerEmail = account.name;
				ownerEmailType = account.type;
			}
		}
		return ownerEmail;
	}
	public static String getOwnerEmailType() {
		getOwnerEmail();
		return ownerEmailType;
	}
	public static ArrayList<String> getOwnerEmails() {
		return getOwnerEmails(null);
	}
	/**
	 * A null accountType keeps every email account; null account entries are skipped.
	 */
	public static ArrayList<String> getOwnerEmails(String accountType) {
		ArrayList<String> emails = new ArrayList<String>();
		ArrayList<Account> accounts = getOwnerEmailAccounts();
		for (int i=0;i<accounts.size();i++) {
			Account account = accounts.get(i);
			if (account == null) continue;
			boolean typeMatches = accountType == null || (account.type != null && account.type.equals(accountType));
			if (typeMatches) emails.add(account.name);
		}
		return emails;
	}
	public static ArrayList<Account> getOwnerEmailAccounts() {
		return getOwnerEmailAccounts(new String[]{ ACCOUNT_TYPE_GOOGLE, ACCOUNT_TYPE_FACEBOOK });
	}
	/**
	 * Keeps only the accounts whose name matches the email pattern, then sorts them by
	 * typePriorities.
	 */
	public static ArrayList<Account> getOwnerEmailAccounts(String[] typePriorities) {
		AccountManager am = AccountManager.get(getContext());
		Account[] accounts = am.getAccounts();
		ArrayList<Account> emailAccounts = new ArrayList<Account>();
		for (int i=0;i<accounts.length;i++) {
			String email = accounts[i].name;
			Pattern pattern = getEmailPattern();
			Matcher matcher = pattern.matcher(email);
			if (matcher.find()) emailAccounts.add(accounts[i]);
		}
		WebAppActivity.sortAccountTypes(emailAccounts, typePriorities);
		return emailAccounts;
	}
	protected static void sortAccountTypes(List<Account> accounts, final String[] typePriorities) {
		// earlier entries in typePriorities sort first; unknown types go last
		Collections.sort(accounts, new Comparator<Account>() {
		    public int compare(Account account1, Account account2) {
		        // The rank is length minus index, so with {google, facebook} google scores 2,
		        // facebook 1 and other types stay at -1. Comparing account2 to account1 sorts in
		        // descending order. Collections.sort is stable, so equal ranks keep
		        // AccountManager's order.
		        Integer account1EffectiveType = -1;
		        Integer account2EffectiveType = -1;
		        for (int i=0;i<typePriorities.length;i++) {
		        	String type = typePriorities[i];
		        	if (account1EffectiveType < 0 && account1.type != null && account1.type.equals(type)) {
		        		account1EffectiveType = typePriorities.length-i;
		        	}
		        	if (account2EffectiveType < 0 && account2.type != null && account2.type.equals(type)) {
		        		account2EffectiveType = typePriorities.length-i;
		        	}
		        }
		        return account2EffectiveType.compareTo(account1EffectiveType);
		    }
		});
	}
	/**
	 * Uses the text before the @ of the first email account whose local part isn't blank. When
	 * none qualifies it stays null and is tried again on the next call.
	 */
	public static String getOwnerName() {
		if (WebAppActivity.ownerName == null) {
			if (ownerName == null) {
				ArrayList<String> ownerEmails = getOwnerEmails();
				for (int i=0;i<ownerEmails.size();i++) {
					String email = ownerEmails.get(i);
					if (email != null) {
						Pattern pattern = getEmailPattern();
						Matcher matcher = pattern.matcher(email);
						if (matcher.find() && matcher.groupCount() > 1) {
							ownerName = matcher.group(1);
							if (ownerName == null || ownerName.trim().length() <= 0) continue;
							break;
						}
					}
				}
			}
		}
		return ownerName;
	}
	public void setFileContents(String path, String contents) {
		setFileContents(getApplicationContext(), path, contents);
	}
	/**
	 * Overwrites the private file, encoding the contents with the platform default charset. Errors
	 * are only logged.
	 */
	public static void setFileContents(Context context, String path, String contents) {
		try {
			FileOutputStream fos = context.openFileOutput(path, Context.MODE_PRIVATE);
			fos.write(contents.getBytes());
			fos.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	public String getFileContents(String path) {
		return getFileContents(getApplicationContext(), path);
	}
	/**
	 * Returns null for a missing or unreadable file.
	 */
	public static String getFileContents(File file) {
		String fileContent = null;
		if (file.exists()) try {
			FileInputStream fis = new FileInputStream(file);
			InputStream is = new BufferedInputStream(fis, 1024);
			if (is != null) {
				int size = 1024;
				byte[] dataArray = new byte[size];
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				while (true) {
					// Reads 1024-byte chunks until read returns -1, collecting them all before
					// decoding.
					int bytesRead = is.read(dataArray, 0, size);
					if (bytesRead == -1) {
						break;
					}
					bytes.write(dataArray, 0, bytesRead);
				}
				// Decoded whole, so a character split across two reads stays whole.
				fileContent = bytes.toString();
				fis.close();
			}
		}
		catch (FileNotFoundException e) {
		}
		catch (IOException e) {
		}
		return fileContent;
	}
	public static String getFileContents(Context context, String path) {
		return getFileContents(getFile(context, path));
	}
	public static File getFile(Context context, String path) {
		return context.getFileStreamPath(path);
	}
	/**
	 * Queues a "config" home request; processHomeResponse saves the config object from the reply.
	 */
	public static void updateConfig() {
		// get config options
		homeRequest("config", null, null);
	}
	/**
	 * On the first call, reads the saved config file. A missing or unparsable file leaves a Config
	 * with no data, so the getters use resources.
	 */
	public static Config getConfig() {
		if (config == null) {
			config = new Config();

			String configData = getFileContents(getContext(), FILE_CONFIG);

			if (configData != null) {
				try {
					JSONObject json = new JSONObject(configData);
					config.update(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return config;
	}
	/**
	 * null deletes the saved file and clears the in-memory data, so every getter falls back to
	 * resources.
	 */
	public static void setConfig(JSONObject configData) {
		if (configData != null) try {
			FileOutputStream fos = getContext().openFileOutput(FILE_CONFIG, Context.MODE_PRIVATE);
			fos.write(configData.toString().getBytes());
			fos.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		else {
			File f = getContext().getFileStreamPath(FILE_CONFIG);
			if (f.exists()) f.delete();
		}

		// The in-memory copy is updated in both cases, even when writing the file failed.
		getConfig().update(configData);
	}
	/**
	 * Cached in memory after the private file is read; null when no id was saved, in which case
	 * the file is read again on the next call.
	 */
	public static String getGCMRegistrationId() {
		if (GCMRegId == null) {
			GCMRegId = getFileContents(getContext(), FILE_GCM_ID);
		}
		return GCMRegId;
	}
	/**
	 * Writes only when the id changed, and null deletes the file. For example, saving the same id
	 * twice writes the file once.
	 */
	public static void setGCMRegistrationId(String id) {
		if (GCMRegId == null || id == null || !id.equals(GCMRegId)) {
			GCMRegId = id;
			// save to file
			if (GCMRegId != null) try  {
				FileOutputStream fos = getContext().openFileOutput(FILE_GCM_ID, Context.MODE_PRIVATE);
				if (fos != null) {
					fos.write(GCMRegId.getBytes());
					fos.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			else {
				File f = getContext().getFileStreamPath(FILE_GCM_ID);
				if (f.exists()) f.delete();
			}
		}
	}
	/**
	 * Persists a flag that keeps hasFBSession false until a login completes in requireFBLogin,
	 * then logs out.
	 */
	public static void invalidateFBSession() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREFS_FB_SESSION_INVALID, true);
		editor.commit();
		getFacebook();
		logoutFacebook();
	}
	public static boolean hasFBSession() {
		return WebAppActivity.hasFBSession(getFBSavedAppId());
	}
	/**
	 * True only when there is an app id, no invalid flag, and a valid session on the cached
	 * instance, which getFacebook may just have restored from preferences.
	 */
	public static boolean hasFBSession(String fbAppId) {
		return fbAppId != null && !getPreferenceBoolean(PREFS_FB_SESSION_INVALID, false) && getFacebook(fbAppId).isSessionValid();
	}
	
	public void requireFBLogin(DialogListener listener) {
		this.requireFBLogin(null, listener);
	}
	public void requireFBLogin(String fbAppId, DialogListener listener) {
		this.requireFBLogin(fbAppId, null, listener);
	}
	/**
	 * When a session exists, runs listener.onComplete(null) on the UI thread. Otherwise it starts
	 * authorize and reports through a wrapper that first saves the token, expiry and app id and
	 * clears the invalid flag, then calls the listener and refreshes the profile.
	 */
	public void requireFBLogin(String fbAppId, String[] fbPermissions, DialogListener listener) {
		final Facebook fb = WebAppActivity.getFacebook(fbAppId);
		// A null permission list becomes an empty array before it is passed to authorize.
		if (fbPermissions == null) fbPermissions = new String[0];
		final DialogListener finalListener = listener;
		final String[] finalFBPermissions = fbPermissions;
		if (WebAppActivity.hasFBSession(fbAppId)) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finalListener.onComplete(null);
				}
			});
		}
		else {
			final DialogListener fullListener = new DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					WebAppActivity.runFacebookAuthorize = false;
					SharedPreferences.Editor editor = WebAppActivity.getSharedPreferences().edit();
					editor.putString(PREFS_FB_APP_ID, fb.getAppId());
					editor.putString(PREFS_FB_ACCESS_TOKEN, fb.getAccessToken());
					editor.putLong(PREFS_FB_ACCESS_EXPIRES, fb.getAccessExpires());
					editor.putBoolean(PREFS_FB_SESSION_INVALID, false);
					editor.commit();
					if (finalListener != null) finalListener.onComplete(values);
					WebAppActivity.updateFBMe();
				}
		
				@Override
				public void onFacebookError(FacebookError e) {
					WebAppActivity.runFacebookAuthorize = false;
					if (finalListener != null) finalListener.onFacebookError(e);
				}
		
				@Override
				public void onError(DialogError e) {
					WebAppActivity.runFacebookAuthorize = false;
					if (finalListener != null) finalListener.onError(e);
				}
		
				@Override
				public void onCancel() {
					WebAppActivity.runFacebookAuthorize = false;
					if (finalListener != null) finalListener.onCancel();
				}
			};
			// The flag and app id let onActivityResult route the login result to this instance's
			// authorizeCallback. Every wrapper path resets the flag.
			WebAppActivity.runFacebookAuthorize = true;
			WebAppActivity.runFacebookAuthorizeAppId = fb.getAppId();
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fb.authorize(WebAppActivity.this, finalFBPermissions, fullListener);
				}
			});
		}
	}
	/**
	 * Starts the next home request when none is active. The wrapper listener clears
	 * activeHomeRequest and calls this method again, so requests run strictly one after another.
	 * Exceptions from the caller's listener are caught so the queue keeps moving.
	 */
	protected static void checkHomeRequestQueue() {
		if (activeHomeRequest == null && homeRequestQueue.size() > 0) {
			final HomeRequest request = homeRequestQueue.remove(0);
			if (request != null) {
				activeHomeRequest = request;
				
				final HttpListener finalListener = request.getHTTPListener();
				HttpListener queueListener = new HttpListener() {
					@Override
					public void onSuccess(String response) {
						try {
							if (finalListener != null) finalListener.onSuccess(response);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						WebAppActivity.activeHomeRequest = null;
						WebAppActivity.checkHomeRequestQueue();
					}
			
					@Override
					public void onError() {
						try {
							if (finalListener != null) finalListener.onError();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						WebAppActivity.activeHomeRequest = null;
						WebAppActivity.checkHomeRequestQueue();
					}
				};
				WebAppActivity._homeRequest(request.getAction(), request.getParams(), queueListener);
			}
			else {
				checkHomeRequestQueue();
			}
		}
	}
	/**
	 * Does the same for plain server requests: one active POST at a time, and each completion
	 * starts the next.
	 */
	protected static void checkRequestQueue() {
		if (activeRequest == null && requestQueue.size() > 0) {
			final ServerRequest request = requestQueue.remove(0);
			if (request != null) {
				activeRequest = request;
				
				final HttpListener finalListener = request.getHTTPListener();
				HttpListener queueListener = new HttpListener() {
					@Override
					public void onSuccess(String response) {
						try {
							if (finalListener != null) finalListener.onSuccess(response);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						WebAppActivity.activeRequest = null;
						WebAppActivity.checkRequestQueue();
					}
			
					@Override
					public void onError() {
						try {
							if (finalListener != null) finalListener.onError();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						WebAppActivity.activeRequest = null;
						WebAppActivity.checkRequestQueue();
					}
				};
				WebAppActivity.serverRequest(request.getUrl(), request.getParams(), queueListener, request.getHeaders());
			}
			else {
				checkRequestQueue();
			}
		}
	}
	/**
	 * Public entry point for home actions: queues the request and tries to start it at once.
	 */
	public static void homeRequest(String action, HashMap<String, String> params, final HttpListener listener) {
		homeRequestQueue.add(new HomeRequest(action, params, listener));
		checkHomeRequestQueue();
	}
	/**
	 * Adds the action and the signed device params to the params, changing a map the caller passed
	 * in. It posts to home_url plus /ajax/mobile.php through the server queue and runs
	 * processHomeResponse before the caller's onSuccess.
	 */
	private static void _homeRequest(final String action, HashMap<String, String> params, final HttpListener listener) {
		if (params == null) params = new HashMap<String, String>();
		params.put("action", action);
		params = WebAppActivity.addServerParams(params);
		String url = WebAppActivity.getHomeUrl() + "/ajax/mobile.php";
		final HttpListener finalListener = listener;
		HttpListener fullListener = new HttpListener() {
			@Override
			public void onSuccess(String response) {
				// Config from the reply is applied before the caller sees the response.
				WebAppActivity.processHomeResponse(response);
				if (finalListener != null) finalListener.onSuccess(response);
			}

			@Override
			public void onError() {
				if (finalListener != null) finalListener.onError();
			}
		};
		requestQueue.add(new ServerRequest(url, params, fullListener, null));
		checkRequestQueue();
	}
	/**
	 * Only a top-level config object is acted on. Other replies and non-JSON text are ignored.
	 */
	public static void processHomeResponse(String response) {
		JSONObject json = null;
		try {
			json = new JSONObject(response);
		}
		catch (JSONException e) {
		}
		if (json != null) {
			JSONObject configData = json.optJSONObject("config");
			if (configData != null) {
				setConfig(configData);
			}
		}
	}
	public static void serverRequest(String url, HashMap<String, String> params, HttpListener listener) {
		WebAppActivity.serverRequest(url, params, listener, null);
	}
	/**
	 * Posts the params form-encoded in UTF-8, asynchronously through AsyncHTTP. An encoding
	 * failure calls onError before this method returns.
	 */
	public static void serverRequest(String url, HashMap<String, String> params, HttpListener listener, HashMap<String, String> headers) {
		final HttpPost httppost = new HttpPost(url);
		if (params == null) params = new HashMap<String, String>();
		if (headers == null) headers = new HashMap<String, String>();
		// Unless the caller set a Cookie header, the WebView's cookies for this URL are attached,
		// so the request carries the same cookies as the page.
		if (!headers.containsKey("Cookie")) {
			// createInstance is needed before CookieManager is used on older platforms.
			CookieSyncManager.createInstance(getContext());
			CookieManager cookieManager = CookieManager.getInstance();
			String cookies = cookieManager.getCookie(url);
			if (cookies != null) {
				headers.put("Cookie", cookies);
			}
		}
		try {
			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

			Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}

			// The entity is built from the params alone; headers go on the request.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			
			if (headers != null) {
				it = headers.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					httppost.addHeader(entry.getKey(), entry.getValue());
					nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
			}
			
			AsyncHTTP http = new AsyncHTTP();
			http.execute(new AsyncHTTP.HttpRequestAndListener(httppost, listener));
		} catch (IOException e) {
			e.printStackTrace();
			if (listener != null) listener.onError();
		}
	}
	/**
	 * Adds device, app, account and session fields and then the signature s. The map passed in is
	 * changed and also returned.
	 */
	public static HashMap<String, String> addServerParams(HashMap<String, String> params) {
		if (params == null) params = new HashMap<String, String>();
		String gcmId = getGCMRegistrationId();
		if (gcmId != null) params.put("gcm", gcmId);
		// mobile_intercept is always sent as "1".
		params.put("mobile_intercept", "1");
		if (lastSource != null) params.put("last_source", lastSource);
		String fbAppId = getFBSavedAppId();
		if (fbAppId != null && hasFBSession(fbAppId)) {
			params.put("access_token", getFacebook(getFBSavedAppId()).getAccessToken());
			// expires_in is the milliseconds left: the expiry time minus now.
			params.put("expires_in", Long.valueOf(getFacebook(getFBSavedAppId()).getAccessExpires()-new Date().getTime()).toString());
			JSONObject fbme = getFBMe();
			if (fbme != null) {
				params.put("fb_me", fbme.toString());
			}
		}
		String device_version = Build.VERSION.RELEASE;
		if (device_version != null) params.put("device_version", device_version);
		params.put("device_name", "Android");
		String device_lang = Locale.getDefault().getLanguage();
		if (device_lang != null) params.put("device_lang", device_lang);
		String version = WebAppActivity.getAppVersion();
		if (version != null) params.put("v", version);
		String phoneNumber = WebAppActivity.getOwnerPhoneNumber();
		if (phoneNumber != null) params.put("phone_number", phoneNumber);
		String email = WebAppActivity.getOwnerEmail();
		if (email != null) {
			params.put("email", email);
			String emailType = WebAppActivity.getOwnerEmailType();
			if (emailType != null) params.put("email_type", emailType);
		}
		String name = WebAppActivity.getOwnerName();
		if (name != null) params.put("name", name);
		// unique_id is the md5 of the wlan0 hardware address string, wrapped as
		// {"type":"mhash","value":...}.
		String interfaceValue = getInterfaceAddress("wlan0");
		if (interfaceValue != null) {
			try {
				JSONObject unique_identifier = new JSONObject();
				unique_identifier.put("type", "mhash");
				unique_identifier.put("value", md5(interfaceValue));
				params.put("unique_id", unique_identifier.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// s is removed first so an old value isn't part of its own signature. It is added last so
		// that it covers every other field.
		if (params.containsKey("s")) params.remove("s");
		params.put("s", WebAppActivity.generateSignature(params));

		return params;
	}

	@SuppressLint("NewApi")
	public static String getInterfaceAddress(String interfaceName) {
		String interfaceValue = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface intf : interfaces) {
					if (interfaceName != null) {
						if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
					}
					byte[] mac = intf.getHardwareAddress();
					if (mac==null) continue;
					StringBuilder buf = new StringBuilder();
					for (int idx=0; idx<mac.length; idx++)
						buf.append(String.format("%02X:", mac[idx]));       
					// Drops the trailing colon left by the last byte.
					if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
					return buf.toString();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else {
			StringBuffer fileData = new StringBuffer(1000);
			BufferedReader reader;
			try {
				reader = new BufferedReader(new FileReader("/sys/class/net/"+interfaceName+"/address"));
				char[] buf = new char[1024];
				int numRead = 0;
				while ((numRead = reader.read(buf)) != -1) {
					String readData = String.valueOf(buf, 0, numRead);
					fileData.append(readData);
				}
				reader.close();
				interfaceValue = fileData.toString();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return interfaceValue;
	}

	/**
	 * Form-encodes params into UTF-8 bytes in HashMap iteration order; returns null if encoding
	 * fails.
	 */
	public static byte[] getParamData(HashMap<String, String> params) {
		ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}

		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		byte[] postData = null;
		if (entity != null) {
			try {
				postData = EntityUtils.toByteArray(entity);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return postData;
	}
	
	// signature: first 4 hex digits of the md5 over the sorted "key=value..." pairs, as a decimal string
	public static String generateSignature(HashMap<String, String> params) {
		if (params == null) params = new HashMap<String, String>();
		ArrayList<String> keys = new ArrayList<String>();
		keys.addAll(params.keySet());
		// Keys are sorted so the result doesn't depend on HashMap order. Each pair is written as
		// key=value followed by three dots, so {b:2, a:1} gives a=1...b=2....
		Collections.sort(keys);
		String raw = "";
		for (int i=0;i<keys.size();i++) {
			String key = keys.get(i);
			String value = params.get(key);
			raw += key+"="+value+"...";
		}
		// Four hex digits give a value from 0 to 65535; a digest starting a3f0, for example,
		// yields "41968".
		return String.valueOf(Integer.parseInt(md5(raw).substring(0,4), 16));
	}
	/**
	 * Joins URL-encoded pairs with &, in HashMap order. URLEncoder turns spaces into +, so {q: "a
	 * b"} gives q=a+b.
	 */
	public static String httpBuildQuery(HashMap<String, String> params) {
		String query = "";
		Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			if (query.length() > 0) query += "&";
			String charsetName = "UTF-8";
			try {
				query += URLEncoder.encode(entry.getKey(), charsetName)+
						"=" + URLEncoder.encode(entry.getValue(), charsetName);
			}
			catch (UnsupportedEncodingException e) {
			}
		}
		return query;
	}
	/**
	 * Returns the lowercase hex of the MD5 digest of the UTF-8 bytes, 32 characters long, or an
	 * empty string if the digest can't be computed.
	 */
	public static String md5(String string) {
		byte[] hash = null;
		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			
		} catch (UnsupportedEncodingException e) {
			
		}
		if (hash != null) {
			StringBuilder hex = new StringBuilder(hash.length*2);
			for (byte b : hash) {
				// Bytes below 0x10 get a leading zero so each byte gives exactly two digits; 0x0A
				// becomes 0a.
				if ((b&0xFF)<0x10) hex.append("0");
				hex.append(Integer.toHexString(b&0xFF));
			}
			return hex.toString();
		}
		return "";
	}

	private WebViewDialog mainWebDialog = null;
	/**
	 * True between onResume and onPause. processIntent and runOnResume defer their work while it
	 * is false.
	 */
	protected boolean resumed = false;
	/**
	 * An intent that arrived while paused, handled at the next onResume.
	 */
	protected Intent processIntentOnResume = null;
	protected Intent lastIntent = null;
	protected ArrayList<Runnable> onResumeRunnables = null;
	private UiLifecycleHelper uiHelper;
	/**
	 * Activity-private preferences, opened lazily by getSharedPreferencesReader as a fallback
	 * store for reads.
	 */
	private SharedPreferences mPrefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so static helpers already have a Context during
		// initialization.
		WebAppActivity._instance = this;
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Sherlock_Light);
		// Window features must be requested before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// GCM setup runs only when a sender id is configured. checkDevice and checkManifest throw
		// when the device or manifest can't use GCM, and that exception only stops registration.
		String gcmSenderId = getConfig().GCMSenderId();
		if (gcmSenderId != null) try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			String regId = GCMRegistrar.getRegistrationId(this);
			// With no stored id, registration starts asynchronously; otherwise the stored id is
			// kept for addServerParams.
			if (regId == null || regId.equals("")) {
				GCMRegistrar.register(this, gcmSenderId);
			}
			else {
				WebAppActivity.setGCMRegistrationId(regId);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Cookies are accepted so the web page and serverRequest share one cookie store.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setAcceptCookie(true);
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		// The saved state is handed to WebViewDialog through a static field before the dialog is
		// created.
		WebViewDialog.savedState = savedInstanceState;
		this.showWebDialog();

		// resumed is still false here, so the launch intent is only stored and is processed in
		// onResume.
		this.processIntent(getIntent());

		BootUp.initialize();
		Billing.createInstance(this).bind();
	}
	/**
	 * Creates the main web dialog and exposes a new controls object as mobileApp. Calling it again
	 * replaces mainWebDialog.
	 */
	public void showWebDialog() {
		mainWebDialog = new WebViewDialog(this);

		mainWebDialog.addJavascriptInterface(
				new WebViewDialogControls(mainWebDialog),
				"mobileApp");
		mainWebDialog.show();
	}
	public static void startLocationServices() {
		if (getContext() != null) getContext().startService(new Intent(getContext(), LocationService.class));
	}
	public static void stopLocationServices() {
		if (getContext() != null) getContext().stopService(new Intent(getContext(), LocationService.class));
	}
	/**
	 * Refreshes the backup context before handing the list to Reminders.
	 */
	public static void setReminders(JSONArray reminders) {
		WebAppActivity.setBackupContext(WebAppActivity.getContext());
		Reminders.setReminders(reminders);
	}
	public static JSONArray getReminders() {
		return Reminders.getReminders();
	}
	public WebViewDialog getWebDialog() {
		return mainWebDialog;
	}
	/**
	 * Page callback names waiting for onActivityResult; each one is cleared after it is answered.
	 */
	protected String smsActivityCallback = null;
	protected String shareActivityCallback = null;
	protected String youtubeActivityCallback = null;
	protected FacebookDialog.PendingCall fbSharePendingCall = null;
	protected String fbShareCallback = null;
	/**
	 * Persists the names as a JSON array string. A non-empty list starts LocationService and an
	 * empty one stops it.
	 */
	public static void setLocationUpdateCallbacks(ArrayList<String> callbacks) {
		JSONArray jsonList = new JSONArray();
		for (int i=0;i<callbacks.size();i++) {
			String callback = callbacks.get(i);
			jsonList.put(callback);
		}
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(PREFS_LOCATION_UPDATE_CALLBACKS, jsonList.toString());
		editor.commit();
		if (callbacks.size() > 0) WebAppActivity.startLocationServices();
		else WebAppActivity.stopLocationServices();
	}
	/**
	 * Returns an empty array when nothing is stored or the JSON is invalid. Entries that aren't
	 * strings come back as null.
	 */
	public static String[] getLocationUpdateCallbacks() {
		String locationCallbacks = WebAppActivity.getPreferenceString(PREFS_LOCATION_UPDATE_CALLBACKS, null);
		JSONArray jsonList = null;
		if (locationCallbacks != null) try {
			jsonList = new JSONArray(locationCallbacks);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jsonList != null) {
			String callbacks[] = new String[jsonList.length()];
			for (int i=0;i<jsonList.length();i++) callbacks[i] = jsonList.optString(i, null);
			return callbacks;
		}
		return new String[0];
	}
	/**
	 * Queues MobileApp.handle_data(data, userAction) for the page. When mobileApp isn't a controls
	 * object, it loads a javascript: URL instead. Does nothing before the web dialog exists.
	 */
	public void processGCMData(String data, boolean userAction) {
		if (mainWebDialog != null) {
			// JSONObject.quote escapes the data so that any text becomes a single JavaScript
			// string literal.
			String cmd = "MobileApp.handle_data("+JSONObject.quote(data)+","+(userAction ? "true" : "false")+");";
			Object jsInterface = mainWebDialog._javascriptInterfaces.get("mobileApp");
			if (jsInterface != null && jsInterface instanceof WebViewDialogControls) {
				WebViewDialogControls controls = (WebViewDialogControls)jsInterface;
				controls.javascriptQueue.add(cmd);
			}
			else {
				mainWebDialog.loadUrl("javascript:"+cmd);
			}
		}
	}
	/**
	 * Same delivery as processGCMData, but calls MobileApp.handle_url with the quoted URL.
	 */
	public void processURL(String url) {
		if (mainWebDialog != null) {
			String cmd = "MobileApp.handle_url("+JSONObject.quote(url)+");";
			Object jsInterface = mainWebDialog._javascriptInterfaces.get("mobileApp");
			if (jsInterface != null && jsInterface instanceof WebViewDialogControls) {
				WebViewDialogControls controls = (WebViewDialogControls)jsInterface;
				controls.javascriptQueue.add(cmd);
			}
			else {
				mainWebDialog.loadUrl("javascript:"+cmd);
			}
		}
	}
	/**
	 * Activity-level version of the controls' callJavascript, used by onActivityResult; it falls
	 * back to a javascript: URL when the controls object is missing.
	 */
	public void callJavascript(String funcName, Object... args) {
		WebViewDialog webViewDialog = this.getWebDialog();
		if (funcName == null || webViewDialog == null) return;
	
		JSONArray jsonArgs = new JSONArray();
		for (int i=0;i<args.length;i++) {
			jsonArgs.put(args[i]);
		}
	
		try {
			String cmd = funcName+"("+jsonArgs.join(",")+");";
			Object jsInterface = webViewDialog._javascriptInterfaces.get("mobileApp");
			if (jsInterface != null && jsInterface instanceof WebViewDialogControls) {
				WebViewDialogControls controls = (WebViewDialogControls)jsInterface;
				controls.javascriptQueue.add(cmd);
			}
			else {
				webViewDialog.loadUrl("javascript:"+cmd);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * While paused, the intent is kept for onResume. When resumed, launch-type extras with data go
	 * to the page as user-triggered data; otherwise a VIEW intent's URI goes to processURL.
	 */
	protected void processIntent(Intent intent) {
		String source = "";
		if (intent != null) {
			if (resumed) {
				Log.i("intent",intent.toString());
				String action = intent.getAction();
				boolean processed = false;
				Bundle extras = intent.getExtras();
				if (extras != null && extras.containsKey(INTENT_LAUNCH_TYPE)) {
					source = extras.getString(INTENT_LAUNCH_TYPE);
					if (extras.containsKey(INTENT_DATA)) {
						String data = extras.getString(INTENT_DATA);
						if (data != null) {
							this.processGCMData(data, true);
							processed = true;
						}
					}
				}
				if (!processed) {
					if (action != null && action.equals(Intent.ACTION_VIEW)) {
						Uri uri = intent.getData();
						if (uri != null) {
							this.processURL(uri.toString());
						}
					}
				}
				// The launch type, or an empty string when there was none, becomes lastSource for
				// the next server request.
				lastSource = source;
			}
			else {
				processIntentOnResume = intent;
			}
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.processIntent(intent);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
		if (mainWebDialog != null) {
			WebView webView = mainWebDialog.getWebView();
			if (webView != null) webView.saveState(outState);
		}
	}
	/**
	 * Every result is passed through the Facebook helper first, then the pending login, then the
	 * switch on the request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				// Only the call tracked by promptFBShare answers fbShareCallback, and the callback
				// is cleared after one answer.
				if (pendingCall.equals(fbSharePendingCall)) {
					WebAppActivity.this.callJavascript(fbShareCallback, false);
					fbShareCallback = null;
				}
			}
			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				if (pendingCall.equals(fbSharePendingCall)) {
					WebAppActivity.this.callJavascript(fbShareCallback, true);
					fbShareCallback = null;
				}
			}
		});
		// A login result is forwarded once: the flag is cleared first, and any exception from the
		// SDK is dropped.
		if (runFacebookAuthorize) {
			runFacebookAuthorize = false;
			try {
				WebAppActivity.getFacebook(runFacebookAuthorizeAppId).authorizeCallback(requestCode, resultCode, data);
			}
			catch (Exception e) {
			}
		}
		switch (requestCode) {
		// Only RESULT_OK from LocationService's resolution restarts location services; other
		// result codes do nothing.
		case LocationService.CONNECTION_FAILURE_RESOLUTION_REQUEST:
			switch (resultCode) {
			case RESULT_OK:
				WebAppActivity.startLocationServices();
				break;
			}
			break;
		// Both photo request codes go to Camera, which calls the pending photo listener.
		case Camera.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
		case Camera.SELECT_IMAGE_ACTIVITY_REQUEST_CODE:
			Camera.onActivityResult(requestCode, resultCode, data);
			break;
		// These callbacks are answered false for every result code.
		case SMS_ACTIVITY_REQUEST_CODE:
			this.callJavascript(this.smsActivityCallback, false);
			this.smsActivityCallback = null;
			break;
		case SHARE_ACTIVITY_REQUEST_CODE:
			this.callJavascript(this.shareActivityCallback, false);
			this.shareActivityCallback = null;
			break;
		case Billing.BUY_ITEM_ACTIVITY_REQUEST_CODE:
			if (Billing.getInstance() != null)
				Billing.getInstance().onActivityResult(requestCode, resultCode, data);
			break;
		case YOUTUBE_ACTIVITY_REQUEST_CODE:
	        YouTubeInitializationResult yresult = YouTubeStandalonePlayer.getReturnedInitializationResult(data);

	        // Success answers true and clears the callback. A user-recoverable error shows the
	        // player's error dialog, and any callback still set afterwards gets false.
	        if (yresult == YouTubeInitializationResult.SUCCESS) {
	        	if (this.youtubeActivityCallback != null) {
	            	this.callJavascript(this.youtubeActivityCallback, true);
	            	this.youtubeActivityCallback = null;
	        	}
	        } else if (yresult.isUserRecoverableError()) {
	            Dialog d = yresult.getErrorDialog(this, resultCode);
	            d.show();
	        }
	        if (this.youtubeActivityCallback != null) {
            	this.callJavascript(this.youtubeActivityCallback, false);
            	this.youtubeActivityCallback = null;
        	}
			break;
		default:
			}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Billing is unbound only if it was created.
		if (Billing.getInstance() != null) {
			Billing.getInstance().unbind();
		}
		uiHelper.onDestroy();
	}
	/**
	 * Clearing resumed makes later intents and runOnResume calls wait for the next resume; cookie
	 * syncing stops while paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		
		CookieSyncManager.getInstance().stopSync();

		uiHelper.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		// resumed is set before the deferred intent is processed, because processIntent acts only
		// while resumed.
		resumed = true;
		setDisplayedActivity(this);
		setBackupContext(getContext());
		
		// Every resume refreshes the config from the server.
		updateConfig();

		CookieSyncManager.getInstance().startSync();
		
		if (processIntentOnResume != null) {
			Intent toProcess = processIntentOnResume;
			processIntentOnResume = null;
			nextIntent = null;
			processIntent(toProcess);
		}

		uiHelper.onResume();

		final String fbAppId = getFBSavedAppId();
		if (fbAppId != null) {
			Facebook fb = getFacebook(fbAppId);
			// If the SDK extends the token, the new token and expiry are saved so that getFacebook
			// can restore them later. Failures are ignored.
			fb.extendAccessTokenIfNeeded(this, new Facebook.ServiceListener() {
				@Override
				public void onFacebookError(FacebookError e) { }
		
				@Override
				public void onError(Error e) { }
		
				@Override
				public void onComplete(Bundle values) {
					SharedPreferences.Editor editor = WebAppActivity.getSharedPreferences().edit();
					editor.putString(PREFS_FB_APP_ID, getFacebook(getFBSavedAppId()).getAppId());
					editor.putString(PREFS_FB_ACCESS_TOKEN, getFacebook(getFBSavedAppId()).getAccessToken());
					editor.putLong(PREFS_FB_ACCESS_EXPIRES, getFacebook(getFBSavedAppId()).getAccessExpires());
					editor.commit();
				}
			});
		}

		// Runs queued work oldest first; each item is removed before it runs.
		if (onResumeRunnables != null) {
			while (onResumeRunnables.size() > 0) {
				Runnable toRun = onResumeRunnables.remove(0);
				toRun.run();
			}
		}

		// Refreshes the cached profile, which also invalidates the session if the request fails.
		updateFBMe();

		WebViewDialog wDialog = this.getWebDialog();
		if (wDialog != null) try {
			// Cookie refresh errors are swallowed so they can't stop the resume.
			wDialog.updateCookies();
		}
		catch (Exception e) { }
	}
	/**
	 * Runs the task now when resumed; otherwise queues it for the next onResume.
	 */
	public void runOnResume(Runnable toRun) {
		if (resumed) toRun.run();
		else {
			if (onResumeRunnables == null) onResumeRunnables = new ArrayList<Runnable>();
			onResumeRunnables.add(toRun);
		}
	}
	public boolean isActive() {
		return resumed;
	}
	
	public static int quickNotification(Context context, CharSequence message) {
		return quickNotification(context, message, null, null);
	}
	/**
	 * Builds and posts a notification that clears itself when tapped and opens the launch activity
	 * with the given action and extras. Returns the id it used.
	 */
	public static int quickNotification(Context context, CharSequence message, String action, Bundle extras) {
        PackageManager manager = context.getPackageManager();
        
        Class<?> cls = null;
        try {
			// The target is the package's launch activity; when it can't be resolved, cls stays
			// null.
			cls = Class.forName(manager.getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
		}
        catch (Exception e) {
		}
        
		CharSequence tickerText = message;
		CharSequence contentText = message;
		Intent notificationIntent = new Intent(context, cls);
		if (action != null) {
			notificationIntent.setAction(action);
		}
		if (extras != null) {
			notificationIntent.putExtras(extras);
		}
		int notificationId = 0;
		// The id comes from extras.notificationId when it is nonzero; otherwise the current time
		// in milliseconds is cast to int, which wraps to an arbitrary value that may be negative.
		if (extras != null && extras.containsKey("notificationId")) notificationId = BundleParser.getInt(extras, "notificationId", 0);
		if (notificationId == 0) notificationId = (int)new Date().getTime();
		// Each notification gets its own pending intent, so each keeps its own extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder
			.setContentIntent(contentIntent)
			.setSmallIcon(R.drawable.ic_launcher)
			.setTicker(tickerText)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setContentTitle(contentText);

		// sound picks a system default URI: notification or default, alarm, or ringtone. Any other
		// value adds no sound.
		if (extras != null && extras.containsKey("sound")) {
			String sound = extras.getString("sound");
			if (sound != null) {
				if (sound.equals("notification") || sound.equals("default")) builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				else if (sound.equals("alarm")) builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
				else if (sound.equals("ringtone")) builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			}
		}
		// The vibration pattern is no delay, then 500 ms.
		if (extras != null && BundleParser.getBoolean(extras, "vibrate", false)) builder.setVibrate(new long[]{0, 500});

		Notification n = builder.build();

		nm.notify(notificationId, n);

		Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		// When the built notification has a vibrate pattern, the device is also vibrated for 500
		// ms directly.
		if (n.vibrate != null) v.vibrate(500);

		return notificationId;
	}
}
