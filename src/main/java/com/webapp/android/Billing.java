/*
 * Drives the in-app billing service through its AIDL interface. bind connects asynchronously;
 * onServiceConnected stores the service and runs work queued through onReady. purchaseItem works
 * out whether a SKU is a one-time item or a subscription, then launches the store's buy intent.
 * The hosting activity must pass the result to onActivityResult. That method, or
 * processAlreadyOwned for owned items, hands the purchase to verifyPurchase, which posts it to the
 * purchase-callback URL, consumes the token once the server answers, and forwards the reply to the
 * one stored OnBillingResponseReceived listener. Every failed path reports null to that listener.
 */
package com.webapp.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Billing implements ServiceConnection {
	/**
	 * onActivityResult below does not compare requestCode, so the activity must route only results
	 * carrying this code to it.
	 */
	public static final int BUY_ITEM_ACTIVITY_REQUEST_CODE = 100001;
	/**
	 * Success
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * User pressed back or canceled a dialog
	 */
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/**
	 * Billing API version is not supported for the type requested
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Requested product is not available for purchase
	 */
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	/**
	 * Invalid arguments provided to the API. This error can also indicate that the application was not correctly
	 * signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its
	 * manifest
	 */
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	/**
	 * Fatal error during the API action
	 */
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	/** Failure to purchase since item is already owned */
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	/**
	 * Failure to consume since item is not owned
	 */
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	protected static Billing instance = null;

	/**
	 * Each call replaces the shared instance; getInstance returns null until the first call.
	 */
	public static Billing createInstance(Context context) {
		instance = new Billing(context);

		return instance;
	}

	public static Billing getInstance() {
		return instance;
	}

	protected Context context;

	public Context getContext() {
		return this.context;
	}

	/**
	 * Null until onServiceConnected and again after a disconnect; purchaseItem and
	 * getSubscriptions check it before use.
	 */
	protected IInAppBillingService mService;

	public interface OnBillingResponseReceived {
		public void onBillingResponseReceived(String response);
	}

	/**
	 * A single slot that each purchaseItem call overwrites. The server-response listener reads it
	 * only when the reply arrives, so the most recent caller receives the result.
	 */
	protected OnBillingResponseReceived onBillingResponseReceived = null;

	/**
	 * Set just before the buy intent launches, so the already-owned branch of onActivityResult
	 * knows which item and type to look up.
	 */
	protected String currentProductId = null;
	protected String currentProductType = null;

	protected ArrayList<Runnable> readyCallbacks = null;

	public Billing(Context context) {
		this.context = context;
	}

	/**
	 * The implicit intent is restricted to the store package. The connection arrives later through
	 * onServiceConnected, not within this call.
	 */
	public void bind() {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		getContext().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
	}

	public void unbind() {
		// If bind was called but the service never connected, no unbind happens here.
		if (mService != null) {
			getContext().unbindService(this);
		}
	}

	public void setPurchaseCallback(String purchaseCallback) {
		// Hands this object's context to WebAppActivity before its static preference accessors are
		// used.
		WebAppActivity.setBackupContext(getContext());
		SharedPreferences sharedPreferences = WebAppActivity.getSharedPreferences();

		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putString("purchaseCallback", purchaseCallback);
		ed.commit();
	}

	public String getPurchaseCallback() {
		WebAppActivity.setBackupContext(getContext());
		// Falls back to the home URL plus "/mobile_purchase.php" when no callback has been stored.
		return WebAppActivity.getPreferenceString("purchaseCallback", WebAppActivity.getHomeUrl() + "/mobile_purchase.php");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Queued callbacks are not restored; onReady calls made after this are queued until the
		// next connect.
		mService = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IInAppBillingService.Stub.asInterface(service);

		if (readyCallbacks != null) {
			for (Runnable r : readyCallbacks) {
				if (r != null) {
					r.run();
				}
			}

			// Dropping the list ensures queued callbacks run once, not again on a later reconnect.
			readyCallbacks = null;
		}
	}

	/**
	 * A null runnable is ignored. A runnable runs immediately on the caller's thread when
	 * connected; otherwise it is queued for onServiceConnected.
	 */
	public void onReady(Runnable r) {
		if (r == null) {
			return;
		}

		if (mService != null) {
			r.run();
		} else {
			if (readyCallbacks == null) {
				readyCallbacks = new ArrayList<Runnable>();
			}

			readyCallbacks.add(r);
		}
	}

	public void purchaseItem(Activity activity, String sku, OnBillingResponseReceived onBillingResponseReceivedCallback) {
		onBillingResponseReceived = onBillingResponseReceivedCallback;

		// Without a callback URL the purchase could not be verified, so the listener gets null
		// right away.
		if (getPurchaseCallback() == null) {
			if (onBillingResponseReceivedCallback != null) {
				onBillingResponseReceivedCallback.onBillingResponseReceived(null);
			}

			return;
		}

		String type = "inapp";

		if (mService != null) {
			Bundle skuDetails = new Bundle();
			ArrayList<String> skuList = new ArrayList<String>();
			skuList.add(sku);
			skuDetails.putStringArrayList("ITEM_ID_LIST", skuList);

			String[] types = new String[] {
					"inapp", "subs"
			};

			boolean typeVerified = false;

			// Find out whether the product is a one-time item or a subscription
			for (int i = 0; i < types.length && !typeVerified; ++i) {
				// "inapp" is tried first, then "subs". The loop stops at the first type whose
				// details list has an entry with a matching productId. A subscription-only SKU
				// therefore finds no match under "inapp" and ends with type "subs".
				type = types[i];

				Bundle skuBundle = null;

				try {
					skuBundle = mService.getSkuDetails(3, getContext().getPackageName(), type, skuDetails);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				if (skuBundle != null && skuBundle.containsKey("RESPONSE_CODE")) {
					int response = skuBundle.getInt("RESPONSE_CODE", -1);

					if (response == BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> skuDetailsList = skuBundle.getStringArrayList("DETAILS_LIST");

						if (skuDetailsList != null) {
							for (int j = 0; j < skuDetailsList.size(); ++j) {
								String detailedItem = skuDetailsList.get(j);

								if (detailedItem != null) {
									JSONObject detailedItemJson = null;
									try {
										detailedItemJson = new JSONObject(detailedItem);
									} catch (JSONException e) {
										e.printStackTrace();
									}

									if (detailedItemJson != null) {
										if (sku.equals(detailedItemJson.optString("productId", ""))) {
											typeVerified = true;
											break;
										}
									}
								}
							}
						}
					}
				}
			}

			if (!typeVerified) {
				// When neither query matched, the purchase is attempted as a one-time item.
				type = types[0];
			}

			Bundle buyIntentBundle = null;

			try {
				buyIntentBundle = mService.getBuyIntent(3, getContext().getPackageName(), sku, type, "");
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			if (buyIntentBundle != null) {
				int response = buyIntentBundle.getInt("RESPONSE_CODE", -1);

				if (response == BILLING_RESPONSE_RESULT_OK) {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					if (pendingIntent != null) {
						try {
							// Saved before launching, because the result arrives separately in
							// onActivityResult.
							currentProductId = sku;
							currentProductType = type;

							activity.startIntentSenderForResult(pendingIntent.getIntentSender(), BUY_ITEM_ACTIVITY_REQUEST_CODE,
									new Intent(),
									0,
									0,
									0);

							// Success here only means the buy screen was started; the listener is
							// answered later from onActivityResult.
							return;
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
						}
					}
				} else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
					// An owned item is resubmitted to the server through its existing purchase
					// record instead of being bought again.
					if (processAlreadyOwned(sku, type)) {
						return;
					}
				}
			}
		}

		// Reached when there is no service, a remote call failed, the response code was not OK,
		// there was no intent, or sending failed; each of these reports null.
		if (onBillingResponseReceivedCallback != null) {
			onBillingResponseReceivedCallback.onBillingResponseReceived(null);
		}
	}

	/**
	 * Pages through getPurchases with the continuation token and gathers three parallel lists:
	 * SKUs, purchase JSON and signatures. It then verifies the entry at the SKU's index. It
	 * returns false when the SKU is not owned, or when verifyPurchase did not start a request.
	 */
	public boolean processAlreadyOwned(String sku, String type) {
		ArrayList<String> purchaseItemsList = new ArrayList<String>();
		ArrayList<String> purchaseDataList = new ArrayList<String>();
		ArrayList<String> signatureList = new ArrayList<String>();
		String continuationToken = null;

		do {
			Bundle ownedItems = null;

			try {
				ownedItems = mService.getPurchases(3, getContext().getPackageName(), type, continuationToken);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			if (ownedItems != null && ownedItems.getInt("RESPONSE_CODE", -1) == BILLING_RESPONSE_RESULT_OK) {
				purchaseItemsList.addAll(ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
				purchaseDataList.addAll(ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
				signatureList.addAll(ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST"));
				continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			}
		} while (continuationToken != null);

		int index = purchaseItemsList.indexOf(sku);
		if (index < 0) {
			return false;
		}
		return verifyPurchase(sku, purchaseDataList.get(index), signatureList.get(index));
	}

	/**
	 * Returns null when not connected. Otherwise it returns one JSON object per index of the
	 * parallel lists, with keys item, data and signature.
	 */
	public JSONArray getSubscriptions() {
		JSONArray data = null;

		if (mService != null) {
			data = new JSONArray();

			String type = "subs";

			ArrayList<String> purchaseItemsList = new ArrayList<String>();
			ArrayList<String> purchaseDataList = new ArrayList<String>();
			ArrayList<String> signatureList = new ArrayList<String>();
			String continuationToken = null;

			do {
				Bundle ownedItems = null;

				try {
					ownedItems = mService.getPurchases(3, getContext().getPackageName(), type, continuationToken);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				if (ownedItems != null && ownedItems.getInt("RESPONSE_CODE", -1) == BILLING_RESPONSE_RESULT_OK) {
					purchaseItemsList.addAll(ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
					purchaseDataList.addAll(ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
					signatureList.addAll(ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST"));
					continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				}
			} while (continuationToken != null);

			// Looping to the longest list tolerates lists of unequal length. For example, with 2
			// items and 1 signature, the second object gets item and data but no signature.
			for (int i = 0; i < Math.max(Math.max(purchaseItemsList.size(), purchaseDataList.size()), signatureList.size()); ++i) {
				JSONObject subscriptionJson = new JSONObject();

				if (i < purchaseItemsList.size()) {
					try {
						subscriptionJson.putOpt("item", purchaseItemsList.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (i < purchaseDataList.size()) {
					try {
						subscriptionJson.putOpt("data", purchaseDataList.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (i < signatureList.size()) {
					try {
						subscriptionJson.putOpt("signature", signatureList.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// putOpt skips null values, so an index where every value was null adds no object.
				if (subscriptionJson.length() > 0) {
					data.put(subscriptionJson);
				}
			}
		}

		return data;
	}

	/**
	 * Posts {"product_id","data","signature"} as the single "purchase" parameter, plus the server
	 * params, to the purchase callback URL. It returns true once the request is issued, not when
	 * the server accepts it. It returns false when the SKU or the callback URL is null.
	 */
	public boolean verifyPurchase(String sku, String json, String dataSignature) {
		String purchaseToken = null;

		HashMap<String, String> params = new HashMap<String, String>();

		if (sku != null) {
			JSONObject purchase = new JSONObject();

			try {
				purchase.put("product_id", sku);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			JSONObject purchaseDataJSON = null;

			if (json != null) {
				try {
					purchase.put("data", json);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				try {
					purchaseDataJSON = new JSONObject(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (dataSignature != null) {
				try {
					purchase.put("signature", dataSignature);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			params.put("purchase", purchase.toString());

			params = WebAppActivity.addServerParams(params);

			if (purchaseDataJSON != null) {
				// If the purchase JSON did not parse, the token stays null, so nothing is
				// consumed, though the listener still receives the server's reply.
				purchaseToken = purchaseDataJSON.optString("purchaseToken", null);
			}

			Log.e("verify purchase", sku);

			String callback = getPurchaseCallback();

			if (callback != null) {
				final String token = purchaseToken;

				AsyncHTTP.HttpListener callbackListener = new AsyncHTTP.HttpListener() {
					@Override
					public void onSuccess(String response) {
						// The server accepted the purchase, so it can be consumed
						if (token != null) {
							try {
								mService.consumePurchase(3, getContext().getPackageName(), token);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}

						// The field is read at reply time, so whichever listener purchaseItem
						// stored most recently gets the answer.
						if (onBillingResponseReceived != null) {
							onBillingResponseReceived.onBillingResponseReceived(response);
						}
					}

					@Override
					public void onError() {
						if (onBillingResponseReceived != null) {
							onBillingResponseReceived.onBillingResponseReceived(null);
						}
					}
				};

				WebAppActivity.serverRequest(callback, params, callbackListener);

				return true;
			}
		}

		return false;
	}

	/**
	 * Reads RESPONSE_CODE from the buy-intent result. On OK it takes the SKU from the purchase
	 * data's productId and verifies it. On already-owned it uses the SKU and type saved by
	 * purchaseItem. Every other outcome, or missing data, reports null.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("buy intent result", "what happened?");

		if (data != null) {
			if (data.getExtras() != null) {
				for (String key : data.getExtras().keySet()) {
					Log.e("bundle content", key);
				}
			}

			if (data.hasExtra("RESPONSE_CODE")) {
				int response = data.getIntExtra("RESPONSE_CODE", -1);

				switch (response) {
					case BILLING_RESPONSE_RESULT_OK:
						if (response == BILLING_RESPONSE_RESULT_OK) {
							String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
							String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

							if (purchaseData != null) {
								JSONObject purchaseDataJSON = null;

								try {
									purchaseDataJSON = new JSONObject(purchaseData);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}

								if (purchaseDataJSON != null) {
									// A missing productId yields null, which makes verifyPurchase
									// return false, so the listener gets null below.
									String sku = purchaseDataJSON.optString("productId", null);

									if (verifyPurchase(sku, purchaseData, dataSignature)) {
										return;
									}
								}
							}
						}

						break;
					case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
						if (processAlreadyOwned(currentProductId, currentProductType)) {
							return;
						}

						break;
					default:
						break;
				}
			}
		}

		// Reached whenever no verification request was started.
		Log.e("no purchase", "send listener");

		if (onBillingResponseReceived != null) {
			onBillingResponseReceived.onBillingResponseReceived(null);
		}
	}
}
