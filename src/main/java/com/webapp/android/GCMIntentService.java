/*
 * Handles Google Cloud Messaging callbacks: it supplies the sender id from the app config, tracks
 * the registration id, and routes each typed message to the running activity, to a notification,
 * or to both. Every callback stores the given Context through setBackupContext before it calls
 * into WebAppActivity.
 */
package com.webapp.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	@Override
	protected String[] getSenderIds(Context context) {
		WebAppActivity.setBackupContext(context);
		return new String[]{ WebAppActivity.getConfig().GCMSenderId() };
	}

	@Override
	protected void onError(Context context, String errorId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		WebAppActivity.setBackupContext(context);
		Bundle extras = intent.getExtras();
		
		if (extras != null && !extras.isEmpty())
		{
			// A message without a "type" extra is ignored entirely.
			String type = extras.getString("type");
			if (type != null)
			{
				// if we've provided a special notification text use that, else fall back to built in values.
				String notificationText = extras.getString("notificationText");
				if (notificationText == null) {
					notificationText = extras.getString("title");
					if (notificationText == null) {
						notificationText = extras.getString("content");
					}
				}
				
				
				WebAppActivity activity = WebAppActivity.getWebAppActivity();
				// A notification is needed when no activity is active, or when force_notification
				// is set; an active activity gets the data string and shows a notification only
				// when forced.
				boolean notificationNeeded = (activity == null || !activity.isActive()) || BundleParser.getBoolean(extras, "force_notification", false);
				
				// if the application is already running, pass it the data package
				if (activity != null && activity.isActive()) {
					String dataString = extras.getString("data");
					
					if (dataString != null)
					{
						activity.processGCMData(dataString, false);
					}
				}
				
				// When notificationText, title and content are all missing, no notification is
				// shown, even if one is needed.
				if (notificationNeeded && notificationText != null)
				{
					// Adding the message type to the action gives each message type its own action
					// string.
					String action = WebAppActivity.class.toString()+"_"+type;
					extras.putString("LaunchIntentType", "gcm");
					intent.putExtra("LaunchIntentType", "gcm");
					int notificationId = WebAppActivity.quickNotification(context, notificationText, action, extras);
					intent.putExtra("notificationId", notificationId);
				}
			}
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		WebAppActivity.setBackupContext(context);
		WebAppActivity.setGCMRegistrationId(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		WebAppActivity.setBackupContext(context);
		String currentRegId = WebAppActivity.getGCMRegistrationId();
		// The stored id is cleared only when it matches the one being unregistered, so an older
		// unregistration cannot wipe a newer id.
		if (currentRegId != null && currentRegId.equals(registrationId))
		{
			WebAppActivity.setGCMRegistrationId(null);
		}
	}
}
