/*
 * Tests the order types that need no card entry, the barcode page and InstallmentBank, all against
 * MerchantApp's local gateway. sent launches an order and checks that the page answered at once
 * with RespCode 00 and the same PayType. The barcode test reuses that bundle to start
 * BarCodeActivity. Network loss is simulated by clearing the active network in Robolectric's
 * ConnectivityManager shadow.
 */
package com.priberio.api;

import static com.priberio.api.MerchantApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderTest {
	@Rule
	public MerchantApp app = new MerchantApp();

	/**
	 * Launching alone must produce the result, because these order types skip the card form.
	 */
	private Bundle sent(String payType) {
		app.launch(order(payType));
		Bundle r = app.result();
		assertEquals("00", r.getString("RespCode"));
		assertEquals(payType, r.getString("PayType"));
		return r;
	}

	/** Job 7: paycode, barcode and atm_account orders are sent at once; the bundle carries what to pay with. */
	@Test
	public void nonCardOrdersAreSentAtOnce() {
		assertFalse(sent("paycode").getString("PayCode").isEmpty());
		Bundle r = sent("barcode");
		// Each barcode string must be digits and capitals between two asterisks, for example
		// *ABC123*.
		for (String k : new String[] { "barcodeA", "barcodeB", "barcodeC" })
			assertTrue(r.getString(k).matches("\\*[0-9A-Z]+\\*"));
		r = sent("atm_account");
		assertFalse(r.getString("ATMBankID").isEmpty());
		assertFalse(r.getString("ATMAccount").isEmpty());
	}

	/** A non-card order whose gateway can't be reached alerts over its own page and returns nothing yet. */
	@Test
	public void nonCardOrderWithoutNetwork() {
		// With no active network, the page's connectivity check fails before any request is made.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PaypageMainactivity a = app.launch(order("paycode"));
		assertEquals(text("RSHTTPRequestFailedNetworkErrorAlertMessage"), message());
		// The dialog's context may be a wrapper, such as a theme wrapper; following getBaseContext
		// reaches the activity underneath.
		Context c = dialog().getContext();
		while (c != a && c instanceof ContextWrapper)
			c = ((ContextWrapper) c).getBaseContext();
		// The alert must belong to the page itself. The page stays open, so no result is returned
		// yet.
		assertSame(a, c);
		assertFalse(a.isFinishing());
	}

	/** Job 8: BarCodeActivity shows a barcode order's three Code 39 barcodes, amount and due date. */
	@Test
	@Config(qualifiers = "xhdpi")
	public void barcodePage() throws Exception {
		Bundle r = sent("barcode");
		// Starts BarCodeActivity with the gateway's result bundle plus the layout and image extras
		// it reads.
		Intent i = new Intent(app.page.get(), BarCodeActivity.class).putExtras(r).putExtra("MainLayout", R.layout.paypage)
				.putExtra("Paypage", R.id.Paypage).putExtra("isPhone", true).putExtra("Language", 2).putExtra("DueDate", "20301231")
				.putExtra("martImg", R.drawable.mart_img);
		BarCodeActivity b = Robolectric.buildActivity(BarCodeActivity.class, i).setup().get();
		View root = b.findViewById(R.id.Paypage);
		// The amount and due date sit in one text view. The due date, given as yyyyMMdd, is shown
		// with slashes.
		find(root, text("BarCodeViewTransactionAmount") + "1200" + text("BarCodeViewTransactionDueDate") + "2030/12/31"
				+ text("BarCodeViewTransactionNote"));
		String[] keys = { "barcodeA", "barcodeB", "barcodeC" };
		for (int k = 0; k < 3; k++) {
			String code = r.getString(keys[k]);
			find(root, code);
			// k = 0, 1, 2 reads the image views with ids 111, 113 and 115.
			Bitmap bm = ((BitmapDrawable) ((ImageView) b.findViewById(111 + 2 * k)).getDrawable()).getBitmap();
			int[] px = new int[bm.getWidth() * bm.getHeight()];
			bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
			// ZXing reads the rendered bitmap back from its pixels, so the test checks the drawing
			// itself, not just the text.
			BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px)));
			// Code 39 uses asterisks as start and stop, so the decoded text must equal the string
			// without its first and last character.
			assertEquals(code.substring(1, code.length() - 1), new MultiFormatReader().decode(bits).getText());
		}
	}

	/** Job 9: InstallmentBank gives the banks and terms for the language. */
	@Test
	public void installmentBanks() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Terms come back as a single string in JSON array form.
		HashMap<String, String> banks = new InstallmentBank(a, 2).getInstallmentBankList();
		assertTrue(banks.get("list").contains("Taishin Bank"));
		assertEquals("[3,6,12]", banks.get("terms"));
		assertFalse(banks.containsKey("ErrorMessage"));
	}

	/** InstallmentBank's ErrorMessage: the gateway's when it refuses the request, its own without a network. */
	@Test
	public void installmentBankErrorMessage() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The gateway refuses language 7. ErrorMessage is then the only key and carries the
		// gateway's text.
		HashMap<String, String> banks = new InstallmentBank(a, 7).getInstallmentBankList();
		assertEquals(Collections.singleton("ErrorMessage"), banks.keySet());
		assertEquals("Unknown lang", banks.get("ErrorMessage"));
		// Without a network no request is made, and the message is InstallmentBank's own text.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("網路無法連線", new InstallmentBank(a, 2).getInstallmentBankList().get("ErrorMessage"));
	}
}
