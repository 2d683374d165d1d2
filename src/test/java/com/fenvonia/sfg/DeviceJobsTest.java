/*
 * Tests the bridge calls that reach the device and other apps: the phone's contacts, contact
 * parsing, share, email, SMS and open intents with their results, location updates sent to the
 * page and to the home server, and photos taken or picked. Each test launches MainActivity on
 * freshly reset statics and reads the page's answers through answers(), which idles the main
 * looper before draining the JavaScript queue. AddressBook and Gallery are content providers that
 * tests register on the contacts and media authorities. Their rows live in static lists and fields
 * that a test fills before the app queries them. Only the location test starts the home server,
 * and tearDown stops it.
 */
package com.fenvonia.sfg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;

import com.webapp.android.Contact;
import com.webapp.android.LocationService;
import com.webapp.android.WebAppActivity;

import homeserver.HomeServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity activity;
	private WebAppActivity.WebViewDialogControls mobileApp;
	private HomeServer server;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		activity = AppHost.launch(null).get();
		mobileApp = AppHost.mobileApp(activity);
	}

	@After
	public void tearDown() {
		if (server != null) server.stop();
	}

	private String answers() {
		// Idling first lets callbacks posted to the main looper run before their queued calls are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return mobileApp.getJavascriptQueue();
	}

	/** Plays the contacts provider: rows of contacts, phones, emails and photos. */
	public static class AddressBook extends ContentProvider {
		/**
		 * These are static because Robolectric creates the provider instance itself; tests fill
		 * the lists before registering it, and rows stay across tests until cleared.
		 */
		static final List<Object[]> contacts = new ArrayList<Object[]>(); // _id, name, photo_id
		static final List<Object[]> phones = new ArrayList<Object[]>(); // contact_id, number, type
		static final List<Object[]> emails = new ArrayList<Object[]>(); // contact_id, address, type
		static final List<Object[]> photos = new ArrayList<Object[]>(); // _id, bytes

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor takes its columns from the caller's projection.
			MatrixCursor cursor = new MatrixCursor(projection);
			String path = uri.getPath();
			// The path picks the table: /contacts lists every contact, /data answers a photo by
			// the photo id in args[0], and any other path gives phones for /data/phones, or else
			// emails, for the contact id in args[0]. Ids are compared as strings because selection
			// arguments are strings.
			if (path.equals("/contacts")) {
				for (Object[] c : contacts) cursor.addRow(pick(projection, ContactsContract.Contacts._ID, c[0], ContactsContract.Contacts.DISPLAY_NAME, c[1], ContactsContract.Contacts.PHOTO_ID, c[2]));
			} else if (path.equals("/data")) {
				// Photo, phone and email rows are filled in a fixed order (the blob alone, or
				// value then type), not by projection name.
				for (Object[] p : photos) if (String.valueOf(p[0]).equals(args[0])) cursor.addRow(new Object[] { p[1] });
			} else {
				for (Object[] row : path.equals("/data/phones") ? phones : emails) if (String.valueOf(row[0]).equals(args[0])) cursor.addRow(new Object[] { row[1], row[2] });
			}
			return cursor;
		}

		/**
		 * For each projected column, the matching name in the name, value pairs supplies its
		 * value, and columns not listed stay null; with a projection of display_name then _id, a
		 * contact row becomes its name then its id.
		 */
		private static Object[] pick(String[] projection, Object... pairs) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				for (int j = 0; j < pairs.length; j += 2) if (pairs[j].equals(projection[i])) row[i] = pairs[j + 1];
			return row;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Nothing is written: the provider only serves the rows the test put in.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void phoneContactsMergeByNameWithMobilesAndHomeEmailsFirst() throws Exception {
		// Contacts 1 and 2 share a display name and should merge into one entry. Contact 1 has a
		// work phone and a mobile phone; contact 2 has a home phone plus a work email and a home
		// email. Only contact 1 has a photo, row 10.
		AddressBook.contacts.clear();
		AddressBook.contacts.addAll(Arrays.asList(new Object[] { 1, "Ann", 10 }, new Object[] { 2, "Ann", 0 }, new Object[] { 3, "Bob", 0 }));
		AddressBook.phones.clear();
		AddressBook.phones.addAll(Arrays.asList(new Object[] { 1, "111", ContactsContract.CommonDataKinds.Phone.TYPE_WORK }, new Object[] { 1, "222", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE }, new Object[] { 2, "333", ContactsContract.CommonDataKinds.Phone.TYPE_HOME }));
		AddressBook.emails.clear();
		AddressBook.emails.addAll(Arrays.asList(new Object[] { 2, "ann@work.example", ContactsContract.CommonDataKinds.Email.TYPE_WORK }, new Object[] { 2, "ann@home.example", ContactsContract.CommonDataKinds.Email.TYPE_HOME }));
		AddressBook.photos.clear();
		AddressBook.photos.add(new Object[] { 10, new byte[] { 1, 2, 3 } });
		// Registered on the contacts authority, so the app's queries for contacts, phones, emails
		// and photos all reach AddressBook.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);

		mobileApp.getPhoneContacts("contacts");
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// The loading dialog closes once the contacts are read, so waiting for that shows when the
		// answer is queued.
		assertTrue(AppHost.await(() -> !loading.isShowing()));
		String call = new JSONArray(answers()).getString(0);
		// The queued call is the callback name, an opening parenthesis, the JSON array and then
		// ");", so dropping the prefix and the last two characters leaves the array.
		JSONArray contacts = new JSONArray(call.substring("contacts(".length(), call.length() - 2));
		assertEquals(2, contacts.length());
		JSONObject ann = contacts.getJSONObject(0);
		assertEquals("Ann", ann.getString("name"));
		// The mobile number comes first, then the rest in row order across both merged contacts;
		// the home email comes before the work one, and the entry's id is e_ plus the first email.
		assertEquals("[\"222\",\"111\",\"333\"]", ann.getJSONArray("phone_numbers").toString());
		assertEquals("[\"ann@home.example\",\"ann@work.example\"]", ann.getJSONArray("emails").toString());
		assertEquals("e_ann@home.example", ann.getString("id"));
		// The photo's bytes come back as Base64 without line breaks.
		assertEquals(Base64.encodeToString(new byte[] { 1, 2, 3 }, Base64.NO_WRAP), ann.getString("image_data"));
		assertEquals("Bob", contacts.getJSONObject(1).getString("name"));

		AddressBook.contacts.clear();
		// With no contacts, the callback gets an empty array.
		mobileApp.getPhoneContacts("none");
		assertTrue(AppHost.await(() -> mobileApp.getJavascriptQueue().equals("[\"none([]);\"]")));
	}

	@Test
	public void contactsReadFromFacebookAndJsonAsTheirCommentsSay() throws Exception {
		// The Facebook record gives a name built from first and last name and an id prefixed fb_;
		// a record without a birthday is refused unless the second argument is true.
		Contact fb = Contact.createFromFBData(new JSONObject("{\"id\":\"77\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"birthday\":\"07/04/1990\",\"devices\":[{\"os\":\"iOS\"}]}"));
		assertEquals("Ann Lee", fb.getName());
		assertEquals("fb_77", fb.getId());
		assertNull(Contact.createFromFBData(new JSONObject("{\"id\":\"78\",\"name\":\"No Birthday\"}")));
		assertNotNull(Contact.createFromFBData(new JSONObject("{\"id\":\"78\",\"name\":\"No Birthday\"}"), true));

		JSONObject json = fb.toJSON();
		Contact back = Contact.createFromJSON(json);
		// Writing to JSON and reading back gives the same JSON, and the birth year is taken from
		// the Facebook birthday.
		assertEquals(json.toString(), back.toJSON().toString());
		assertEquals(1990, json.getInt("birth_year"));
		assertTrue(back.equals(fb));

		Contact sameDay = Contact.createFromJSON(new JSONObject("{\"id\":\"other\",\"name\":\"Ann Lee\",\"birth_month\":7,\"birth_day\":4}"));
		// Equality goes by name with birth month and day, not by id; a set holding one element
		// shows that hashCode agrees with it.
		assertTrue(sameDay.equals(fb));
		assertEquals(1, new HashSet<Contact>(Arrays.asList(fb, back, sameDay)).size());
		Contact otherDay = Contact.createFromJSON(new JSONObject("{\"name\":\"Ann Lee\",\"birth_month\":7,\"birth_day\":5}"));
		// A different birth day breaks equality, and a JSON contact without an id has a null id.
		assertFalse(otherDay.equals(fb));
		assertNull(otherDay.getId());
	}

	@Test
	public void shareEmailSmsAndOpenStartOtherAppsAndAnswerOnReturn() throws Exception {
		// Of the two share items, the url item gives the sent text, and that item's text gives the
		// subject.
		mobileApp.promptShare("[{\"type\":\"text\",\"text\":\"Look\"},{\"type\":\"url\",\"url\":\"https://example.org\",\"text\":\"Subject\"}]", "shared");
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("https://example.org", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The test expects the share callback to be answered with false even after an OK result.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals("[\"shared(false);\"]", answers());

		mobileApp.promptEmail("{\"to\":[\"a@example.org\",\"b@example.org\"],\"subject\":\"Hi there\",\"body\":\"Text\"}", "mailed");
		Intent mail = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// Recipients are joined with commas, subject and body are percent-encoded with %20 for
		// spaces, and the query starts with "?&".
		assertEquals("mailto:a@example.org,b@example.org?&subject=Hi%20there&body=Text", mail.getDataString());
		assertArrayEquals(new String[] { "a@example.org", "b@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		shadowOf(activity).receiveResult(mail, Activity.RESULT_OK, null);
		assertEquals("[\"mailed(false);\"]", answers());

		mobileApp.promptSMS("{\"to\":\"5551234\",\"message\":\"See you\"}", "texted");
		Intent sms = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:5551234?body=See%20you", sms.getDataString());
		// The message also travels in the sms_body extra.
		assertEquals("See you", sms.getStringExtra("sms_body"));
		shadowOf(activity).receiveResult(sms, Activity.RESULT_OK, null);
		assertEquals("[\"texted(false);\"]", answers());

		mobileApp.open("https://example.org/page");
		// open starts a view activity for the URL without waiting for a result.
		assertEquals("https://example.org/page", shadowOf(activity).getNextStartedActivity().getDataString());

		// From here on, Robolectric throws ActivityNotFoundException for intents that no activity
		// resolves, as a device with no matching app would.
		shadowOf(app).checkActivities(true);
		// A URL that no app handles must not throw out of the bridge call.
		mobileApp.systemOpenURL("geo:0,0");
		mobileApp.promptSMS("{\"to\":[\"1\",\"2\"]}", "noApp");
		// With no SMS app, the callback is called with no arguments; here "to" is given as an
		// array.
		assertEquals("[\"noApp();\"]", answers());
	}

	@Test
	public void locationFixesGoToPageCallbacksAndHttpCallbacks() throws Exception {
		server = AppHost.startServer(app);
		String home = app.getString(R.string.home_url);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Only the network provider is enabled, so fixes come from it.
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		// The first callback is a page function and the second an HTTP URL on the home server;
		// both receive each fix.
		mobileApp.requestLocationUpdates(new String[] { "onLocation", home + "/location" });
		// The callbacks are stored as a JSON array in preferences, where org.json escapes the
		// slashes.
		assertEquals("[\"onLocation\",\"" + home.replace("/", "\\/") + "\\/location\"]", WebAppActivity.getPreferenceString(WebAppActivity.PREFS_LOCATION_UPDATE_CALLBACKS, null));
		// Implicit service starts with no component are passed over until the LocationService
		// start is found.
		Intent started = shadowOf(app).getNextStartedService();
		while (started.getComponent() == null) started = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
		// The service is built with the started intent and given start id 1, as the system would
		// start it.
		ServiceController<LocationService> first = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
		// The page callback gets the fix as latitude and longitude JSON.
		assertEquals("[\"onLocation({\\\"latitude\\\":48.85,\\\"longitude\\\":2.35});\"]", answers());
		// Polled because the home server may record the POST after the page answer is queued.
		assertTrue(AppHost.await(() -> server.locations().size() == 1));
		assertEquals("{\"latitude\":48.85,\"longitude\":2.35}", server.locations().get(0));

		// Asking again sends the last fix once more to the page and to the server.
		mobileApp.updateUserLocation();
		assertTrue(answers().contains("onLocation({\\\"latitude\\\":48.85"));
		assertTrue(AppHost.await(() -> server.locations().size() == 2));

		// An empty callback list stops LocationService, and destroying it removes its location
		// listener.
		mobileApp.requestLocationUpdates(new String[0]);
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		first.destroy();
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
		// Registering again starts a new service, which is given start id 2.
		mobileApp.requestLocationUpdates(new String[] { "onLocation", home + "/location" });
		Intent restarted = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), restarted.getComponent().getClassName());
		Robolectric.buildService(LocationService.class, restarted).create().startCommand(0, 2);
		Location moved = new Location(fix);
		moved.setLatitude(48.87);
		// The new fix is two hours later and at a new latitude, so it differs from the last fix in
		// both time and place.
		moved.setTime(fix.getTime() + 2 * 60 * 60 * 1000);
		shadowOf(manager).simulateLocation(moved);
		assertEquals("[\"onLocation({\\\"latitude\\\":48.87,\\\"longitude\\\":2.35});\"]", answers());
		assertTrue(AppHost.await(() -> server.locations().size() == 3));
		// The extra half second gives any second POST time to arrive; the sublist check then shows
		// exactly one was sent for the new fix.
		Thread.sleep(500);
		assertEquals(Arrays.asList("{\"latitude\":48.87,\"longitude\":2.35}"), server.locations().subList(2, server.locations().size()));
		// An OK result for the connection-failure request code starts LocationService again.
		activity.onActivityResult(LocationService.CONNECTION_FAILURE_RESOLUTION_REQUEST, Activity.RESULT_OK, null);
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	private static File image(File file, Bitmap.CompressFormat format, int width, int height) throws Exception {
		// Writes a blank bitmap of the given size in the given format at quality 100, so the app
		// reads a known width and height.
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 100, out);
		}
		return file;
	}

	private BufferedImage photoAnswer(String callback) throws Exception {
		String call = new JSONArray(answers()).getString(0);
		assertTrue(call, call.startsWith(callback + "(\""));
		// The call has the form callback("<base64>");, so the prefix is the name plus two
		// characters and the suffix is three characters; the image is decoded to measure its size.
		String base64 = call.substring(callback.length() + 2, call.length() - 3);
		return ImageIO.read(new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT)));
	}

	@Test
	public void photosComeBackScaledToFit() throws Exception {
		// Gallery is registered on the media authority, so the provider calls and image lookups
		// made under "media" reach it.
		Robolectric.setupContentProvider(Gallery.class, "media");
		mobileApp.takePhoto("none", 100, 100);
		Intent cancelled = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
		assertEquals("[\"none(false);\"]", answers());
		Thread.sleep(1000);  // a capture names its file by the second

		// The extra arguments ask for JPEG at quality 80; the output path the app passes to the
		// provider's call is recorded in Gallery.path.
		mobileApp.takePhoto("taken", 100, 100, "jpg", 80);
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertTrue(Gallery.path.endsWith(".jpg"));
		// The test does the camera's part by writing a 400 x 300 image where the app asked.
		image(new File(Gallery.path), Bitmap.CompressFormat.PNG, 400, 300);
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		BufferedImage taken = photoAnswer("taken");
		// Fitting 400 x 300 into 100 x 100 keeps the aspect ratio: a scale of 100/400 gives 100 x
		// 75.
		assertEquals(100, taken.getWidth());
		assertEquals(75, taken.getHeight());

		mobileApp.selectPhoto("notPicked", 100, 100);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("[\"notPicked(false);\"]", answers());

		// A 300 x 300 image is to be fitted into 100 x 50, so the height limit of 50 governs.
		File picked = image(new File(app.getCacheDir(), "picked.png"), Bitmap.CompressFormat.PNG, 300, 300);
		Gallery.path = picked.getAbsolutePath();
		mobileApp.selectPhoto("picked", 100, 50);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked content uri is resolved through Gallery's query, which answers with the file
		// path set above.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/5")));
		BufferedImage scaled = photoAnswer("picked");
		assertEquals(37, scaled.getWidth());   // 300 / 8: the sample size 6 (from 5.99) rounds up to a power of two
		assertEquals(37, scaled.getHeight());

	}

	/** Plays the media provider: it scans the camera's output file and answers a picked image. */
	public static class Gallery extends AddressBook {
		/**
		 * Set by call to the file the app names, or by the test directly; query answers with it.
		 */
		static String path;

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			path = arg;
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7"));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Every query gets one row, whatever its uri: the path, 5 and 0. MatrixCursor needs
			// the row length to match, so the projection must have three columns.
			cursor.addRow(new Object[] { path, 5, 0 });
			return cursor;
		}
	}
}
