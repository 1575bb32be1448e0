/*
 * Builds a card-payment form entirely in code and submits what the user enters. There is one
 * layout for phones and a smaller, centred one for tablets. The constructor takes the caller's
 * data list, whose first two entries are the merchant id and transaction password and whose later
 * entries prefill name, phone, email and amount or are copied into the upload. It then builds the
 * views, shows the page, chains focus through the card-number groups and locks any prefilled
 * fields. The expiry field opens either a month/year date picker or a typed month/year dialog. The
 * pay button validates the fields, asks for confirmation, packs UploadData in a fixed order and
 * starts a TransactionsSent task.
 */
package com.priberio.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.priberio.internet.StoreLogo;
import com.priberio.internet.TransactionsSent;
import com.priberio.other.Base64;
import com.priberio.other.CustomDialog;
import com.priberio.other.Picture_operations;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.DateArrayAdapter;
import kankan.wheel.widget.adapters.DateNumericAdapter;

/**
 * The views live in fields that are created once by viewsCreate_Phone or viewsCreate_Pad, so
 * setCardData, catchLogo, Resize and the listeners all assume the constructor finished. The
 * listener fields further down are initialised before the constructor body runs, which is why the
 * builders can attach them. All callbacks here are Android view and dialog callbacks, so they run
 * on the main thread.
 */
public class Paypage_Layout {
	/**
	 * Drops background drawables and images from the views and empties both lists. All of these
	 * steps share one try block, so the first call that throws skips every later step and only
	 * logs its message. Call it only once the page is finished, because sentTrans reads
	 * CustomerData by index afterwards.
	 */
	public void releaseSrc() {
		try {
			this.emptyTv.setBackgroundResource(0);
			this.redSunTv.setBackgroundResource(0);
			this.payBtn.setBackgroundResource(0);
			this.transAmountEdt.setBackgroundResource(0);
			this.transAmountDesc.setBackgroundResource(0);
			this.transInfoBg.setBackgroundResource(0);
			this.transInfoTitle.setBackgroundResource(0);
			this.emailEdt.setBackgroundResource(0);
			this.emailDesc.setBackgroundResource(0);
			this.phoneEdt.setBackgroundResource(0);
			this.phoneDesc.setBackgroundResource(0);
			this.customerNameEdt.setBackgroundResource(0);
			this.customerNameDesc.setBackgroundResource(0);
			this.personalInfoBg.setBackgroundResource(0);
			this.personalInfoTitle.setBackgroundResource(0);
			this.EffectiveDateEdt.setBackgroundResource(0);
			this.EffectiveDateDesc.setBackgroundResource(0);
			this.SecurityNoEdt.setBackgroundResource(0);
			this.SecurityNoDesc.setBackgroundResource(0);
			this.cardCenterLine3.setBackgroundResource(0);
			this.cardCenterLine2.setBackgroundResource(0);
			this.cardCenterLine1.setBackgroundResource(0);
			this.cardNo4.setBackgroundResource(0);
			this.cardNo3.setBackgroundResource(0);
			this.cardNo2.setBackgroundResource(0);
			this.cardNo1.setBackgroundResource(0);
			this.cardNoDesc.setBackgroundResource(0);
			this.creadCardInfoBg.setBackgroundResource(0);
			this.creadCardInfoTitle.setBackgroundResource(0);
			this.storeName.setBackgroundResource(0);
			this.TB_cancelBtn.setBackgroundResource(0);
			this.TB_clearBtn.setBackgroundResource(0);
			this.TB_tilteTv.setBackgroundResource(0);
			this.borderLine14.setBackgroundResource(0);
			this.borderLine13.setBackgroundResource(0);
			this.borderLine12.setBackgroundResource(0);
			this.borderLine11.setBackgroundResource(0);
			this.borderLine10.setBackgroundResource(0);
			this.borderLine9.setBackgroundResource(0);
			this.borderLine8.setBackgroundResource(0);
			this.borderLine7.setBackgroundResource(0);
			this.borderLine5.setBackgroundResource(0);
			this.borderLine4.setBackgroundResource(0);
			this.borderLine3.setBackgroundResource(0);
			this.borderLine2.setBackgroundResource(0);
			this.borderLine1.setBackgroundResource(0);
			this.SwipeLayout.setBackgroundResource(0);
			this.SwipeMainLayout.setBackgroundResource(0);
			this.PaypageLayout.setBackgroundResource(0);
			// Removes the bitmap that catchLogo decoded, so the view no longer holds it.
			this.logoImage.setImageBitmap(null);
			this.visaIv.setImageResource(0);
			// CustomerData is the same list object the constructor received, so this also empties
			// the caller's list.
			if (this.CustomerData != null) {
				this.CustomerData.clear();
			}
			if (this.UploadData != null) {
				this.UploadData.clear();
			}
			// showDatePickerDialog rebuilds date from yearE and monthE before it shows anything,
			// so a null here is harmless for the next picker.
			this.date = null;
		} catch (Exception e) {
			Log.i("com.priberio.apppayment", e.getMessage());
		}
	}

	/**
	 * Context for each view, dialog and toast created here. The cancel confirmation finishes this
	 * activity.
	 */
	private Activity Base_Activity;
	/**
	 * Owner object. Its countdown timer is stopped before a send, it is passed to the StoreLogo
	 * and TransactionsSent tasks, and its wheelBtnImg is read by the phone wheel popup.
	 */
	private PaypageMainactivity Paypage;
	/**
	 * Container that receives SwipeMainLayout. Its black background shows wherever the page does
	 * not cover it.
	 */
	private RelativeLayout PaypageLayout;
	/**
	 * Screen size used by the centring margin math on tablets and in Resize. Resize overwrites
	 * both values.
	 */
	private int Base_Width;
	private int Base_Height;
	/**
	 * Every position, size and text size passed to it is a design-unit number: phones use a
	 * 480-wide grid and tablets a 350-wide grid. The view being placed is always the last
	 * argument.
	 */
	private Picture_operations pictureOper;
	/**
	 * Only langSelect is read from this instance and passed to both network tasks. On-screen
	 * strings come from the static Language.language map by key.
	 */
	private Language language;
	/**
	 * Colours supplied by the caller for the page, title bar, title text, title buttons, store
	 * name, dividers, section titles, field backgrounds, labels, field text, and the pay button
	 * background and text.
	 */
	private int PaypageColor;
	private int TB_Color;
	private int TB_TextColor;
	private int TB_ButtonColor;
	private int Img_textColor;
	private int BorderColor;
	/**
	 * Also used as the text colour of locked, prefilled fields in setEdtText and of the footer
	 * label.
	 */
	private int TitleColor;
	private int ContentBgColor;
	private int ContentDescColor;
	private int ContentTvColor;
	private int BtnBgColor;
	private int BtnColor;
	/**
	 * Drawable resource id shown under the pay button.
	 */
	private int VisaImg;
	/**
	 * Forwarded to StoreLogo and TransactionsSent. This class does not branch on it.
	 */
	private boolean isProduction;
	/**
	 * Read once in the constructor to pick viewsCreate_Phone or viewsCreate_Pad.
	 */
	private boolean isPhone;
	/**
	 * Only forwarded to TransactionsSent.
	 */
	private boolean needSign;
	/**
	 * True makes the expiry field open YMPickerDialog. False opens the typed month/year dialog in
	 * showDateDialog.
	 */
	private boolean needWheel;
	/**
	 * The caller's list, read by index. Entries 0 and 1 are the merchant id and password. Entries
	 * 2, 5, 6 and 7 prefill amount, name, phone and email. Entries 0, 3, 4 and 9 to 17 are copied
	 * into the upload. The list needs at least 18 entries before a confirmed submit, or get throws
	 * IndexOutOfBoundsException.
	 */
	private ArrayList<String> CustomerData;
	/**
	 * Rebuilt from empty on each confirmed submit. Its order is the positional format
	 * TransactionsSent receives, and the same list object is passed every time.
	 */
	private ArrayList<String> UploadData = new ArrayList<String>();
	private String MerchantID;
	private String TransPwd;
	/**
	 * Attempt counter sent as the twelfth upload entry. It starts at 1 when OrderNoChk is set and
	 * at 0 otherwise, and it rises by one before each confirmed send.
	 */
	private int Counts = 0;
	/**
	 * Holds the most recent clear, cancel or submit confirmation. Each new dialog replaces the
	 * reference.
	 */
	private AlertDialog about_dialog;
	/**
	 * Captured once when the object is created. The default expiry text, the clear reset and the
	 * picker start values all use that moment's month and year, even if the page stays open across
	 * a month boundary.
	 */
	private Calendar pop_calendar = Calendar.getInstance();
	/**
	 * Wheel popup selections. The month is a 0-based index; the year is an offset added to
	 * pop_calendar's year.
	 */
	private int pop_save_month = 0;
	private int pop_save_year = 0;
	private int curMonth = 0;
	private int curYear = 0;
	/**
	 * Month wheel labels. Index 0 shows "01", so the wheel index plus 1 is the month number.
	 */
	private String[] months = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };

	/**
	 * Page size scaled from 480 by 800 units on phones and 350 by 400 on tablets. Resize and the
	 * tablet centring use it to compute margins.
	 */
	private int MainLayoutWidth;
	private int MainLayoutHeight;
	/**
	 * Root of the page. It holds the fixed title bar, the first divider and the scroll view, and
	 * PaypageVISIBLE and PaypageINVISIBLE toggle its visibility.
	 */
	private RelativeLayout SwipeMainLayout;
	/**
	 * Scrolls SwipeLayout, which holds everything below the title bar, from the logo down to the
	 * footer.
	 */
	private ScrollView PayPageSv;
	private RelativeLayout SwipeLayout;
	/**
	 * Divider strips one unit high, coloured with BorderColor. Each is positioned by an absolute y
	 * offset that matches a row edge.
	 */
	private RelativeLayout borderLine1;
	private RelativeLayout borderLine2;
	private RelativeLayout borderLine3;
	private RelativeLayout borderLine4;
	private RelativeLayout borderLine5;
	private RelativeLayout borderLine7;
	private RelativeLayout borderLine8;
	private RelativeLayout borderLine9;
	private RelativeLayout borderLine10;
	private RelativeLayout borderLine11;
	private RelativeLayout borderLine12;
	private RelativeLayout borderLine13;
	private RelativeLayout borderLine14;
	private TextView TB_tilteTv;
	private Button TB_clearBtn;
	private Button TB_cancelBtn;
	/**
	 * Stays empty until catchLogo decodes and sets an image.
	 */
	private ImageView logoImage;
	/**
	 * Starts as an empty string; catchLogo writes the company name into it.
	 */
	private TextView storeName;
	private TextView creadCardInfoTitle;
	private RelativeLayout creadCardInfoBg;
	private TextView cardNoDesc;
	/**
	 * The card number is split over these four fields, and sentTrans joins them in order 1 to 4.
	 */
	private EditText cardNo1;
	private EditText cardNo2;
	private EditText cardNo3;
	private EditText cardNo4;
	private TextView cardCenterLine1;
	private TextView cardCenterLine2;
	private TextView cardCenterLine3;
	private TextView SecurityNoDesc;
	/**
	 * Masked three-character code. sentTrans rejects fewer than three characters, and setCardData
	 * leaves focus here.
	 */
	private EditText SecurityNoEdt;
	private TextView EffectiveDateDesc;
	/**
	 * Holds text in the form "MM / YYYY". sentTrans takes the first two and last two characters,
	 * so any code that writes here must keep that shape.
	 */
	private EditText EffectiveDateEdt;
	private TextView personalInfoTitle;
	private RelativeLayout personalInfoBg;
	private TextView customerNameDesc;
	private EditText customerNameEdt;
	private TextView phoneDesc;
	private EditText phoneEdt;
	private TextView emailDesc;
	private EditText emailEdt;
	private TextView transInfoTitle;
	private RelativeLayout transInfoBg;
	private TextView transAmountDesc;
	/**
	 * Not focusable, so the amount cannot be typed. It only gets a value from CustomerData entry 2
	 * in setEdtText, and the clear dialog empties it only when it was not prefilled.
	 */
	private EditText transAmountEdt;
	private Button payBtn;
	private ImageView visaIv;
	/**
	 * Footer label showing the ServiceLabel string.
	 */
	private TextView redSunTv;
	/**
	 * Blank 20-unit view placed below the footer. Because SwipeLayout wraps its content, this adds
	 * space at the end of the scroll.
	 */
	private TextView emptyTv;

	/**
	 * Stores the arguments, builds the views for the device type, then shows the page, attaches
	 * the card watchers and applies prefilled values, in that order. setEdtText needs the views to
	 * exist. It writes only to name, phone, email and amount, none of which carry the watchers
	 * added just before it, so prefilling triggers no focus jumps.
	 */
	public Paypage_Layout(Activity BaseActivity, PaypageMainactivity paypage, RelativeLayout PayLayout, int width, int height, Picture_operations pictureoper,
			Language Language, int PayColor, int TB_color, int TB_textColor, int TB_ButtonColor, int img_textColor, int BorderColor, int TitleColor,
			int ContentBgColor, int ContentDescColor, int ContentTvColor, int BtnBgColor, int BtnColor, int VisaImg, ArrayList<String> CusDataSrc,
			boolean isPhone, boolean needSign, boolean isProduction, boolean OrderNoChk, boolean needWheel) {
		// CusDataSrc must be non-null with at least two entries here, and at least eight by the
		// time setEdtText reads entry 7.
		this.MerchantID = CusDataSrc.get(0);
		this.TransPwd = CusDataSrc.get(1);

		this.Base_Activity = BaseActivity;
		this.Paypage = paypage;
		this.PaypageLayout = PayLayout;
		this.Base_Width = width;
		this.Base_Height = height;
		this.pictureOper = pictureoper;
		this.language = Language;
		this.PaypageColor = PayColor;
		this.TB_Color = TB_color;
		this.TB_TextColor = TB_textColor;
		this.TB_ButtonColor = TB_ButtonColor;
		this.Img_textColor = img_textColor;
		this.BorderColor = BorderColor;
		this.TitleColor = TitleColor;
		this.ContentBgColor = ContentBgColor;
		this.ContentDescColor = ContentDescColor;
		this.ContentTvColor = ContentTvColor;
		this.BtnBgColor = BtnBgColor;
		this.BtnColor = BtnColor;
		this.VisaImg = VisaImg;

		// Stored by reference, not copied. Later changes by the caller show up in the upload, and
		// releaseSrc clears the caller's list.
		this.CustomerData = CusDataSrc;

		this.isPhone = isPhone;
		this.needSign = needSign;
		this.isProduction = isProduction;
		this.needWheel = needWheel;

		// Each builder also starts a StoreLogo task, so the logo request goes out during
		// construction.
		if (this.isPhone) {
			viewsCreate_Phone();
		} else {
			viewsCreate_Pad();
		}

		// With OrderNoChk the first confirmed submit sends a count of 2; without it, the first
		// submit sends 1.
		if (OrderNoChk)
			this.Counts = 1;
		else {
			this.Counts = 0;
		}

		PaypageVISIBLE();
		edtController();
		// Runs last, after all views exist. When a name is prefilled it also moves focus to the
		// first card group.
		setEdtText();
	}

	/**
	 * Builds the phone layout on a 480 by 800 grid. A 50-unit title bar with Clear and Cancel sits
	 * directly in SwipeMainLayout. Everything from the logo to the footer sits in SwipeLayout,
	 * inside a scroll view starting at y 50. Rows are 60 units high and placed at absolute y
	 * offsets, so moving one row means shifting each later view and divider by hand.
	 */
	private void viewsCreate_Phone() {
		this.MainLayoutWidth = this.pictureOper.RestoreWidth(480);
		this.MainLayoutHeight = this.pictureOper.RestoreHeight(800);

		// Black shows around the page.
		this.PaypageLayout.setBackgroundColor(Color.BLACK);

		this.SwipeMainLayout = new RelativeLayout(this.Base_Activity);
		// Fills the whole 480 by 800 design area from the top-left corner.
		this.pictureOper.RestoreRelativeLayout(480, 800, 0, 0, 0, 0, 0, this.SwipeMainLayout);
		this.SwipeMainLayout.setBackgroundColor(this.PaypageColor);
		// The constructor makes the page visible once the views are wired.
		this.SwipeMainLayout.setVisibility(View.GONE);
		this.PaypageLayout.addView(this.SwipeMainLayout);

		this.TB_tilteTv = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(20, 480, 50, 0, 0, 0, 0, 0, Language.language.get("NavigationBarTitle"), this.TB_tilteTv);
		this.TB_tilteTv.setTextSize(this.pictureOper.Restore_textsize(22));
		this.TB_tilteTv.setGravity(Gravity.CENTER);
		this.TB_tilteTv.setBackgroundColor(this.TB_Color);
		this.TB_tilteTv.setTextColor(this.TB_TextColor);
		this.SwipeMainLayout.addView(this.TB_tilteTv);

		this.TB_clearBtn = new Button(this.Base_Activity);
		// Clear is 90 wide at x 10 and Cancel is 90 wide at x 380, so Cancel ends at 470, inside
		// the 480-wide title bar.
		this.pictureOper.RestoreButton(90, 50, 10, 0, 0, 0, 0, this.TB_clearBtn);
		this.TB_clearBtn.setText(Language.language.get("NavigationBarButtonClear"));
		this.TB_clearBtn.setTextSize(this.pictureOper.Restore_textsize(15));
		this.TB_clearBtn.setBackgroundColor(this.TB_Color);
		this.TB_clearBtn.setTextColor(this.TB_ButtonColor);
		this.TB_clearBtn.setOnClickListener(this.clearClick);
		// The touch listener only recolours the text and returns false, so this click listener
		// still fires.
		this.TB_clearBtn.setOnTouchListener(this.clearTouch);
		this.SwipeMainLayout.addView(this.TB_clearBtn);

		this.TB_cancelBtn = new Button(this.Base_Activity);
		this.pictureOper.RestoreButton(90, 50, 380, 0, 0, 0, 0, this.TB_cancelBtn);
		this.TB_cancelBtn.setText(Language.language.get("NavigationBarButtonCancel"));
		this.TB_cancelBtn.setTextSize(this.pictureOper.Restore_textsize(15));
		this.TB_cancelBtn.setBackgroundColor(this.TB_Color);
		this.TB_cancelBtn.setTextColor(this.TB_ButtonColor);
		this.TB_cancelBtn.setOnClickListener(this.cancelClick);
		this.TB_cancelBtn.setOnTouchListener(this.cancelTouch);
		this.SwipeMainLayout.addView(this.TB_cancelBtn);

		this.PayPageSv = new ScrollView(this.Base_Activity);
		// 750 units tall starting at y 50, so it fills the rest of the 800-unit page below the
		// title bar.
		this.pictureOper.RestoreScrollView(480, 750, 0, 50, 0, 0, 0, this.PayPageSv);
		this.PayPageSv.setVerticalScrollBarEnabled(false);
		this.PayPageSv.setHorizontalScrollBarEnabled(false);
		this.SwipeMainLayout.addView(this.PayPageSv);

		this.SwipeLayout = new RelativeLayout(this.Base_Activity);
		// The scroll content grows to its lowest child.
		this.pictureOper.RestoreRelativeLayout(480, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 0, this.SwipeLayout);
		this.PayPageSv.addView(this.SwipeLayout);

		this.logoImage = new ImageView(this.Base_Activity);
		this.pictureOper.RestoreImage(300, 125, 90, 20, 0, 0, 0, this.logoImage);
		// The task receives this object together with the merchant id and password. The logo view
		// and store name stay blank until catchLogo sets them.
		StoreLogo storeLogo = new StoreLogo(this, this.Paypage, this.isProduction, this.MerchantID, this.TransPwd, this.language.langSelect);
		storeLogo.execute(new Integer[0]);

		this.SwipeLayout.addView(this.logoImage);

		this.storeName = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 480, 50, 0, 165, 0, 0, 0, "", this.storeName);
		this.storeName.setTextSize(this.pictureOper.Restore_textsize(20));
		this.storeName.setTextColor(this.Img_textColor);
		this.storeName.setGravity(Gravity.CENTER);
		this.SwipeLayout.addView(this.storeName);

		this.creadCardInfoTitle = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(12, 480, 50, 10, 235, 0, 0, 0, Language.language.get("CreditdInfoTitleLabel"), this.creadCardInfoTitle);
		this.creadCardInfoTitle.setTextColor(this.TitleColor);
		this.creadCardInfoTitle.setTextSize(this.pictureOper.Restore_textsize(15));
		this.creadCardInfoTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.creadCardInfoTitle);

		this.creadCardInfoBg = new RelativeLayout(this.Base_Activity);
		// Card section background runs from y 295 to 535 (295 + 240). It covers four 60-unit rows:
		// number label, number groups, expiry and security code.
		this.pictureOper.RestoreRelativeLayout(480, 240, 0, 295, 0, 0, 0, this.creadCardInfoBg);
		this.creadCardInfoBg.setBackgroundColor(this.ContentBgColor);
		this.SwipeLayout.addView(this.creadCardInfoBg);

		this.cardNoDesc = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 480, 60, 10, 295, 0, 0, 0, Language.language.get("CreditdInfoCardNumberLabel"), this.cardNoDesc);
		this.cardNoDesc.setTextColor(this.ContentDescColor);
		this.cardNoDesc.setTextSize(this.pictureOper.Restore_textsize(20));
		this.cardNoDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.cardNoDesc);

		// The card groups carry ids 1-4 so keyClick can tell them apart.
		// TYPE_CLASS_PHONE gives a digit keypad, and the filter caps each group at 4
		// characters.
		this.cardNo1 = new EditText(this.Base_Activity);
		// Groups are 100 wide at x 10, 130, 250 and 370. The 20-wide dashes sit at 110, 230 and
		// 350, so each dash fills the gap exactly (10 + 100 = 110, 110 + 20 = 130).
		this.pictureOper.RestoreEditText(17, 100, 60, 10, 355, 0, 0, 0, this.cardNo1);
		this.cardNo1.setTextSize(this.pictureOper.Restore_textsize(20));
		this.cardNo1.setGravity(Gravity.CENTER);
		this.cardNo1.setBackgroundColor(this.ContentBgColor);
		this.cardNo1.setTextColor(this.ContentTvColor);
		this.cardNo1.setSingleLine();
		this.cardNo1.setId(1);
		this.cardNo1.setOnKeyListener(this.keyClick);
		this.cardNo1.setInputType(InputType.TYPE_CLASS_PHONE);
		this.cardNo1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		this.SwipeLayout.addView(this.cardNo1);

		this.cardCenterLine1 = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 20, 60, 110, 355, 0, 0, 0, "-", this.cardCenterLine1);
		this.cardCenterLine1.setTextColor(this.ContentDescColor);
		this.cardCenterLine1.setTextSize(this.pictureOper.Restore_textsize(20));
		this.cardCenterLine1.setGravity(Gravity.CENTER);
		this.SwipeLayout.addView(this.cardCenterLine1);

		this.cardNo2 = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 100, 60, 130, 355, 0, 0, 0, this.cardNo2);
		this.cardNo2.setGravity(Gravity.CENTER);
		this.cardNo2.setTextSize(this.pictureOper.Restore_textsize(20));
		this.cardNo2.setBackgroundColor(this.ContentBgColor);
		this.cardNo2.setTextColor(this.ContentTvColor);
		this.cardNo2.setSingleLine();
		this.cardNo2.setOnKeyListener(this.keyClick);
		this.cardNo2.setId(2);
		this.cardNo2.setInputType(InputType.TYPE_CLASS_PHONE);
		this.cardNo2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		this.SwipeLayout.addView(this.cardNo2);

		this.cardCenterLine2 = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 20, 60, 230, 355, 0, 0, 0, "-", this.cardCenterLine2);
		this.cardCenterLine2.setTextSize(this.pictureOper.Restore_textsize(20));
		this.cardCenterLine2.setTextColor(this.ContentDescColor);
		this.cardCenterLine2.setGravity(Gravity.CENTER);
		this.SwipeLayout.addView(this.cardCenterLine2);

		this.cardNo3 = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 100, 60, 250, 355, 0, 0, 0, this.cardNo3);
		this.cardNo3.setGravity(Gravity.CENTER);
		this.cardNo3.setTextSize(this.pictureOper.Restore_textsize(20));
		this.cardNo3.setBackgroundColor(this.ContentBgColor);
		this.cardNo3.setTextColor(this.ContentTvColor);
		this.cardNo3.setSingleLine();
		this.cardNo3.setOnKeyListener(this.keyClick);
		this.cardNo3.setId(3);
		this.cardNo3.setInputType(InputType.TYPE_CLASS_PHONE);
		this.cardNo3.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		// Only the third group is masked; groups 1, 2 and 4 show their digits.
		this.cardNo3.setTransformationMethod(PasswordTransformationMethod.getInstance());
		this.SwipeLayout.addView(this.cardNo3);

		this.cardCenterLine3 = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 20, 60, 350, 355, 0, 0, 0, "-", this.cardCenterLine3);
		this.cardCenterLine3.setTextColor(this.ContentDescColor);
		this.cardCenterLine3.setTextSize(this.pictureOper.Restore_textsize(20));
		this.cardCenterLine3.setGravity(Gravity.CENTER);
		this.SwipeLayout.addView(this.cardCenterLine3);

		this.cardNo4 = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 100, 60, 370, 355, 0, 0, 0, this.cardNo4);
		this.cardNo4.setGravity(Gravity.CENTER);
		this.cardNo4.setTextSize(this.pictureOper.Restore_textsize(20));
		this.cardNo4.setBackgroundColor(this.ContentBgColor);
		this.cardNo4.setTextColor(this.ContentTvColor);
		this.cardNo4.setSingleLine();
		this.cardNo4.setOnKeyListener(this.keyClick);
		this.cardNo4.setId(4);
		this.cardNo4.setInputType(InputType.TYPE_CLASS_PHONE);
		this.cardNo4.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		this.SwipeLayout.addView(this.cardNo4);

		this.EffectiveDateDesc = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 480, 60, 10, 415, 0, 0, 0, Language.language.get("ExpirationDateTitleLabel"), this.EffectiveDateDesc);
		this.EffectiveDateDesc.setTextColor(this.ContentDescColor);
		this.EffectiveDateDesc.setTextSize(this.pictureOper.Restore_textsize(20));
		this.EffectiveDateDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.EffectiveDateDesc);

		this.EffectiveDateEdt = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 240, 60, 240, 415, 0, 0, 0, this.EffectiveDateEdt);
		this.EffectiveDateEdt.setBackgroundColor(this.ContentBgColor);
		this.EffectiveDateEdt.setTextColor(this.ContentTvColor);
		this.EffectiveDateEdt.setTextSize(this.pictureOper.Restore_textsize(20));
		this.EffectiveDateEdt.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		this.EffectiveDateEdt.setSingleLine();
		// Id 5 keeps this field distinct from the card groups' ids 1 to 4. keyClick is not
		// attached to it.
		this.EffectiveDateEdt.setId(5);
		this.EffectiveDateEdt.setInputType(InputType.TYPE_CLASS_DATETIME);
		// Calendar.MONTH is zero-based, so 1 is added and single digits get a leading
		// zero. The field starts as "MM / YYYY" for the current month and year.
		if (this.pop_calendar.get(Calendar.MONTH) + 1 < 10) {
			this.EffectiveDateEdt.setText("0" + (this.pop_calendar.get(Calendar.MONTH) + 1) + " / " + this.pop_calendar.get(Calendar.YEAR));
		} else {
			this.EffectiveDateEdt.setText(this.pop_calendar.get(Calendar.MONTH) + 1 + " / " + this.pop_calendar.get(Calendar.YEAR));
		}

		// Not focusable, so a tap opens no keyboard. The text changes only through the pickers,
		// setCardData and the clear dialog.
		this.EffectiveDateEdt.setFocusable(false);
		this.EffectiveDateEdt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The keyboard is hidden first so it does not sit over the dialog that opens next.
				Paypage_Layout.this.closeKeyboard(v);
				if (Paypage_Layout.this.needWheel)
					Paypage_Layout.this.showDatePickerDialog();
				else
					Paypage_Layout.this.showDateDialog();
			}
		});
		this.SwipeLayout.addView(this.EffectiveDateEdt);

		this.SecurityNoDesc = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 480, 60, 10, 475, 0, 0, 0, Language.language.get("CreditdInfoSecurityCodeLabel"), this.SecurityNoDesc);
		this.SecurityNoDesc.setTextColor(this.ContentDescColor);
		this.SecurityNoDesc.setTextSize(this.pictureOper.Restore_textsize(20));
		this.SecurityNoDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.SecurityNoDesc);

		this.SecurityNoEdt = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 240, 60, 240, 475, 0, 0, 0, this.SecurityNoEdt);
		this.SecurityNoEdt.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		this.SecurityNoEdt.setTextSize(this.pictureOper.Restore_textsize(20));
		this.SecurityNoEdt.setBackgroundColor(this.ContentBgColor);
		this.SecurityNoEdt.setTextColor(this.ContentTvColor);
		this.SecurityNoEdt.setSingleLine();
		this.SecurityNoEdt.setInputType(InputType.TYPE_CLASS_PHONE);
		// Input stops at three characters, and the SecurityNoEdt watcher hides the keyboard once
		// three are typed.
		this.SecurityNoEdt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
		this.SecurityNoEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
		this.SwipeLayout.addView(this.SecurityNoEdt);

		this.personalInfoTitle = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(12, 480, 50, 10, 585, 0, 0, 0, Language.language.get("PersonalInfoLabel"), this.personalInfoTitle);
		this.personalInfoTitle.setTextColor(this.TitleColor);
		this.personalInfoTitle.setTextSize(this.pictureOper.Restore_textsize(15));
		this.personalInfoTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.personalInfoTitle);

		this.personalInfoBg = new RelativeLayout(this.Base_Activity);
		// Personal section background runs from y 645 to 825 and covers the name, phone and email
		// rows.
		this.pictureOper.RestoreRelativeLayout(480, 180, 0, 645, 0, 0, 0, this.personalInfoBg);
		this.personalInfoBg.setBackgroundColor(this.ContentBgColor);
		this.SwipeLayout.addView(this.personalInfoBg);

		this.customerNameDesc = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 480, 60, 10, 645, 0, 0, 0, Language.language.get("NameLabel"), this.customerNameDesc);
		this.customerNameDesc.setTextColor(this.ContentDescColor);
		this.customerNameDesc.setTextSize(this.pictureOper.Restore_textsize(20));
		this.customerNameDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.customerNameDesc);

		this.customerNameEdt = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 240, 60, 240, 645, 0, 0, 0, this.customerNameEdt);
		this.customerNameEdt.setBackgroundColor(this.ContentBgColor);
		this.customerNameEdt.setTextColor(this.ContentTvColor);
		this.customerNameEdt.setTextSize(this.pictureOper.Restore_textsize(20));
		this.customerNameEdt.setSingleLine();
		this.customerNameEdt.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		this.SwipeLayout.addView(this.customerNameEdt);

		this.phoneDesc = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 480, 60, 10, 705, 0, 0, 0, Language.language.get("PhoneNumberLabel"), this.phoneDesc);
		this.phoneDesc.setTextColor(this.ContentDescColor);
		this.phoneDesc.setTextSize(this.pictureOper.Restore_textsize(20));
		this.phoneDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.phoneDesc);

		this.phoneEdt = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 240, 60, 240, 705, 0, 0, 0, this.phoneEdt);
		this.phoneEdt.setBackgroundColor(this.ContentBgColor);
		this.phoneEdt.setTextColor(this.ContentTvColor);
		this.phoneEdt.setSingleLine();
		this.phoneEdt.setTextSize(this.pictureOper.Restore_textsize(20));
		this.phoneEdt.setInputType(InputType.TYPE_CLASS_PHONE);
		// Capped at ten characters. sentTrans rejects anything shorter, so a valid phone has
		// exactly ten.
		this.phoneEdt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		this.phoneEdt.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		this.SwipeLayout.addView(this.phoneEdt);

		this.emailDesc = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 480, 60, 10, 765, 0, 0, 0, Language.language.get("EmailLabel"), this.emailDesc);
		this.emailDesc.setTextColor(this.ContentDescColor);
		this.emailDesc.setTextSize(this.pictureOper.Restore_textsize(20));
		this.emailDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.emailDesc);

		this.emailEdt = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 240, 60, 240, 765, 0, 0, 0, this.emailEdt);
		this.emailEdt.setBackgroundColor(this.ContentBgColor);
		this.emailEdt.setTextColor(this.ContentTvColor);
		this.emailEdt.setTextSize(this.pictureOper.Restore_textsize(20));
		this.emailEdt.setSingleLine();
		this.emailEdt.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		this.emailEdt.setHint(Language.language.get("EmailFieldPlaceHolder"));
		this.SwipeLayout.addView(this.emailEdt);

		this.transInfoTitle = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(12, 480, 50, 10, 875, 0, 0, 0, Language.language.get("TransactionAmountTitleLabel"), this.transInfoTitle);
		this.transInfoTitle.setTextColor(this.TitleColor);
		this.transInfoTitle.setTextSize(this.pictureOper.Restore_textsize(15));
		this.transInfoTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.transInfoTitle);

		this.transInfoBg = new RelativeLayout(this.Base_Activity);
		// Amount section background: one 60-unit row at y 935, ending on divider 12 at 995.
		this.pictureOper.RestoreRelativeLayout(480, 60, 0, 935, 0, 0, 0, this.transInfoBg);
		this.transInfoBg.setBackgroundColor(this.ContentBgColor);
		this.SwipeLayout.addView(this.transInfoBg);

		this.transAmountDesc = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 480, 60, 10, 935, 0, 0, 0, Language.language.get("TransactionAmountLabel"), this.transAmountDesc);
		this.transAmountDesc.setTextColor(this.ContentDescColor);
		this.transAmountDesc.setTextSize(this.pictureOper.Restore_textsize(20));
		this.transAmountDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.transAmountDesc);

		this.transAmountEdt = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 240, 60, 240, 935, 0, 0, 0, this.transAmountEdt);
		this.transAmountEdt.setBackgroundColor(this.ContentBgColor);
		this.transAmountEdt.setTextColor(this.ContentTvColor);
		this.transAmountEdt.setTextSize(this.pictureOper.Restore_textsize(20));
		this.transAmountEdt.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		this.transAmountEdt.setSingleLine();
		// The amount is display-only on both layouts; setEdtText is where it gets its value.
		this.transAmountEdt.setFocusable(false);
		this.SwipeLayout.addView(this.transAmountEdt);

		this.payBtn = new Button(this.Base_Activity);
		// Full-width button from y 1035 to 1115 (1035 + 80), between divider 13 and divider 14.
		this.pictureOper.RestoreButton(480, 80, 0, 1035, 0, 0, 0, this.payBtn);
		this.payBtn.setText(Language.language.get("SubmitButton"));
		this.payBtn.setTextSize(this.pictureOper.Restore_textsize(22));
		this.payBtn.setGravity(Gravity.CENTER);
		this.payBtn.setBackgroundColor(this.BtnBgColor);
		this.payBtn.setTextColor(this.BtnColor);
		this.payBtn.setOnClickListener(this.payClick);
		this.payBtn.setOnTouchListener(this.payTouch);
		this.SwipeLayout.addView(this.payBtn);

		this.visaIv = new ImageView(this.Base_Activity);
		// 250 wide at x 115, leaving 115 units on each side of the 480-wide grid, so it is
		// centred.
		this.pictureOper.RestoreImage(250, 45, 115, 1135, 0, 0, 0, this.visaIv);
		this.visaIv.setImageResource(this.VisaImg);
		this.SwipeLayout.addView(this.visaIv);

		this.redSunTv = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(12, 480, 50, 0, 1200, 0, 0, 0, Language.language.get("ServiceLabel"), this.redSunTv);
		this.redSunTv.setTextColor(this.TitleColor);
		this.redSunTv.setTextSize(this.pictureOper.Restore_textsize(15));
		this.redSunTv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		this.SwipeLayout.addView(this.redSunTv);

		this.emptyTv = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 480, 20, 0, 1250, 0, 0, 0, "", this.emptyTv);
		this.SwipeLayout.addView(this.emptyTv);

		// The only divider added to SwipeMainLayout. It stays under the title bar while the rest
		// of the dividers scroll with SwipeLayout.
		this.borderLine1 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(480, 1, 0, 50, 0, 0, 0, this.borderLine1);
		this.borderLine1.setBackgroundColor(this.BorderColor);
		this.SwipeMainLayout.addView(this.borderLine1);

		this.borderLine2 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(480, 1, 0, 295, 0, 0, 0, this.borderLine2);
		this.borderLine2.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine2);

		this.borderLine3 = new RelativeLayout(this.Base_Activity);
		// Dividers inset to x 10 separate rows within a section. Those at x 0 mark the top and
		// bottom edges of a section.
		this.pictureOper.RestoreRelativeLayout(480, 1, 10, 415, 0, 0, 0, this.borderLine3);
		this.borderLine3.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine3);

		this.borderLine4 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(480, 1, 10, 475, 0, 0, 0, this.borderLine4);
		this.borderLine4.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine4);

		this.borderLine5 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(480, 1, 0, 535, 0, 0, 0, this.borderLine5);
		this.borderLine5.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine5);

		this.borderLine7 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(480, 1, 0, 645, 0, 0, 0, this.borderLine7);
		this.borderLine7.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine7);

		this.borderLine8 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(480, 1, 10, 705, 0, 0, 0, this.borderLine8);
		this.borderLine8.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine8);

		this.borderLine9 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(480, 1, 10, 765, 0, 0, 0, this.borderLine9);
		this.borderLine9.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine9);

		this.borderLine10 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(480, 1, 0, 825, 0, 0, 0, this.borderLine10);
		this.borderLine10.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine10);

		this.borderLine11 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(480, 1, 0, 935, 0, 0, 0, this.borderLine11);
		this.borderLine11.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine11);

		this.borderLine12 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(480, 1, 0, 995, 0, 0, 0, this.borderLine12);
		this.borderLine12.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine12);

		this.borderLine13 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(480, 1, 0, 1035, 0, 0, 0, this.borderLine13);
		this.borderLine13.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine13);

		this.borderLine14 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(480, 1, 0, 1115, 0, 0, 0, this.borderLine14);
		this.borderLine14.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine14);
		PaypageMainactivity.getKsn();
	}

	/**
	 * Builds the tablet layout: a 350 by 400 page centred in the container with explicit margins,
	 * a 30-unit title bar, 30-unit rows and a 370-unit scroll view. Its geometry is separate from
	 * the phone builder, so a layout change has to be made in both places.
	 */
	private void viewsCreate_Pad() {
		this.MainLayoutWidth = this.pictureOper.RestoreWidth(350);
		this.MainLayoutHeight = this.pictureOper.RestoreHeight(400);

		this.PaypageLayout.setBackgroundColor(Color.BLACK);

		this.SwipeMainLayout = new RelativeLayout(this.Base_Activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.MainLayoutWidth, this.MainLayoutHeight);
		// Centring uses half the screen minus half the page. For a 1280-wide screen and a 700-wide
		// page that gives 640 − 350 = 290. A page larger than the screen gets a negative margin.
		params.leftMargin = (this.Base_Width / 2 - this.MainLayoutWidth / 2);
		params.topMargin = (this.Base_Height / 2 - this.MainLayoutHeight / 2);
		this.SwipeMainLayout.setLayoutParams(params);
		this.SwipeMainLayout.setBackgroundColor(this.PaypageColor);
		this.SwipeMainLayout.setVisibility(View.GONE);
		this.PaypageLayout.addView(this.SwipeMainLayout);

		this.TB_tilteTv = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(20, this.MainLayoutWidth, 30, 0, 0, 0, 0, 0, Language.language.get("NavigationBarTitle"), this.TB_tilteTv);
		this.TB_tilteTv.setTextSize(this.pictureOper.Restore_textsize(22));
		this.TB_tilteTv.setGravity(Gravity.CENTER);
		this.TB_tilteTv.setBackgroundColor(this.TB_Color);
		this.TB_tilteTv.setTextColor(this.TB_TextColor);
		this.SwipeMainLayout.addView(this.TB_tilteTv);

		this.TB_clearBtn = new Button(this.Base_Activity);
		// Clear sits at x 0 and Cancel at x 260. Each is 90 wide, so Cancel ends exactly at the
		// 350-unit page edge.
		this.pictureOper.RestoreButton(90, 30, 0, 0, 0, 0, 0, this.TB_clearBtn);
		this.TB_clearBtn.setText(Language.language.get("NavigationBarButtonClear"));
		this.TB_clearBtn.setTextSize(this.pictureOper.Restore_textsize(15));
		this.TB_clearBtn.setBackgroundColor(this.TB_Color);
		this.TB_clearBtn.setTextColor(this.TB_ButtonColor);
		this.TB_clearBtn.setOnClickListener(this.clearClick);
		this.TB_clearBtn.setOnTouchListener(this.clearTouch);
		this.SwipeMainLayout.addView(this.TB_clearBtn);

		this.TB_cancelBtn = new Button(this.Base_Activity);
		this.pictureOper.RestoreButton(90, 30, 260, 0, 0, 0, 0, this.TB_cancelBtn);
		this.TB_cancelBtn.setText(Language.language.get("NavigationBarButtonCancel"));
		this.TB_cancelBtn.setTextSize(this.pictureOper.Restore_textsize(15));
		this.TB_cancelBtn.setBackgroundColor(this.TB_Color);
		this.TB_cancelBtn.setTextColor(this.TB_ButtonColor);
		this.TB_cancelBtn.setOnClickListener(this.cancelClick);
		this.TB_cancelBtn.setOnTouchListener(this.cancelTouch);
		this.SwipeMainLayout.addView(this.TB_cancelBtn);

		this.PayPageSv = new ScrollView(this.Base_Activity);
		// 370 units tall starting at y 30, filling the 400-unit page below the title bar.
		this.pictureOper.RestoreScrollView(this.MainLayoutWidth, 370, 0, 30, 0, 0, 0, this.PayPageSv);
		this.PayPageSv.setVerticalScrollBarEnabled(false);
		this.PayPageSv.setHorizontalScrollBarEnabled(false);
		this.SwipeMainLayout.addView(this.PayPageSv);

		this.SwipeLayout = new RelativeLayout(this.Base_Activity);
		// Wraps its content in both directions, unlike the phone layout's fixed width, so the
		// widest child sets the scroll content width.
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		this.SwipeLayout.setLayoutParams(params2);
		this.PayPageSv.addView(this.SwipeLayout);

		this.logoImage = new ImageView(this.Base_Activity);
		// 240 wide at x 55, centred in the 350-unit page.
		this.pictureOper.RestoreImage(240, 50, 55, 10, 0, 0, 0, this.logoImage);

		StoreLogo storeLogo = new StoreLogo(this, this.Paypage, this.isProduction, this.MerchantID, this.TransPwd, this.language.langSelect);
		storeLogo.execute(new Integer[0]);
		this.SwipeLayout.addView(this.logoImage);

		this.storeName = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 350, 30, 0, 65, 0, 0, 0, "", this.storeName);
		this.storeName.setTextSize(this.pictureOper.Restore_textsize(20));
		this.storeName.setTextColor(this.Img_textColor);
		this.storeName.setGravity(Gravity.CENTER);
		this.SwipeLayout.addView(this.storeName);

		this.creadCardInfoTitle = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(12, 350, 30, 5, 105, 0, 0, 0, Language.language.get("CreditdInfoTitleLabel"), this.creadCardInfoTitle);
		this.creadCardInfoTitle.setTextColor(this.TitleColor);
		this.creadCardInfoTitle.setTextSize(this.pictureOper.Restore_textsize(15));
		this.creadCardInfoTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.creadCardInfoTitle);

		this.creadCardInfoBg = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(350, 120, 0, 138, 0, 0, 0, this.creadCardInfoBg);
		this.creadCardInfoBg.setBackgroundColor(this.ContentBgColor);
		this.SwipeLayout.addView(this.creadCardInfoBg);

		this.cardNoDesc = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 350, 30, 5, 138, 0, 0, 0, Language.language.get("CreditdInfoCardNumberLabel"), this.cardNoDesc);
		this.cardNoDesc.setTextColor(this.ContentDescColor);
		this.cardNoDesc.setTextSize(this.pictureOper.Restore_textsize(20));
		this.cardNoDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.cardNoDesc);

		this.cardNo1 = new EditText(this.Base_Activity);
		// Groups are 80 wide at x 5, 87, 174 and 261, with 7-wide dashes at 80, 167 and 254. The
		// last group ends at 341.
		this.pictureOper.RestoreEditText(17, 80, 30, 5, 168, 0, 0, 0, this.cardNo1);
		this.cardNo1.setTextSize(this.pictureOper.Restore_textsize(20));
		this.cardNo1.setGravity(Gravity.CENTER);
		this.cardNo1.setBackgroundColor(this.ContentBgColor);
		this.cardNo1.setTextColor(this.ContentTvColor);
		this.cardNo1.setSingleLine();
		this.cardNo1.setId(1);
		this.cardNo1.setOnKeyListener(this.keyClick);
		this.cardNo1.setInputType(InputType.TYPE_CLASS_PHONE);
		this.cardNo1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		this.SwipeLayout.addView(this.cardNo1);

		this.cardCenterLine1 = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 7, 30, 80, 168, 0, 0, 0, "-", this.cardCenterLine1);
		this.cardCenterLine1.setTextColor(this.ContentDescColor);
		this.cardCenterLine1.setTextSize(this.pictureOper.Restore_textsize(20));
		this.cardCenterLine1.setGravity(Gravity.CENTER);
		this.SwipeLayout.addView(this.cardCenterLine1);

		this.cardNo2 = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 80, 30, 87, 168, 0, 0, 0, this.cardNo2);
		this.cardNo2.setGravity(Gravity.CENTER);
		this.cardNo2.setTextSize(this.pictureOper.Restore_textsize(20));
		this.cardNo2.setBackgroundColor(this.ContentBgColor);
		this.cardNo2.setTextColor(this.ContentTvColor);
		this.cardNo2.setSingleLine();
		this.cardNo2.setOnKeyListener(this.keyClick);
		this.cardNo2.setId(2);
		this.cardNo2.setInputType(InputType.TYPE_CLASS_PHONE);
		this.cardNo2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		this.SwipeLayout.addView(this.cardNo2);

		this.cardCenterLine2 = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 7, 30, 167, 168, 0, 0, 0, "-", this.cardCenterLine2);
		this.cardCenterLine2.setTextSize(this.pictureOper.Restore_textsize(20));
		this.cardCenterLine2.setTextColor(this.ContentDescColor);
		this.cardCenterLine2.setGravity(Gravity.CENTER);
		this.SwipeLayout.addView(this.cardCenterLine2);

		this.cardNo3 = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 80, 30, 174, 168, 0, 0, 0, this.cardNo3);
		this.cardNo3.setGravity(Gravity.CENTER);
		this.cardNo3.setTextSize(this.pictureOper.Restore_textsize(20));
		this.cardNo3.setBackgroundColor(this.ContentBgColor);
		this.cardNo3.setTextColor(this.ContentTvColor);
		this.cardNo3.setSingleLine();
		this.cardNo3.setOnKeyListener(this.keyClick);
		this.cardNo3.setId(3);
		this.cardNo3.setInputType(InputType.TYPE_CLASS_PHONE);
		this.cardNo3.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		this.cardNo3.setTransformationMethod(PasswordTransformationMethod.getInstance());
		this.SwipeLayout.addView(this.cardNo3);

		this.cardCenterLine3 = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 7, 30, 254, 168, 0, 0, 0, "-", this.cardCenterLine3);
		this.cardCenterLine3.setTextColor(this.ContentDescColor);
		this.cardCenterLine3.setTextSize(this.pictureOper.Restore_textsize(20));
		this.cardCenterLine3.setGravity(Gravity.CENTER);
		this.SwipeLayout.addView(this.cardCenterLine3);

		this.cardNo4 = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 80, 30, 261, 168, 0, 0, 0, this.cardNo4);
		this.cardNo4.setGravity(Gravity.CENTER);
		this.cardNo4.setTextSize(this.pictureOper.Restore_textsize(20));
		this.cardNo4.setBackgroundColor(this.ContentBgColor);
		this.cardNo4.setTextColor(this.ContentTvColor);
		this.cardNo4.setSingleLine();
		this.cardNo4.setOnKeyListener(this.keyClick);
		this.cardNo4.setId(4);
		this.cardNo4.setInputType(InputType.TYPE_CLASS_PHONE);
		this.cardNo4.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		this.SwipeLayout.addView(this.cardNo4);

		this.EffectiveDateDesc = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 350, 30, 5, 198, 0, 0, 0, Language.language.get("ExpirationDateTitleLabel"), this.EffectiveDateDesc);
		this.EffectiveDateDesc.setTextColor(this.ContentDescColor);
		this.EffectiveDateDesc.setTextSize(this.pictureOper.Restore_textsize(20));
		this.EffectiveDateDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.EffectiveDateDesc);

		this.EffectiveDateEdt = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 170, 30, 175, 198, 0, 0, 0, this.EffectiveDateEdt);
		this.EffectiveDateEdt.setBackgroundColor(this.ContentBgColor);
		this.EffectiveDateEdt.setTextColor(this.ContentTvColor);
		this.EffectiveDateEdt.setTextSize(this.pictureOper.Restore_textsize(20));
		this.EffectiveDateEdt.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		this.EffectiveDateEdt.setSingleLine();
		this.EffectiveDateEdt.setInputType(InputType.TYPE_CLASS_DATETIME);
		if (this.pop_calendar.get(Calendar.MONTH) + 1 < 10) {
			this.EffectiveDateEdt.setText("0" + (this.pop_calendar.get(Calendar.MONTH) + 1) + " / " + this.pop_calendar.get(Calendar.YEAR));
		} else {
			this.EffectiveDateEdt.setText(this.pop_calendar.get(Calendar.MONTH) + 1 + " / " + this.pop_calendar.get(Calendar.YEAR));
		}

		this.EffectiveDateEdt.setFocusable(false);
		this.EffectiveDateEdt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Paypage_Layout.this.closeKeyboard(v);
				if (Paypage_Layout.this.needWheel)
					Paypage_Layout.this.showDatePickerDialog();
				else
					Paypage_Layout.this.showDateDialog();
			}
		});
		this.SwipeLayout.addView(this.EffectiveDateEdt);

		this.SecurityNoDesc = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 350, 30, 5, 228, 0, 0, 0, Language.language.get("CreditdInfoSecurityCodeLabel"), this.SecurityNoDesc);
		this.SecurityNoDesc.setTextColor(this.ContentDescColor);
		this.SecurityNoDesc.setTextSize(this.pictureOper.Restore_textsize(20));
		this.SecurityNoDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.SecurityNoDesc);

		this.SecurityNoEdt = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 170, 30, 175, 228, 0, 0, 0, this.SecurityNoEdt);
		this.SecurityNoEdt.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		this.SecurityNoEdt.setTextSize(this.pictureOper.Restore_textsize(20));
		this.SecurityNoEdt.setBackgroundColor(this.ContentBgColor);
		this.SecurityNoEdt.setTextColor(this.ContentTvColor);
		this.SecurityNoEdt.setSingleLine();
		this.SecurityNoEdt.setInputType(InputType.TYPE_CLASS_PHONE);
		this.SecurityNoEdt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
		this.SecurityNoEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
		this.SwipeLayout.addView(this.SecurityNoEdt);

		this.personalInfoTitle = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(12, 350, 30, 5, 268, 0, 0, 0, Language.language.get("PersonalInfoLabel"), this.personalInfoTitle);
		this.personalInfoTitle.setTextColor(this.TitleColor);
		this.personalInfoTitle.setTextSize(this.pictureOper.Restore_textsize(15));
		this.personalInfoTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.personalInfoTitle);

		this.personalInfoBg = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(350, 90, 0, 301, 0, 0, 0, this.personalInfoBg);
		this.personalInfoBg.setBackgroundColor(this.ContentBgColor);
		this.SwipeLayout.addView(this.personalInfoBg);

		this.customerNameDesc = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 350, 30, 5, 301, 0, 0, 0, Language.language.get("NameLabel"), this.customerNameDesc);
		this.customerNameDesc.setTextColor(this.ContentDescColor);
		this.customerNameDesc.setTextSize(this.pictureOper.Restore_textsize(20));
		this.customerNameDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.customerNameDesc);

		this.customerNameEdt = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 170, 30, 175, 301, 0, 0, 0, this.customerNameEdt);
		this.customerNameEdt.setBackgroundColor(this.ContentBgColor);
		this.customerNameEdt.setTextColor(this.ContentTvColor);
		this.customerNameEdt.setTextSize(this.pictureOper.Restore_textsize(20));
		this.customerNameEdt.setSingleLine();
		this.customerNameEdt.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		this.SwipeLayout.addView(this.customerNameEdt);

		this.phoneDesc = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 350, 30, 5, 331, 0, 0, 0, Language.language.get("PhoneNumberLabel"), this.phoneDesc);
		this.phoneDesc.setTextColor(this.ContentDescColor);
		this.phoneDesc.setTextSize(this.pictureOper.Restore_textsize(20));
		this.phoneDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.phoneDesc);

		this.phoneEdt = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 170, 30, 175, 331, 0, 0, 0, this.phoneEdt);
		this.phoneEdt.setBackgroundColor(this.ContentBgColor);
		this.phoneEdt.setTextColor(this.ContentTvColor);
		this.phoneEdt.setSingleLine();
		this.phoneEdt.setTextSize(this.pictureOper.Restore_textsize(20));
		this.phoneEdt.setInputType(InputType.TYPE_CLASS_PHONE);
		this.phoneEdt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		this.phoneEdt.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		this.SwipeLayout.addView(this.phoneEdt);

		this.emailDesc = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 350, 30, 5, 361, 0, 0, 0, Language.language.get("EmailLabel"), this.emailDesc);
		this.emailDesc.setTextColor(this.ContentDescColor);
		this.emailDesc.setTextSize(this.pictureOper.Restore_textsize(20));
		this.emailDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.emailDesc);

		this.emailEdt = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 170, 30, 175, 361, 0, 0, 0, this.emailEdt);
		this.emailEdt.setBackgroundColor(this.ContentBgColor);
		this.emailEdt.setTextColor(this.ContentTvColor);
		this.emailEdt.setTextSize(this.pictureOper.Restore_textsize(20));
		this.emailEdt.setSingleLine();
		this.emailEdt.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		this.emailEdt.setHint(Language.language.get("EmailFieldPlaceHolder"));
		this.SwipeLayout.addView(this.emailEdt);

		this.transInfoTitle = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(12, 350, 30, 5, 401, 0, 0, 0, Language.language.get("TransactionAmountTitleLabel"), this.transInfoTitle);
		this.transInfoTitle.setTextColor(this.TitleColor);
		this.transInfoTitle.setTextSize(this.pictureOper.Restore_textsize(15));
		this.transInfoTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.transInfoTitle);

		this.transInfoBg = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(350, 30, 0, 434, 0, 0, 0, this.transInfoBg);
		this.transInfoBg.setBackgroundColor(this.ContentBgColor);
		this.SwipeLayout.addView(this.transInfoBg);

		this.transAmountDesc = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 350, 30, 5, 434, 0, 0, 0, Language.language.get("TransactionAmountLabel"), this.transAmountDesc);
		this.transAmountDesc.setTextColor(this.ContentDescColor);
		this.transAmountDesc.setTextSize(this.pictureOper.Restore_textsize(20));
		this.transAmountDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.SwipeLayout.addView(this.transAmountDesc);

		this.transAmountEdt = new EditText(this.Base_Activity);
		this.pictureOper.RestoreEditText(17, 170, 30, 175, 434, 0, 0, 0, this.transAmountEdt);
		this.transAmountEdt.setBackgroundColor(this.ContentBgColor);
		this.transAmountEdt.setTextColor(this.ContentTvColor);
		this.transAmountEdt.setTextSize(this.pictureOper.Restore_textsize(20));
		this.transAmountEdt.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		this.transAmountEdt.setSingleLine();
		this.transAmountEdt.setFocusable(false);
		this.SwipeLayout.addView(this.transAmountEdt);

		this.payBtn = new Button(this.Base_Activity);
		// Full-width button from y 507 to 557, ending on divider 14.
		this.pictureOper.RestoreButton(350, 50, 0, 507, 0, 0, 0, this.payBtn);
		this.payBtn.setText(Language.language.get("SubmitButton"));
		this.payBtn.setTextSize(this.pictureOper.Restore_textsize(22));
		this.payBtn.setGravity(Gravity.CENTER);
		this.payBtn.setBackgroundColor(this.BtnBgColor);
		this.payBtn.setTextColor(this.BtnColor);
		this.payBtn.setOnClickListener(this.payClick);
		this.payBtn.setOnTouchListener(this.payTouch);
		this.SwipeLayout.addView(this.payBtn);

		this.visaIv = new ImageView(this.Base_Activity);
		this.pictureOper.RestoreImage(140, 25, 105, 567, 0, 0, 0, this.visaIv);
		this.visaIv.setImageResource(this.VisaImg);
		this.SwipeLayout.addView(this.visaIv);

		this.redSunTv = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(12, 350, 30, 0, 602, 0, 0, 0, Language.language.get("ServiceLabel"), this.redSunTv);
		this.redSunTv.setTextColor(this.TitleColor);
		this.redSunTv.setTextSize(this.pictureOper.Restore_textsize(15));
		this.redSunTv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		this.SwipeLayout.addView(this.redSunTv);

		this.emptyTv = new TextView(this.Base_Activity);
		this.pictureOper.RestoreText(17, 350, 10, 0, 632, 0, 0, 0, "", this.emptyTv);
		this.SwipeLayout.addView(this.emptyTv);

		this.borderLine1 = new RelativeLayout(this.Base_Activity);
		// Sits at y 30 under the title bar and, like the phone version, does not scroll.
		this.pictureOper.RestoreRelativeLayout(350, 1, 0, 30, 0, 0, 0, this.borderLine1);
		this.borderLine1.setBackgroundColor(this.BorderColor);
		this.SwipeMainLayout.addView(this.borderLine1);

		this.borderLine2 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(350, 1, 0, 138, 0, 0, 0, this.borderLine2);
		this.borderLine2.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine2);

		this.borderLine3 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(350, 1, 5, 198, 0, 0, 0, this.borderLine3);
		this.borderLine3.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine3);

		this.borderLine4 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(350, 1, 5, 228, 0, 0, 0, this.borderLine4);
		this.borderLine4.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine4);

		this.borderLine5 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(350, 1, 0, 258, 0, 0, 0, this.borderLine5);
		this.borderLine5.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine5);

		this.borderLine7 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(350, 1, 0, 301, 0, 0, 0, this.borderLine7);
		this.borderLine7.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine7);

		this.borderLine8 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(350, 1, 5, 331, 0, 0, 0, this.borderLine8);
		this.borderLine8.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine8);

		this.borderLine9 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(350, 1, 5, 361, 0, 0, 0, this.borderLine9);
		this.borderLine9.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine9);

		this.borderLine10 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(350, 1, 0, 391, 0, 0, 0, this.borderLine10);
		this.borderLine10.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine10);

		this.borderLine11 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(350, 1, 0, 434, 0, 0, 0, this.borderLine11);
		this.borderLine11.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine11);

		this.borderLine12 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(350, 1, 0, 464, 0, 0, 0, this.borderLine12);
		this.borderLine12.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine12);

		this.borderLine13 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(350, 1, 0, 507, 0, 0, 0, this.borderLine13);
		this.borderLine13.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine13);

		this.borderLine14 = new RelativeLayout(this.Base_Activity);
		this.pictureOper.RestoreRelativeLayout(350, 1, 0, 557, 0, 0, 0, this.borderLine14);
		this.borderLine14.setBackgroundColor(this.BorderColor);
		this.SwipeLayout.addView(this.borderLine14);
		PaypageMainactivity.getKsn();
	}

	/**
	 * Fills the form from a list holding the holder name at index 0, the card number at index 1
	 * and the expiry at index 2, so at least three entries are required. The security code is the
	 * only card value the list does not supply, so focus ends on that field.
	 */
	public void setCardData(ArrayList<String> CardData) {
		// An empty card number skips the whole update, including the name and expiry.
		if (CardData.get(1).length() > 0) {
			String CardHoler = "";
			// Only the first matching separator kind is removed. "AB/CD" becomes "ABCD", but
			// "A,B/C" loses only the comma and becomes "AB/C".
			if (CardData.get(0).contains(",")) {
				CardHoler = CardData.get(0).replace(",", "");
			} else if (CardData.get(0).contains("/")) {
				CardHoler = CardData.get(0).replace("/", "");
			} else if (CardData.get(0).contains(".")) {
				CardHoler = CardData.get(0).replace(".", "");
			} else if (CardData.get(0).contains("-")) {
				CardHoler = CardData.get(0).replace("-", "");
			} else
				CardHoler = CardData.get(0);
			// A typed or prefilled name is kept. A locked prefilled field is disabled but still
			// has text, so it fails this check too.
			if (this.customerNameEdt.getText().toString().length() < 1) {
				this.customerNameEdt.setText(CardHoler);
			}
			// A number of at least 16 digits is split into four groups of four; a shorter one
			// leaves the groups as they are.
			if (CardData.get(1).length() > 15) {
				// Only the first 16 characters are used; a 19-character number loses its last
				// three.
				this.cardNo1.setText(CardData.get(1).substring(0, 4));
				this.cardNo2.setText(CardData.get(1).substring(4, 8));
				this.cardNo3.setText(CardData.get(1).substring(8, 12));
				this.cardNo4.setText(CardData.get(1).substring(12, 16));
			}
			// Needs at least four characters. Text such as "YYMM" plus extra characters still uses
			// only the first four.
			if (CardData.get(2).length() > 3) {
				// Characters 1-2 are the year and 3-4 the month, so "abcd" becomes "cd / 20ab".
				// A shorter expiry is left as it is.
				this.EffectiveDateEdt.setText(CardData.get(2).substring(2, 4) + " / 20" + CardData.get(2).substring(0, 2));
			}

			// Focus lands on the field the list cannot fill, after the group watchers have already
			// reacted to the card text.
			this.SecurityNoEdt.requestFocus();
		}
	}

	/**
	 * Asks for confirmation, then resets what the user could edit. Name, phone, email and amount
	 * are kept when prefilled. The card groups, security code and expiry are reset
	 * unconditionally.
	 */
	private View.OnClickListener clearClick = new View.OnClickListener() {
		public void onClick(View v) {
			Paypage_Layout.this.closeKeyboard(v);
			AlertDialog.Builder builder = new AlertDialog.Builder(Paypage_Layout.this.Base_Activity);
			builder.setMessage(Language.language.get("ActionClearAlertMessage"));

			builder.setPositiveButton(Language.language.get("ButtonYES"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The have* flags are set once by setEdtText and never change afterwards, so
					// locked fields keep their values through any number of clears.
					if (!Paypage_Layout.this.haveName) {
						Paypage_Layout.this.customerNameEdt.setText("");
					}

					if (!Paypage_Layout.this.havePhone) {
						Paypage_Layout.this.phoneEdt.setText("");
					}

					if (!Paypage_Layout.this.haveEmail) {
						Paypage_Layout.this.emailEdt.setText("");
					}

					if (!Paypage_Layout.this.haveAmount) {
						Paypage_Layout.this.transAmountEdt.setText("");
					}

					Paypage_Layout.this.cardNo1.setText("");
					Paypage_Layout.this.cardNo2.setText("");
					Paypage_Layout.this.cardNo3.setText("");
					Paypage_Layout.this.cardNo4.setText("");
					// Resetting yearE, monthE and dayE to pop_calendar makes the next
					// YMPickerDialog open on the same month the field is reset to.
					Paypage_Layout.this.date = null;
					Paypage_Layout.this.yearE = Paypage_Layout.this.pop_calendar.get(Calendar.YEAR);
					Paypage_Layout.this.monthE = Paypage_Layout.this.pop_calendar.get(Calendar.MONTH);
					Paypage_Layout.this.dayE = Paypage_Layout.this.pop_calendar.get(Calendar.DAY_OF_MONTH);
					// Same "MM / YYYY" text the builders write at start: Calendar.MONTH 2 becomes
					// "03 / " followed by the captured year.
					if (Paypage_Layout.this.pop_calendar.get(Calendar.MONTH) + 1 < 10) {
						Paypage_Layout.this.EffectiveDateEdt.setText("0" + (Paypage_Layout.this.pop_calendar.get(Calendar.MONTH) + 1) + " / "
								+ Paypage_Layout.this.pop_calendar.get(Calendar.YEAR));
					} else {
						Paypage_Layout.this.EffectiveDateEdt.setText(Paypage_Layout.this.pop_calendar.get(Calendar.MONTH) + 1 + " / "
								+ Paypage_Layout.this.pop_calendar.get(Calendar.YEAR));
					}
					Paypage_Layout.this.SecurityNoEdt.setText("");
				}
			});
			builder.setNegativeButton(Language.language.get("ButtonCancel"), new DialogInterface.OnClickListener() {
				// An empty listener is enough, because an AlertDialog button dismisses the dialog
				// after its callback.
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			// Not cancelable, so the back key and outside taps do nothing; only the two buttons
			// close it.
			builder.setCancelable(false);
			Paypage_Layout.this.about_dialog = builder.create();
			Paypage_Layout.this.about_dialog.show();
		}
	};

	/**
	 * Confirms before finishing Base_Activity. Answering no leaves the form and timers untouched.
	 */
	private View.OnClickListener cancelClick = new View.OnClickListener() {
		public void onClick(View v) {
			Paypage_Layout.this.closeKeyboard(v);
			AlertDialog.Builder builder = new AlertDialog.Builder(Paypage_Layout.this.Base_Activity);
			builder.setMessage(Language.language.get("ActionCancelAlertMessage"));
			builder.setPositiveButton(Language.language.get("ButtonYES"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Paypage_Layout.this.Base_Activity.finish();
				}
			});
			builder.setNegativeButton(Language.language.get("ButtonCancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setCancelable(false);
			Paypage_Layout.this.about_dialog = builder.create();
			Paypage_Layout.this.about_dialog.show();
		}
	};

	/**
	 * Checks connectivity before validation. Without a network, only the error dialog shows and no
	 * field is checked.
	 */
	private View.OnClickListener payClick = new View.OnClickListener() {
		public void onClick(View v) {
			Paypage_Layout.this.closeKeyboard(v);
			if (PaypageMainactivity.CheckNetwork(Paypage_Layout.this.Base_Activity))
				Paypage_Layout.this.sentTrans();
			else
				CustomDialog.DialogWithBtn(Language.language.get("RSHTTPRequestFailedNetworkErrorAlertMessage"));
		}
	};

	/**
	 * Public, so callers can reach validation without the network check in payClick. Checks run in
	 * a fixed order and only the first failure's message shows: name, four full card groups,
	 * three-character code, phone format, phone length, email. If every check passes, only the YES
	 * button stops the timer, packs UploadData and starts TransactionsSent.
	 */
	public void sentTrans() {
		if (this.customerNameEdt.getText().toString().length() == 0) {
			CustomDialog.DialogWithBtn(Language.language.get("ActionSubmitErrorString01"));
		} else if ((this.cardNo1.getText().toString().length() < 4) || (this.cardNo2.getText().toString().length() < 4)
				|| (this.cardNo3.getText().toString().length() < 4) || (this.cardNo4.getText().toString().length() < 4)) {
			// Each group must hold four characters. With the length filters capping them at four,
			// this means exactly 16 in total.
			CustomDialog.DialogWithBtn(Language.language.get("ActionSubmitErrorString02"));
		} else if (this.SecurityNoEdt.getText().toString().length() < 3) {
			CustomDialog.DialogWithBtn(Language.language.get("ActionSubmitErrorString03"));
		} else if ((this.phoneEdt.getText().toString().length() > 1) && (PaypageMainactivity.mobileCheck(this.phoneEdt))) {
			// Reached when the phone has more than one character and
			// PaypageMainactivity.mobileCheck returns true for it.
			CustomDialog.DialogWithBtn(Language.language.get("ActionSubmitErrorString04"));
		} else if (this.phoneEdt.getText().toString().length() < 10) {
			// Runs after the format check, so an empty or short phone stops here. The phone is
			// required even though the label does not say so.
			CustomDialog.DialogWithBtn(Language.language.get("ActionSubmitErrorString05"));
		} else if ((this.emailEdt.getText().toString().length() > 0) && (PaypageMainactivity.emailCheck(this.emailEdt))) {
			// Email is optional. An empty field skips the check, and a non-empty one fails when
			// emailCheck returns true.
			CustomDialog.DialogWithBtn(Language.language.get("ActionSubmitErrorString06"));
		} else {
			// Shown only after every field check has passed.
			AlertDialog.Builder builder = new AlertDialog.Builder(this.Base_Activity);
			builder.setMessage(Language.language.get("ActionSubmitAlertMessage"));

			builder.setPositiveButton(Language.language.get("ButtonYES"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Stops the owner's countdown only once the user has confirmed. Cancelling
					// this dialog leaves the timer running.
					Paypage_Layout.this.Paypage.cancelCownDownTimer();
					// The expiry text is "MM / YYYY", so the first two characters are the month
					// and the last two the year. For "07 / 20ab" this yields "07" and "ab".
					String uploadMonth = Paypage_Layout.this.EffectiveDateEdt.getText().toString().substring(0, 2);
					String uploadYear = Paypage_Layout.this.EffectiveDateEdt.getText().toString().substring(Paypage_Layout.this.EffectiveDateEdt.getText().toString().length() - 2,
							Paypage_Layout.this.EffectiveDateEdt.getText().toString().length());

					// Each confirmed submit raises the count by one. With OrderNoChk off, the
					// second confirmed send in a session carries 2.
					Paypage_Layout.this.Counts += 1;

					// Cleared first so entries do not pile up across submits. This is the same
					// object an earlier TransactionsSent received, so clearing and refilling also
					// changes that task's list.
					Paypage_Layout.this.UploadData.clear();
					Paypage_Layout.this.UploadData.add(Paypage_Layout.this.CustomerData.get(0));
					Paypage_Layout.this.UploadData.add(Paypage_Layout.this.transAmountEdt.getText().toString());
					Paypage_Layout.this.UploadData.add(Paypage_Layout.this.CustomerData.get(3));
					Paypage_Layout.this.UploadData.add(Paypage_Layout.this.CustomerData.get(4));
					Paypage_Layout.this.UploadData.add(Paypage_Layout.this.customerNameEdt.getText().toString());
					Paypage_Layout.this.UploadData.add(Paypage_Layout.this.phoneEdt.getText().toString());
					Paypage_Layout.this.UploadData.add(Paypage_Layout.this.emailEdt.getText().toString());
					// The eighth entry is the 16 card digits, the 3-character code, the month, "/"
					// and the two-digit year: 16 + 3 + 2 + 1 + 2 = 24 characters.
					Paypage_Layout.this.UploadData.add(Paypage_Layout.this.cardNo1.getText().toString() + Paypage_Layout.this.cardNo2.getText().toString()
							+ Paypage_Layout.this.cardNo3.getText().toString() + Paypage_Layout.this.cardNo4.getText().toString()
							+ Paypage_Layout.this.SecurityNoEdt.getText().toString() + uploadMonth + "/" + uploadYear);
					Paypage_Layout.this.UploadData.add(Paypage_Layout.this.CustomerData.get(9));
					Paypage_Layout.this.UploadData.add(Paypage_Layout.this.CustomerData.get(10));
					// Empty entry at index 10 that keeps the later positions fixed; the attempt
					// count follows at index 11.
					Paypage_Layout.this.UploadData.add("");
					// Entries 12 to 18 copy CustomerData 11 to 17 unchanged, giving 19 entries in
					// total.
					Paypage_Layout.this.UploadData.add(Integer.toString(Paypage_Layout.this.Counts));
					Paypage_Layout.this.UploadData.add(Paypage_Layout.this.CustomerData.get(11));
					Paypage_Layout.this.UploadData.add(Paypage_Layout.this.CustomerData.get(12));
					Paypage_Layout.this.UploadData.add(Paypage_Layout.this.CustomerData.get(13));
					Paypage_Layout.this.UploadData.add(Paypage_Layout.this.CustomerData.get(14));
					Paypage_Layout.this.UploadData.add(Paypage_Layout.this.CustomerData.get(15));
					Paypage_Layout.this.UploadData.add(Paypage_Layout.this.CustomerData.get(16));
					Paypage_Layout.this.UploadData.add(Paypage_Layout.this.CustomerData.get(17));

					// Receives the upload list, the transaction password and the flags, and is
					// started once per confirmed submit.
					TransactionsSent transactionsSent = new TransactionsSent(Paypage_Layout.this.Base_Activity, Paypage_Layout.this.Paypage, Paypage_Layout.this.UploadData,
							Paypage_Layout.this.TransPwd, Paypage_Layout.this.isProduction, Paypage_Layout.this.needSign, Paypage_Layout.this.language.langSelect);

					transactionsSent.execute(new Integer[0]);
				}
			});
			builder.setNegativeButton(Language.language.get("ButtonCancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setCancelable(false);
			this.about_dialog = builder.create();
			this.about_dialog.show();
		}
	}

	/**
	 * Attached to card groups 1 to 4 on both layouts. It always returns false, so the delete key
	 * still reaches the field and deletes normally.
	 */
	private View.OnKeyListener keyClick = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// In an empty group, focus moves back one group with the
			// caret at the end of its text. Group 1 has no case because there is nothing before
			// it.
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				// The key action is not checked, so both key down and key up arrive here. Deleting
				// the last digit of group 2 empties it on key down, and the key up then finds it
				// empty and moves focus to group 1.
				switch (v.getId()) {
				case 2:
					if (Paypage_Layout.this.cardNo2.getText().toString().length() < 1) {
						Paypage_Layout.this.cardNo2.clearFocus();
						Paypage_Layout.this.cardNo1.requestFocus();
						Paypage_Layout.this.cardNo1.setSelection(Paypage_Layout.this.cardNo1.getText().toString().length());
					}
					break;
				case 3:
					if (Paypage_Layout.this.cardNo3.getText().toString().length() < 1) {
						Paypage_Layout.this.cardNo3.clearFocus();
						Paypage_Layout.this.cardNo2.requestFocus();
						Paypage_Layout.this.cardNo2.setSelection(Paypage_Layout.this.cardNo2.getText().toString().length());
					}
					break;
				case 4:
					if (Paypage_Layout.this.cardNo4.getText().toString().length() < 1) {
						Paypage_Layout.this.cardNo4.clearFocus();
						Paypage_Layout.this.cardNo3.requestFocus();
						Paypage_Layout.this.cardNo3.setSelection(Paypage_Layout.this.cardNo3.getText().toString().length());
					}
					break;
				}
			}
			// Returning false lets the field handle every key itself.
			return false;
		}
	};

	/**
	 * Press feedback. ACTION_DOWN sets the text to 0xFFF0F0F0 and ACTION_UP restores the
	 * button color. Any touch also hides the keyboard.
	 */
	private View.OnTouchListener clearTouch = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Runs on each touch event, including the down press, so the keyboard hides before the
			// click listener runs.
			Paypage_Layout.this.closeKeyboard(v);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Paypage_Layout.this.TB_clearBtn.setTextColor(-986896);
				break;
			case MotionEvent.ACTION_UP:
				Paypage_Layout.this.TB_clearBtn.setTextColor(Paypage_Layout.this.TB_ButtonColor);
			}

			// Returning false lets the button's own press and click handling continue after the
			// recolour.
			return false;
		}
	};

	/**
	 * Same press feedback as clearTouch for the Cancel button, restoring TB_ButtonColor on
	 * release.
	 */
	private View.OnTouchListener cancelTouch = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			Paypage_Layout.this.closeKeyboard(v);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Paypage_Layout.this.TB_cancelBtn.setTextColor(-986896);
				break;
			case MotionEvent.ACTION_UP:
				Paypage_Layout.this.TB_cancelBtn.setTextColor(Paypage_Layout.this.TB_ButtonColor);
			}

			return false;
		}
	};

	/**
	 * Same press feedback for the pay button, restoring BtnColor rather than the title-bar button
	 * colour on release.
	 */
	private View.OnTouchListener payTouch = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			Paypage_Layout.this.closeKeyboard(v);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Paypage_Layout.this.payBtn.setTextColor(-986896);
				break;
			case MotionEvent.ACTION_UP:
				Paypage_Layout.this.payBtn.setTextColor(Paypage_Layout.this.BtnColor);
			}

			return false;
		}
	};
	/**
	 * Set by setEdtText when a value came prefilled, and read by the clear dialog to keep those
	 * fields.
	 */
	private boolean haveName;
	private boolean havePhone;
	private boolean haveEmail;
	private boolean haveAmount;

	/**
	 * For each non-empty value among name (entry 5), phone (6), email (7) and amount (2), writes
	 * it into the field, colours it with TitleColor and makes the field unclickable, unfocusable
	 * and disabled. An empty string leaves the field editable with its flag false. A null entry
	 * throws NullPointerException on length().
	 */
	private void setEdtText() {
		this.haveName = false;
		this.havePhone = false;
		this.haveEmail = false;
		this.haveAmount = false;
		// The flags are reset first, so they describe only the current CustomerData.
		if (this.CustomerData.get(5).length() > 0) {
			this.customerNameEdt.setText(this.CustomerData.get(5));
			this.customerNameEdt.setTextColor(this.TitleColor);
			this.customerNameEdt.setClickable(false);
			this.customerNameEdt.setFocusable(false);
			this.customerNameEdt.setEnabled(false);
			// With the name fixed, input starts at the first card group.
			this.cardNo1.requestFocus();
			this.haveName = true;
		}

		if (this.CustomerData.get(6).length() > 0) {
			this.phoneEdt.setText(this.CustomerData.get(6));
			this.phoneEdt.setTextColor(this.TitleColor);
			this.phoneEdt.setClickable(false);
			this.phoneEdt.setFocusable(false);
			this.phoneEdt.setEnabled(false);
			this.havePhone = true;
		}

		if (this.CustomerData.get(7).length() > 0) {
			this.emailEdt.setText(this.CustomerData.get(7));
			this.emailEdt.setTextColor(this.TitleColor);
			this.emailEdt.setClickable(false);
			this.emailEdt.setFocusable(false);
			this.emailEdt.setEnabled(false);
			this.haveEmail = true;
		}

		// The amount field is never editable, so an empty entry 2 leaves the amount blank for the
		// whole session.
		if (this.CustomerData.get(2).length() > 0) {
			this.transAmountEdt.setText(this.CustomerData.get(2));
			this.transAmountEdt.setTextColor(this.TitleColor);
			this.transAmountEdt.setClickable(false);
			this.transAmountEdt.setFocusable(false);
			this.transAmountEdt.setEnabled(false);
			this.haveAmount = true;
		}
	}

	/**
	 * Reverses PaypageINVISIBLE. The builders add the page as GONE and the constructor calls this
	 * after wiring.
	 */
	public void PaypageVISIBLE() {
		this.SwipeMainLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the page without removing it, so PaypageVISIBLE can show it again with its contents
	 * intact.
	 */
	public void PaypageINVISIBLE() {
		// GONE also frees the page's space in its parent.
		this.SwipeMainLayout.setVisibility(View.GONE);
	}

	/**
	 * Stores the new screen size and recentres the page when Screen is 0 or 1. Any other value
	 * only stores the size. The page size stays as computed at build time.
	 */
	public void Resize(int Screen, int widht, int height) {
		this.Base_Width = widht;
		this.Base_Height = height;

		// Both branches run the same centring formula; only the new width and height passed in
		// change the result.
		if (Screen == 0)
			Screen_LANDSCAPE();
		else if (Screen == 1)
			Screen_PORTRAIT();
	}

	/**
	 * Decodes the base64 text with the project's Base64 helper, shows the result as the logo, then
	 * sets the store name. Both steps share one try, so an exception from the decode also skips
	 * the name.
	 */
	public void catchLogo(String imgdata, String companyname) {
		try {
			// An undecodable image gives a null bitmap rather than an exception, which leaves the
			// logo blank while the name is still set.
			this.logoImage.setImageBitmap(Bytes2Bimap(Base64.decode(imgdata)));
			this.storeName.setText(companyname);
		} catch (Exception e) {
			Log.i("com.priberio.apppayment", e.getMessage());
		}
	}

	/**
	 * Returns null for an empty array. Otherwise it returns BitmapFactory.decodeByteArray's
	 * result, which is also null for bytes that are not an image. A null array throws on length.
	 */
	public static Bitmap Bytes2Bimap(byte[] b) {
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		}
		return null;
	}

	/**
	 * Centres the page: each margin is half the screen minus half the page, as in viewsCreate_Pad.
	 */
	private void Screen_LANDSCAPE() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.MainLayoutWidth, this.MainLayoutHeight);
		params.leftMargin = (this.Base_Width / 2 - this.MainLayoutWidth / 2);
		params.topMargin = (this.Base_Height / 2 - this.MainLayoutHeight / 2);
		this.SwipeMainLayout.setLayoutParams(params);
	}

	/**
	 * Same centring as Screen_LANDSCAPE. The two differ only in which screen size Resize stored
	 * before calling.
	 */
	private void Screen_PORTRAIT() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.MainLayoutWidth, this.MainLayoutHeight);
		params.leftMargin = (this.Base_Width / 2 - this.MainLayoutWidth / 2);
		params.topMargin = (this.Base_Height / 2 - this.MainLayoutHeight / 2);
		this.SwipeMainLayout.setLayoutParams(params);
	}

	/**
	 * Chains focus through the card fields. Four characters in a group moves focus to the next
	 * group. Four in the last group clicks the expiry field. Three in the code field hides the
	 * keyboard. onTextChanged also fires on setText, so setCardData filling the groups runs this
	 * chain and opens the expiry picker.
	 */
	private void edtController() {
		this.cardNo1.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (Paypage_Layout.this.cardNo1.getText().toString().length() > 3) {
					Paypage_Layout.this.cardNo1.clearFocus();
					Paypage_Layout.this.cardNo2.requestFocus();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		this.cardNo1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == KeyEvent.KEYCODE_ENTER) {
					Paypage_Layout.this.cardNo1.clearFocus();
					Paypage_Layout.this.cardNo2.requestFocus();
				}
				// Returning false leaves the editor's own action handling in place.
				return false;
			}
		});
		this.cardNo2.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (Paypage_Layout.this.cardNo2.getText().toString().length() > 3) {
					Paypage_Layout.this.cardNo2.clearFocus();
					Paypage_Layout.this.cardNo3.requestFocus();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		this.cardNo2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == KeyEvent.KEYCODE_ENTER) {
					Paypage_Layout.this.cardNo2.clearFocus();
					Paypage_Layout.this.cardNo3.requestFocus();
				}
				return false;
			}
		});
		this.cardNo3.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (Paypage_Layout.this.cardNo3.getText().toString().length() > 3) {
					Paypage_Layout.this.cardNo3.clearFocus();
					Paypage_Layout.this.cardNo4.requestFocus();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		this.cardNo3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == KeyEvent.KEYCODE_ENTER) {
					Paypage_Layout.this.cardNo3.clearFocus();
					Paypage_Layout.this.cardNo4.requestFocus();
				}
				return false;
			}
		});
		this.cardNo4.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (Paypage_Layout.this.cardNo4.getText().toString().length() > 3) {
					Paypage_Layout.this.cardNo4.clearFocus();
					// performClick runs the expiry field's click listener, so the date dialog
					// opens without a tap and the keyboard is hidden first.
					Paypage_Layout.this.EffectiveDateEdt.performClick();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		this.SecurityNoEdt.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Three characters is the cap set by the length filter, so the keyboard hides as
				// soon as the code is complete.
				if (Paypage_Layout.this.SecurityNoEdt.getText().toString().length() > 2) {
					Paypage_Layout.this.closeKeyboard(Paypage_Layout.this.SecurityNoEdt);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Flags 0 hide the keyboard unconditionally.
	 */
	private void closeKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The hide is skipped when the input method reports no active view. The window token comes
		// from the given view, so that view must be attached.
		if (imm.isActive())
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	}

	/**
	 * toggleSoftInput shows the keyboard if it is hidden and hides it
	 * if it is shown.
	 */
	private void openKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Asks for a month and a two-digit year in a non-cancelable dialog and writes "MM / 20YY" into
	 * the expiry field. Each rejection shows a toast and opens a fresh dialog, so the loop
	 * continues until a valid pair is entered or Cancel is pressed.
	 */
	private void showDateDialog() {
		// Used on confirm to require digits only in both fields.
		final Pattern pattern = Pattern.compile("[0-9]+");

		LinearLayout linearLayout = new LinearLayout(this.Base_Activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		final EditText edit_month = new EditText(this.Base_Activity);
		edit_month.setHint(Language.language.get("MonthLabel"));
		edit_month.setSingleLine();
		// Long press is off, so the text-selection menu does not open.
		edit_month.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Both fields take at most two characters: the month 1 to 12, with or without a leading
		// zero, and the last two digits of the year.
		edit_month.setLongClickable(false);
		edit_month.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });

		final EditText edit_year = new EditText(this.Base_Activity);
		edit_year.setHint(Language.language.get("YearLabel"));
		edit_year.setSingleLine();
		edit_year.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit_year.setLongClickable(false);
		edit_year.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });

		edit_month.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// After two month digits, focus moves to the year field.
				if (edit_month.getText().toString().length() > 1) {
					edit_year.requestFocus();
				}
			}

			public void afterTextChanged(Editable s) {
			}
		});
		edit_year.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// After two year digits the keyboard hides, since both inputs are complete.
				if (edit_year.getText().toString().length() > 1) {
					Paypage_Layout.this.closeKeyboard(edit_year);
				}
			}

			public void afterTextChanged(Editable s) {
			}
		});
		linearLayout.addView(edit_month);
		linearLayout.addView(edit_year);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.Base_Activity);
		alertDialog.setTitle(Language.language.get("ExpirationDateTitleLabel"));
		alertDialog.setView(linearLayout);
		alertDialog.setNegativeButton(Language.language.get("ButtonCancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only hides the keyboard and leaves the expiry text unchanged.
				Paypage_Layout.this.closeKeyboard(edit_year);
			}
		});
		alertDialog.setPositiveButton(Language.language.get("ButtonYES"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// An empty month or year is rejected before the digit check.
				if ((edit_month.getText().toString().length() == 0) || (edit_year.getText().toString().length() == 0)) {
					Toast.makeText(Paypage_Layout.this.Base_Activity, Language.language.get("ActionSubmitErrorAlertTitle"), Toast.LENGTH_SHORT).show();
					Paypage_Layout.this.showDateDialog();
				} else if ((pattern.matcher(edit_month.getText().toString()).matches()) && (pattern.matcher(edit_year.getText().toString()).matches())) {
					// Month rules: "0" alone is rejected, as are a first digit above 1 ("2x" to
					// "9x"), "00", and "13" to "19". That leaves 1 to 9, 01 to 09 and 10 to 12.
					if ((edit_month.getText().toString().length() == 1) && (Integer.parseInt(edit_month.getText().toString()) == 0)) {
						Toast.makeText(Paypage_Layout.this.Base_Activity, Language.language.get("ActionSubmitErrorAlertTitle"), Toast.LENGTH_SHORT).show();
						Paypage_Layout.this.showDateDialog();
					} else if ((edit_month.getText().toString().length() == 2) && (Integer.parseInt(edit_month.getText().toString().substring(0, 1)) > 1)) {
						Toast.makeText(Paypage_Layout.this.Base_Activity, Language.language.get("ActionSubmitErrorAlertTitle"), Toast.LENGTH_SHORT).show();
						Paypage_Layout.this.showDateDialog();
					} else if ((edit_month.getText().toString().length() == 2) && (Integer.parseInt(edit_month.getText().toString().substring(0, 1)) == 0)
							&& (Integer.parseInt(edit_month.getText().toString().substring(1, 2)) == 0)) {
						Toast.makeText(Paypage_Layout.this.Base_Activity, Language.language.get("ActionSubmitErrorAlertTitle"), Toast.LENGTH_SHORT).show();
						Paypage_Layout.this.showDateDialog();
					} else if ((edit_month.getText().toString().length() == 2) && (Integer.parseInt(edit_month.getText().toString().substring(0, 1)) == 1)
							&& (Integer.parseInt(edit_month.getText().toString().substring(1, 2)) > 2)) {
						Toast.makeText(Paypage_Layout.this.Base_Activity, Language.language.get("ActionSubmitErrorAlertTitle"), Toast.LENGTH_SHORT).show();
						Paypage_Layout.this.showDateDialog();
					} else if (edit_year.getText().toString().length() < 2) {
						Toast.makeText(Paypage_Layout.this.Base_Activity, Language.language.get("ActionSubmitErrorAlertTitle"), Toast.LENGTH_SHORT).show();
						Paypage_Layout.this.showDateDialog();
					} else {
						String month = edit_month.getText().toString();
						String year = edit_year.getText().toString();
						// A single-digit month gets a leading zero: month "7" with year "xy" gives
						// "07 / 20xy".
						if (month.length() == 1) {
							month = "0" + month;
						}
						Paypage_Layout.this.EffectiveDateEdt.setText(month + " / 20" + year);
						Paypage_Layout.this.closeKeyboard(edit_year);
					}
				} else {
					Toast.makeText(Paypage_Layout.this.Base_Activity, Language.language.get("ActionSubmitErrorAlertTitle"), Toast.LENGTH_SHORT).show();
					Paypage_Layout.this.showDateDialog();
				}
			}
		});
		// Not cancelable, so the dialog closes only through its buttons, and a rejection always
		// reopens it.
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * Phone wheel popup for the expiry. A month wheel and a year wheel sit in the inflated popup
	 * layout. Done writes the chosen month and year into the expiry field. Both Done and Cancel
	 * then focus the security code, toggle the keyboard and dismiss the popup.
	 */
	private void showPopForEffDate_Phone() {
		LayoutInflater mLayoutInflater = (LayoutInflater) this.Base_Activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View trans_popunwindwow = mLayoutInflater.inflate(2130903043, null);

		final PopupWindow time_PopupWindow = new PopupWindow(trans_popunwindwow, this.MainLayoutWidth, this.MainLayoutHeight + 50, true);
		time_PopupWindow.setAnimationStyle(2131230722);
		time_PopupWindow.showAsDropDown(trans_popunwindwow, 0, 0);

		RelativeLayout PopupWindow_bg = (RelativeLayout) trans_popunwindwow.findViewById(2131361802);

		final WheelView year = new WheelView(this.Base_Activity);
		final WheelView month = new WheelView(this.Base_Activity);

		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				Paypage_Layout.this.EffMonthAndYear(year, month);
				if (wheel == year) {
					Paypage_Layout.this.pop_save_year = newValue;
				}
				if (wheel == month) {
					Paypage_Layout.this.pop_save_month = newValue;
				}
			}
		};
		OnWheelClickedListener click = new OnWheelClickedListener() {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				if (wheel == year) {
					Paypage_Layout.this.pop_save_year = itemIndex;
				}
				if (wheel == month) {
					Paypage_Layout.this.pop_save_month = itemIndex;
				}
				wheel.setCurrentItem(itemIndex, true);
			}
		};
		this.curMonth = this.pop_calendar.get(Calendar.MONTH);
		month.setViewAdapter(new DateArrayAdapter(this.Base_Activity, this.months, 0, this.pictureOper.Restore_textsize(20)));
		month.setCurrentItem(this.curMonth);
		month.addChangingListener(listener);
		month.addClickingListener(click);
		PopupWindow_bg.addView(month);

		this.curYear = this.pop_calendar.get(Calendar.YEAR);

		year.setViewAdapter(new DateNumericAdapter(this.Base_Activity, this.curYear, this.curYear + 20, 0, this.pictureOper.Restore_textsize(20)));
		year.setCurrentItem(this.curYear);
		year.addChangingListener(listener);
		year.addClickingListener(click);

		PopupWindow_bg.addView(year);

		// Selections reset each time the popup opens: year offset 0 and the current month. Done
		// without moving a wheel therefore writes the current month and year.
		this.pop_save_year = 0;
		this.pop_save_month = this.curMonth;

		ImageView done_image = new ImageView(this.Base_Activity);
		done_image.setImageResource(Paypage.wheelBtnImg);
		done_image.setMaxHeight(1000);
		done_image.setMaxWidth(1000);
		done_image.setScaleType(ImageView.ScaleType.FIT_XY);
		PopupWindow_bg.addView(done_image);
		done_image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The year is the captured year plus the wheel offset, and the month is the
				// 0-based index plus one. Offset 3 and index 8 give "09 / " followed by the
				// captured year plus 3.
				String tempyear = Integer.toString(Paypage_Layout.this.pop_calendar.get(Calendar.YEAR) + Paypage_Layout.this.pop_save_year);
				String tempmonth = Integer.toString(Paypage_Layout.this.pop_save_month + 1);
				String date = "";
				if (tempmonth.length() < 2) {
					date = "0" + tempmonth + " / " + tempyear;
				} else {
					date = tempmonth + " / " + tempyear;
				}

				Paypage_Layout.this.EffectiveDateEdt.setText(date);
				Paypage_Layout.this.SecurityNoEdt.requestFocus();
				Paypage_Layout.this.openKeyboard(Paypage_Layout.this.SecurityNoEdt);
				time_PopupWindow.dismiss();
			}
		});
		ImageView cancel_image = new ImageView(this.Base_Activity);
		cancel_image.setImageResource(Paypage.wheelBtnImg);
		cancel_image.setMaxHeight(1000);
		cancel_image.setMaxWidth(1000);
		cancel_image.setScaleType(ImageView.ScaleType.FIT_XY);
		PopupWindow_bg.addView(cancel_image);
		cancel_image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Paypage_Layout.this.SecurityNoEdt.requestFocus();
				Paypage_Layout.this.openKeyboard(Paypage_Layout.this.SecurityNoEdt);
				time_PopupWindow.dismiss();
			}
		});
		TextView done_tv = new TextView(this.Base_Activity);
		done_tv.setGravity(Gravity.CENTER);
		done_tv.setTextColor(Color.WHITE);
		PopupWindow_bg.addView(done_tv);

		TextView cancel_tv = new TextView(this.Base_Activity);
		cancel_tv.setGravity(Gravity.CENTER);
		cancel_tv.setTextColor(Color.WHITE);
		PopupWindow_bg.addView(cancel_tv);

		TextView title_tv = new TextView(this.Base_Activity);
		title_tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		title_tv.setTextColor(Color.WHITE);
		PopupWindow_bg.addView(title_tv);

		this.pictureOper.Restore_wheelview(280, 300, 175, 150, year);
		this.pictureOper.Restore_wheelview(145, 300, 25, 150, month);

		this.pictureOper.RestoreImage(430, 70, 25, 490, 0, 0, 0, done_image);
		this.pictureOper.RestoreText(20, 480, 70, 0, 490, 0, 0, 0, Language.language.get("ButtonDone"), done_tv);
		done_tv.setTextSize(this.pictureOper.Restore_textsize(20));

		this.pictureOper.RestoreImage(430, 70, 25, 570, 0, 0, 0, cancel_image);
		this.pictureOper.RestoreText(20, 480, 70, 0, 570, 0, 0, 0, Language.language.get("ButtonCancel"), cancel_tv);
		cancel_tv.setTextSize(this.pictureOper.Restore_textsize(20));

		this.pictureOper.RestoreText(20, 480, 70, 25, 80, 0, 0, 0, Language.language.get("ExpirationDateTitleLabel"), title_tv);
		title_tv.setTextSize(this.pictureOper.Restore_textsize(20));
	}

	private void EffMonthAndYear(WheelView year, WheelView month) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + year.getCurrentItem());

		calendar.set(Calendar.MONTH, month.getCurrentItem());
	}

	/**
	 * Tablet form of the wheel popup. The popup spans the whole screen, and its content block is
	 * centred with the same margin formula as the page.
	 */
	private void showPopForEffDate_Pad() {
		LayoutInflater mLayoutInflater = (LayoutInflater) this.Base_Activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View trans_popunwindwow = mLayoutInflater.inflate(2130903043, null);

		final PopupWindow time_PopupWindow = new PopupWindow(trans_popunwindwow, this.Base_Width, this.Base_Height + 50, true);
		time_PopupWindow.setAnimationStyle(2131230722);
		time_PopupWindow.showAsDropDown(trans_popunwindwow, 0, 0);

		RelativeLayout PopupWindow_bg = (RelativeLayout) trans_popunwindwow.findViewById(2131361802);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.MainLayoutWidth, this.MainLayoutHeight);
		params.leftMargin = (this.Base_Width / 2 - this.MainLayoutWidth / 2);
		params.topMargin = (this.Base_Height / 2 - this.MainLayoutHeight / 2);
		PopupWindow_bg.setLayoutParams(params);

		final WheelView year = new WheelView(this.Base_Activity);
		final WheelView month = new WheelView(this.Base_Activity);

		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				Paypage_Layout.this.EffMonthAndYear(year, month);
				if (wheel == year) {
					Paypage_Layout.this.pop_save_year = newValue;
				}
				if (wheel == month) {
					Paypage_Layout.this.pop_save_month = newValue;
				}
			}
		};
		OnWheelClickedListener click = new OnWheelClickedListener() {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				if (wheel == year) {
					Paypage_Layout.this.pop_save_year = itemIndex;
				}
				if (wheel == month) {
					Paypage_Layout.this.pop_save_month = itemIndex;
				}
				wheel.setCurrentItem(itemIndex, true);
			}
		};
		this.curMonth = this.pop_calendar.get(Calendar.MONTH);
		month.setViewAdapter(new DateArrayAdapter(this.Base_Activity, this.months, 0, this.pictureOper.Restore_textsize(20)));
		month.setCurrentItem(this.curMonth);
		month.addChangingListener(listener);
		month.addClickingListener(click);
		PopupWindow_bg.addView(month);

		this.curYear = this.pop_calendar.get(Calendar.YEAR);

		year.setViewAdapter(new DateNumericAdapter(this.Base_Activity, this.curYear, this.curYear + 20, 0, this.pictureOper.Restore_textsize(20)));
		year.setCurrentItem(this.curYear);
		year.addChangingListener(listener);
		year.addClickingListener(click);

		PopupWindow_bg.addView(year);

		this.pop_save_year = 0;
		this.pop_save_month = this.curMonth;

		ImageView done_image = new ImageView(this.Base_Activity);
		done_image.setImageDrawable(this.Base_Activity.getResources().getDrawable(2130837513));
		done_image.setMaxHeight(1000);
		done_image.setMaxWidth(1000);
		done_image.setScaleType(ImageView.ScaleType.FIT_XY);
		PopupWindow_bg.addView(done_image);
		done_image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same month and year assembly as the phone popup, from pop_save_year and
				// pop_save_month.
				String tempyear = Integer.toString(Paypage_Layout.this.pop_calendar.get(Calendar.YEAR) + Paypage_Layout.this.pop_save_year);
				String tempmonth = Integer.toString(Paypage_Layout.this.pop_save_month + 1);
				String date = "";
				if (tempmonth.length() < 2) {
					date = "0" + tempmonth + " / " + tempyear;
				} else {
					date = tempmonth + " / " + tempyear;
				}

				Paypage_Layout.this.EffectiveDateEdt.setText(date);
				Paypage_Layout.this.SecurityNoEdt.requestFocus();
				Paypage_Layout.this.openKeyboard(Paypage_Layout.this.SecurityNoEdt);
				time_PopupWindow.dismiss();
			}
		});
		ImageView cancel_image = new ImageView(this.Base_Activity);
		cancel_image.setImageDrawable(this.Base_Activity.getResources().getDrawable(2130837513));
		cancel_image.setMaxHeight(1000);
		cancel_image.setMaxWidth(1000);
		cancel_image.setScaleType(ImageView.ScaleType.FIT_XY);
		PopupWindow_bg.addView(cancel_image);
		cancel_image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Paypage_Layout.this.SecurityNoEdt.requestFocus();
				Paypage_Layout.this.openKeyboard(Paypage_Layout.this.SecurityNoEdt);
				time_PopupWindow.dismiss();
			}
		});
		TextView done_tv = new TextView(this.Base_Activity);
		done_tv.setGravity(Gravity.CENTER);
		done_tv.setTextColor(Color.WHITE);
		PopupWindow_bg.addView(done_tv);

		TextView cancel_tv = new TextView(this.Base_Activity);
		cancel_tv.setGravity(Gravity.CENTER);
		cancel_tv.setTextColor(Color.WHITE);
		PopupWindow_bg.addView(cancel_tv);

		TextView title_tv = new TextView(this.Base_Activity);
		title_tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		title_tv.setTextColor(Color.WHITE);
		PopupWindow_bg.addView(title_tv);

		this.pictureOper.Restore_wheelview(228, 280, 122, 45, year);
		this.pictureOper.Restore_wheelview(120, 280, 0, 45, month);

		this.pictureOper.RestoreImage(350, 30, 0, 330, 0, 0, 0, done_image);
		this.pictureOper.RestoreText(20, 350, 30, 0, 330, 0, 0, 0, Language.language.get("ButtonDone"), done_tv);
		done_tv.setTextSize(this.pictureOper.Restore_textsize(20));

		this.pictureOper.RestoreImage(350, 30, 0, 365, 0, 0, 0, cancel_image);
		this.pictureOper.RestoreText(20, 350, 30, 0, 365, 0, 0, 0, Language.language.get("ButtonCancel"), cancel_tv);
		cancel_tv.setTextSize(this.pictureOper.Restore_textsize(20));

		this.pictureOper.RestoreText(20, 350, 30, 0, 10, 0, 0, 0, Language.language.get("ExpirationDateTitleLabel"), title_tv);
		title_tv.setTextSize(this.pictureOper.Restore_textsize(20));
	}

	/**
	 * Opens the platform date picker with its day column hidden, starting at yearE, monthE and
	 * dayE. date is rebuilt from those values first, so Done without scrolling writes the starting
	 * month. Scrolling updates yearE, monthE, dayE and date through YMPickerDialog.onDateChanged,
	 * and Done copies date into the field.
	 */
	private void showDatePickerDialog() {
		// monthE is 0-based: monthE 8 becomes "09 / " followed by yearE.
		if (this.monthE + 1 < 10)
			this.date = ("0" + (this.monthE + 1) + " / " + this.yearE);
		else {
			this.date = (this.monthE + 1 + " / " + this.yearE);
		}

		// The date-set callback is left empty. The Done button set below writes the field instead.
		YMPickerDialog ymPickerDialog = new YMPickerDialog(this.Base_Activity, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			}
		}, this.yearE, this.monthE, this.dayE) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);

				// Hide the day spinner so only month and year can be picked
				int day = getContext().getResources().getIdentifier("android:id/day", null, null);

				// getIdentifier returns 0 when no such id exists. On such devices the day column
				// stays visible, but the day never reaches the field.
				if (day != 0) {
					View dayPicker = findViewById(day);
					if (dayPicker != null) {
						dayPicker.setVisibility(View.GONE);
					}
				}
			}
		};
		ymPickerDialog.setTitle(Language.language.get("ExpirationDateTitleLabel"));
		ymPickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, Language.language.get("ButtonDone"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Done writes date, which holds the last month and year seen by onDateChanged or
				// the start values.
				Paypage_Layout.this.EffectiveDateEdt.setText(Paypage_Layout.this.date);
				Paypage_Layout.this.EffectiveDateEdt.clearFocus();
				Paypage_Layout.this.SecurityNoEdt.requestFocus();
			}
		});
		ymPickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Language.language.get("ButtonCancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel keeps the field's text, but yearE, monthE and dayE still hold any
				// scrolled values, so the next opening starts from them.
				dialog.cancel();
				Paypage_Layout.this.EffectiveDateEdt.clearFocus();
				Paypage_Layout.this.SecurityNoEdt.requestFocus();
			}
		});
		ymPickerDialog.show();
	}

	/**
	 * Date picker dialog that mirrors each date change into the outer yearE, monthE, dayE and
	 * date, so the outer Done button can read the choice.
	 */
	class YMPickerDialog extends DatePickerDialog {
		public YMPickerDialog(Context context, DatePickerDialog.OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}

		@Override
		public void onDateChanged(DatePicker view, int year, int month, int day) {
			super.onDateChanged(view, year, month, day);

			Paypage_Layout.this.yearE = year;
			Paypage_Layout.this.monthE = month;
			Paypage_Layout.this.dayE = day;
			// month arrives 0-based. The pre-increment turns 5 into 6 before formatting, giving
			// "06 / " plus the year, while monthE keeps the 0-based 5.
			if (++month < 10)
				Paypage_Layout.this.date = ("0" + month + " / " + year);
			else {
				Paypage_Layout.this.date = (month + " / " + year);
			}

			// DatePickerDialog rewrites its title with the date on each change; this puts the
			// fixed expiry label back.
			setTitle(Language.language.get("ExpirationDateTitleLabel"));
		}
	}

	/**
	 * Package-private expiry text in "MM / YYYY" form. It is null until a picker opens, and after
	 * the clear dialog or releaseSrc.
	 */
	String date;
	/**
	 * Initialised in declaration order. pop_calendar is declared earlier in the class, so it is
	 * already set when these three run, and moving them above it would throw NullPointerException.
	 */
	private int yearE = this.pop_calendar.get(Calendar.YEAR);
	private int monthE = this.pop_calendar.get(Calendar.MONTH);
	private int dayE = this.pop_calendar.get(Calendar.DAY_OF_MONTH);
}
