/*
 * Shows a panel with the amount and a receiving animation, fetches the merchant's contract number
 * through StoreLogo, and then listens on the microphone for a token sent as sound. The order is
 * fixed: the constructor builds and shows the views and starts StoreLogo, whose callback
 * getcontractNBR starts receive on a background thread. A complete frame from AudioSegment becomes
 * Result; back on the UI thread, a success sound plays and verify sends the encrypted token
 * through MerchantTransactionMITVerify. receiveThread is the only state the threads share:
 * replacing or clearing it makes a running receive loop exit.
 */
package com.priberio.api;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bbpos.cswiper.AudioSegment;
import com.priberio.internet.MerchantTransactionMITVerify;
import com.priberio.internet.StoreLogo;
import com.priberio.other.AES;
import com.priberio.other.Picture_operations;
import com.priberio.other.SAH1;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The MIT payment page: receives the customer's token by sound through the microphone, then
 * verifies it with MerchantTransactionMITVerify.
 */
public class MITpage_Layout {
	public Activity Base_Activity;
	public PaypageMainactivity Paypage;
	public boolean needSign;
	public boolean isProduction;

	private RelativeLayout PaypageLayout;
	/**
	 * The size of the area the pad panel is centred in; updated by Resize.
	 */
	private int Base_Width;
	private int Base_Height;
	private Picture_operations pictureOper;
	private Language language;
	private int MITReceiveAnim;
	private int MITSuccessMedia;
	private ArrayList<String> CustomerData;
	private boolean isPhone;
	/**
	 * The merchant's contract number (from StoreLogo) and the received token.
	 */
	private String contractNBR;
	private String Result;
	/**
	 * The running reception thread; a thread stops once it is no longer this one.
	 */
	private volatile Thread receiveThread;

	/**
	 * The panel size after pictureOper.RestoreWidth and RestoreHeight; centre uses it.
	 */
	private int MainLayoutWidth;
	private int MainLayoutHeight;
	private RelativeLayout MITMainLayout;
	private TextView TB_tilteTv;
	private Button TB_cancelBtn;
	private TextView amountTv;
	private ImageView MITanimIv;
	private TextView hintTv;

	/**
	 * CusDataSrc is kept by reference: 0 merchant ID, 1 transaction password, 2 amount, 6 phone.
	 */
	public MITpage_Layout(Activity BaseActivity, PaypageMainactivity paypage, RelativeLayout PayLayout, int width, int height, Picture_operations pictureoper,
			Language Language, int MITReceiveAnim, int MITSuccessMedia, ArrayList<String> CusDataSrc, boolean isPhone, boolean needSign, boolean isProduction,
			boolean OrderNoChk) {
		this.Base_Activity = BaseActivity;
		this.Paypage = paypage;
		this.PaypageLayout = PayLayout;
		this.Base_Width = width;
		this.Base_Height = height;
		this.pictureOper = pictureoper;
		this.language = Language;
		this.MITReceiveAnim = MITReceiveAnim;
		this.MITSuccessMedia = MITSuccessMedia;
		this.CustomerData = CusDataSrc;
		this.isPhone = isPhone;
		this.needSign = needSign;
		this.isProduction = isProduction;

		// Phone and pad differ only in the grid size and title-bar height passed here.
		if (this.isPhone)
			viewsCreate(480, 800, 50);
		else
			viewsCreate(350, 400, 30);

		// viewsCreate leaves the panel GONE; it is shown here, once every view is attached.
		MITPageVISIBLE();

		// getcontractNBR starts reception once the merchant's contract number has arrived.
		StoreLogo storeLogo = new StoreLogo(this, this.Paypage, this.isProduction, this.CustomerData.get(0), this.CustomerData.get(1), this.language.langSelect);
		// StoreLogo gets the merchant ID and transaction password (CustomerData 0 and 1) and the
		// resolved language column.
		storeLogo.execute(new Integer[0]);
	}

	/**
	 * Phone: the full 480 x 800 grid with a 50-high title bar. Pad: a 350 x 400 panel centred on
	 * the screen with a 30-high title bar.
	 */
	private void viewsCreate(int w, int h, int tb) {
		this.MainLayoutWidth = this.pictureOper.RestoreWidth(w);
		this.MainLayoutHeight = this.pictureOper.RestoreHeight(h);

		this.PaypageLayout.setBackgroundColor(Color.BLACK);

		this.MITMainLayout = new RelativeLayout(this.Base_Activity);
		if (this.isPhone)
			this.pictureOper.RestoreRelativeLayout(480, 800, 0, 0, 0, 0, 0, this.MITMainLayout);
		else
			centre();
		this.MITMainLayout.setBackgroundColor(Color.WHITE);
		this.MITMainLayout.setVisibility(View.GONE);
		this.PaypageLayout.addView(this.MITMainLayout);

		this.TB_tilteTv = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(20, w, tb, 0, 0, 0, 0, 0, Language.language.get("MITNavigationBarTitle"), this.TB_tilteTv);
		this.TB_tilteTv.setTextSize(this.pictureOper.Restore_textsize(22));
		this.TB_tilteTv.setGravity(Gravity.CENTER);
		// 0xFF333333, dark grey.
		this.TB_tilteTv.setBackgroundColor(-13421773);
		this.TB_tilteTv.setTextColor(Color.WHITE);
		this.MITMainLayout.addView(this.TB_tilteTv);

		this.TB_cancelBtn = new Button(this.Base_Activity);
		// The cancel button is 90 wide. On the 480 phone grid it starts at 380, 10 from the right
		// edge; on the 350 pad panel it starts at 260 and sits flush right.
		this.pictureOper.RestoreButton(90, tb, this.isPhone ? w - 100 : w - 90, 0, 0, 0, 0, this.TB_cancelBtn);
		this.TB_cancelBtn.setText(Language.language.get("NavigationBarButtonCancel"));
		this.TB_cancelBtn.setTextSize(this.pictureOper.Restore_textsize(15));
		this.TB_cancelBtn.setBackgroundColor(-13421773);
		this.TB_cancelBtn.setTextColor(Color.WHITE);
		// Field initialisers run before the constructor body, so cancelClick is already set here
		// even though it is declared after viewsCreate.
		this.TB_cancelBtn.setOnClickListener(this.cancelClick);
		this.MITMainLayout.addView(this.TB_cancelBtn);

		this.amountTv = new TextView(this.Base_Activity);
		// The amount line sits one bar height below the title bar, at y tb*2, which is 100 on the
		// phone and 60 on the pad.
		this.pictureOper.RestoreText(17, w, tb, 0, tb * 2, 0, 0, 0, Language.language.get("TransactionAmountLabel") + " " + this.CustomerData.get(2), this.amountTv);
		this.amountTv.setTextSize(this.pictureOper.Restore_textsize(20));
		this.amountTv.setTextColor(Color.BLACK);
		this.amountTv.setGravity(Gravity.CENTER);
		this.MITMainLayout.addView(this.amountTv);

		// A square animation, centred, half the panel wide.
		this.MITanimIv = new ImageView(this.Base_Activity);
		// On the phone this gives a 240 square at 120 across and 200 down. On the pad it gives a
		// 175 square at 87 across, since 350 / 4 rounds down, and 120 down.
		this.pictureOper.RestoreImage(w / 2, w / 2, w / 4, tb * 4, 0, 0, 0, this.MITanimIv);
		this.MITanimIv.setImageResource(this.MITReceiveAnim);
		if (this.MITanimIv.getDrawable() instanceof AnimationDrawable)
			((AnimationDrawable) this.MITanimIv.getDrawable()).start();
		this.MITMainLayout.addView(this.MITanimIv);

		this.hintTv = new TextView(this.Base_Activity);
		// The hint starts 10 below the animation: tb*4 + w/2 + 10 is 450 on the phone and 305 on
		// the pad, with a margin of 20 on each side.
		this.pictureOper.RestoreText(17, w - 40, tb * 2, 20, tb * 4 + w / 2 + 10, 0, 0, 0, Language.language.get("MITReceiveHintLabel"), this.hintTv);
		this.hintTv.setTextSize(this.pictureOper.Restore_textsize(17));
		this.hintTv.setTextColor(-13421773);
		this.hintTv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		this.MITMainLayout.addView(this.hintTv);
	}

	/**
	 * The same confirmation as the back key: confirming finishes the hosting activity.
	 */
	private View.OnClickListener cancelClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Sends a synthetic back-key press, so cancelling takes the same path as the hardware
			// key.
			MITpage_Layout.this.Paypage.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
	};

	/**
	 * Called by StoreLogo with the merchant's contract number.
	 */
	public void getcontractNBR(String contractnbr) {
		this.contractNBR = contractnbr;
		// Reception waits for the contract number, so verify has it when a token arrives.
		startMITReceive();
	}

	/**
	 * Records the microphone (16000 Hz, mono, 16-bit) on a background thread until the first
	 * complete frame; its bytes as ASCII are the customer's token.
	 */
	public void startMITReceive() {
		// A new thread replaces receiveThread, so an earlier loop sees it is no longer current and
		// exits without posting a result.
		this.receiveThread = new Thread(new Runnable() {
			public void run() {
				receive();
			}
		});
		this.receiveThread.start();
	}

	public void stopMITReceive() {
		// The running loop notices at its next check, after the current read returns: at most 1600
		// samples, or 0.1 s at 16000 Hz.
		this.receiveThread = null;
	}

	private void receive() {
		// 32000 bytes hold one second of 16-bit mono at 16000 Hz.
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 32000);
		// Without microphone access, or with unsupported parameters, the recorder stays
		// uninitialised and nothing is received; no error reaches the page.
		if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			audioRecord.release();
			return;
		}
		audioRecord.startRecording();
		AudioSegment segment = new AudioSegment(16000);
		// 1600 samples is 100 ms at 16000 Hz, which bounds how long a stop waits.
		short[] buffer = new short[1600];
		byte[] frame = null;
		while (frame == null && this.receiveThread == Thread.currentThread()) {
			int nRead = audioRecord.read(buffer, 0, buffer.length);
			// An error code or zero from read ends listening as if it had been stopped.
			if (nRead <= 0)
				break;
			for (int i = 0; i < nRead; i++) {
				if (segment.feed(buffer[i])) {
					frame = segment.takeFrame();
					// Any samples after the frame in this buffer are dropped.
					break;
				}
			}
		}
		audioRecord.stop();
		audioRecord.release();
		// A stopped or replaced thread discards even a complete frame.
		if (frame == null || this.receiveThread != Thread.currentThread())
			return;

		// US-ASCII decodes bytes above 0x7F as the replacement character.
		this.Result = new String(frame, StandardCharsets.US_ASCII);
		this.Base_Activity.runOnUiThread(new Runnable() {
			public void run() {
				if (MITpage_Layout.this.MITSuccessMedia != 0) {
					// create returns null when the resource cannot be played, and the player
					// releases itself when it finishes. verify starts without waiting for the
					// sound.
					MediaPlayer mp = MediaPlayer.create(MITpage_Layout.this.Base_Activity, MITpage_Layout.this.MITSuccessMedia);
					if (mp != null) {
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer player) {
								player.release();
							}
						});
						mp.start();
					}
				}
				verify();
			}
		});
	}

	/**
	 * Builds the Verify upload and starts MerchantTransactionMITVerify.
	 */
	private void verify() {
		try {
			HashMap<String, String> uploadData = new HashMap<String, String>();
			String passSalt = getRandomString();
			String price = this.CustomerData.get(2);
			uploadData.put("transactionType", "MIT");
			// The plain contract number is sent empty; the contract number goes only in
			// contractNBR_Merchant, encrypted under a key derived from passSalt, which is sent
			// alongside.
			uploadData.put("contractNBR", "");
			uploadData.put("contractNBR_Merchant", AES.encrypt(this.contractNBR, McKey(passSalt)));
			uploadData.put("mobile", this.CustomerData.get(6));
			uploadData.put("passSalt", passSalt);
			uploadData.put("price", price);
			uploadData.put("isTaxCharge", "false");
			uploadData.put("taxRate", "0");
			uploadData.put("isServiceCharge", "false");
			uploadData.put("serviceChargeRate", "0");
			uploadData.put("installmentTerm", "");
			uploadData.put("samplingRate", "16000");
			uploadData.put("encData", AES.encrypt(this.Result, McKey(passSalt)));
			// chkValue hashes the plain values joined with no separator, in this order: contract
			// number, transaction password, price, token.
			uploadData.put("chkValue", SAH1.SHA1(this.contractNBR + this.CustomerData.get(1) + price + this.Result));

			new MerchantTransactionMITVerify(this, uploadData, this.CustomerData, this.Result, this.contractNBR).execute();
		} catch (Exception e) {
			Log.i("com.priberio.apppayment", e.getMessage());
		}
	}

	/**
	 * 16 random letters and digits.
	 */
	public String getRandomString() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	/**
	 * The AES key for passSalt: the first 16 characters of its SHA-1.
	 */
	public String McKey(String passSalt) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Each call hashes again, so the two calls in verify give the same key for the same
		// passSalt.
		return SAH1.SHA1(passSalt).substring(0, 16);
	}

	public void MITPageVISIBLE() {
		this.MITMainLayout.setVisibility(View.VISIBLE);
	}

	public void MITPageINVISIBLE() {
		this.MITMainLayout.setVisibility(View.GONE);
	}

	/**
	 * Screen 0 means landscape and 1 portrait; both recentre the pad panel.
	 */
	public void Resize(int Screen, int widht, int height) {
		this.Base_Width = widht;
		this.Base_Height = height;

		// Any other Screen value only records the new size.
		if (Screen == 0 || Screen == 1)
			centre();
	}

	private void centre() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.MainLayoutWidth, this.MainLayoutHeight);
		// Each half is taken separately with integer division: a 1280-wide area and a 700-wide
		// panel give 640 - 350 = 290.
		params.leftMargin = (this.Base_Width / 2 - this.MainLayoutWidth / 2);
		params.topMargin = (this.Base_Height / 2 - this.MainLayoutHeight / 2);
		this.MITMainLayout.setLayoutParams(params);
	}

	public void releaseSrc() {
		// Stops the animation and drops the drawables and backgrounds so their images can be
		// freed; any failure is logged, not thrown.
		try {
			if (this.MITanimIv.getDrawable() instanceof AnimationDrawable)
				((AnimationDrawable) this.MITanimIv.getDrawable()).stop();
			this.MITanimIv.setImageDrawable(null);
			this.hintTv.setBackgroundResource(0);
			this.amountTv.setBackgroundResource(0);
			this.TB_cancelBtn.setBackgroundResource(0);
			this.TB_tilteTv.setBackgroundResource(0);
			this.MITMainLayout.setBackgroundResource(0);
			this.PaypageLayout.setBackgroundResource(0);
		} catch (Exception e) {
			Log.i("com.priberio.apppayment", e.getMessage());
		}
	}
}
