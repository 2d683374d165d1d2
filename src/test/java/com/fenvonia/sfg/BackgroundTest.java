/*
 * Tests the app's background work under Robolectric: notifications posted through the page bridge,
 * reminder alarms, push registration and push messages, and the boot receiver. Each test starts
 * from statics cleared by AppHost.reset, and most launch MainActivity through AppHost. Robolectric
 * only records the services that broadcasts start, so the push and boot tests send a broadcast,
 * then build the recorded service by hand and give it the intent. The default time zone is saved
 * for each test and restored afterwards, because one test changes it.
 */
package com.fenvonia.sfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.webapp.android.BootUp;
import com.webapp.android.BundleParser;
import com.webapp.android.LocationService;
import com.webapp.android.Reminders;
import com.webapp.android.WebAppActivity;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	/**
	 * Read when JUnit builds the instance for each test, so it holds the zone in force before that
	 * test changes it.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		// Gives the app the push SEND permission, which the push tests below rely on being held.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	private static Intent contentIntent(Notification notification) {
		// Tapping a notification sends its PendingIntent; the shadow returns the Intent saved in
		// it, which is what would be opened.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	/** The next service started with this class (or action), passing over the others. */
	private Intent startedService(String name) {
		// Each call takes one intent off Robolectric's queue of started services, so the ones
		// skipped here are gone for later lookups; null means the queue is empty. A match is by
		// action, as for the push REGISTER intent, or by the explicit component's class name.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			if (name.equals(started.getAction()) || started.getComponent() != null && name.equals(started.getComponent().getClassName())) return started;
		}
		return null;
	}

	/** Delivers what the manifest's receivers started to the service, as Android does. */
	private Intent deliverStartedService(Class<? extends android.app.Service> service) {
		// Idling first lets the broadcasts the test just sent reach the manifest receivers, and
		// that is what puts the service start in the queue.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = startedService(service.getName());
		android.app.Service instance = Robolectric.buildService(service, started).create().get();
		// An IntentService would run onHandleIntent on its worker thread; calling the protected
		// method through reflection runs it on the test thread, so its effects are visible when
		// this returns. Other services get one onStartCommand with start id 1.
		if (instance instanceof android.app.IntentService) {
			ReflectionHelpers.callInstanceMethod(instance, "onHandleIntent", ClassParameter.from(Intent.class, started));
		} else {
			instance.onStartCommand(started, 0, 1);
		}
		return started;
	}

	@Test
	public void pageNotificationsArePostedWithTheirIntentAndCancelled() throws Exception {
		MainActivity activity = AppHost.launch(null).get();
		WebAppActivity.WebViewDialogControls mobileApp = AppHost.mobileApp(activity);

		// notificationId arrives as the string "12" and comes back as the int id the notification
		// is posted under; vibrate "true" gives a vibration pattern and sound "alarm" the default
		// alarm ringtone.
		int id = mobileApp.triggerNotification("{\"type\":\"chat\",\"title\":\"New message\",\"content\":\"Hi\",\"notificationId\":\"12\",\"vibrate\":\"true\",\"sound\":\"alarm\",\"data\":\"{}\"}");
		assertEquals(12, id);
		Notification posted = notifications.getNotification(12);
		assertEquals("New message", posted.extras.getString(Notification.EXTRA_TITLE));
		assertNotNull(posted.vibrate);
		assertEquals(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_ALARM), posted.sound);
		Intent opens = contentIntent(posted);
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
		// The expected action is the activity class's toString joined to the notification type by
		// an underscore.
		assertEquals("class com.webapp.android.WebAppActivity_chat", opens.getAction());
		assertEquals("{}", opens.getStringExtra("data"));
		// A second chat notification under id 13 with other data must leave the first
		// notification's saved intent and its data unchanged.
		mobileApp.triggerNotification("{\"type\":\"chat\",\"title\":\"Newer\",\"notificationId\":\"13\",\"data\":\"{\\\"n\\\":2}\"}");
		assertEquals("{}", contentIntent(posted).getStringExtra("data"));

		// Without a title, the content is used as the title, and without an id the returned id is
		// the one to look up.
		int other = mobileApp.triggerNotification("{\"content\":\"Only content\"}");
		assertEquals("Only content", notifications.getNotification(other).extras.getString(Notification.EXTRA_TITLE));
		mobileApp.cancelNotification(12);
		assertNull(notifications.getNotification(12));
		mobileApp.cancelAllNotifications();
		assertEquals(0, notifications.size());
	}

	@Test
	public void bundleValuesConvertAsJsonDoes() throws Exception {
		Bundle bundle = new Bundle();
		bundle.putString("flag", "true");
		bundle.putString("count", "12");
		bundle.putString("word", "many");
		// String values are read as JSON would coerce them: "true" to true and "12" to 12, while a
		// non-number or a missing key gives the default.
		assertTrue(BundleParser.getBoolean(bundle, "flag", false));
		assertEquals(12, BundleParser.getInt(bundle, "count", 0));
		assertEquals(7, BundleParser.getInt(bundle, "word", 7));
		assertEquals(7, BundleParser.getInt(bundle, "missing", 7));
	}

	@Test
	public void dueRemindersFireWhenTheAlarmGoesOff() throws Exception {
		ActivityController<MainActivity> controller = AppHost.launch(null);
		long now = System.currentTimeMillis();
		// Times are seconds since the epoch as doubles. The repeating reminder started 60.5 s ago
		// with a 60 s period, so its occurrences fall 0.5 s ago and 59.5 s ahead, and the one-off
		// was a minute ago. Only the reminder 500 ms ahead lies in the future, so it sets the
		// first alarm.
		JSONArray reminders = new JSONArray()
				.put(new JSONObject().put("time", (now + 500) / 1000.0).put("message", "Due soon").put("id", 1))
				.put(new JSONObject().put("time", (now - 60000) / 1000.0).put("message", "Past one-off"))
				.put(new JSONObject().put("time", (now - 60500) / 1000.0).put("repeat", 60).put("message", "Every minute"));
		AppHost.mobileApp(controller.get()).setReminders(reminders.toString(), "set");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(now + 500, alarm.getTriggerAtMs(), 100);
		// The second argument names a page callback, which is queued as a call once the reminders
		// are set.
		assertEquals("[\"set();\"]", AppHost.mobileApp(controller.get()).getJavascriptQueue());

		// Waiting a second puts the due reminder in the past when the alarm is handled, as it
		// would be when the alarm really goes off.
		Thread.sleep(1000);
		// Sending the alarm's PendingIntent does what AlarmManager would do at the trigger time;
		// idling then delivers it.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one notification appears, because the past one-off and the repeat that fell half
		// a second before setting produce none.
		assertEquals(1, notifications.size());
		Notification posted = notifications.getAllNotifications().get(0);
		assertEquals("Due soon", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("reminder", contentIntent(posted).getStringExtra("LaunchIntentType"));
		assertEquals(1, new JSONObject(contentIntent(posted).getStringExtra("data")).getInt("id"));
		// With the activity running, the reminder's data is also queued to the page through
		// handle_data.
		assertTrue(AppHost.mobileApp(controller.get()).getJavascriptQueue().contains("MobileApp.handle_data("));
		// The repeating one is due again at its next minute, the alarm moved on to it.
		assertEquals(now - 500 + 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 100);
	}

	@Test
	public void wholeDayRepeatsKeepTheLocalClockTimeAcrossADaylightSavingChange() throws Exception {
		// New York observes daylight saving, so the loop below finds a change within a year.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		AppHost.launch(null);
		Calendar due = Calendar.getInstance();
		due.add(Calendar.MINUTE, 30);
		// Going back a day at a time until the daylight-saving offset differs puts the first
		// occurrence on the far side of the nearest earlier change, a whole number of calendar
		// days before due. A repeat of 86400 seconds added as fixed seconds would land an hour
		// away from due; the alarm is expected on due's local clock time instead.
		Calendar first = (Calendar) due.clone();
		do first.add(Calendar.DATE, -1);
		while (first.get(Calendar.DST_OFFSET) == due.get(Calendar.DST_OFFSET));
		WebAppActivity.setReminders(new JSONArray().put(new JSONObject().put("time", first.getTimeInMillis() / 1000.0).put("repeat", 86400)));
		// Both sides are compared in whole seconds, so parts of a second do not matter.
		assertEquals(due.getTimeInMillis() / 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs() / 1000);
	}

	@Test
	public void pushRegistersWhenASenderIsConfiguredAndStoresTheId() throws Exception {
		AppHost.launch(null);
		// With no sender id configured, launching starts no registration.
		assertNull(startedService("com.google.android.c2dm.intent.REGISTER"));

		// The reset clears what the first launch kept statically, so the second launch reads the
		// config file written next.
		AppHost.reset();
		WebAppActivity.setFileContents(app, WebAppActivity.FILE_CONFIG, "{\"GCMSenderId\":\"4242\"}");
		AppHost.launch(null);
		Intent register = startedService("com.google.android.c2dm.intent.REGISTER");
		assertEquals("4242", register.getStringExtra("sender"));

		// A registration reply is a broadcast whose category is the app's package; its receiver
		// starts GCMIntentService, which is run by hand next.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName()).putExtra("registration_id", "reg-1"));
		deliverStartedService(GCMIntentService.class);
		// The id is kept in memory, sent to the server as the gcm parameter and written to the id
		// file.
		assertEquals("reg-1", WebAppActivity.getGCMRegistrationId());
		assertEquals("reg-1", WebAppActivity.addServerParams(null).get("gcm"));
		assertEquals("reg-1", WebAppActivity.getFileContents(app, WebAppActivity.FILE_GCM_ID));
	}

	@Test
	public void unregisteringClearsOnlyTheMatchingId() throws Exception {
		AppHost.launch(null);
		WebAppActivity.setGCMRegistrationId("current");
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		// The callback is called reflectively with the app context; an id that differs from the
		// stored one leaves the stored one in place.
		ReflectionHelpers.callInstanceMethod(service, "onUnregistered", ClassParameter.from(Context.class, app), ClassParameter.from(String.class, "stale"));
		assertEquals("current", WebAppActivity.getGCMRegistrationId());
		ReflectionHelpers.callInstanceMethod(service, "onUnregistered", ClassParameter.from(Context.class, app), ClassParameter.from(String.class, "current"));
		assertNull(WebAppActivity.getGCMRegistrationId());
	}

	private void receive(String... extras) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// Extras come as key, value pairs, so an odd count would index past the end of the array.
		for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(message);
		deliverStartedService(GCMIntentService.class);
	}

	@Test
	public void pushMessagesNotifyOrReachTheActivePage() throws Exception {
		ActivityController<MainActivity> controller = AppHost.launch(null);
		// While the activity is resumed, a typed message posts nothing and goes to the page as
		// handle_data with its data string and false.
		receive("type", "chat", "content", "Hello", "data", "{\"m\":1}");
		assertEquals(0, notifications.size());
		assertEquals("MobileApp.handle_data(\"{\\\"m\\\":1}\",false);", new JSONArray(AppHost.mobileApp(controller.get()).getJavascriptQueue()).getString(0));

		// force_notification posts a notification even while the page is active.
		receive("type", "chat", "title", "Forced", "data", "{}", "force_notification", "true");
		assertNotNull(titled("Forced"));
		// Reading the queue empties it, and the final empty-queue check depends on that.
		AppHost.mobileApp(controller.get()).getJavascriptQueue();

		controller.pause();
		// The count stays at the one forced notification, so a message without a type posts
		// nothing while paused.
		receive("content", "No type");
		assertEquals(1, notifications.size());
		// notificationText becomes the notification's title in place of title, and that is how
		// titled finds it below.
		receive("type", "chat", "notificationText", "While away", "title", "T");
		assertEquals(2, notifications.size());
		Intent opens = contentIntent(titled("While away"));
		assertEquals("gcm", opens.getStringExtra("LaunchIntentType"));
		// Nothing reaches the page while the activity is paused.
		assertEquals("[]", AppHost.mobileApp(controller.get()).getJavascriptQueue());
	}

	private Notification titled(String title) {
		// Returns the first posted notification with that title, or null if there is none.
		for (Notification n : notifications.getAllNotifications()) {
			if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
		}
		return null;
	}

	@Test
	public void bootRestartsLocationUpdatesAndChecksReminders() throws Exception {
		// No activity is launched here, so the app context is given to WebAppActivity directly,
		// and a stored location callback gives boot something to restart.
		WebAppActivity.setBackupContext(app);
		WebAppActivity.setLocationUpdateCallbacks(new java.util.ArrayList<String>(java.util.Arrays.asList("onLocation")));
		// Clearing what earlier setup started or scheduled leaves only boot's effects to check.
		shadowOf(app).clearStartedServices();
		alarms.getScheduledAlarms().clear();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		deliverStartedService(BootUp.BootUpService.class);
		// The reminder alarm may appear only after the boot service's work finishes, so
		// AppHost.await runs the looper and polls for up to ten seconds.
		assertTrue(AppHost.await(() -> alarms.peekNextScheduledAlarm() != null));
		assertNotNull(startedService(LocationService.class.getName()));
		// The scheduled alarm's intent targets the Reminders component.
		assertEquals(Reminders.class.getName(), shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

		// Another start command to the running service is taken without a crash.
		BootUp.BootUpService service = Robolectric.buildService(BootUp.BootUpService.class).create().get();
		// A null intent is what Android passes when it restarts a sticky service; start ids 1 and
		// then 2 make these two starts of the same instance.
		service.onStartCommand(null, 0, 1);
		service.onStartCommand(null, 0, 2);
	}
}
