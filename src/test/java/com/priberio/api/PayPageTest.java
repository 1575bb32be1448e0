/*
 * Tests the credit pay page through MerchantApp's user helpers: layout on phone and pad, manual
 * card entry, Clear, Cancel and back, the countdown, the checks sentTrans runs before submitting,
 * and both expiry dialogs. Most steps click a view found by its Language text, then check the
 * message of the newest dialog. Timed behaviour is driven by idling Robolectric's paused main
 * looper for a set duration, not by waiting in real time.
 */
package com.priberio.api;

import static com.priberio.api.MerchantApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayPageTest {
	@Rule
	public MerchantApp app = new MerchantApp();

	/** Job 1: the credit pay page, phone and pad, shows the store's logo and name from the gateway. */
	@Test
	public void creditPayPageShowsTheStore() {
		// Runs the same checks for phone and pad; each launch replaces app.page.
		for (boolean phone : new boolean[] { true, false }) {
			PaypageMainactivity a = app.launch(order("credit").putExtra("isPhone", phone));
			View root = a.findViewById(R.id.Paypage);
			find(root, text("NavigationBarTitle"));
			find(root, STORE);
			// Index 9 is the amount box, filled from the order's MN.
			assertEquals("1200", edits(a).get(9).getText().toString());
			int logos = 0;
			// Counts shown images whose bitmap is 300 pixels wide; exactly one must appear.
			for (View v : shown(root))
				if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() == 300)
					logos++;
			assertEquals(1, logos);
			// On a phone the first panel spans the full screen width. On a pad it must not, so
			// there the equality must be false.
			int panel = ((ViewGroup) root).getChildAt(0).getLayoutParams().width;
			assertEquals(phone, panel == a.getResources().getDisplayMetrics().widthPixels);
		}
	}

	/** Job 3: typing a card, Clear and Cancel with their confirmations, the back key's confirmation. */
	@Test
	public void manualEntryClearCancelAndBack() {
		// Name and mobile start empty, so the values typed below are what Clear must remove, while
		// the order's email must stay.
		PaypageMainactivity a = app.launch(order("credit").putExtra("CustomerName", "").putExtra("Mobile", ""));
		List<EditText> e = edits(a);
		typeCard(a, "4111111111111111", "7", "30", "123");
		// The dialog pads a one-digit month and puts the century in front of the two-digit year.
		assertEquals("07 / 2030", e.get(4).getText().toString());
		e.get(6).setText("Wang Da");
		e.get(7).setText("0912345678");

		click(a, "NavigationBarButtonClear");
		assertEquals(text("ActionClearAlertMessage"), message());
		press(AlertDialog.BUTTON_POSITIVE);
		// Clear empties the card groups, security code, name and phone, resets the expiry to the
		// current month and year, and keeps the email that came with the order.
		for (int i : new int[] { 0, 1, 2, 3, 5, 6, 7 })
			assertEquals("", e.get(i).getText().toString());
		assertEquals(String.format("%1$tm / %1$tY", Calendar.getInstance()), e.get(4).getText().toString());
		assertEquals("lin@example.com", e.get(8).getText().toString());

		// Back must ask the same question as Cancel; the negative answer keeps the page open.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(text("ActionCancelAlertMessage"), message());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());

		click(a, "NavigationBarButtonCancel");
		assertEquals(text("ActionCancelAlertMessage"), message());
		press(AlertDialog.BUTTON_POSITIVE);
		// Only the positive answer finishes the page.
		assertTrue(a.isFinishing());
	}

	/** Job 6: timeoutSec shows the notice, and at the end the timeout dialog returns RespCode XT. */
	@Test
	public void countdownReturnsXT() {
		PaypageMainactivity a = app.launch(order("credit").putExtra("timeoutSec", 30));
		assertEquals(text("TimerAlertViewMessage"), message());
		assertTrue(message().contains("30"));
		// Idling 29 seconds of the paused looper runs the countdown's posted callbacks without
		// real waiting; the timeout must not have fired yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertFalse(text("TransactionTimeoutAlertMessage").equals(message()));
		// Two more seconds pass the 30-second mark, so the timeout dialog is now the newest.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(text("TransactionTimeoutAlertMessage"), message());
		// The timeout dialog's button is the neutral one; pressing it returns XT and finishes the
		// page.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("XT", app.result().getString("RespCode"));
		assertTrue(a.isFinishing());
	}

	/** Leaving the page before the countdown ends stops it, so no timeout dialog follows. */
	@Test
	public void countdownEndsWithThePage() {
		app.launch(order("credit").putExtra("timeoutSec", 30));
		// Takes the page through pause, stop and destroy. The countdown's pending callbacks must
		// be gone, or idling 31 seconds would still bring up the timeout dialog.
		app.page.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertFalse(text("TransactionTimeoutAlertMessage").equals(message()));
	}

	/** sentTrans checks name, card, security code, phone and email in turn, then asks to confirm. */
	@Test
	public void sentTransChecks() {
		// All three contact fields start empty, so the name check fails first.
		PaypageMainactivity a = app.launch(order("credit").putExtra("CustomerName", "").putExtra("Mobile", "").putExtra("Email", ""));
		List<EditText> e = edits(a);
		// Each step fixes the field the last message named and expects the next check's message.
		submitShows(a, "ActionSubmitErrorString01");
		e.get(6).setText("Wang Da");
		// A single group of four digits passes the name check but fails the card check.
		e.get(0).setText("4111");
		submitShows(a, "ActionSubmitErrorString02");
		// A two-digit security code makes check 03 fail.
		typeCard(a, "4111111111111111", "12", "30", "12");
		submitShows(a, "ActionSubmitErrorString03");
		e.get(5).setText("123");
		// 1912345678 fails check 04 and 021234567 fails check 05; only 0912345678 passes.
		e.get(7).setText("1912345678");
		submitShows(a, "ActionSubmitErrorString04");
		e.get(7).setText("021234567");
		submitShows(a, "ActionSubmitErrorString05");
		e.get(7).setText("0912345678");
		// The malformed email fails check 06. An empty email passes, so email is optional and the
		// last submit reaches the confirmation.
		e.get(8).setText("lin@example");
		submitShows(a, "ActionSubmitErrorString06");
		e.get(8).setText("");
		submitShows(a, "ActionSubmitAlertMessage");
	}

	/**
	 * Clicks Submit and compares the newest dialog's message with the text for key.
	 */
	private static void submitShows(PaypageMainactivity a, String key) {
		click(a, "SubmitButton");
		assertEquals(text(key), message());
	}

	/** The expiry text boxes turn bad input away with a toast and ask again; needWheel uses the spinner dialog. */
	@Test
	public void expiryDialogs() {
		PaypageMainactivity a = app.launch(order("credit"));
		EditText expiry = edits(a).get(4);
		// The box's value before any input; a refused entry must leave it unchanged.
		String before = expiry.getText().toString();
		expiry.performClick();
		ShadowLooper.idleMainLooper();
		// Each pair is a month and a year. The months empty, 0, 00, 20, 13 and 1a, and the
		// one-digit year 3, must all be refused.
		String[][] bad = { { "", "30" }, { "0", "30" }, { "00", "30" }, { "20", "30" }, { "13", "30" }, { "1a", "30" }, { "12", "3" } };
		for (int i = 0; i < bad.length; i++) {
			// Kept to prove that each refusal opens a new dialog rather than reusing the old one.
			AlertDialog asked = dialog();
			expiry(bad[i][0], bad[i][1]);
			// One toast per refusal, so after entry i the count is i + 1.
			assertEquals(i + 1, ShadowToast.shownToastCount());
			assertEquals(text("ActionSubmitErrorAlertTitle"), ShadowToast.getTextOfLatestToast());
			assertNotSame(asked, dialog());
			assertEquals(before, expiry.getText().toString());
		}
		// A valid one-digit month is accepted and padded.
		expiry("9", "31");
		assertEquals("09 / 2031", expiry.getText().toString());

		// needWheel replaces the text boxes with a DatePickerDialog.
		a = app.launch(order("credit").putExtra("needWheel", true));
		expiry = edits(a).get(4);
		expiry.performClick();
		ShadowLooper.idleMainLooper();
		((DatePickerDialog) dialog()).updateDate(2032, 4, 1);
		// The DatePicker's month is zero-based, so the 4 passed above means May and the box shows
		// 05.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("05 / 2032", expiry.getText().toString());
	}
}
