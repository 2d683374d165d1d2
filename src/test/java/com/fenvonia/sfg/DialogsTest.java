/*
 * Tests that the page's alert, confirm and prompt, and the bridge's dialog, prompt, date and
 * input-bar calls, show native dialogs, and that each button answers the page as expected. setUp
 * launches MainActivity on reset statics. shown() idles the main looper before taking the latest
 * dialog, and answers() drains the page's JavaScript queue after idling the same way. click checks
 * that a button is visible and shown before clicking it, so a hidden button cannot pass.
 */
package com.fenvonia.sfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.webapp.android.WebAppActivity;

import java.util.Calendar;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private MainActivity activity;
	private WebAppActivity.WebViewDialogControls mobileApp;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		activity = AppHost.launch(null).get();
		mobileApp = AppHost.mobileApp(activity);
	}

	private String answers() {
		shadowOf(Looper.getMainLooper()).idle();
		return mobileApp.getJavascriptQueue();
	}

	private static Dialog shown() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog dialog, int id) {
		Button button = dialog.findViewById(id);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertTrue(button.isShown());
		button.performClick();
	}

	@Test
	public void pageAlertConfirmAndPromptBecomeNativeDialogs() throws Exception {
		WebChromeClient chrome = AppHost.webView(activity).getWebChromeClient();
		final Boolean[] result = { null };
		final String[] text = { null };
		// Records what the page would get: the confirm flag, read reflectively from the result,
		// and for a prompt its text.
		JsResult.ResultReceiver receiver = r -> {
			result[0] = ReflectionHelpers.callInstanceMethod(r, "getResult");
			if (r instanceof JsPromptResult) text[0] = ((JsPromptResult) r).getStringResult();
		};

		chrome.onJsAlert(null, "", "Saved", new JsResult(receiver));
		Dialog alert = shown();
		assertEquals("Saved", ((TextView) alert.findViewById(R.id.message)).getText().toString());
		// An alert shows no cancel button.
		assertFalse(alert.findViewById(R.id.cancel_button).isShown());
		click(alert, R.id.ok_button);
		assertEquals(Boolean.TRUE, result[0]);

		chrome.onJsConfirm(null, "", "Delete?", new JsResult(receiver));
		click(shown(), R.id.ok_button);
		assertEquals(Boolean.TRUE, result[0]);
		JsResult declined = new JsResult(receiver);
		chrome.onJsConfirm(null, "", "Delete?", declined);
		click(shown(), R.id.cancel_button);
		// The cancel button cancels the confirm rather than confirming it.
		assertTrue(shadowOf(declined).wasCancelled());

		chrome.onJsPrompt(null, "", "Name?", "Ann", new JsPromptResult(receiver));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText("Bob");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the answer reach the receiver before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bob", text[0]);
		JsPromptResult dismissed = new JsPromptResult(receiver);
		chrome.onJsPrompt(null, "", "Name?", "Ann", dismissed);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(dismissed).wasCancelled());
	}

	@Test
	public void showDialogAnswersByItsOptions() throws Exception {
		mobileApp.showDialog("{\"title\":\"T\",\"content\":\"Go on?\",\"cancel\":\"No\"}", "cb");
		Dialog plain = shown();
		// Title and content share the message view, joined by a newline; the ok button answers
		// true and cancel answers false.
		assertEquals("T\nGo on?", ((TextView) plain.findViewById(R.id.message)).getText().toString());
		click(plain, R.id.ok_button);
		assertEquals("[\"cb(true);\"]", answers());
		mobileApp.showDialog("{\"content\":\"Go on?\",\"cancel\":\"No\"}", "cb");
		click(shown(), R.id.cancel_button);
		assertEquals("[\"cb(false);\"]", answers());

		mobileApp.showDialog("{\"content\":\"Pick\",\"options\":[\"A\"]}", "cb");
		Dialog one = shown();
		// With one option, the ok button answers index 0 and cancel is hidden; with two, the
		// second option labels the cancel button and answers 1.
		assertFalse(one.findViewById(R.id.cancel_button).isShown());
		click(one, R.id.ok_button);
		assertEquals("[\"cb(0);\"]", answers());
		mobileApp.showDialog("{\"content\":\"Pick\",\"options\":[\"A\",\"B\"]}", "cb");
		Dialog two = shown();
		assertEquals("B", ((Button) two.findViewById(R.id.cancel_button)).getText().toString());
		click(two, R.id.cancel_button);
		assertEquals("[\"cb(1);\"]", answers());

		mobileApp.showDialog("{\"content\":\"Pick\",\"options\":[\"A\",\"B\",\"C\"]}", "cb");
		shown();
		// Three options become a list that answers the clicked index; a list with a cancel label
		// answers false from its negative button.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("[\"cb(2);\"]", answers());
		mobileApp.showDialog("{\"content\":\"Pick\",\"options\":[\"A\"],\"cancel\":\"None\"}", "cb");
		shown();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("[\"cb(false);\"]", answers());
	}

	@Test
	public void promptAnswersTheTypedTextInEachForm() throws Exception {
		mobileApp.prompt("Code?", "", "cb", "Send", "Back", true, false, "Login", "1234");
		AlertDialog secure = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(secure).getView();
		// Secure input is a password field with the given hint, title and button label, and the
		// answer is the typed text quoted as a string.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, input.getInputType());
		assertEquals("1234", input.getHint().toString());
		assertEquals("Login", shadowOf(secure).getTitle().toString());
		assertEquals("Send", secure.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		input.setText("4321");
		secure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("[\"cb(\\\"4321\\\");\"]", answers());

		mobileApp.prompt("Note?", "x", "cb", null, null, false, true);
		AlertDialog multiline = ShadowAlertDialog.getLatestAlertDialog();
		// Multiline sets the multi-line flag, a null cancel label falls back to R.string.cancel,
		// and cancelling answers false.
		assertTrue((((EditText) shadowOf(multiline).getView()).getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
		assertEquals(activity.getString(R.string.cancel), multiline.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		multiline.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("[\"cb(false);\"]", answers());
	}

	@Test
	public void pickDateOpensOnTheInputAndAnswersThePickedDate() throws Exception {
		mobileApp.pickDate("cb", "2026-12-24");
		DatePickerDialog picker = (DatePickerDialog) shown();
		DatePicker date = picker.getDatePicker();
		assertEquals(2026, date.getYear());
		// The picker opens on the given date with a zero-based month, so 11 is December.
		assertEquals(11, date.getMonth());
		assertEquals(24, date.getDayOfMonth());
		date.updateDate(2027, 0, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Month index 0 is answered as 01, because the date comes back as zero-padded
		// year-month-day.
		assertEquals("[\"cb(\\\"2027-01-05\\\");\"]", answers());

		mobileApp.pickDate("cb", "2026-12-24");
		((DatePickerDialog) shown()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("[\"cb(\\\"2026-12-24\\\");\"]", answers());

		Calendar today = Calendar.getInstance();
		// An unparsable date opens the picker on today.
		mobileApp.pickDate("cb", "2026-xx-24");
		DatePicker malformed = ((DatePickerDialog) shown()).getDatePicker();
		assertEquals(today.get(Calendar.YEAR), malformed.getYear());
		assertEquals(today.get(Calendar.MONTH), malformed.getMonth());
		assertEquals(today.get(Calendar.DATE), malformed.getDayOfMonth());
	}

	@Test
	public void nativeInputBarSendsTextAndReportsFocus() throws Exception {
		// The options set the hint, the button label and the page functions called on focus and
		// blur.
		mobileApp.showNativeInput("sent", "{\"hint\":\"Say\",\"buttonText\":\"Go\",\"onfocus\":\"focused\",\"onblur\":\"blurred\"}");
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = activity.getWebDialog();
		EditText input = dialog.findViewById(android.R.id.input);
		Button send = dialog.findViewById(R.id.send);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.input_layout).getVisibility());
		assertEquals("Say", input.getHint().toString());
		assertEquals("Go", send.getText().toString());

		input.requestFocus();
		input.clearFocus();
		// Focus and blur are reported in that order as calls to the named functions.
		assertTrue(answers().startsWith("[\"focused();\",\"blurred();\""));
		input.setText("hello");
		send.performClick();
		assertEquals("[\"sent(\\\"hello\\\");\"]", answers());
		// Sending answers the text and empties the field.
		assertEquals("", input.getText().toString());

		mobileApp.hideNativeInput();
		shadowOf(Looper.getMainLooper()).idle();
		// Hiding the bar takes its layout out of view.
		assertEquals(View.GONE, dialog.findViewById(R.id.input_layout).getVisibility());
	}

	@Test
	public void anAlertWithACloseButtonIsTrackedWhileItShows() throws Exception {
		final boolean[] cancelled = { false };
		// The alert is shown with a close button and a cancel action, and it is kept in the static
		// showingDialogs set while it shows.
		WebAppActivity.showAlert(activity, "T", "Closable", false, null, () -> cancelled[0] = true, null, null, false, true);
		Dialog alert = shown();
		Set<Dialog> showing = ReflectionHelpers.getStaticField(WebAppActivity.class, "showingDialogs");
		assertTrue(showing.contains(alert));
		// The close button runs the cancel action, dismisses the alert and removes it from the
		// set.
		alert.findViewById(android.R.id.closeButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cancelled[0]);
		assertFalse(alert.isShowing());
		assertFalse(showing.contains(alert));
	}
}
