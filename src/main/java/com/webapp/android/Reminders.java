/*
 * Stores reminders as a JSON array in shared preferences. Each check notifies every reminder whose
 * occurrence falls after the previous check and no later than now, then sets a wakeup alarm for
 * the earliest upcoming occurrence, at most one hour away. The alarm comes back to onReceive,
 * which checks again, so each check schedules the next. Reminder "time" and "repeat" values are
 * seconds and are converted to milliseconds.
 */
package com.webapp.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reminders extends BroadcastReceiver
{
	public static Context getContext()
	{
		return(WebAppActivity.getContext());
	}
	
	// sets the reminders preference
	public static void setReminders(JSONArray reminders)
	{
		SharedPreferences.Editor editor = WebAppActivity.getSharedPreferences().edit();
		if(reminders != null)
			editor.putString("reminders", reminders.toString());
		else
			editor.remove("reminders");
		// The last check is moved to now before checking, so reminders already due when the list
		// is replaced are not notified; only later occurrences fire.
		setLastCheck(new Date().getTime());
		editor.commit(); // write the preferences
		checkReminders(); // run the check
	}
	
	// returns the reminders preference
	public static JSONArray getReminders()
	{
		JSONArray reminders = new JSONArray();
		// A missing preference and malformed JSON both give an empty array.
		String value = WebAppActivity.getPreferenceString("reminders", null);
		if(value != null)
		{
			try {
				reminders = new JSONArray(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return(reminders);
	}

	// sets the lastCheck preference
	public static void setLastCheck(long milliseconds)
	{
		SharedPreferences.Editor editor = WebAppActivity.getSharedPreferences().edit();
		editor.putLong("remindersLastCheck", milliseconds);
		editor.commit(); // write the preferences
	}
	
	// returns the lastCheck preference
	public static long getLastCheck()
	{
		// Defaults to now, so on the first check the window from the last check to now is nearly
		// empty and past reminders do not fire.
		return(WebAppActivity.getPreferenceLong("remindersLastCheck", (new Date()).getTime()));
	}
	
	// notify due reminders and set an alarm for the next due reminder
	public static void checkReminders()
	{
		long lastCheck = getLastCheck();
		long currentTime = (new Date()).getTime();
		// Upper bound for the alarm: even with no reminders, a check is scheduled one hour later.
		long nextTime = currentTime + 3600000; // 1 hour from now
		// Saved before the loop, so the next check's window starts at this currentTime.
		setLastCheck(currentTime);
		GregorianCalendar gc = new GregorianCalendar();
		JSONArray reminders = getReminders();
		for(int i = 0; i < reminders.length(); i++)
		{
			JSONObject reminder = reminders.optJSONObject(i);
			if(reminder != null && reminder.has("time"))
			{
				// A missing or non-numeric "time" gives 0, the epoch.
				double nextReminderTime = reminder.optDouble("time", 0) * 1000.0;
				gc.setTimeInMillis((long)nextReminderTime);
				int repeat = reminder.optInt("repeat", 0);
				double repeatTime = repeat * 1000.0;
				// A stored time at or before the last check moves to the first repeat after it; a
				// non-repeating reminder keeps its time and so never fires again.
				if(nextReminderTime <= lastCheck)
					nextReminderTime = calculateRepeatTime(nextReminderTime, repeatTime, lastCheck);
				// Fires once per occurrence in the window (lastCheck, currentTime].
				if(nextReminderTime <= currentTime && nextReminderTime > lastCheck)
				{
					String reminderMessage = reminder.optString("message", null);
					// A reminder without a message gets no notification but is still passed to an
					// active activity.
					if(reminderMessage != null)
					{
						Bundle extras = new Bundle();
			            extras.putString("LaunchIntentType", "reminder");
			            extras.putString("data", reminder.toString());
			    		WebAppActivity.quickNotification(getContext(), reminderMessage, null, extras);
					}
                    WebAppActivity a = WebAppActivity.getWebAppActivity();
					if(a != null && a.isActive())
						a.processGCMData(reminder.toString(), false);
				}
				// A past occurrence is advanced to the first repeat after now so it can still
				// schedule the alarm.
				if(nextReminderTime <= currentTime && repeatTime > 0)
					nextReminderTime = calculateRepeatTime(nextReminderTime, repeatTime, currentTime);
				// The earliest future occurrence within the hour replaces the default alarm time.
				if(nextReminderTime > currentTime && nextReminderTime < nextTime)
					nextTime = (long)nextReminderTime;
			}
		}
    	AlarmManager amm = (AlarmManager)(getContext().getSystemService(Context.ALARM_SERVICE));
    	Intent alarmIntent = new Intent(getContext(), Reminders.class);
    	alarmIntent.setAction(Reminders.class.toString());
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so each
        // check replaces the previous alarm rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		amm.set(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
		Log.i("reminders", "reminder should be set to " + (new Date(nextTime)).toString());
	}

	// estimate next reminder time based on repetition
	private static double calculateRepeatTime(double nextReminderTime, double repeatTime, long compareTime)
	{
		double result = 0;
		if(repeatTime > 0)
		{
			// Finds the smallest whole number of repeats that lands strictly after compareTime.
			// For next=1000, repeat=600 and compare=2200, ceil(1201/600)=3, so the result is 1800
			// and the return is 2800. The added 1 keeps the answer from equalling compareTime,
			// which would be 2200 here.
			result = (long)Math.ceil((1L + compareTime - nextReminderTime) / repeatTime) * repeatTime;
			// Intervals that are whole days, i.e. multiples of 86,400,000 ms, take the calendar
			// path below.
			if(repeatTime % (24 * 60 * 60 * 1000) == 0)
			{ // try to preserve hour/minute/second if repeating in whole days
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTimeInMillis((long)nextReminderTime);
				int hr = gc.get(Calendar.HOUR_OF_DAY);
				int min = gc.get(Calendar.MINUTE);
				int sec = gc.get(Calendar.SECOND);
				int ms = gc.get(Calendar.MILLISECOND);
				gc.setTimeInMillis((long)(nextReminderTime + result));
				// Restoring the original hour, minute, second and millisecond keeps a daily 08:00
				// reminder at 08:00 local time across a daylight-saving change; adding fixed
				// milliseconds would move it to 07:00 or 09:00.
				gc.set(Calendar.HOUR_OF_DAY, hr);
				gc.set(Calendar.MINUTE, min);
				gc.set(Calendar.SECOND, sec);
				gc.set(Calendar.MILLISECOND, ms);
				// Restoring the clock time can move the occurrence across compareTime, so it is
				// stepped by whole days to the first one after compareTime.
				int days = (int)(repeatTime / (24 * 60 * 60 * 1000));
				gc.add(Calendar.DATE, -days);
				while(gc.getTimeInMillis() <= compareTime)
					gc.add(Calendar.DATE, days);
				// This path returns an absolute time, while the final return adds the offset to
				// nextReminderTime; with repeatTime ≤ 0 the input comes back unchanged.
				result = gc.getTimeInMillis();
				return(result);
			}
		}
		return(nextReminderTime + result);
	}
	
    // receives the alarm that triggers a check for the next due reminder
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Gives WebAppActivity the receiver's context before checking, since preferences,
		// notifications and the alarm service are all reached through WebAppActivity.
		WebAppActivity.setBackupContext(context);
		checkReminders();
	}
}
