/*
 * A JUnit rule that sets up each pay-page test. before runs every AsyncTask on a single-thread
 * executor, registers one merchant with the gateway, and points the static URLs of
 * PaypageMainactivity and GetMap at the local servers; after shuts them down. launch, settle and
 * the click, press and typing helpers then drive the page as a user would, reading dialogs through
 * Robolectric's shadows. The URLs and the task counter are static, so tests that use this rule
 * can't run in parallel.
 */
package com.priberio.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.priberio.internet.GetMap;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import standin.GatewayStandIn;
import standin.MapStandIn;

/**
 * The merchant app's side in the tests: starts the gateway and map stand-ins, points the SDK at
 * them, launches the pages with a sample order, and acts as the user on what they show.
 */
public class MerchantApp extends ExternalResource {
	/**
	 * The gateway is seeded with these values; order sends WEB and PWD, and the page is expected
	 * to show STORE.
	 */
	public static final String WEB = "M10001", PWD = "tp1234", STORE = "Sunny Cafe", NBR = "C20001";
	public GatewayStandIn gateway;
	public MapStandIn map;
	/**
	 * launch sets this to the newest page. result reads from it, so a second launch replaces the
	 * page it inspects.
	 */
	public ActivityController<PaypageMainactivity> page;
	/** The page's AsyncTasks, one at a time as AsyncTask.execute runs them, counted so settle knows when they are done. */
	private static final AtomicInteger running = new AtomicInteger();
	private ExecutorService tasks;

	@Override
	protected void before() throws Throwable {
		// One thread runs the tasks one after another, so a page's tasks never overlap and run in
		// the order they were started.
		ExecutorService serial = tasks = Executors.newSingleThreadExecutor();
		// Queued tasks that shutdownNow dropped in the last test never decrement the counter, so
		// it is zeroed here.
		running.set(0);
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			// The task is counted before it is queued, so settle sees it as pending even before
			// the executor starts it.
			running.incrementAndGet();
			serial.execute(() -> {
				try {
					r.run();
				} finally {
					// This is in finally so a task that throws still lets settle return.
					running.decrementAndGet();
				}
			});
		});
		gateway = new GatewayStandIn();
		gateway.addMerchant(WEB, PWD, STORE, NBR);
		map = new MapStandIn();
		// The live and test gateway URLs both point at the same local server, whichever one the
		// page picks.
		PaypageMainactivity.pribeRioUrl = PaypageMainactivity.testPribeRioUrl = gateway.url();
		GetMap.mapUrl = map.url();
	}

	@Override
	protected void after() {
		// shutdownNow interrupts a running task and drops queued ones; before resets the counter
		// they leave behind.
		tasks.shutdownNow();
		gateway.stop();
		try {
			// stop can throw a checked exception, and after can't throw checked exceptions, so it
			// is rethrown unchecked.
			map.stop();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A sample order: English texts, phone layout, name, mobile and email given, no signature. */
	public static Intent order(String payType) {
		// The MN of 1200 is what the page shows in its amount box and returns as MN.
		return new Intent(RuntimeEnvironment.getApplication(), PaypageMainactivity.class).putExtra("PayType", payType).putExtra("web", WEB)
				.putExtra("TransPwd", PWD).putExtra("MN", "1200").putExtra("Td", "A0001").putExtra("OrderInfo", "Two coffees")
				.putExtra("CustomerName", "Lin Mei").putExtra("Mobile", "0912345678").putExtra("Email", "lin@example.com")
				.putExtra("Note1", "n1").putExtra("Note2", "n2").putExtra("isPhone", true).putExtra("Language", 2)
				.putExtra("MainLayout", R.layout.paypage).putExtra("Paypage", R.id.Paypage).putExtra("VisaImg", R.drawable.visa_img)
				.putExtra("wheelBtnImg", R.drawable.wheel_btn_img).putExtra("ProductName", "Coffee").putExtra("ProductPrice", "600")
				.putExtra("ProductQuantity", "2").putExtra("DueDate", "20301231").putExtra("UserNo", "U001").putExtra("BillDate", "20301201");
	}

	public PaypageMainactivity launch(Intent intent) {
		// setup runs create, start, resume and visible. settle then lets the page's first tasks
		// finish, such as loading the store from the gateway.
		page = Robolectric.buildActivity(PaypageMainactivity.class, intent).setup();
		settle();
		return page.get();
	}

	/** The result bundle handed back to the merchant app (result code 10). */
	public Bundle result() {
		// Fails unless the page set result code 10; in that case the extras are the result bundle.
		assertEquals(10, shadowOf(page.get()).getResultCode());
		return shadowOf(page.get()).getResultIntent().getExtras();
	}

	/** Lets the page's AsyncTasks finish and runs what they post to the main thread. */
	public static void settle() {
		// Polls for up to 1000 * 10 ms, about ten seconds, before it fails.
		for (int i = 0; i < 1000; i++) {
			// a task posts its result before it counts as done
			if (running.get() == 0) {
				// Idling can start new tasks from posted callbacks, so the counter is checked
				// again before returning.
				ShadowLooper.idleMainLooper();
				if (running.get() == 0)
					return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("the page's tasks did not finish");
	}

	public static String text(String key) {
		return Language.language.get(key);
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message of the dialog shown last. */
	public static String message() {
		// Returns null when no dialog has been shown. String.valueOf turns the CharSequence
		// message into a String for assertEquals.
		return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getMessage());
	}

	/** Presses a button (AlertDialog.BUTTON_*) of the dialog shown last. */
	public static void press(int button) {
		// Idles the main looper so the click handler and anything it posts have run before the
		// caller asserts.
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The views shown under root, in the order they were added. */
	public static List<View> shown(View root) {
		List<View> views = new ArrayList<View>();
		// A hidden view hides its whole subtree, so its children are skipped. The order is depth
		// first, parent before children.
		if (root.getVisibility() == View.VISIBLE) {
			views.add(root);
			if (root instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
					views.addAll(shown(((ViewGroup) root).getChildAt(i)));
		}
		return views;
	}

	public static List<View> shown(Activity a) {
		return shown(a.getWindow().getDecorView());
	}

	/** Shown text boxes; on the pay page: card groups 0-3, expiry 4, security code 5, name 6, phone 7, email 8, amount 9. */
	public static List<EditText> edits(View root) {
		List<EditText> edits = new ArrayList<EditText>();
		for (View v : shown(root))
			if (v instanceof EditText)
				edits.add((EditText) v);
		return edits;
	}

	public static List<EditText> edits(Activity a) {
		return edits(a.getWindow().getDecorView());
	}

	/** The shown view whose text is text. */
	public static TextView find(View root, String text) {
		// Returns the first exact match in depth-first order, so two views showing the same text
		// resolve to the earlier one.
		for (View v : shown(root))
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
				return (TextView) v;
		throw new AssertionError("nothing shows " + text);
	}

	public static void click(Activity a, String key) {
		// key is a Language key, not the visible text; it is resolved through text first.
		find(a.getWindow().getDecorView(), text(key)).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types the card as a user does; the fourth group opens the expiry text boxes, filled with mm and yy. */
	public static void typeCard(Activity a, String number, String mm, String yy, String cvc) {
		// The indexes are read once, before typing; the expiry dialog opened by the fourth group
		// is a separate window and doesn't change them.
		List<EditText> e = edits(a);
		for (int g = 0; g < 4; g++)
			e.get(g).setText(number.substring(4 * g, 4 * g + 4));
		// Lets the page react to the fourth group and open the expiry dialog that expiry then
		// fills.
		ShadowLooper.idleMainLooper();
		expiry(mm, yy);
		// Index 5 is the security code; index 4 holds the expiry the dialog wrote.
		e.get(5).setText(cvc);
	}

	/** Fills the expiry text boxes shown last and presses OK. */
	public static void expiry(String mm, String yy) {
		// Reads the text boxes of the newest dialog: index 0 is the month, 1 the year.
		List<EditText> boxes = edits(dialog().getWindow().getDecorView());
		boxes.get(0).setText(mm);
		boxes.get(1).setText(yy);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Presses Pay, confirms, and waits for the gateway's answer. */
	public static void pay(Activity a) {
		// Submit only asks for confirmation. The payment task that settle waits for starts after
		// the positive button.
		click(a, "SubmitButton");
		assertEquals(text("ActionSubmitAlertMessage"), message());
		press(AlertDialog.BUTTON_POSITIVE);
		settle();
	}
}
