/*
 * Runs a payment flow started by an Intent whose extras carry layout resources, colours, merchant
 * and order data and a PayType. For "credit" and "MIT_AppPayment" it builds a pay page and a
 * success page and may start a countdown; for "credit" it also drives a card reader whose
 * callbacks pass decoded card data to the pay page. switchPage moves between the two pages, and
 * pageFlag records which one is showing. For "paycode", "barcode" and "atm_account" no pages are
 * built and the order goes straight to TransactionsSent. Results arrive through catchResult and
 * leave through the result Intent with code 10, either from returnResultToMainActivity or from the
 * timeout dialog.
 */
package com.priberio.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bbpos.cswiper.CSwiperController;
import com.priberio.internet.TransactionsSent;
import com.priberio.other.CustomDialog;
import com.priberio.other.Picture_operations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class PaypageMainactivity extends Activity
{
	private RelativeLayout MainLayout;
	private int MainLayoutAddress;//裝有Paypage的XML位址
		
	private int ScreenWidth,ScreenHeight;//螢幕尺寸
	private int StatusBarHeight;//狀態列高度
	
	private Picture_operations imgRoll;
	private Language language; 
	/**
	 * Positional list that later code reads by index: 0 MerchantID, 1 TransPwd, 2 Price, 3
	 * OrderInfo, 4 OrderNo, 5 CustomerName, 6 Mobile, 7 Email, 8 isProduction, 9 Note1, 10 Note2,
	 * 11 PayType, then six PayType-dependent entries at 12 to 17.
	 */
	private ArrayList<String> CustomerData = new ArrayList<String>();
	private ArrayList<String> CardData = new ArrayList<String>();
	/**
	 * Built only on the non-card path. It is a reordered copy of CustomerData that leaves out the
	 * password and the production flag.
	 */
	private ArrayList<String> UploadData = new ArrayList<String>();
	
	/**
	 * Both the timeout dialog and returnResultToMainActivity fill this single Intent and Bundle
	 * pair before setResult, using the same twenty keys.
	 */
	private Intent resultIntent = new Intent();
	private Bundle resultBundle = new Bundle();
	
	private int Paypage, Direction, Language_Setting, PaypageColor, TB_Color, TB_TextColor, TB_ButtonColor, Img_textColor, BorderColor, TitleColor, ContentBgColor,
	ContentDescColor, ContentTvColor, BtnBgColor, BtnColor, VisaImg;
	public int wheelBtnImg;
	/**
	 * These are static, so they hold the values from whichever instance last ran getBundle.
	 */
	public static int wheelBgImg;
	public static int wheelValImg;
	private int writePadBgColor, writePadAlpha, writePadTitleColor, writePadBtnColor;
	private int MITReceiveAnim, MITSuccessMedia;
	private String Note1, Note2;
	private String PayType, CustomerName, Mobile, Email, ProductName, ProductPrice, ProductQuantity, UserNo, DueDate, BillDate; //for CheckOut
	private String MerchantID, TransPwd, Price, OrderInfo, OrderNo;
	private String isProduction; //true:正式機，false:測試機
	private boolean isPhone, needSign, orderNoChk, needWheel;
	private int CountdownTime;
	
	private boolean isPDshowing = false;
	private ProgressDialog processDialog;
	
	private static final String INTENT_ACTION_CALL_STATE = "com.bbpos.cswiper.CALL_STATE";
	/**
	 * Static so that the static getKsn can reach it. It is created only on the "credit" path of
	 * onCreate.
	 */
	private static CSwiperController cswiperController = null;
	private CSwiperController.CSwiperStateChangedListener stateChangedListener;
	private IncomingCallServiceReceiver incomingCallServiceReceiver;
	
	/**
	 * 1 while the pay page is showing and 0 after switchPage(0) shows the success page. onKeyDown
	 * offers the quit dialog only when it is 1.
	 */
	private int pageFlag = 1;
	public static String testPribeRioUrl = "https://test.gateway.example/";
	public static String pribeRioUrl = "https://www.gateway.example/";
	
	/**
	 * Every field starts as "", so a timeout before catchResult has run returns empty strings
	 * under every key except RespCode.
	 */
	private String RespCode = "", BuySafeNo1 = "", Td = "", web = "", MN = "", ErrorMessage = "", ApproveCode = "";
	private String note1 = "", note2 = "", Last4Cardno = "", EXT = "", ChkValue = "";
    private String PayType2 = "", barcodeA = "", barcodeB = "", barcodeC = "", PayCode = "", StoreType = "", ATMBankID = "", ATMAccount = "";//for CheckOut
	
	/**
	 * Ctime is created only when CountdownTime > 0, so any code that touches it must check the
	 * same condition first.
	 */
	private CownDownTime Ctime;
	private AlertDialog.Builder TimeDialog; 
	/**
	 * Holds the information dialog first. onFinish then replaces it with the timeout dialog, so it
	 * always refers to the dialog shown most recently.
	 */
	private AlertDialog CownDowDialog;
	
	/**取得Bundle資料到成員變數裡
	 * 
	 */
	private void getBundle()
	{
		// The activity must be started with extras. A null Bundle here would fail on the first
		// getInt.
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		
		MainLayoutAddress = bundle.getInt("MainLayout");
		Paypage = bundle.getInt("Paypage");
		Direction = bundle.getInt("Direction");
		Language_Setting = bundle.getInt("Language");
		PaypageColor = bundle.getInt("PaypageColor");
		TB_Color = bundle.getInt("TB_Color");
		TB_TextColor = bundle.getInt("TB_TextColor");
		TB_ButtonColor = bundle.getInt("TB_ButtonColor");
		Img_textColor = bundle.getInt("Img_textColor");
		BorderColor = bundle.getInt("BorderColor");
		TitleColor = bundle.getInt("TitleColor");
		ContentBgColor = bundle.getInt("ContentBgColor");
		ContentDescColor = bundle.getInt("ContentDescColor");
		ContentTvColor = bundle.getInt("ContentTvColor");
		BtnBgColor = bundle.getInt("BtnBgColor");
		BtnColor = bundle.getInt("BtnColor");
		VisaImg = bundle.getInt("VisaImg");
		wheelBtnImg = bundle.getInt("wheelBtnImg");
		wheelBgImg = bundle.getInt("wheelBgImg");
		wheelValImg = bundle.getInt("wheelValImg");
		writePadBgColor = bundle.getInt("writePadBgColor");
		writePadAlpha = bundle.getInt("writePadAlpha");
		writePadTitleColor = bundle.getInt("writePadTitleColor");
		writePadBtnColor = bundle.getInt("writePadBtnColor");
		MITReceiveAnim = bundle.getInt("MITReceiveAnim");
		MITSuccessMedia = bundle.getInt("MITSuccessMedia");
		
		PayType = bundle.getString("PayType");
		MerchantID = bundle.getString("web");
		TransPwd = bundle.getString("TransPwd");
		Price = bundle.getString("MN");
		OrderInfo = bundle.getString("OrderInfo");
		OrderNo = bundle.getString("Td");
		CustomerName = bundle.getString("CustomerName");
		Mobile = bundle.getString("Mobile");
		Email = bundle.getString("Email");
		// A missing "isProduction" extra reads as false, which gives the string "false". Later
		// calls to Boolean.parseBoolean turn the string back into a boolean.
		isProduction =String.valueOf(bundle.getBoolean("isProduction"));
		Note1 = bundle.getString("Note1");
		Note2 = bundle.getString("Note2");
		isPhone = bundle.getBoolean("isPhone");
		needSign = bundle.getBoolean("needSign");
		// The extra key is read exactly as "oderNoChk". A caller that uses a different spelling
		// gets false.
		orderNoChk = bundle.getBoolean("oderNoChk");
		
		// The value is in seconds. Zero, or an absent extra, disables both the countdown and its
		// information dialog.
		CountdownTime = bundle.getInt("timeoutSec");
		
		ProductName = bundle.getString("ProductName");
		ProductPrice = bundle.getString("ProductPrice");
		ProductQuantity = bundle.getString("ProductQuantity");
		DueDate = bundle.getString("DueDate");
		UserNo = bundle.getString("UserNo");
		BillDate = bundle.getString("BillDate");
		needWheel = bundle.getBoolean("needWheel");
				
		// Clearing first keeps the index layout described at the field even if getBundle runs more
		// than once.
		CustomerData.clear();
		CustomerData.add(MerchantID);
		CustomerData.add(TransPwd);
		CustomerData.add(Price);
		CustomerData.add(OrderInfo);
		CustomerData.add(OrderNo);
		
		CustomerData.add(CustomerName);
		CustomerData.add(Mobile);
		CustomerData.add(Email);
		CustomerData.add(isProduction);
		CustomerData.add(Note1);
		CustomerData.add(Note2);
		CustomerData.add(PayType);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The title-bar feature has to be requested before setContentView is called, and
		// setContentView runs later in the card branch.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Every later step reads fields that getBundle fills, and PayType must not be null because
		// it is compared with equals.
		getBundle();	
		language = new Language(Language_Setting, CountdownTime);
		
		//Dialog
		new CustomDialog(this);
		
		if(PayType.equals("credit")||PayType.equals("MIT_AppPayment"))
		{
			setContentView(MainLayoutAddress);
			
			//設定螢幕尺寸
			DisplayMetrics dm = new DisplayMetrics();
			// The raw pixel size is used for the pay-page layouts and also, after adjustment, for
			// Picture_operations.
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			ScreenWidth = dm.widthPixels;
			ScreenHeight = dm.heightPixels;
			
			//取得狀態列高度
			Rect rect= new Rect();
			Window window = getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			StatusBarHeight = rect.top;
			
			//取得ActionBar高度
			TypedValue typedValue = new TypedValue();
			this.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
			int actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
			
			MainLayout = (RelativeLayout)findViewById(Paypage);
			// Picture_operations is always given portrait-shaped dimensions. For example, a
			// 1920x1080 landscape screen passes (1080, 1920). A 1080x1920 phone with a 72 px
			// status bar passes (1080, 1848).
			if(ScreenWidth > ScreenHeight)
				imgRoll = new Picture_operations(ScreenHeight, ScreenWidth);//寬高對調
			else
			{
				if(isPhone)
					imgRoll = new Picture_operations(ScreenWidth, ScreenHeight - StatusBarHeight);//減去狀態列高度
				else
					imgRoll = new Picture_operations(ScreenWidth-actionBarHeight, ScreenHeight+actionBarHeight);//以ActionBar高度調整
			}
			
			// Phones are always locked to portrait. Direction values other than 0, 1 or 2 leave
			// the orientation unchanged.
			if(isPhone)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
			{
				if(Direction==1) //強制為橫向
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else if(Direction==2) //強制為直向
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else if(Direction==0) //自動判斷方向
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
			
			//補齊CustomerData其餘欄位
			CustomerData.add("");
			CustomerData.add("");
			CustomerData.add("");
			CustomerData.add("");
			CustomerData.add("");
			CustomerData.add("");
	
			// With the six blanks added above, CustomerData now holds 18 entries, the same count
			// the non-card branch builds. Only "credit" starts the call-state service and the
			// reader, so onDestroy tears them down only for "credit".
			if(PayType.equals("credit"))
			{
		        startCallStateService();
		        stateChangedListener = new StateChangedListener();
		        // The reader is created with the application context and is told to report plug
		        // and unplug events. Those events drive onDevicePlugged and onDeviceUnplugged.
		        cswiperController = CSwiperController.createInstance(this.getApplicationContext(), stateChangedListener);
		        cswiperController.setDetectDeviceChange(true);
		        
		        paypage_Layout = new Paypage_Layout(this, this, MainLayout, ScreenWidth, ScreenHeight, imgRoll, language, PaypageColor, TB_Color, TB_TextColor, TB_ButtonColor, Img_textColor, BorderColor, TitleColor, ContentBgColor, ContentDescColor, ContentTvColor, BtnBgColor, BtnColor, VisaImg, CustomerData, isPhone, needSign, Boolean.parseBoolean(isProduction), orderNoChk, needWheel);
			}
			else
				mitpage_Layout = new MITpage_Layout(this, this, MainLayout, ScreenWidth, ScreenHeight, imgRoll, language, MITReceiveAnim, MITSuccessMedia, CustomerData, isPhone, needSign, Boolean.parseBoolean(isProduction), orderNoChk);
			
			// Both card PayTypes share this success page. onConfigurationChanged and releaseSrc
			// depend on it existing.
			transSuccess = new TransSuccess(this, this, MainLayout, ScreenWidth, ScreenHeight, imgRoll, language, PaypageColor, BorderColor, TitleColor, ContentBgColor, ContentDescColor, ContentTvColor, BtnBgColor, BtnColor, writePadBgColor, writePadAlpha, writePadTitleColor, writePadBtnColor, isPhone);
			
			// The timer starts before the information dialog is shown. onFinish later overwrites
			// CownDowDialog with the timeout dialog.
			if(CountdownTime > 0)
			{
				CountdownTimer();
				myAlertDialog(); //狀況說明
			}
		}
		else
		{
			//非刷卡交易，不須點選刷卡機圖示，直接送出訂單
			if(PayType.equals("paycode"))
			{
				// Paycode has no product fields, so three blanks hold indexes 12 to 14. This keeps
				// DueDate, UserNo and BillDate at 15 to 17.
				CustomerData.add("");
				CustomerData.add("");
				CustomerData.add("");
				CustomerData.add(DueDate);
				CustomerData.add(UserNo);
				CustomerData.add(BillDate);
			}
			else if(PayType.equals("barcode"))
			{
				CustomerData.add(ProductName);
				CustomerData.add(ProductPrice);
				CustomerData.add(ProductQuantity);
				CustomerData.add(DueDate);
				CustomerData.add(UserNo);
				CustomerData.add(BillDate);
			}
			else if(PayType.equals("atm_account"))
			{
				CustomerData.add(ProductName);
				CustomerData.add(ProductPrice);
				CustomerData.add(ProductQuantity);
				CustomerData.add(DueDate);
				CustomerData.add(UserNo);
				CustomerData.add(BillDate);
			}
			
			// This needs one of the three branches above to have run. Any other PayType leaves
			// only 12 entries, and get(12) would throw IndexOutOfBoundsException.
			UploadData.clear();
			UploadData.add(CustomerData.get(0)); //特約商店代號
			UploadData.add(CustomerData.get(2));
			UploadData.add(CustomerData.get(3));
			UploadData.add(CustomerData.get(4));
			UploadData.add(CustomerData.get(5));
			UploadData.add(CustomerData.get(6));
			
			UploadData.add(CustomerData.get(7));
			UploadData.add("");
			UploadData.add(CustomerData.get(9));
			UploadData.add(CustomerData.get(10));
			UploadData.add("");
			UploadData.add("1");
			
			UploadData.add(CustomerData.get(11));
			UploadData.add(CustomerData.get(12));
			UploadData.add(CustomerData.get(13));
			UploadData.add(CustomerData.get(14));
			UploadData.add(CustomerData.get(15));
			UploadData.add(CustomerData.get(16));
			
			// UploadData ends with 19 entries: six fields, Email, a blank, the two notes, a blank,
			// the fixed "1", PayType, and indexes 12 to 17 of CustomerData.
			UploadData.add(CustomerData.get(17));
			
			// The password goes to TransactionsSent separately, since UploadData leaves it out.
			TransactionsSent transactionsSent = new TransactionsSent(this, this, UploadData, TransPwd, Boolean.parseBoolean(isProduction), needSign, language.langSelect);
			transactionsSent.execute();
		}
	}
	
	private void myAlertDialog() 
	{
        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
        
        // This is only an information dialog. Its button does nothing and closing it does not
        // affect the running timer.
        MyAlertDialog.setMessage(language.language.get("TimerAlertViewMessage"));
       
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener(){
		    public void onClick(DialogInterface dialog, int which) 
		    {
		    	
		    }
        };
        
        MyAlertDialog.setNeutralButton(language.language.get("ButtonYES"), OkClick);
        CownDowDialog = MyAlertDialog.create();
        CownDowDialog.show();
    }
	
	// 界面倒數計時 
	private void CountdownTimer()
	{
		// Seconds become milliseconds. For example, timeoutSec 30 gives 30000 ms, with a tick
		// every 1000 ms.
		Ctime = new CownDownTime(CountdownTime*1000,1000); // 30秒為30*1000; 1000ms 1秒
		Ctime.start();
	}
	
	// 倒數計時器 
	private class CownDownTime extends CountDownTimer {
	 
	  public CownDownTime(long millisInFuture, long countDownInterval) {
	   super(millisInFuture, countDownInterval);
	  }
	 
	  @Override
	  public void onTick(long millisUntilFinished) {}
	 
	@Override
	public void onFinish() 
	{
		// Runs once when the countdown ends without being cancelled by cancelCownDownTimer.
		TimeDialog = new AlertDialog.Builder(PaypageMainactivity.this); 
		
        TimeDialog.setMessage(language.language.get("TransactionTimeoutAlertMessage"));
		
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener(){
			    public void onClick(DialogInterface dialog, int which) {
			    	// CownDowDialog was reassigned just below before show, so this cancels the
			    	// timeout dialog itself.
			    	CownDowDialog.cancel();
			    	
			    	// RespCode is forced to "XT". Every other key keeps the value catchResult
			    	// stored, or "" if it never ran.
			    	RespCode = "XT";
					resultBundle.putString("RespCode", RespCode);
					resultBundle.putString("BuySafeNo", BuySafeNo1);
					resultBundle.putString("Td", Td);
					resultBundle.putString("web", web);
					resultBundle.putString("MN", MN);
					resultBundle.putString("ErrorMessage", ErrorMessage);
					resultBundle.putString("ApproveCode", ApproveCode);
					resultBundle.putString("note1", note1);
					resultBundle.putString("note2", note2);
					resultBundle.putString("Last4Cardno", Last4Cardno);
					resultBundle.putString("ChkValue", ChkValue);
					resultBundle.putString("EXT", EXT);
					resultBundle.putString("PayType", PayType2);
					resultBundle.putString("barcodeA", barcodeA);
					resultBundle.putString("barcodeB", barcodeB);
					resultBundle.putString("barcodeC", barcodeC);
					resultBundle.putString("PayCode", PayCode);
					resultBundle.putString("StoreType", StoreType);
					resultBundle.putString("ATMBankID", ATMBankID);
					resultBundle.putString("ATMAccount", ATMAccount);
					resultIntent.putExtras(resultBundle);
					
					setResult(10, resultIntent);
					finish();
			    }
			};
        TimeDialog.setNeutralButton(language.language.get("ButtonYES"), OkClick);
        // The dialog cannot be cancelled, so the only way out is the button that returns the
        // result and finishes.
        TimeDialog.setCancelable(false);
        CownDowDialog = TimeDialog.create();
        CownDowDialog.show(); 
	  }
	}
	
	public void cancelCownDownTimer()
	{
		// Uses the same condition as onCreate, because Ctime is null when no countdown was
		// started.
		if(CountdownTime > 0)
			Ctime.cancel();
	}
	
	public void catchResult(String RespCode, String BuySafeNo, String Td, String web, String MN, String ErrorMessage, String ApproveCode, String note1, String note2, String Last4Cardno, String EXT, String ChkValue, String PayType, String barcodeA, String barcodeB, String barcodeC, String PayCode, String StoreType, String ATMBankID, String ATMAccount)
	{
		this.RespCode = RespCode;
		this.BuySafeNo1 = BuySafeNo;
		this.Td = Td;
		this.web = web;
		this.MN = MN;
		this.ErrorMessage = ErrorMessage;
		this.ApproveCode = ApproveCode;
		this.note1 = note1;
		this.note2 = note2;
		this.Last4Cardno = Last4Cardno;
		this.EXT = EXT;
		this.ChkValue = ChkValue;
		
		// Kept in PayType2 so that the request's PayType field stays unchanged, since onDestroy,
		// releaseSrc and switchPage still branch on it.
		PayType2 = PayType;
		this.barcodeA = barcodeA;
		this.barcodeB = barcodeB;
		this.barcodeC = barcodeC;
		this.PayCode = PayCode;
		this.StoreType = StoreType;
		this.ATMBankID = ATMBankID;
		this.ATMAccount = ATMAccount;
	}
	
	public void returnResultToMainActivity()
	{
		// Sends whatever catchResult last stored. If catchResult never ran, every value is "". The
		// result code 10 is the same one the timeout path uses.
		resultBundle.putString("RespCode", RespCode);
		resultBundle.putString("BuySafeNo", BuySafeNo1);
		resultBundle.putString("Td", Td);
		resultBundle.putString("web", web);
		resultBundle.putString("MN", MN);
		resultBundle.putString("ErrorMessage", ErrorMessage);
		resultBundle.putString("ApproveCode", ApproveCode);
		resultBundle.putString("note1", note1);
		resultBundle.putString("note2", note2);
		resultBundle.putString("Last4Cardno", Last4Cardno);
		resultBundle.putString("ChkValue", ChkValue);
		resultBundle.putString("EXT", EXT);
		resultBundle.putString("PayType", PayType2);
		resultBundle.putString("barcodeA", barcodeA);
		resultBundle.putString("barcodeB", barcodeB);
		resultBundle.putString("barcodeC", barcodeC);
		resultBundle.putString("PayCode", PayCode);
		resultBundle.putString("StoreType", StoreType);
		resultBundle.putString("ATMBankID", ATMBankID);
		resultBundle.putString("ATMAccount", ATMAccount);
		resultIntent.putExtras(resultBundle);
		
		setResult(10, resultIntent);
		finish();
	}
	/**
	 * 用來切換頁面
	 * @param Page
	 */
	public void switchPage(int Page, String BuySafeNo, String Amount, String ApproveCode, String email, String EXT)
	{
		// Page 0 shows the success page with the given details, Page 1 returns to the pay page,
		// and any other value only changes pageFlag.
		pageFlag = Page;
		if(Page==0)
		{
			this.EXT = EXT;
			transSuccess.isPhone(isPhone);
			transSuccess.catchDetailResult(MerchantID, TransPwd, BuySafeNo, Amount, ApproveCode, email, isProduction);
			
			if(PayType.equals("credit"))
				paypage_Layout.PaypageINVISIBLE();
			else if(PayType.equals("MIT_AppPayment"))
				mitpage_Layout.MITPageINVISIBLE();
			
			transSuccess.TransPageVis();
			// Clicking the signature view programmatically fires whatever click listener the
			// success page attached to it.
			transSuccess.SignImg.performClick();
		}
		else if(Page==1)
		{
			if(PayType.equals("credit"))
				paypage_Layout.PaypageVISIBLE();
			else if(PayType.equals("MIT_AppPayment"))
			{
				mitpage_Layout.MITPageVISIBLE();
				// On returning to the MIT page, reception is started again. onDestroy stops it
				// with stopMITReceive.
				mitpage_Layout.startMITReceive();
			}
			
			transSuccess.TransPageInvis();
		}
	}
	
	/**
	 * Only the layout that matches PayType is created. The other one stays null, which is why
	 * every call on them checks PayType first.
	 */
	private Paypage_Layout paypage_Layout;
	private MITpage_Layout mitpage_Layout;
	private TransSuccess transSuccess;
	
	private class StateChangedListener implements CSwiperController.CSwiperStateChangedListener {
		@Override
		public void onWaitingForDevice() {
		}

		@Override
		public void onNoDeviceDetected() {
		}

		@Override
		public void onError(int error, String message) {
			// Reader error -1 shows the text "ERROR" and -2 shows "ERROR_FAIL_TO_START". Any other
			// code shows nothing.
			if (error == -1) {
				CustomDialog.DialogWithBtn("ERROR");
			} else if (error == -2) {
				CustomDialog.DialogWithBtn("ERROR_FAIL_TO_START");
			}
		}

		@Override
		public void onWaitingForCardSwipe() {
		}

		@Override
		public void onInterrupted() {
		}

		@Override
		public void onDecodeCompleted(HashMap<String, String> decodeData) {

			// autoSwipe toggles the reader: it starts it when idle and stops it otherwise. Calling
			// it again below flips the state back.
			autoSwipe();
			// Only a masked PAN exactly 16 characters long is accepted. Any other length shows the
			// second decode-error message and passes nothing to the pay page.
			if(decodeData.get("maskedPAN").toString().length() == 16){
				CustomDialog.closeDialog();
				CardData.clear();
				CardData.add(decodeData.get("cardholderName").toString().trim());
				CardData.add(decodeData.get("maskedPAN").toString());
				CardData.add(decodeData.get("expiryDate").toString());
				// The pay page receives a three-item list in a fixed order: trimmed cardholder
				// name, masked PAN, expiry date.
				paypage_Layout.setCardData(CardData);
				autoSwipe();
			} else {
				CustomDialog.DialogWithBtn(language.language.get("CardReaderDecodeErrorAlertMessage02"));
			}


		}

		@Override
		public void onDecodeError(CSwiperController.DecodeResult decodeResult) {
			
			// Swipe failures, CRC errors, communication errors and any other result all show the
			// same message and then toggle the reader with autoSwipe.
			if (decodeResult == CSwiperController.DecodeResult.DECODE_SWIPE_FAIL) {
				CustomDialog.DialogWithBtn(language.language.get("CardReaderDecodeErrorAlertMessage"));
				autoSwipe();
			} else if (decodeResult == CSwiperController.DecodeResult.DECODE_CRC_ERROR) {
				CustomDialog.DialogWithBtn(language.language.get("CardReaderDecodeErrorAlertMessage"));
				autoSwipe();
			} else if (decodeResult == CSwiperController.DecodeResult.DECODE_COMM_ERROR) {
				CustomDialog.DialogWithBtn(language.language.get("CardReaderDecodeErrorAlertMessage"));
				autoSwipe();
			} else {
				// Only this last branch also dismisses the progress dialog, and only when
				// isPDshowing is set.
				if(isPDshowing){
					processDialog.dismiss();
				}
				CustomDialog.DialogWithBtn(language.language.get("CardReaderDecodeErrorAlertMessage"));
				autoSwipe();
			}
		}

		@Override
		public void onDevicePlugged() {
			// A newly plugged reader is asked for its KSN. When the KSN arrives, onGetKsnCompleted
			// closes dialogs and starts swiping.
			cswiperController.getCSwiperKsn();
		}

		@Override
		public void onDeviceUnplugged() {
			CustomDialog.closeDialog();
		}

		@Override
		public void onTimeout() {
			autoSwipe();
		}

		@Override
		public void onGetKsnCompleted(String ksn) {
			
			CustomDialog.closeDialog();
			if(isPDshowing){
				processDialog.dismiss();
			}
			Toast.makeText(PaypageMainactivity.this, language.language.get("ReaderToastLabel"),
					Toast.LENGTH_LONG).show();
			// Once the KSN arrives the reader is idle, so this call starts swiping.
			autoSwipe();
					
		}

		@Override
		public void onCardSwipeDetected() {
			
		}

		@Override
		public void onWaitingForPinEntry() {
			
		}

		@Override
		public void onPinEntryDetected(CSwiperController.PINKey keyEntered) {
			
			
		}

		@Override
		public void onEPBDetected() {

		}

	}

	private void startCallStateService() {
		startService(new Intent(INTENT_ACTION_CALL_STATE));
		// The null check keeps the receiver from being registered twice. endCallStateService
		// resets it to null so it can be registered again.
		if (incomingCallServiceReceiver == null) {
			incomingCallServiceReceiver = new IncomingCallServiceReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.bbpos.cswiper.INCOMING_CALL");
			registerReceiver(incomingCallServiceReceiver, intentFilter);
		}
	}

	private void endCallStateService() {
		stopService(new Intent(INTENT_ACTION_CALL_STATE));
		// Unregisters only when a receiver exists, because unregistering one that was never
		// registered throws.
		if (incomingCallServiceReceiver != null) {
			unregisterReceiver(incomingCallServiceReceiver);
			incomingCallServiceReceiver = null;
		}
	}

	private class IncomingCallServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bbpos.cswiper.INCOMING_CALL")) {
				try {
					// On an incoming call the reader is stopped only if it is active. The
					// exception is logged and not passed on.
					if (cswiperController.getCSwiperState() != CSwiperController.CSwiperControllerState.STATE_IDLE) {
						cswiperController.stopCSwiper();
					}
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
					Log.i("com.priberio.apppayment", ex.getMessage());
				}
			}
		}
	}

	/**
	 * Static, and depends on the "credit" path of onCreate having created cswiperController first.
	 */
	public static void getKsn (){
		cswiperController.getCSwiperKsn();
	}

	/**
	 * Toggles the reader: it starts it from STATE_IDLE and stops it from any other state. An
	 * IllegalStateException is logged and swallowed.
	 */
	public void autoSwipe() {
		try {
			if (cswiperController.getCSwiperState() == CSwiperController.CSwiperControllerState.STATE_IDLE) {
				cswiperController.startCSwiper();
			} else {
				cswiperController.stopCSwiper();
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
			Log.i("com.priberio.apppayment", ex.getMessage());
		}
	}
	
	//手機號碼格式不符時回傳true
	public static boolean mobileCheck(EditText edt)
	{
		// matches() needs the whole text to fit one branch. "0912345678" passes as 09 plus eight
		// digits, and "0223456789" passes the landline branch. The method returns true only when
		// the text fits neither branch.
		Pattern ps = Pattern.compile("^((09)[0-9]{8})|(0[2-8]{1}[0-9]{7,8})$");
		if(!ps.matcher(edt.getText().toString()).matches())
			return true;
		return false;
	}
	
	//Email格式不符時回傳true
	public static boolean emailCheck(EditText edt)
	{
		// The trailing * means the empty string matches, so an empty field returns false.
		Pattern ps = Pattern.compile("^([a-zA-Z0-9._%-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4})*$");
		if(!ps.matcher(edt.getText().toString()).matches())
			return true;
		return false;
	}
	
	public static boolean CheckNetwork(Activity activity)
	{
		boolean flag = false;
		// Returns false when there is no active network. Otherwise it returns that network's
		// isAvailable flag.
		ConnectivityManager cwjManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cwjManager.getActiveNetworkInfo() != null)
			flag = cwjManager.getActiveNetworkInfo().isAvailable();
		return flag;
	}
	
	//準備finish()前，要釋放記憶體
	private void releaseSrc()
	{
		try
		{
			// Resource id 0 clears the background before the layouts release their own resources.
			MainLayout.setBackgroundResource(0);
			if(CustomerData != null)
				CustomerData.clear();
			if(CardData != null)
				CardData.clear();
			if(UploadData!= null)
				UploadData.clear();
			
			// Only the layout matching PayType exists, so it is released through that branch
			// before the shared success page. Any exception is logged and the remaining steps are
			// skipped.
			if(PayType.equals("credit"))
				paypage_Layout.releaseSrc();
			else if(PayType.equals("MIT_AppPayment"))
				mitpage_Layout.releaseSrc();
			transSuccess.releaseSrc();
			
			if(paypage_Layout != null)
				paypage_Layout = null;
			if(transSuccess != null)
				transSuccess = null;
			if(imgRoll != null)
				imgRoll = null;
			if(language != null)
				language = null;
		}
		catch(Exception e)
		{
			Log.i("com.priberio.apppayment", e.getMessage());
		}
	}
		
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        
        // Only the card flows built a reader, layouts, the countdown or MIT reception, so the
        // other PayTypes release nothing here. The reader is deleted before the call-state service
        // it listens to is stopped.
        if(PayType.equals("credit"))
        {
        	cancelCownDownTimer();
        	cswiperController.deleteCSwiper();
        	endCallStateService();
        	releaseSrc();
        }
        else if(PayType.equals("MIT_AppPayment"))
        {
        	cancelCownDownTimer();
        	mitpage_Layout.stopMITReceive();
        	releaseSrc();
        }
        
        // This only asks for a collection after releaseSrc has dropped its references.
        System.gc();
    }
	    
	private AlertDialog about_dialog;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{  
			// On the pay page, back asks for confirmation and consumes the key. On the success
			// page it returns false without calling the superclass handler.
			if(pageFlag==1)
			{
				// Ask the user if they want to quit  
				AlertDialog.Builder builder = new AlertDialog.Builder(this);  
				builder.setMessage(language.language.get("ActionCancelAlertMessage"));     
				builder.setPositiveButton(language.language.get("ButtonYES"), new DialogInterface.OnClickListener() 
				{  
					public void onClick(DialogInterface dialog, int which) 
					{  
						finish();  
					}  
				});  
				builder.setNegativeButton(language.language.get("ButtonCancel"), new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
						// NOOP  
					}  
				});  
				about_dialog = builder.create();  
				about_dialog.show();  
				return true;  
			}
			else 
				return false;
		}  
		return super.onKeyDown(keyCode, event);  
	}  
	
	 @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);

        // Depends on transSuccess, which only the card PayTypes create. Phones only react to
        // landscape by showing the signature pad in its landscape form.
        if(isPhone)
        {
	        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
	        {
	        	transSuccess.showWP_Land();
	        }
        }
        else
        {
	        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
	        {
	        	// The first argument to Resize is 0 for landscape and 1 for portrait. Metrics are
	        	// read again so the new width and height are used.
	        	DisplayMetrics dm = new DisplayMetrics();
	        	PaypageMainactivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
	        	
	        	if(PayType.equals("credit"))
	        		paypage_Layout.Resize(0, dm.widthPixels, dm.heightPixels);
	        	else if(PayType.equals("MIT_AppPayment"))
	        		mitpage_Layout.Resize(0, dm.widthPixels, dm.heightPixels);
	        		
	        	transSuccess.Resize(0, dm.widthPixels, dm.heightPixels);
	        }
	        else
	        {
	        	DisplayMetrics dm = new DisplayMetrics();
	        	PaypageMainactivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
	        	
	        	if(PayType.equals("credit"))
	        		paypage_Layout.Resize(1, dm.widthPixels, dm.heightPixels);
	        	else if(PayType.equals("MIT_AppPayment"))
	        		mitpage_Layout.Resize(1, dm.widthPixels, dm.heightPixels);
	        	
	        	transSuccess.Resize(1, dm.widthPixels, dm.heightPixels);
	        }
        }
    }

	/**
	 * Unlike CheckNetwork, this also requires the active network to be connected, not just
	 * available.
	 */
	public boolean haveInternet()
	{
		boolean result = false;
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if(info != null && info.isConnected())
		{
			if(!info.isAvailable())
				result = false;
			else
				result = true;
		}
		else
			result = false;
		return result;
	}

}
