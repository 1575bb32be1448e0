/*
 * Builds and drives the post-payment result screen inside the host RelativeLayout: an order
 * summary, a map image of the device's last known location, a signature area and a submit button.
 * It is laid out either as a scrolling full-width phone page or as a centered pad panel.
 * catchDetailResult fills the summary and queues the upload fields; tapping the signature area
 * opens a landscape or portrait write-pad dialog whose callback puts the drawn bitmap into
 * SignImg, and SingDone marks the signature as present. On submit, the signature snapshot and the
 * map bitmap from GetMap are each written to a private JPEG file, read back as bytes and handed
 * with the queued fields to TransactionsDetailSave. The view fields are assigned only by the two
 * build methods, so on phones isPhone(true) must run before any method that touches them.
 */
package com.priberio.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.priberio.internet.GetMap;
import com.priberio.internet.TransactionsDetailSave;
import com.priberio.other.CustomDialog;
import com.priberio.other.DialogListener;
import com.priberio.other.Picture_operations;
import com.priberio.other.SAH1;
import com.priberio.other.WritePadDialogLand;
import com.priberio.other.WritePadDialogPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TransSuccess {

	private Activity Base_Activity;
	/**
	 * Not used for drawing; it is only passed on to TransactionsDetailSave together with the
	 * upload data.
	 */
	private PaypageMainactivity Paypage;
	private RelativeLayout MainLayout;
	/**
	 * Host size used to center the pad panel; Resize overwrites both values before recentering.
	 */
	private int Base_Width;
	private int Base_Height;
	private Picture_operations pictureOper;
	private Language language;
	
	/**
	 * The colors are stored once from the constructor and applied while views are built;
	 * writePadBgColor also backs SignImg everywhere except during the submit snapshot.
	 */
	private int TranspageColor;
	private int BorderColor;
	private int TitleColor;
	private int ContentBgColor;
	private int ContentDescColor;
	private int ContentTvColor;
	private int BtnBgColor;
	private int BtnColor;
	private int writePadBgColor;
	private int writePadAlpha;
	private int writePadTitleColor;
	private int writePadBtnColor;
	
	private boolean isPhone = false;
	/**
	 * Starts from the constructor's width > height test and is updated by Resize; signing_click
	 * and releaseSrc branch on it.
	 */
	private boolean isLand = true;
	/**
	 * Set by SingDone and reset by catchDetailResult; transClick refuses to submit while it is
	 * false.
	 */
	private boolean haveSigned = false;
	/**
	 * releaseSrc clears the list that belongs to the current orientation, and only when that
	 * orientation's dialog exists.
	 */
	public List<WritePadDialogLand.DrawPath> lastLandPath;
	public List<WritePadDialogPort.DrawPath> lastPortPath;
	public boolean isReloadLastpath = false;
	/**
	 * True from showWP_Land or showWP_Port until WritePadClose; while it is set, Resize swaps the
	 * open dialog for one in the new orientation.
	 */
	private boolean isWpShowing = false;

	/**
	 * Static, so every construction overwrites the same value for all instances.
	 */
	private static String PACKAGE_NAME;

	/**
	 * Panel size after pictureOper converts the design size; Screen_LANDSCAPE and Screen_PORTRAIT
	 * reuse it to recenter the panel.
	 */
	private int MainLayoutWidth;
	private int MainLayoutHeight;
	private RelativeLayout transMainLayout, transLayout;
	private ScrollView transSv;

	private TextView orderInfoTitle;
	private RelativeLayout orderInfoBg;
	private TextView orderNumberDesc, orderNumberTv, amountDesc, amountTv, appCodeDesc, appCodeTv;

	private TextView transLocationTitle;
	private RelativeLayout transLocationBg;
	private ImageView ggMapImg;

	private TextView signTitle;
	private RelativeLayout signBg;
	public ImageView SignImg;
	
	private Button signAndSave;

	private TextView emptyTv;
	/**
	 * Separator lines. borderLine6 and borderLine7 are created only by the phone layout, which is
	 * why releaseSrc touches them only when isPhone is set.
	 */
	private RelativeLayout borderLine1, borderLine2, borderLine3,
			borderLine4, borderLine5, borderLine6, borderLine7, borderLine8,
			borderLine9, borderLine10, borderLine11, borderLine12,
			borderLine13, borderLine14;
	
	/**
	 * JPEG bytes of the signature snapshot and of the map, produced in transClick and passed to
	 * TransactionsDetailSave.
	 */
	private byte[] canvasByte, ggmapByte;
	private WritePadDialogLand WritePadDialogLand;
	private WritePadDialogPort WritePadDialogPort;
	/**
	 * mSignBitmap is the raw bitmap from the write-pad callback, mSignBitmap_restore is the
	 * snapshot taken on submit, and uploadGGMap is the second bitmap handed to GetMap(Bitmap,
	 * Bitmap).
	 */
	private Bitmap mSignBitmap, mSignBitmap_restore, uploadGGMap;
	private TransactionsDetailSave  trans_ds;
	private GetMap getmap;

	/**
	 * Overwritten each time ggmapstart runs; dLat and dLng fall back to 0 when no last known
	 * location exists.
	 */
	Location mLocation;
	double dLat;
	double dLng;
	/**
	 * Upload fields in the fixed order web, buysafeno, email, check value, isProduction, appended
	 * by catchDetailResult.
	 */
	private ArrayList<String> DetailSaveAryList = new ArrayList<String>();

	public TransSuccess(Activity activity, PaypageMainactivity paypageMainactivity, RelativeLayout rLayout,
			int width, int height, Picture_operations po, Language lg, int color, 
			int bordercolor, int titlecolor, int contentbgcolor, int contentdesccolor, int contenttvcolor,
			int btnbgcolor, int btncolor, int writepadbgcolor, int writepadalpha, int writepadtitlecolor, int writepadbtncolor, boolean phone) {

		Base_Activity = activity;
		Paypage = paypageMainactivity;
		MainLayout = rLayout;
		Base_Width = width;
		Base_Height = height;

		pictureOper = po;
		language = lg;
		TranspageColor = color;
		
		BorderColor = bordercolor;
		TitleColor = titlecolor;
		ContentBgColor = contentbgcolor;
		ContentDescColor = contentdesccolor;
		ContentTvColor = contenttvcolor;
		BtnBgColor = btnbgcolor;
		BtnColor = btncolor;
		writePadBgColor = writepadbgcolor;
		writePadAlpha = writepadalpha;
		writePadTitleColor = writepadtitlecolor;
		writePadBtnColor = writepadbtncolor;
		
		isPhone = phone;
		
		// The orientation is guessed from the given size; for example, 1280 x 800 gives landscape.
		if (width > height)
			isLand = true;
		else
			isLand = false;

		PACKAGE_NAME = Base_Activity.getApplicationContext().getPackageName();
		
		// The pad layout is built here; the phone layout is built later through isPhone().
		if(!isPhone){
			viewsCreate_isPad();
			// Hidden at once, so the panel stays out of view until TransPageVis is called.
			TransPageInvis();
		}
	}
	
	/**
	 * Tears down the screen: the write-pad dialog of the current orientation and its stored paths,
	 * every view background, the contents of both image views, the three held bitmaps, and finally
	 * GetMap's resources. Everything runs in one try block, so the first exception, such as a view
	 * that was never built, is logged and skips all remaining steps.
	 */
	public void releaseSrc() {
		try {

			// Only the dialog matching isLand is released, so a dialog left over from the other
			// orientation is not touched here.
			if(isLand){
				if(WritePadDialogLand!=null){
					WritePadDialogLand.releaseSrc();
					WritePadDialogLand=null;

					if(lastLandPath!=null){
						lastLandPath.clear();
					}
				}
			}else{
				if(WritePadDialogPort!=null){
					WritePadDialogPort.releaseSrc();
					WritePadDialogPort=null;

					if(lastPortPath!=null){
						lastPortPath.clear();
					}
				}
			}
			// These two lines exist only in the phone layout; in the pad layout the fields stay
			// null.
			if(isPhone){
				borderLine7.setBackgroundResource(0); 
				borderLine6.setBackgroundResource(0);				
			}
			
			borderLine14.setBackgroundResource(0); 
			borderLine13.setBackgroundResource(0); 
			borderLine12.setBackgroundResource(0);
			borderLine11.setBackgroundResource(0); 
			borderLine10.setBackgroundResource(0); 
			borderLine9.setBackgroundResource(0);
			borderLine8.setBackgroundResource(0);
			borderLine5.setBackgroundResource(0); 
			borderLine4.setBackgroundResource(0); 
			borderLine3.setBackgroundResource(0);
			borderLine2.setBackgroundResource(0); 
			borderLine1.setBackgroundResource(0); 
			emptyTv.setBackgroundResource(0);
			signAndSave.setBackgroundResource(0);
			signBg.setBackgroundResource(0);
			signTitle.setBackgroundResource(0);
			transLocationBg.setBackgroundResource(0);
			transLocationTitle.setBackgroundResource(0);
			appCodeTv.setBackgroundResource(0);
			appCodeDesc.setBackgroundResource(0);
			amountTv.setBackgroundResource(0);
			amountDesc.setBackgroundResource(0);
			orderNumberTv.setBackgroundResource(0);
			orderNumberDesc.setBackgroundResource(0);
			orderInfoBg.setBackgroundResource(0);
			orderInfoTitle.setBackgroundResource(0);
			transLayout.setBackgroundResource(0);
			transMainLayout.setBackgroundResource(0);
			
			MainLayout.setBackgroundResource(0);
			SignImg.setImageBitmap(null);
			SignImg.setBackgroundResource(0);	
			ggMapImg.setImageBitmap(null);
			
			// Each bitmap is recycled only if it is still live, and its field is nulled only in
			// that case.
			if (mSignBitmap != null) {
				if (!mSignBitmap.isRecycled()) {
					mSignBitmap.recycle();
					mSignBitmap = null;
				}
			}
			
			if (mSignBitmap_restore  != null) {
				if (!mSignBitmap_restore .isRecycled()) {
					mSignBitmap_restore .recycle();
					mSignBitmap_restore  = null;
				}
			}	
			
			if (uploadGGMap != null) {
				if (!uploadGGMap.isRecycled()) {
					uploadGGMap.recycle();
					uploadGGMap = null;
				}
			}
			
			// getmap is assigned by ggmapstart, which runs only from isPhone(boolean).
			getmap.releaseSrc();
			
		} catch (Exception e) {
			Log.i("com.priberio.apppayment", e.getMessage());
		}
	}
	
	/**
	 * Builds the layout for the given device kind and then starts the map fetch. On phones this is
	 * where the views are first created, because the constructor builds only the pad layout. Each
	 * call adds a fresh view tree to MainLayout and repoints every view field at it.
	 */
	public void isPhone(boolean isphone){
		if(isphone){
			viewsCreate_isPhone();
			ggmapstart();
		}else{
			viewsCreate_isPad();
			ggmapstart();
		}
	}

	/**
	 * Builds the phone page on a 480 x 800 design grid: a full-size panel holding a ScrollView
	 * whose content reaches 1090 design units (emptyTv at 1070 plus its 20), so the page scrolls.
	 * The numbers are design units handed to pictureOper's Restore methods. The summary rows sit
	 * at 80, 140 and 200, each pairing a left-aligned label with a right-aligned value view at the
	 * same position.
	 */
	private void viewsCreate_isPhone() {
		MainLayoutWidth = pictureOper.RestoreWidth(480);
		MainLayoutHeight = pictureOper.RestoreHeight(800);
		
		transMainLayout = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 800, 0, 0, 0, 0, 0,transMainLayout);
		transMainLayout.setBackgroundColor(TranspageColor);
		MainLayout.addView(transMainLayout);

		transSv = new ScrollView(Base_Activity);
		pictureOper.RestoreScrollView(480, 800, 0, 0, 0, 0, 0,transSv);
		transSv.setVerticalScrollBarEnabled(false);
		transSv.setHorizontalScrollBarEnabled(false);
		transMainLayout.addView(transSv);

		transLayout = new RelativeLayout(Base_Activity);
		// WRAP_CONTENT height lets the scroll content grow past the 800-unit viewport.
		pictureOper.RestoreRelativeLayout(480,LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 0,transLayout);
		transSv.addView(transLayout);
		
		
		orderInfoTitle = new TextView(Base_Activity);
		pictureOper.RestoreText(12, 480, 50, 10, 20, 0, 0, 0,	Language.language.get("OrderInformationTitleLabel"), orderInfoTitle);
		orderInfoTitle.setTextColor(TitleColor);
		orderInfoTitle.setTextSize(pictureOper.Restore_textsize(15));
		orderInfoTitle.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.LEFT);
		transLayout.addView(orderInfoTitle);

		orderInfoBg = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 180, 0, 80, 0, 0, 0,orderInfoBg);
		orderInfoBg.setBackgroundColor(ContentBgColor);
		transLayout.addView(orderInfoBg);
		
		orderNumberDesc = new TextView(Base_Activity);
		pictureOper.RestoreText(17, 480, 60, 10, 80, 0, 0, 0,	Language.language.get("OrderNumberLabel"), orderNumberDesc);
		orderNumberDesc.setTextColor(ContentDescColor);
	    orderNumberDesc.setTextSize(pictureOper.Restore_textsize(20));
		orderNumberDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		transLayout.addView(orderNumberDesc);

		orderNumberTv = new TextView(Base_Activity);
		// Value views start empty and are filled by catchDetailResult; right gravity places the
		// value at the far end of the same row as its label.
		pictureOper.RestoreText(17, 480, 60, 0, 80, 0, 0, 0,	"", orderNumberTv);
		orderNumberTv.setTextColor(ContentTvColor);
		orderNumberTv.setTextSize(pictureOper.Restore_textsize(20));
		orderNumberTv.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.RIGHT);
		transLayout.addView(orderNumberTv);

		amountDesc = new TextView(Base_Activity);
		pictureOper.RestoreText(17, 480, 60, 10, 140, 0, 0, 0,	Language.language.get("TransactionInfoAmountLabel"), amountDesc);
	    amountDesc.setTextColor(ContentDescColor);		
	    amountDesc.setTextSize(pictureOper.Restore_textsize(20));
		amountDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		transLayout.addView(amountDesc);

		amountTv = new TextView(Base_Activity);
		pictureOper.RestoreText(17, 480, 60, 0, 140, 0, 0, 0,	"", amountTv);
		amountTv.setTextColor(ContentTvColor);
		amountTv.setTextSize(pictureOper.Restore_textsize(20));		
		amountTv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		transLayout.addView(amountTv);
				
		appCodeDesc = new TextView(Base_Activity);
		pictureOper.RestoreText(17, 480, 60, 10, 200, 0, 0, 0,	Language.language.get("TransactionInfoApproveCodeLabel"), appCodeDesc);
	    appCodeDesc.setTextColor(ContentDescColor);
	    appCodeDesc.setTextSize(pictureOper.Restore_textsize(20));
		appCodeDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		transLayout.addView(appCodeDesc);

		appCodeTv = new TextView(Base_Activity);
		pictureOper.RestoreText(17, 480, 60, 0, 200, 0, 0, 0,	"", appCodeTv);
		appCodeTv.setTextColor(ContentTvColor);
		appCodeTv.setTextSize(pictureOper.Restore_textsize(20));	
		appCodeTv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		transLayout.addView(appCodeTv);
		
		
		transLocationTitle = new TextView(Base_Activity);
		pictureOper.RestoreText(12, 480, 50, 10, 310, 0, 0, 0,	Language.language.get("TransactionLocationTitleLabel"),transLocationTitle);
		transLocationTitle.setTextColor(TitleColor);
		transLocationTitle.setTextSize(pictureOper.Restore_textsize(15));
		transLocationTitle.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.LEFT);
		transLayout.addView(transLocationTitle);
		
		transLocationBg = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 230, 0, 370, 0, 0, 0,transLocationBg);
		transLocationBg.setBackgroundColor(ContentBgColor);
		transLayout.addView(transLocationBg);

		ggMapImg = new ImageView(Base_Activity);
		// Filled later by GetMap(Bitmap, Bitmap); FIT_XY stretches whatever size arrives to fill
		// the image area.
		pictureOper.RestoreImage(480, 200, 0, 385, 0, 0, 0, ggMapImg);
		ggMapImg.setScaleType(ImageView.ScaleType.FIT_XY);
		transLayout.addView(ggMapImg);	
		
		
		
		signTitle = new TextView(Base_Activity);
		pictureOper.RestoreText(12, 480, 50, 10, 650, 0, 0, 0,	Language.language.get("SignButtonTitleLabel"),signTitle);
		signTitle.setTextColor(TitleColor);
		signTitle.setTextSize(pictureOper.Restore_textsize(15));
		signTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		transLayout.addView(signTitle);
		
		signBg = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 230, 0, 710, 0, 0, 0,signBg);
		signBg.setBackgroundColor(ContentBgColor);
		transLayout.addView(signBg);
		
		SignImg = new ImageView(Base_Activity);
		pictureOper.RestoreImage(480, 200, 0, 725, 0, 0, 0, SignImg);
		SignImg.setScaleType(ImageView.ScaleType.FIT_XY);
		SignImg.setBackgroundColor(writePadBgColor);
		// Tapping the signature area is the only way signing starts.
		SignImg.setOnClickListener(signing_click);
		transLayout.addView(SignImg);
		
		
		
		signAndSave = new Button(Base_Activity);
		pictureOper.RestoreButton(480, 80, 0, 990, 0, 0, 0,signAndSave);
		signAndSave.setText(Language.language.get("ResultSubmitButton"));
		signAndSave.setTextSize(pictureOper.Restore_textsize(22));
		signAndSave.setGravity(Gravity.CENTER);
		signAndSave.setBackgroundColor(BtnBgColor);
		signAndSave.setTextColor(BtnColor);
		signAndSave.setOnClickListener(transClick);
		// The touch listener only recolors the text and returns false, so the click still reaches
		// transClick.
		signAndSave.setOnTouchListener(transTouch);
		transLayout.addView(signAndSave);
		
		

		// Empty spacer that adds room below the button.
		emptyTv = new TextView(Base_Activity);
		pictureOper.RestoreText(17, 480, 20, 0, 1070, 0, 0, 0, "",emptyTv);
		transLayout.addView(emptyTv);

		
		borderLine1 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 1, 0, 80, 0, 0, 0,borderLine1);
		borderLine1.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine1);
		
		borderLine2 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 1, 10, 140, 0, 0, 0,borderLine2);
		borderLine2.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine2);
		
		borderLine3 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 1, 10, 200, 0, 0, 0,borderLine3);
		borderLine3.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine3);

		borderLine4 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 1, 0, 260, 0, 0, 0,borderLine4);
		borderLine4.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine4);

		borderLine5 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 1, 0, 370, 0, 0, 0,borderLine5);
		borderLine5.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine5);
		
		borderLine6 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 1, 0, 385, 0, 0, 0,borderLine6);
		borderLine6.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine6);

		borderLine7 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 1, 0, 585, 0, 0, 0,borderLine7);
		borderLine7.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine7);
		
		borderLine8 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 1, 0, 600, 0, 0, 0,borderLine8);
		borderLine8.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine8);		

		borderLine9 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 1, 0, 710, 0, 0, 0,borderLine9);
		borderLine9.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine9);
		
		borderLine10 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 1, 0, 725, 0, 0, 0,borderLine10);
		borderLine10.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine10);		

		borderLine11 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 1, 0, 925, 0, 0, 0,borderLine11);
		borderLine11.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine11);
		
		borderLine12 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 1, 0, 940, 0, 0, 0,borderLine12);
		borderLine12.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine12);

		borderLine13 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 1, 0, 990, 0, 0, 0,borderLine13);
		borderLine13.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine13);

		borderLine14 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(480, 1, 0, 1070, 0, 0, 0,borderLine14);
		borderLine14.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine14);
	}

	/**
	 * Builds the pad panel at a 350 x 400 design size. The panel is placed with explicit margins
	 * rather than through pictureOper so that it sits centered in the host. Its content runs to
	 * 546 units, so it scrolls inside the 400-unit panel. This layout creates neither borderLine6
	 * nor borderLine7.
	 */
	private void viewsCreate_isPad() {
        MainLayoutWidth = pictureOper.RestoreWidth(350);
        MainLayoutHeight = pictureOper.RestoreHeight(400);

		transMainLayout = new RelativeLayout(Base_Activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				MainLayoutWidth, MainLayoutHeight);
		// Centering example: with Base_Width 1280 and a converted width of 700, leftMargin is 640
		// - 350 = 290; a panel wider than the host gets a negative margin.
		params.leftMargin = Base_Width / 2 - MainLayoutWidth / 2;
		params.topMargin = Base_Height / 2 - MainLayoutHeight / 2;
		transMainLayout.setLayoutParams(params);
		transMainLayout.setBackgroundColor(TranspageColor);
		MainLayout.addView(transMainLayout);

		transSv = new ScrollView(Base_Activity);
		pictureOper.RestoreScrollView(350, 400, 0, 0, 0, 0, 0,transSv);
		transSv.setVerticalScrollBarEnabled(false);
		transSv.setHorizontalScrollBarEnabled(false);
		transMainLayout.addView(transSv);

		transLayout = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(350,LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 0,transLayout);
		transSv.addView(transLayout);

		orderInfoTitle = new TextView(Base_Activity);
		pictureOper.RestoreText(12, 350, 30, 5, 5, 0, 0, 0,	Language.language.get("OrderInformationTitleLabel"), orderInfoTitle);
		orderInfoTitle.setTextColor(TitleColor);
		orderInfoTitle.setTextSize(pictureOper.Restore_textsize(15));
		orderInfoTitle.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.LEFT);
		transLayout.addView(orderInfoTitle);

		orderInfoBg = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(350, 90, 0, 38, 0, 0, 0,orderInfoBg);
		orderInfoBg.setBackgroundColor(ContentBgColor);
		transLayout.addView(orderInfoBg);
		
		orderNumberDesc = new TextView(Base_Activity);
		pictureOper.RestoreText(17, 350, 30, 5, 38, 0, 0, 0,	Language.language.get("OrderNumberLabel"), orderNumberDesc);
		orderNumberDesc.setTextColor(ContentDescColor);
	    orderNumberDesc.setTextSize(pictureOper.Restore_textsize(20));
		orderNumberDesc.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.LEFT);
		transLayout.addView(orderNumberDesc);

		orderNumberTv = new TextView(Base_Activity);
		pictureOper.RestoreText(17, 350, 30, 0, 38, 0, 0, 0,	"", orderNumberTv);
		orderNumberTv.setTextColor(ContentTvColor);
		orderNumberTv.setTextSize(pictureOper.Restore_textsize(20));
		orderNumberTv.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.RIGHT);
		transLayout.addView(orderNumberTv);

		amountDesc = new TextView(Base_Activity);
		pictureOper.RestoreText(17, 350, 30, 5, 68, 0, 0, 0,	Language.language.get("TransactionInfoAmountLabel"), amountDesc);
	    amountDesc.setTextColor(ContentDescColor);		
	    amountDesc.setTextSize(pictureOper.Restore_textsize(20));
		amountDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		transLayout.addView(amountDesc);

		amountTv = new TextView(Base_Activity);
		pictureOper.RestoreText(17, 350, 30, 0, 68, 0, 0, 0,	"", amountTv);
		amountTv.setTextColor(ContentTvColor);
		amountTv.setTextSize(pictureOper.Restore_textsize(20));		
		amountTv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		transLayout.addView(amountTv);
		
		appCodeDesc = new TextView(Base_Activity);
		pictureOper.RestoreText(17, 350, 30, 5, 98, 0, 0, 0,	Language.language.get("TransactionInfoApproveCodeLabel"), appCodeDesc);
	    appCodeDesc.setTextColor(ContentDescColor);
	    appCodeDesc.setTextSize(pictureOper.Restore_textsize(20));
		appCodeDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		transLayout.addView(appCodeDesc);

		appCodeTv = new TextView(Base_Activity);
		pictureOper.RestoreText(17, 350, 30, 0, 98, 0, 0, 0,	"", appCodeTv);
		appCodeTv.setTextColor(ContentTvColor);
		appCodeTv.setTextSize(pictureOper.Restore_textsize(20));	
		appCodeTv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		transLayout.addView(appCodeTv);
		

		transLocationTitle = new TextView(Base_Activity);
		pictureOper.RestoreText(12, 350, 30, 5, 138, 0, 0, 0,	Language.language.get("TransactionLocationTitleLabel"),transLocationTitle);
		transLocationTitle.setTextColor(TitleColor);
		transLocationTitle.setTextSize(pictureOper.Restore_textsize(15));
		transLocationTitle.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.LEFT);
		transLayout.addView(transLocationTitle);
	
		transLocationBg = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(350, 126, 0, 171, 0, 0, 0,transLocationBg);
		transLocationBg.setBackgroundColor(ContentBgColor);
		transLayout.addView(transLocationBg);

		ggMapImg = new ImageView(Base_Activity);
		// 240 x 120 matches the design size ggmapstart requests from GetMap, and the offset of 55
		// centers it in the 350-wide row (55 + 240 + 55).
		pictureOper.RestoreImage(240, 120, 55, 174, 0, 0, 0, ggMapImg);
		ggMapImg.setScaleType(ImageView.ScaleType.FIT_XY);
		transLayout.addView(ggMapImg);	

		signTitle = new TextView(Base_Activity);
		pictureOper.RestoreText(12, 350, 30, 5, 307, 0, 0, 0,	Language.language.get("SignButtonTitleLabel"),signTitle);
		signTitle.setTextColor(TitleColor);
		signTitle.setTextSize(pictureOper.Restore_textsize(15));
		signTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		transLayout.addView(signTitle);
		
		signBg = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(350, 126, 0, 340, 0, 0, 0,signBg);
		signBg.setBackgroundColor(ContentBgColor);
		transLayout.addView(signBg);
		
		SignImg = new ImageView(Base_Activity);
		// 350 x 120 is the size that the landscape write-pad callback and transClick use for pads.
		pictureOper.RestoreImage(350, 120, 0, 343, 0, 0, 0, SignImg);
		SignImg.setScaleType(ImageView.ScaleType.FIT_XY);
		SignImg.setBackgroundColor(writePadBgColor);
		SignImg.setOnClickListener(signing_click);
		transLayout.addView(SignImg);

		signAndSave = new Button(Base_Activity);
		pictureOper.RestoreButton(350, 50, 0, 476, 0, 0, 0,signAndSave);
		signAndSave.setText(Language.language.get("ResultSubmitButton"));
		signAndSave.setTextSize(pictureOper.Restore_textsize(22));
		signAndSave.setGravity(Gravity.CENTER);
		signAndSave.setBackgroundColor(BtnBgColor);
		signAndSave.setTextColor(BtnColor);
		signAndSave.setOnClickListener(transClick);
		signAndSave.setOnTouchListener(transTouch);
		transLayout.addView(signAndSave);

		emptyTv = new TextView(Base_Activity);
		pictureOper.RestoreText(17, 350, 20, 0, 526, 0, 0, 0, "",emptyTv);
		transLayout.addView(emptyTv);

		
		borderLine1 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(350, 1, 0, 38, 0, 0, 0,borderLine1);
		borderLine1.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine1);
		
		borderLine2 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(350, 1, 5, 68, 0, 0, 0,borderLine2);
		borderLine2.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine2);
		
		borderLine3 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(350, 1, 5, 98, 0, 0, 0,borderLine3);
		borderLine3.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine3);

		borderLine4 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(350, 1, 0, 128, 0, 0, 0,borderLine4);
		borderLine4.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine4);
		
		borderLine5 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(350, 1, 0, 171, 0, 0, 0,borderLine5);
		borderLine5.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine5);
		
		borderLine8 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(350, 1, 0, 297, 0, 0, 0,borderLine8);
		borderLine8.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine8);
		
		borderLine9 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(350, 1, 0, 340, 0, 0, 0,borderLine9);
		borderLine9.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine9);
		
		borderLine10 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(350, 1, 0, 343, 0, 0, 0,borderLine10);
		borderLine10.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine10);
		
		borderLine11 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(350, 1, 0, 463, 0, 0, 0,borderLine11);
		borderLine11.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine11);
		
		borderLine12 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(350, 1, 0, 466, 0, 0, 0,borderLine12);
		borderLine12.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine12);		

		borderLine13 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(350, 1, 0, 476, 0, 0, 0,borderLine13);
		borderLine13.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine13);

		borderLine14 = new RelativeLayout(Base_Activity);
		pictureOper.RestoreRelativeLayout(350, 1, 0, 526, 0, 0, 0,borderLine14);
		borderLine14.setBackgroundColor(BorderColor);
		transLayout.addView(borderLine14);

	}
	

	/**
	 * On phones it only requests landscape orientation and opens no dialog here; on pads it opens
	 * the write pad that matches the current isLand.
	 */
	private OnClickListener signing_click = new OnClickListener() {
		
        @Override
        public void onClick(View v) {

        	if(isPhone){
        		rotateScreen(0);
        	}else {
				if (isLand) {
					showWP_Land();
				} else {
					showWP_Port();
				}
			}

        }

    };
    
    /**
     * Hides the panel, marks the pad as showing and opens a landscape write pad. Its callback
     * keeps the drawn bitmap in mSignBitmap and shows a copy scaled to SignImg's converted size:
     * 480 x 200 design units on phones, 350 x 120 on pads. The this after the listener refers to
     * this screen, which the dialog receives.
     */
    public void showWP_Land() {
		isWpShowing = true;
		TransPageInvis();
		WritePadDialogLand = new WritePadDialogLand(Base_Activity,
				new DialogListener() {
					@Override
					public void refreshActivity(Object object) {
						mSignBitmap = (Bitmap) object;

						Bitmap mSignBitmapMod = null;

						if (isPhone)
							mSignBitmapMod = Bitmap.createScaledBitmap(
									mSignBitmap,
									pictureOper.RestoreWidth(480),
									pictureOper.RestoreHeight(200), true);
						else
							mSignBitmapMod = Bitmap.createScaledBitmap(
									mSignBitmap,
									pictureOper.RestoreWidth(350),
									pictureOper.RestoreHeight(120), true);

						SignImg.setImageBitmap(mSignBitmapMod);
					}
				}, this, Base_Activity, Base_Width, Base_Height,writePadBgColor, writePadTitleColor, writePadBtnColor, writePadAlpha, pictureOper, isPhone);

		// Not cancelable, so a back press does not dismiss the pad.
		WritePadDialogLand.setCancelable(false);
		WritePadDialogLand.show();		
	}

    /**
     * Portrait counterpart of showWP_Land. Its callback scales to a fixed 460 x 180 pixels without
     * going through pictureOper, and it passes no isPhone flag.
     */
    public void showWP_Port() {
    	isWpShowing = true;
    	TransPageInvis();
    	WritePadDialogPort = new WritePadDialogPort(Base_Activity, new DialogListener() {
    		@Override
    		public void refreshActivity(Object object) {
    			mSignBitmap = (Bitmap) object;
    			
    			Bitmap mSignBitmapMod = Bitmap.createScaledBitmap(mSignBitmap, 460, 180, true);
    			
    			SignImg.setImageBitmap(mSignBitmapMod);
    		}
    	}, this, Base_Activity, Base_Width, Base_Height,writePadBgColor, writePadTitleColor, writePadBtnColor, writePadAlpha, pictureOper);
    	
    	WritePadDialogPort.setCancelable(false);
    	WritePadDialogPort.show();		
    }
	
	/**
	 * 0 requests landscape and 1 requests portrait; any other value leaves the requested
	 * orientation unchanged.
	 */
	public void rotateScreen(int rotateToLand){
		if(rotateToLand==0){
			Base_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(rotateToLand==1){
			Base_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Submits only after SingDone; otherwise it shows the empty-signature alert. It snapshots
	 * SignImg on a white background, turns the snapshot and the map into JPEG bytes through
	 * private files, restores SignImg's position and background, and starts TransactionsDetailSave
	 * with the queued fields.
	 */
	private OnClickListener transClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if (!haveSigned) {
				
				CustomDialog.DialogWithBtn(Language.language.get("SignEmptyAlertMessage"));
				
			} else {
				SignImg.setBackgroundColor(Color.WHITE);
				
				// Laying the view out at the origin with its full converted size makes the drawing
				// cache cover the whole image area before the snapshot is taken.
				if(isPhone)
					SignImg.layout(0, 0, pictureOper.RestoreWidth(480),	pictureOper.RestoreHeight(200));
				else
					SignImg.layout(0, 0, pictureOper.RestoreWidth(350),	pictureOper.RestoreHeight(120));
				
		        SignImg.setDrawingCacheEnabled(true);  
		        SignImg.buildDrawingCache();  
		        // The cached drawing goes through Bitmap.createBitmap and then
		        // pictureOper.RestoreBitmap with the target 300 x 154.
		        mSignBitmap_restore = pictureOper.RestoreBitmap(
		        		Bitmap.createBitmap(SignImg.getDrawingCache()), 300, 154);

				// A write failure is only logged; the read below then uses whatever file of that
				// name exists.
				try {
					bitmap2jpg(Base_Activity, mSignBitmap_restore, "signImg");
				} catch (IOException e) {
					e.printStackTrace();
					Log.i("com.priberio.apppayment", e.getMessage());
				}


				// The signature is round-tripped through the private file "signImg.jpeg" and
				// re-encoded.
				canvasByte = fileToJpegBytes("signImg");

				// uploadGGMap is only set by GetMap; until the map fetch has delivered an image, a
				// blank one of the uploaded map's size goes instead.
				Bitmap ggMapImg_Mod = uploadGGMap != null ? uploadGGMap : Bitmap.createBitmap(300, 98, Bitmap.Config.RGB_565);

				try {
					bitmap2jpg(Base_Activity, ggMapImg_Mod, "ggmap");
				} catch (IOException e) {
					e.printStackTrace();
					Log.i("com.priberio.apppayment", e.getMessage());
				}


				ggmapByte = fileToJpegBytes("ggmap");
				
				// Puts SignImg back at its layout position, undoing the temporary layout call
				// above.
				if(isPhone)
					pictureOper.RestoreImage(480, 200, 0,725, 0, 0, 0,SignImg);
				else
					pictureOper.RestoreImage(350, 120, 0,343, 0, 0, 0,SignImg);
				
				SignImg.setBackgroundColor(writePadBgColor);
				
				// The task receives the five queued fields, both JPEG byte arrays and the selected
				// language.
				trans_ds = new TransactionsDetailSave(Base_Activity, Paypage, DetailSaveAryList, canvasByte, ggmapByte, language.langSelect);
				trans_ds.execute();
			}

		}
	};
	
	/**
	 * Takes in the transaction result. It resets haveSigned so that a new signature is required,
	 * builds the check value with SAH1.SHA1 over web + transpwd + buysafeno joined as one string,
	 * appends the five upload fields and displays the approval code, amount and order number. If
	 * SHA1 throws, an empty check value is still appended; transpwd feeds only the check value.
	 */
	public void catchDetailResult(String web, String transpwd, String buysafeno, String amount, String approveCode, String email, String isProduction) {
		haveSigned = false;
		String ChkValue="";
		try {
			ChkValue = SAH1.SHA1(web + transpwd + buysafeno);
		} catch (Exception e) {
			Log.i("com.priberio.apppayment", e.getMessage());
		}
		// The order matters, because TransactionsDetailSave receives this list as it stands.
		DetailSaveAryList.add(web);
		DetailSaveAryList.add(buysafeno);
		DetailSaveAryList.add(email);
		DetailSaveAryList.add(ChkValue);
		DetailSaveAryList.add(isProduction);

		appCodeTv.setText(approveCode);
		amountTv.setText(amount);
		orderNumberTv.setText(buysafeno);
	}

	/**
	 * Gives the submit button pressed feedback: the text color switches on ACTION_DOWN and returns
	 * to BtnColor on ACTION_UP. Other actions leave the color as it is.
	 */
	private OnTouchListener transTouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				signAndSave.setTextColor(0xfff0f0f0);
				break;
			case MotionEvent.ACTION_UP:
				signAndSave.setTextColor(BtnColor);
				break;
			}
			return false;
		}
	};
	
    /**
     * bm is displayed in ggMapImg, while bm2 is kept as uploadGGMap for transClick to encode and
     * upload.
     */
    public void GetMap(Bitmap bm, Bitmap bm2) {
    	ggMapImg.setImageBitmap(bm);	
    	uploadGGMap = bm2; 
    }
    
    /**
     * Reads the last known location, using 0 for latitude and longitude when there is none, and
     * starts a GetMap task for that point at the converted 240 x 120 size, passing this screen
     * along.
     */
    private void ggmapstart() {    
        mLocation = getLocation();

        if(mLocation!=null)
        	dLat = mLocation.getLatitude();
		else
			dLat = 0;
        
        if(mLocation!=null)
        	dLng = mLocation.getLongitude();
		else
			dLng = 0;

        getmap = new GetMap(this, dLat, dLng, pictureOper.RestoreWidth(240), pictureOper.RestoreHeight(120));
        getmap.execute();
    }

    /**
     * Prefers the GPS provider's last fix and falls back to the network provider; returns null
     * when neither has one. No new fix is requested.
     */
    private Location getLocation() {
        LocationManager locMan = (LocationManager)Base_Activity.getSystemService(Context.LOCATION_SERVICE);
        Location mLocation = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(mLocation == null) {
                mLocation = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        return mLocation;
    }
    
	/**
	 * Applies a new host size: 0 means landscape, 1 means portrait, and any other value only
	 * stores the size. The size is stored first because Screen_LANDSCAPE and Screen_PORTRAIT
	 * center with it. When a write pad is open, the dialog for the old orientation is cancelled
	 * and one for the new orientation is opened, which keeps isWpShowing true.
	 */
	public void Resize(int screen, int width, int height) {

		Base_Width = width;
		Base_Height = height;

		if (screen == 0) {
			Screen_LANDSCAPE();
			isLand = true;

			if (isWpShowing) {
				WritePadDialogPort.cancel();
				showWP_Land();
			}
		} else if (screen == 1) {
			Screen_PORTRAIT();
			isLand = false;

			if (isWpShowing) {
				WritePadDialogLand.cancel();
				showWP_Port();
			}
		}
	}
	

	/**
	 * Clears isWpShowing, so later Resize calls stop reopening the write pad.
	 */
	public void WritePadClose() {
		isWpShowing = false;
	}

	/**
	 * Recenters the panel with the stored panel size; for example, Base_Height 800 and a panel
	 * height of 600 give topMargin 400 - 300 = 100. Screen_PORTRAIT repeats the same computation.
	 */
	private void Screen_LANDSCAPE() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				MainLayoutWidth, MainLayoutHeight);
		params.leftMargin = Base_Width / 2 - MainLayoutWidth / 2;
		params.topMargin = Base_Height / 2 - MainLayoutHeight / 2;
		transMainLayout.setLayoutParams(params);
	}
	
	private void Screen_PORTRAIT() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				MainLayoutWidth, MainLayoutHeight);
		params.leftMargin = Base_Width / 2 - MainLayoutWidth / 2;
		params.topMargin = Base_Height / 2 - MainLayoutHeight / 2;
		transMainLayout.setLayoutParams(params);
	}
	
    
	/**
	 * GONE removes the panel from layout as well as hiding it.
	 */
	public void TransPageInvis() {
		transMainLayout.setVisibility(View.GONE);
	}
	
	public void TransPageVis() {
		transMainLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Marks a signature as present so transClick will submit; catchDetailResult resets the flag.
	 */
	public void SingDone() {
		 haveSigned = true;
	}

    /**
     * Writes the bitmap as a quality-100 JPEG to name.jpeg in the app's private files directory,
     * replacing any earlier file of that name. A failure to open the file propagates as
     * IOException. Flush and close failures are caught separately, so close is still attempted
     * after a failed flush.
     */
    public static void bitmap2jpg(Activity activity, Bitmap bitmap,String filename) throws IOException {

        FileOutputStream fos = activity.openFileOutput(filename+".jpeg", activity.MODE_PRIVATE);

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

        try {
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("com.priberio.apppayment", e.getMessage());
        }
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("com.priberio.apppayment", e.getMessage());
        }


    }

    /**
     * Builds the path from getFilesDir(), the directory openFileOutput writes to, so it finds the
     * file bitmap2jpg just wrote. It decodes the file into a Bitmap and compresses that at quality
     * 100 into a fresh byte array. A missing file is logged and leaves fis null.
     */
    public byte[] fileToJpegBytes(String filename) {

         File imagefile = new File(Base_Activity.getFilesDir().getPath()+"/"+filename+".jpeg");
         FileInputStream fis = null;

         try {
             fis = new FileInputStream(imagefile);
         } catch (FileNotFoundException e) {
             e.printStackTrace();
             Log.i("com.priberio.apppayment", e.getMessage());
         }


        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap bi = BitmapFactory.decodeStream(fis);
        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("com.priberio.apppayment", e.getMessage());
        }
        bi.compress(CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();



        return data;
    }
}
