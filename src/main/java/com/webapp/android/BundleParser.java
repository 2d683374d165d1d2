/*
 * Reads a typed value from a Bundle by copying it into a shared JSONObject, then using org.json's
 * lenient coercion. A missing key, a null bundle or a JSONException yields the default.
 */
package com.webapp.android;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class BundleParser {
	/**
	 * One object shared by every call; each key overwrites its previous value, and a null value removes it.
	 */
	private static JSONObject jsonObject = null;

	private static JSONObject getJSONObject() {
		if (jsonObject == null) {
			jsonObject = new JSONObject();
		}

		return jsonObject;
	}

	public static boolean getBoolean(Bundle bundle, String key, boolean defaultValue) {
		if (bundle != null && bundle.containsKey(key)) {
			try {
				getJSONObject().put(key, bundle.get(key));
				return getJSONObject().optBoolean(key, defaultValue);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return defaultValue;
	}

	/**
	 * Coercion examples: an Integer 5 gives 5, a String "42" gives 42, and a non-numeric String
	 * gives defaultValue.
	 */
	public static int getInt(Bundle bundle, String key, int defaultValue) {
		if (bundle != null && bundle.containsKey(key)) {
			try {
				getJSONObject().put(key, bundle.get(key));
				return getJSONObject().optInt(key, defaultValue);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return defaultValue;
	}
}
