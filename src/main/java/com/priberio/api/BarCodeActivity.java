/*
 * Shows up to three payment barcodes in a scrolling, landscape screen, with the raw code strings,
 * an amount and due-date summary, and an image. onCreate reads every input from the launching
 * Intent's extras, reformats the due date, measures the screen and then calls viewsLink. viewsLink
 * builds the whole view tree in code inside an existing layout and fills each barcode image
 * through encodeAsBitmap. encodeAsBitmap uses ZXing to turn a string into a black-and-white bitmap
 * that is rotated and scaled by the screen density read in onCreate.
 */
package com.priberio.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.priberio.other.Picture_operations;

import java.util.HashMap;
import java.util.Map;

public class BarCodeActivity extends Activity {

	// Main Layout elements
	private int MainLayoutAddress;
	/**
	 * View id, not layout id, of the RelativeLayout inside the inflated layout that receives all
	 * generated views.
	 */
	private int PayPage;
	private RelativeLayout MainLayout;
	private Picture_operations pictureOper;

	// Language elements
	private int LanguageSetting;
	private Language language;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Get data from Bundle
		Intent i = getIntent();
		Bundle b = i.getExtras();
		// Layout resource id passed to setContentView; it must contain a view with the PayPage id
		// or MainLayout is left null.
		MainLayoutAddress = b.getInt("MainLayout");
		PayPage = b.getInt("Paypage");

		isPhone = b.getBoolean("isPhone");

		LanguageSetting = b.getInt("Language");

		MN = b.getString("MN");
		barcodeA = b.getString("barcodeA");
		barcodeB = b.getString("barcodeB");
		barcodeC = b.getString("barcodeC");

		// DueDate must hold at least six characters; a null extra or a shorter string makes the
		// inserts below throw.
		DueDate = b.getString("DueDate"); // yyyyMMdd
		StringBuffer stringBuffer = new StringBuffer(DueDate);
		String tmp = "/";
		// The later position is filled first so the earlier insert does not shift it: "12345678"
		// becomes "123456/78" and then "1234/56/78".
		stringBuffer.insert(6, tmp);
		stringBuffer.insert(4, tmp);
		DueDate = stringBuffer.toString(); // yyyy/MM/dd

		martImg = b.getInt("martImg");
		// Built before viewsLink, which reads its text from the static Language.language map for
		// the detail line.
		language = new Language(LanguageSetting, 0);

		// set the screen's main layout
		setContentView(MainLayoutAddress);

		// get the screen's characteristic
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// get the screen's characteristic:width and height(by pixel)
		widthPixels = dm.widthPixels;
		heightPixels = dm.heightPixels;
		// get the density to measure text's size
		mdensity = dm.density;
		// get the screen's density:ldpi(120),mdpi(160),hdpi(240),xhdpi(320),xxdpi(480),xxxdpi(640)
		mdpi = dm.densityDpi;

		// statusBarHeight
		Rect rectgle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		// The top of the visible window frame is taken as the status bar height in pixels.
		StatusBarHeight = rectgle.top;

		TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);

		MainLayout = (RelativeLayout) BarCodeActivity.this.findViewById(PayPage);

		// linking all the elements
		viewsLink();

	}

	/**
	 * linking all the elements
	 */
	private void viewsLink() {

		// The scroll view takes the full screen size in pixels, so content taller than the screen
		// can be scrolled.
		LayoutParams SV_LP = new LayoutParams(widthPixels, heightPixels);
		barCodeSv = new ScrollView(this);
		barCodeSv.setLayoutParams(SV_LP);
		MainLayout.addView(barCodeSv);

		LayoutParams BarcodeRL_LP = new LayoutParams(widthPixels, LayoutParams.WRAP_CONTENT);
		barCodeLayout = new RelativeLayout(this);
		barCodeLayout.setLayoutParams(BarcodeRL_LP);
		barCodeLayout.setBackgroundColor(Color.WHITE);
		barCodeSv.addView(barCodeLayout);

		LayoutParams BarcodeAImg_LP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		BarcodeAImg_LP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		BarcodeAImg_LP.setMargins(10, 10, 10, 0);
		barcodebyteAImg = new ImageView(this);
		// Ids 111 to 118 are fixed by hand; each view's BELOW rule names the id of the view just
		// added, stacking A image, A text, B image, B text, C image, C text, detail, picture,
		// spacer from top to bottom.
		int barcodebyteAImg_id = 111;
		barcodebyteAImg.setId(barcodebyteAImg_id);
		barcodebyteAImg.setLayoutParams(BarcodeAImg_LP);
		barCodeLayout.addView(barcodebyteAImg);

		LayoutParams BarcodeATv_LP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		BarcodeATv_LP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		BarcodeATv_LP.addRule(RelativeLayout.BELOW, barcodebyteAImg_id);
		BarcodeATv_LP.setMargins(10, 5, 10, 5);
		barcodeATv = new TextView(this);
		int barcodeATv_id = 112;
		barcodeATv.setId(barcodeATv_id);
		barcodeATv.setText(barcodeA);
		barcodeATv.setTextSize(20);
		barcodeATv.setTextColor(Color.BLACK);
		barcodeATv.setLayoutParams(BarcodeATv_LP);
		barCodeLayout.addView(barcodeATv);

		LayoutParams BarcodeBImg_LP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		BarcodeBImg_LP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		BarcodeBImg_LP.addRule(RelativeLayout.BELOW, barcodeATv_id);
		BarcodeBImg_LP.setMargins(10, 10, 10, 0);
		barcodebyteBImg = new ImageView(this);
		int barcodebyteBImg_id = 113;
		barcodebyteBImg.setId(barcodebyteBImg_id);
		barcodebyteBImg.setLayoutParams(BarcodeBImg_LP);
		barCodeLayout.addView(barcodebyteBImg);

		LayoutParams BarcodeBTv_LP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		BarcodeBTv_LP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		BarcodeBTv_LP.addRule(RelativeLayout.BELOW, barcodebyteBImg_id);
		BarcodeBTv_LP.setMargins(10, 5, 10, 5);
		barcodeBTv = new TextView(this);
		int barcodeBTv_id = 114;
		barcodeBTv.setId(barcodeBTv_id);
		barcodeBTv.setText(barcodeB);
		barcodeBTv.setTextSize(20);
		barcodeBTv.setTextColor(Color.BLACK);
		barcodeBTv.setLayoutParams(BarcodeBTv_LP);
		barCodeLayout.addView(barcodeBTv);

		LayoutParams BarcodeCImg_LP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		BarcodeCImg_LP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		BarcodeCImg_LP.addRule(RelativeLayout.BELOW, barcodeBTv_id);
		BarcodeCImg_LP.setMargins(10, 10, 10, 0);
		barcodebyteCImg = new ImageView(this);
		int barcodebyteCImg_id = 115;
		barcodebyteCImg.setId(barcodebyteCImg_id);
		barcodebyteCImg.setLayoutParams(BarcodeCImg_LP);
		barCodeLayout.addView(barcodebyteCImg);

		LayoutParams BarcodeCTv_LP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		BarcodeCTv_LP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		BarcodeCTv_LP.addRule(RelativeLayout.BELOW, barcodebyteCImg_id);
		BarcodeCTv_LP.setMargins(10, 5, 10, 5);
		barcodeCTv = new TextView(this);
		int barcodeCTv_id = 116;
		barcodeCTv.setId(barcodeCTv_id);
		barcodeCTv.setText(barcodeC);
		barcodeCTv.setTextSize(20);
		barcodeCTv.setTextColor(Color.BLACK);
		barcodeCTv.setLayoutParams(BarcodeCTv_LP);
		barCodeLayout.addView(barcodeCTv);

		LayoutParams DetailTv_LP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		DetailTv_LP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		DetailTv_LP.addRule(RelativeLayout.BELOW, barcodeCTv_id);
		DetailTv_LP.setMargins(10, 15, 10, 0);
		detailTv = new TextView(this);
		int DetailTv_id = 117;
		detailTv.setId(DetailTv_id);
		// The three language strings frame the amount and the slash-formatted date, so their own
		// wording must supply any spaces or line breaks.
		detailTv.setText(Language.language.get("BarCodeViewTransactionAmount") + MN + Language.language.get("BarCodeViewTransactionDueDate") + DueDate + Language.language.get("BarCodeViewTransactionNote"));
		detailTv.setTextSize(20);
		detailTv.setTextColor(Color.BLACK);
		detailTv.setLayoutParams(DetailTv_LP);
		barCodeLayout.addView(detailTv);

		LayoutParams martImgIv_LP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		martImgIv_LP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		martImgIv_LP.addRule(RelativeLayout.BELOW, DetailTv_id);
		martImgIv_LP.setMargins(10, 5, 10, 0);
		martImgIv = new ImageView(this);
		int martImgIv_id = 118;
		martImgIv.setId(martImgIv_id);
		// martImg is a drawable resource id passed straight from the extras.
		martImgIv.setImageResource(martImg);
		martImgIv.setLayoutParams(martImgIv_LP);
		barCodeLayout.addView(martImgIv);

		LayoutParams emptyTv_LP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		emptyTv_LP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		emptyTv_LP.addRule(RelativeLayout.BELOW, martImgIv_id);
		emptyTv_LP.setMargins(0, 10, 0, 10);
		// Text-free view whose 10-pixel top and bottom margins leave blank space below the
		// picture.
		emptyTv = new TextView(this);
		emptyTv.setLayoutParams(emptyTv_LP);
		barCodeLayout.addView(emptyTv);

		try {
			
			// Requested barcode sizes in pixels before encodeAsBitmap rotates them and applies its
			// density scale.
			int widthA = 400;
			int widthB = 486;
			int widthC = 460;
			int height = 80;

			barcodeABit = encodeAsBitmap(barcodeA, BarcodeFormat.CODE_39, widthA, height);
			barcodebyteAImg.setImageBitmap(barcodeABit);

			barcodeBBit = encodeAsBitmap(barcodeB, BarcodeFormat.CODE_39, widthB, height);
			barcodebyteBImg.setImageBitmap(barcodeBBit);

			barcodeCBit = encodeAsBitmap(barcodeC, BarcodeFormat.CODE_39, widthC, height);
			barcodebyteCImg.setImageBitmap(barcodeCBit);

		} catch (WriterException e) {
			e.printStackTrace();
			Log.i("com.priberio.apppayment", e.getMessage());
		}

	}

	// screen's physical width/height (pixels)
	private int widthPixels;
	private int heightPixels;

	// detect whether is a phone or a tablet
	private boolean isPhone;

	// screen's density:ldpi(120),mdpi(160),hdpi(240),xhdpi(320),xxdpi(480),xxxdpi(640)
	private int mdpi;

	// status Bar Height
	private int StatusBarHeight;

	// screen density (scale factor)
	private float mdensity;

	/**
	 * Raw codes as received; the text rows show them whole, while the images encode them without
	 * their first and last character.
	 */
	private String barcodeA;
	private String barcodeB;
	private String barcodeC;
	private String MN;
	private String DueDate; // yyyy/MM/dd

	private Bitmap barcodeABit;
	private Bitmap barcodeBBit;
	private Bitmap barcodeCBit;

	private RelativeLayout barCodeMainLayout;
	private RelativeLayout barCodeLayout;
	private ScrollView barCodeSv;
	private ImageView barcodebyteAImg;
	private ImageView barcodebyteBImg;
	private ImageView barcodebyteCImg;
	private TextView barcodeATv;
	private TextView barcodeBTv;
	private TextView barcodeCTv;
	private TextView detailTv;
	private TextView emptyTv;
	private ImageView martImgIv;
	private int martImg;

	/**
	 * Opaque ARGB colours used for set and unset modules of the bit matrix.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	/**
	 * Encodes the contents (without their first and last character) as a
	 * barcode bitmap, rotated by 180 degrees and scaled by the screen density.
	 */
	private Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
		// An empty string yields null, which setImageBitmap treats as no image, leaving that row
		// blank.
		if (contents.length() == 0) {
			return null;
		}

		Map<EncodeHintType, String> hints = null;

		String encoding = null;

		// "X1234Y" becomes "1234"; a one-character string makes substring(1, 0) throw
		// StringIndexOutOfBoundsException.
		contents = contents.substring(1, contents.length() - 1); // 去掉首尾字元
		
		for (int i = 0; i < contents.length(); i++) {
			// Any character above 255 falls outside the single-byte range, so UTF-8 is passed as
			// the charset hint; otherwise hints stay null and the writer uses its default.
			if (contents.charAt(i) > 0xFF) { // 0xFF = 255
				encoding = "UTF-8";
				break;
			}
		}
		if (encoding != null) {
			hints = new HashMap<EncodeHintType, String>(2);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result = writer.encode(contents, format, img_width, img_height, hints);
		int width = result.getWidth();
		int height = result.getHeight();
		// The buffer is sized from the matrix ZXing returns, not from the requested width and
		// height.
		int[] pixels = new int[width * height];

		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				// Row-major layout: with width 400, module x=5 in row y=2 lands at index 2*400+5 =
				// 805.
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}
		Matrix m = new Matrix();
		// Rotation is applied before scaling; with density 2.0 the factor is 1.5, so a 400x80
		// matrix becomes a 600x120 bitmap turned upside down.
		m.postRotate(180);
		m.postScale(0.75f * mdensity, 0.75f * mdensity);

		// RGB_565 drops alpha, which costs nothing for pure black and white pixels.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		// Filtering smooths the scaled edges, so bar borders may pick up grey pixels at fractional
		// scales.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true); // 旋轉及縮放用的矩陣m
		return resizedBitmap;

	}

	@Override
	protected void onDestroy() {
		// Nothing beyond the framework teardown; the bitmaps are dropped together with the
		// activity.
		super.onDestroy();

	}

}
