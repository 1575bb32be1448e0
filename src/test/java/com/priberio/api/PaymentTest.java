/*
 * End-to-end tests of card payment: typing a card, paying against MerchantApp's local gateway, the
 * response-code branches, the signature pad, and the result page that saves the signed order. The
 * calls run in order: pay waits for the payment task, sign draws on the pad dialog and closes it,
 * and settle lets the tasks that follow finish. A phone order opens the landscape pad and a pad
 * order the portrait one; the rotation test also checks that the pad page's panel is centred.
 */
package com.priberio.api;

import static com.priberio.api.MerchantApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberio.other.WritePadDialogLand;
import com.priberio.other.WritePadDialogPort;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentTest {
	/**
	 * The gateway approves this number; changing its last digit makes it refuse the card.
	 */
	private static final String CARD = "4111111111111111";
	@Rule
	public MerchantApp app = new MerchantApp();

	/** Job 4: an approved card payment without signature goes straight back to the merchant app. */
	@Test
	public void cardPaymentApproved() {
		PaypageMainactivity a = app.launch(order("credit"));
		typeCard(a, CARD, "12", "30", "123");
		pay(a);
		Bundle r = app.result();
		assertEquals("00", r.getString("RespCode"));
		// Last4Cardno holds only the last four digits of the typed number.
		assertEquals("1111", r.getString("Last4Cardno"));
		// The approval code must have six characters, whatever they are.
		assertEquals(6, r.getString("ApproveCode").length());
		assertEquals("A0001", r.getString("Td"));
		assertEquals("1200", r.getString("MN"));
		// Note1 from the order comes back under the lower-case key note1.
		assertEquals("n1", r.getString("note1"));
		assertTrue(a.isFinishing());
	}

	/** TransactionsSent: XX returns the gateway's reason; XZ, a ChkValue mismatch and no network alert. */
	@Test
	public void respCodeBranches() {
		PaypageMainactivity a = app.launch(order("credit"));
		// A refused card is not alerted: the page returns XX together with the gateway's reason.
		typeCard(a, "4111111111111112", "12", "30", "123");
		pay(a);
		assertEquals("XX", app.result().getString("RespCode"));
		assertEquals("Invalid card number", app.result().getString("ErrorMessage"));

		a = app.launch(order("credit"));
		// failNext makes the gateway answer the next payment with XZ. The page then alerts and
		// stays open.
		app.gateway.failNext("XZ");
		typeCard(a, CARD, "12", "30", "123");
		pay(a);
		assertEquals(text("RespCodeXZAlertMessage"), message());
		assertFalse(a.isFinishing());

		// a wrong TransPwd: the reply is signed with the merchant's real one
		a = app.launch(order("credit").putExtra("TransPwd", "wrong"));
		typeCard(a, CARD, "12", "30", "123");
		pay(a);
		assertEquals(text("ChkValueErrAlertMessage"), message());
		// Declining the ChkValue alert still returns a result, with RespCode XX.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("XX", app.result().getString("RespCode"));

		a = app.launch(order("credit"));
		typeCard(a, CARD, "12", "30", "123");
		click(a, "SubmitButton");
		// The network is cut after Submit's confirmation appears but before it is accepted, so the
		// check fails when the payment starts.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		press(AlertDialog.BUTTON_POSITIVE);
		// settle still idles the looper, so the network alert appears even though no request ran.
		settle();
		assertEquals(text("RSHTTPRequestFailedNetworkErrorAlertMessage"), message());
		assertFalse(a.isFinishing());
	}

	/** The order number the success page shows. */
	private static String orderShown(PaypageMainactivity a) {
		// Finds the first shown text starting with SB, the prefix of the order numbers the gateway
		// issues.
		for (View v : shown(a))
			if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("SB"))
				return ((TextView) v).getText().toString();
		throw new AssertionError("no success page");
	}

	/** Draws a stroke on the signature pad shown last if draw, then presses its Done. */
	private static void sign(boolean draw) {
		// The pad is the newest dialog of any kind, not an AlertDialog, so ShadowDialog finds it.
		View pad = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// A down, move and up from (20, 20) to (90, 60) makes one stroke on the view matched by
		// class name. With draw false, the pad closes with nothing drawn.
		for (View v : shown(pad))
			if (draw && v.getClass().getSimpleName().equals("PaintView"))
				for (int[] p : new int[][] { { MotionEvent.ACTION_DOWN, 20, 20 }, { MotionEvent.ACTION_MOVE, 90, 60 }, { MotionEvent.ACTION_UP, 90, 60 } })
					v.dispatchTouchEvent(MotionEvent.obtain(0, 0, p[0], p[1], p[2], 0));
		find(pad, text("SignFinishButton")).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Job 5: the success page with its map, the signature pad, sign and save, then the result bundle. */
	@Test
	public void signAndSave() {
		// With needSign on a pad order, payment opens the portrait pad, and the success page waits
		// for the signature.
		PaypageMainactivity a = app.launch(order("credit").putExtra("needSign", true).putExtra("isPhone", false));
		typeCard(a, CARD, "12", "30", "123");
		pay(a);
		assertTrue(ShadowDialog.getLatestDialog() instanceof WritePadDialogPort);
		// Done hands the signature back to the page; settle lets the tasks that build the success
		// page finish.
		sign(true);
		settle();
		String no = orderShown(a);
		// The success page must show the amount and the approval code label.
		find(a.getWindow().getDecorView(), "1200");
		find(a.getWindow().getDecorView(), text("TransactionInfoApproveCodeLabel"));
		// Saving sends the signature. The gateway records it under the order number with the
		// customer's email, and the result carries that number as BuySafeNo.
		click(a, "ResultSubmitButton");
		settle();
		assertEquals("00", app.result().getString("RespCode"));
		assertEquals(no, app.result().getString("BuySafeNo"));
		assertEquals("lin@example.com", app.gateway.signed(no));
	}

	/** When the map server does not answer, the signed order is still saved. */
	@Test
	public void signAndSaveWithoutTheMap() throws Exception {
		// With the map server stopped first, the map request fails, and the save must still go
		// through.
		app.map.stop();
		PaypageMainactivity a = app.launch(order("credit").putExtra("needSign", true).putExtra("isPhone", false));
		typeCard(a, CARD, "12", "30", "123");
		pay(a);
		sign(true);
		settle();
		String no = orderShown(a);
		click(a, "ResultSubmitButton");
		settle();
		assertEquals("lin@example.com", app.gateway.signed(no));
	}

	/** Sign and save is refused until the customer has signed. */
	@Test
	public void saveRefusedBeforeSigning() {
		PaypageMainactivity a = app.launch(order("credit").putExtra("needSign", true).putExtra("isPhone", false));
		typeCard(a, CARD, "12", "30", "123");
		pay(a);
		// The pad closes with nothing drawn, so saving is refused and the page stays open.
		sign(false);
		click(a, "ResultSubmitButton");
		settle();
		assertEquals(text("SignEmptyAlertMessage"), message());
		assertFalse(a.isFinishing());
	}

	/** Job 11: on a phone the sign pad opens in landscape; the pad page recentres when rotated. */
	@Test
	public void rotation() {
		// A phone order: after payment, the page asks for landscape for the pad.
		PaypageMainactivity a = app.launch(order("credit").putExtra("needSign", true));
		typeCard(a, CARD, "12", "30", "123");
		pay(a);
		orderShown(a);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		// Robolectric doesn't rotate on its own. The qualifiers change and configurationChange
		// delivers it, after which the landscape pad must be showing.
		RuntimeEnvironment.setQualifiers("+land");
		app.page.configurationChange();
		Dialog pad = ShadowDialog.getLatestDialog();
		assertTrue(pad instanceof WritePadDialogLand && pad.isShowing());

		// A pad order rotated to portrait must recentre its panel.
		a = app.launch(order("credit").putExtra("isPhone", false));
		RuntimeEnvironment.setQualifiers("+port");
		app.page.configurationChange();
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ((ViewGroup) a.findViewById(R.id.Paypage)).getChildAt(0).getLayoutParams();
		DisplayMetrics dm = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		assertTrue(dm.heightPixels > dm.widthPixels);
		// The panel's centre, left margin plus half its width, must be within one pixel of the
		// screen centre. For example, a width of 600 on a 1200-pixel screen needs a leftMargin of
		// 300.
		assertEquals(dm.widthPixels / 2, p.leftMargin + p.width / 2, 1);
		assertEquals(dm.heightPixels / 2, p.topMargin + p.height / 2, 1);
	}
}
