/*
 * Robolectric tests that feed PaypageMainactivity through the microphone: ReaderStandIn plays
 * card-reader swipes to the credit page, and CustomerPhoneStandIn plays a token to the MIT page.
 * The MerchantApp rule launches the page, holds the gateway and collects the result. After each
 * credit test, unplug waits until the page's static cswiperController is idle, because every test
 * shares that controller. All waiting goes through waitFor, which keeps running main-looper tasks
 * so that posts from the devices' threads reach the page.
 */
package com.priberio.api;

import static com.priberio.api.MerchantApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.bbpos.cswiper.CSwiperController;
import com.bbpos.cswiper.CallStateService;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.CustomerPhoneStandIn;
import standin.ReaderStandIn;

/**
 * Jobs 2 and 10: the credit page reading the card reader, and the MIT page hearing the customer's
 * phone.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundJobsTest {
	@Rule
	public MerchantApp app = new MerchantApp();
	/**
	 * Only readerReady sets this, so it stays null in the MIT tests and unplug returns at once.
	 */
	private ReaderStandIn reader;

	/** The credit page, its KSN read from the reader just plugged in. */
	private PaypageMainactivity readerReady() {
		reader = new ReaderStandIn();
		PaypageMainactivity a = app.launch(MerchantApp.order("credit").putExtra("CustomerName", ""));
		// The reader is plugged in after launch, so the page is already running when the reader
		// appears.
		reader.plugIn();
		waitFor(() -> text("ReaderToastLabel").equals(ShadowToast.getTextOfLatestToast()));
		return a;
	}

	@After
	public void unplug() {
		if (reader == null)
			return;
		// no reader command outlives the test
		reader.unplug();
		CSwiperController c = ReflectionHelpers.getStaticField(PaypageMainactivity.class, "cswiperController");
		waitFor(() -> c.getCSwiperState() == CSwiperController.CSwiperControllerState.STATE_IDLE);
	}

	@Test
	public void swipeFillsNameCardAndExpiry() {
		// The assertions below use the fields by index: 0 to 3 hold the card number's four groups,
		// 4 the expiry and 6 the name.
		List<EditText> e = MerchantApp.edits(readerReady());
		// The arguments are card number, expiry as YYMM, track name and whether the swipe is
		// damaged; 2812 shows up below as 12 / 2028.
		reader.swipe("4556737586899855", "2812", "WANG/XIAOMING", false);
		waitFor(() -> e.get(6).getText().length() > 0);
		assertEquals("WANGXIAOMING", e.get(6).getText().toString());
		// The four groups are joined with spaces, so 4556737586899855 must arrive as 4556, 7375,
		// 8689 and 9855.
		assertEquals("4556 7375 8689 9855", e.get(0).getText() + " " + e.get(1).getText() + " " + e.get(2).getText() + " " + e.get(3).getText());
		assertEquals("12 / 2028", e.get(4).getText().toString());
	}

	@Test
	public void damagedSwipeAlertsAndUnpluggingClosesIt() {
		readerReady();
		reader.swipe("4556737586899855", "2812", "WANG/XIAOMING", true);
		waitFor(() -> text("CardReaderDecodeErrorAlertMessage").equals(MerchantApp.message()) && MerchantApp.dialog().isShowing());
		reader.unplug();
		waitFor(() -> !MerchantApp.dialog().isShowing());
	}

	/** The reader's swipe timeout starts the next wait, so a later swipe still fills the card. */
	@Test
	public void swipeAfterReaderTimeout() {
		List<EditText> e = MerchantApp.edits(readerReady());
		CSwiperController c = ReflectionHelpers.getStaticField(PaypageMainactivity.class, "cswiperController");
		waitFor(() -> c.getCSwiperState() == CSwiperController.CSwiperControllerState.STATE_RECORDING);
		boolean[] restarted = { false };
		// The wait ends only after RECORDING, then WAITING_FOR_DEVICE, then RECORDING. The |= side
		// runs on every poll, so the flag latches and a later return to recording completes the
		// wait.
		waitFor(() -> (restarted[0] |= c.getCSwiperState() == CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE)
				&& c.getCSwiperState() == CSwiperController.CSwiperControllerState.STATE_RECORDING);
		reader.swipe("4556737586899855", "2812", "WANG/XIAOMING", false);
		waitFor(() -> e.get(0).getText().toString().equals("4556"));
	}

	/** A ringing phone stops the reader's wait through the call-state service the page starts. */
	@Test
	public void incomingCallStopsTheReader() {
		readerReady();
		CSwiperController c = ReflectionHelpers.getStaticField(PaypageMainactivity.class, "cswiperController");
		waitFor(() -> c.getCSwiperState() == CSwiperController.CSwiperControllerState.STATE_RECORDING);
		// This is the intent the page passed to startService; Robolectric records it but does not
		// run the service.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.bbpos.cswiper.CALL_STATE", started.getAction());
		// The test therefore builds and creates the service itself from that intent, before the
		// call state changes.
		Robolectric.buildService(CallStateService.class, started).create();
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "0912345678");
		waitFor(() -> c.getCSwiperState() == CSwiperController.CSwiperControllerState.STATE_IDLE);
	}

	/** The MIT page once the customer's phone has played token. */
	private Bundle mitPaid(String token) {
		// The phone is made before the launch because its constructor sets ShadowAudioRecord's
		// source, so the page's recording hears the phone from the start.
		CustomerPhoneStandIn phone = new CustomerPhoneStandIn();
		PaypageMainactivity a = app.launch(MerchantApp.order("MIT_AppPayment").putExtra("MITReceiveAnim", R.drawable.mit_receive_anim)
				.putExtra("MITSuccessMedia", R.raw.mit_success_media));
		phone.playToken(token);
		waitFor(a::isFinishing);
		return app.result();
	}

	@Test
	public void knownCustomersTokenPays() {
		// Contract number C30001 pays with last four digits 4242; a contract number that was never
		// added gets Unknown token, as the next test checks.
		app.gateway.addCustomer("C30001", "4242");
		Bundle r = mitPaid("C30001");
		assertEquals("00", r.getString("RespCode"));
		assertEquals("4242", r.getString("Last4Cardno"));
		assertTrue(r.getString("BuySafeNo").length() > 0);
	}

	@Test
	public void unknownTokenReturnsTheGatewaysMessage() {
		assertEquals("Unknown token", mitPaid("C39999").getString("ErrorMessage"));
	}

	/** Runs the main thread for at most 30 s while the devices' threads work. */
	private static void waitFor(BooleanSupplier done) {
		// The condition is checked before each round, so one that already holds returns at once;
		// 3000 rounds of 10 ms sleep give the 30 s bound.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A wait that ran out fails the test here instead of returning quietly.
		assertTrue(done.getAsBoolean());
	}
}
