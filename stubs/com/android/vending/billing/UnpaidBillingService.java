/*
 * Billing stand-in for the store app, which is not rebuilt here: it answers unpaid. It knows no
 * product, starts no buy flow and owns nothing, unless a test's own call to addOwnedItem gives it
 * an owned item; consuming an owned item removes it.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UnpaidBillingService extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final ArrayList<String[]> owned = new ArrayList<String[]>();

	/** For tests only: the item (type, sku, purchase data, signature) counts as owned. */
	public void addOwnedItem(String type, String sku, String purchaseData, String signature) {
		owned.add(new String[] { type, sku, purchaseData, signature });
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		for (String[] item : owned) {
			if (item[0].equals(type) && skus != null && skus.contains(item[1])) {
				try {
					// Each detail holds only productId and type here, while the store's entries
					// also carry fields such as price and title, so code reading those gets
					// nothing.
					details.add(new JSONObject().put("productId", item[1]).put("type", type).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		Bundle result = response(RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		for (String[] item : owned) {
			if (item[0].equals(type) && item[1].equals(sku)) {
				return response(RESULT_ITEM_ALREADY_OWNED);
			}
		}
		return response(RESULT_BILLING_UNAVAILABLE);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] item : owned) {
			if (item[0].equals(type)) {
				items.add(item[1]);
				data.add(item[2]);
				signatures.add(item[3]);
			}
		}
		Bundle result = response(RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (String[] item : owned) {
			try {
				if (new JSONObject(item[2]).optString("purchaseToken").equals(purchaseToken)) {
					owned.remove(item);
					return RESULT_OK;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
