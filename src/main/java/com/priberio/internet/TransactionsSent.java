/*
 * Sends a payment request to the payment service in the background, checks the reply's ChkValue
 * and routes the user to the signature page, a result return or an alert. onPreExecute shows a
 * progress dialog, encrypts the card data for credit payments and computes the outgoing ChkValue,
 * and doInBackground needs both of these. doInBackground posts the JSON request, copies every
 * reply field into this object and returns a code. onPostExecute dismisses the dialog, passes
 * those fields to PaypageMainactivity.catchResult and picks the next step from the code.
 * uploadData is read by index throughout, so its order is fixed.
 */
package com.priberio.internet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.priberio.api.Language;
import com.priberio.api.PaypageMainactivity;
import com.priberio.other.Base64;
import com.priberio.other.CustomDialog;
import com.priberio.other.SAH1;
import com.priberio.other.Static_Functions;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class TransactionsSent extends AsyncTask<Integer, Integer, Integer>{
	private JSONObject jsonResult;
	private Activity Base_Activity;
    private PaypageMainactivity Paypage;
	private boolean isProduction,needSign;
    private final String urlPath=PaypageMainactivity.pribeRioUrl+"serviceAPP/AppPayment/App_Payment_API.ashx";//正式
    private final String testUrlPath=PaypageMainactivity.testPribeRioUrl+"serviceAPP/AppPayment/App_Payment_API.ashx";//測試
	/**
	 * cardData stays empty unless PayType is "credit" and the encryption succeeds.
	 */
	private String TransPwd="",cardData="";//cardData為加密後的卡片資料
	private int langSelect;
	private ArrayList<String> uploadData=new ArrayList<String>();//要上傳的資料
    private AlertDialog.Builder chkErrDialog;
	private ProgressDialog processDialog;

    /**
     * These are filled from the reply in doInBackground and passed all together to catchResult in
     * onPostExecute.
     */
    private String RespCode="",BuySafeNo="",Td="",web="",MN="",ErrorMessage="",ApproveCode="",note1="",note2="",Last4Cardno="",EXT="",
    		       ChkValue="",sha1ChkValue="",PayType="",barcodeA="",barcodeB="",barcodeC="",PayCode="",StoreType="",ATMBankID="",ATMAccount="";
	
	/**
	 * The list must hold at least 19 entries in this order: 0 web, 1 MN, 2 OrderInfo, 3 Td, 4 sna,
	 * 5 sdt, 6 email, 7 plain card text, 8 note1, 9 note2, 10 IP, 11 Counts, 12 PayType, then 13
	 * to 18 the product and bill fields.
	 */
	public TransactionsSent(Activity activity,PaypageMainactivity paypageMainactivity,ArrayList<String> arrylist,
			                String tspwd,boolean ispro,boolean needsign,int langselect){		
		this.Base_Activity=activity;
     	this.Paypage=paypageMainactivity;
		this.uploadData=arrylist;
		this.TransPwd=tspwd;
		this.isProduction=ispro;//是否為正式環境
		this.needSign=needsign;//是否需要簽名
        this.langSelect=langselect;
	}

	@Override
	protected void onPostExecute(Integer result){
		
		this.processDialog.dismiss();
		if(result!=null){
		    // No code 5 is ever returned. Code 4 (XZ) shows an alert only, without catchResult or
		    // returning, so the user stays on the current page.
		    switch(result){
    		    case 0://網路連線失敗
    			         CustomDialog.DialogWithBtn(Language.language.get("RSHTTPRequestFailedNetworkErrorAlertMessage"));
    			         break;
    		    case 1://簽名(Sign)
    				     Paypage.catchResult(RespCode, BuySafeNo, Td, web, MN, ErrorMessage, ApproveCode, note1, note2, Last4Cardno, EXT, ChkValue, PayType, barcodeA, barcodeB, barcodeC, PayCode, StoreType, ATMBankID, ATMAccount);                          
    			         // Page 0 is the signature page; the email passed on comes from uploadData
    			         // index 6.
    			         if(needSign==true){
        					Paypage.switchPage(0,BuySafeNo,MN,ApproveCode,uploadData.get(6),EXT);//轉簽名頁
    			         }else{
    			        	Paypage.returnResultToMainActivity();
    			         }
    			         break;
    		    case 2://RespCode=XX
    				     Paypage.catchResult(RespCode, BuySafeNo, Td, web, MN, ErrorMessage, ApproveCode, note1, note2, Last4Cardno, EXT, ChkValue, PayType, barcodeA, barcodeB, barcodeC, PayCode, StoreType, ATMBankID, ATMAccount);
    				     Paypage.returnResultToMainActivity();
    			         break;
    		    case 3://RespCode=XY
    				     Paypage.catchResult(RespCode, BuySafeNo, Td, web, MN, ErrorMessage, ApproveCode, note1, note2, Last4Cardno, EXT, ChkValue, PayType, barcodeA, barcodeB, barcodeC, PayCode, StoreType, ATMBankID, ATMAccount);
    				     Paypage.returnResultToMainActivity();
    			         break;
    		    case 4://RespCode=XZ
    				     CustomDialog.DialogWithBtn(Language.language.get("RespCodeXZAlertMessage"));
    			         break;
    		    case 6://其他回應碼
    				     Paypage.catchResult(RespCode, BuySafeNo, Td, web, MN, ErrorMessage, ApproveCode, note1, note2, Last4Cardno, EXT, ChkValue, PayType, barcodeA, barcodeB, barcodeC, PayCode, StoreType, ATMBankID, ATMAccount);                         
    			         Paypage.returnResultToMainActivity();
    			         break;
    		    case 7://比對chkValue錯誤
    				     Paypage.catchResult(RespCode, BuySafeNo, Td, web, MN, ErrorMessage, ApproveCode, note1, note2, Last4Cardno, EXT, ChkValue, PayType, barcodeA, barcodeB, barcodeC, PayCode, StoreType, ATMBankID, ATMAccount);
    			         // Only credit payments get the confirmation dialog; other pay types
    			         // return at once.
    			         if(PayType.equals("credit")){
    			        	this.chkValErrMsg();
    			         }else{
    			        	Paypage.returnResultToMainActivity();
    			         }
    			         break;
		    }
		}else{
			Log.i("ErrorMessage","TransactionsSent---result == null");
		}
	}

    //chkValue比對錯誤：提示用戶
	private void chkValErrMsg(){
		// The Handler binds to the calling thread's looper, which is the UI thread when called
		// from onPostExecute, so the dialog is built there after the current message finishes.
		Handler handler=new Handler();
	    Runnable myRunnable=new Runnable(){
	        public void run(){
	            chkErrDialog=new AlertDialog.Builder(Base_Activity);
	            chkErrDialog.setMessage(Language.language.get("ChkValueErrAlertMessage"));
	            chkErrDialog.setNegativeButton(Language.language.get("ButtonYES"), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();//關閉小視窗
						Paypage.returnResultToMainActivity();
					}
	            });
	            chkErrDialog.create();
	            // Not cancelable, so the YES button is the only way out, and it is what returns
	            // the result.
	            chkErrDialog.setCancelable(false);
	            chkErrDialog.show();
	        }
	    };
	    handler.post(myRunnable);
	}
	
	@Override
	protected void onPreExecute() {
		//調起轉圈圈
		processDialog=ProgressDialog.show(Base_Activity, "", Language.language.get("RSProgressViewWaitTitle"));				

	    // Card encryption runs only for credit payments; for any other PayType cardData is sent as
	    // "".
	    if(uploadData.get(12).equals("credit")){//若為信用卡
		    this.encodeTransPwd();
		}
		
		// Must run before doInBackground because the request sends this value; if hashing fails,
		// sha1ChkValue stays "" and the request is still sent.
		this.SHA1ChkValue();
	}
	
	//加密ChkValue
	private void SHA1ChkValue(){		
			try {
				// Example: web "A1", password "pw" and MN "100" give the hash of "A1pw100".
				sha1ChkValue=SAH1.SHA1(uploadData.get(0)+this.TransPwd+uploadData.get(1));// web + TransPWD + MN 
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
				Log.i("com.priberio.apppayment", e1.getMessage());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.i("com.priberio.apppayment", e.getMessage());
			}
	}


	private void encodeTransPwd(){
		    String tmpTransPwd=this.TransPwd;
     		// The password is forced to exactly 8 characters: "1234" is padded to "12340000", and
     		// "abcdefghij" is cut to "abcdefgh".
     		if (tmpTransPwd.length()<=8){
			    StringBuffer sb=new StringBuffer();
			    sb.append(tmpTransPwd);
		        while (tmpTransPwd.length()<8){
				    sb.append("0");
				    tmpTransPwd=sb.toString();
			    }
		    }else{
			    tmpTransPwd =tmpTransPwd.substring(0,8);
		    }
		    
		    // 10 + 8 + 6 gives 24 characters, which is the 24-byte key DESede takes when the
		    // password is ASCII.
		    String cardkey="1234567890"+tmpTransPwd+"123456";
		    //以TransPwd組成的金鑰加密卡片資料(給CardData的建構)
			try {
				 // If encryption throws, only a log line is written and cardData stays "", so the
				 // request goes out without card data.
				 cardData=encryptDES(uploadData.get(7),cardkey);
			} catch (Exception e) {
				Log.i("com.priberio.apppayment", e.getMessage());
			}
	}
	
	private String encryptDES(String encryptString, String encryptKey) throws Exception {
		SecretKeySpec key = new SecretKeySpec(encryptKey.getBytes(), "DESede");//1.建立 "DESede" 金鑰規範
		// With ECB and NoPadding, the input bytes must be a multiple of 8: a 16-digit card string
		// encrypts, but 15 bytes makes doFinal throw IllegalBlockSizeException, which
		// encodeTransPwd catches.
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");//2.取得 "DESede" 密碼器
	    cipher.init(Cipher.ENCRYPT_MODE, key);//3.初始密碼器為加密模式
		byte[] encryptedData = cipher.doFinal(encryptString.getBytes());//4.加密資料 (明文)
	    return Base64.encode(encryptedData);//5將加密過後的Byte Array字串轉化
	}

	@Override
	protected Integer doInBackground(Integer... params){
		
		if(this.Paypage.haveInternet()){//是否有網路
			try {		
				//建構參數
				JSONObject param=new JSONObject();
			    param.put("web", uploadData.get(0));
			    param.put("MN", uploadData.get(1));
			    param.put("OrderInfo", uploadData.get(2));
			    param.put("Td", uploadData.get(3));
			    param.put("sna", uploadData.get(4));
			    param.put("sdt", uploadData.get(5));
			    param.put("email", uploadData.get(6));
			    // This is the encrypted text for credit payments and "" for all other pay types.
			    param.put("CardData", cardData);
			    param.put("note1", uploadData.get(8));
			    param.put("note2", uploadData.get(9));
			    // Counts comes from index 11 and IP from index 10, so the list order differs from
			    // the order of these calls.
			    param.put("Counts", uploadData.get(11));
			    param.put("IP", uploadData.get(10));
			    
	    		if(langSelect==1){
	    			param.put("lang","zh-Hant");
	    		}else if(langSelect==2){
	    			param.put("lang","en");
	    		}else{
	    			param.put("lang","zh-Hans");
	    		}
			    
			    param.put("PayType", uploadData.get(12));//付款方式
			    param.put("ProductName", uploadData.get(13));//品項
			    param.put("ProductPrice", uploadData.get(14));
			    param.put("ProductQuantity", uploadData.get(15));
			    param.put("DueDate", uploadData.get(16));//繳費截止日
			    param.put("UserNo", uploadData.get(17));//用戶編號
			    param.put("BillDate", uploadData.get(18));//帳單產生日
			    
			    //ChkValue加密
			    param.put("ChkValue", sha1ChkValue);
			    
			    String retSrc=null;			    
			    if(this.isProduction)
			        retSrc=Static_Functions.getConnectNetData(urlPath, param);
			    else
			    	retSrc=Static_Functions.getConnectNetData(testUrlPath, param);
				
			    // Every field below is read with getString, so a reply missing any of these keys
			    // throws and returns 0, just like a lost connection.
			    jsonResult=new JSONObject(retSrc);          
		    	
		    	RespCode=jsonResult.getString("RespCode");
		    	BuySafeNo=jsonResult.getString("BuySafeNo");
		        Td=jsonResult.getString("Td");
		    	web=jsonResult.getString("web");
		    	MN=jsonResult.getString("MN");
		    	ErrorMessage=jsonResult.getString("ErrorMessage");
		    	ApproveCode=jsonResult.getString("ApproveCode");
		    	note1=jsonResult.getString("note1");
		    	note2=jsonResult.getString("note2");
		    	Last4Cardno=jsonResult.getString("Last4Cardno");
		    	EXT=jsonResult.getString("EXT");
		    	ChkValue=jsonResult.getString("ChkValue");
			    PayType=jsonResult.getString("PayType");
			    barcodeA=jsonResult.getString("barcodeA");
			    barcodeB=jsonResult.getString("barcodeB");
			    barcodeC=jsonResult.getString("barcodeC");
			    PayCode=jsonResult.getString("PayCode");
			    StoreType=jsonResult.getString("StoreType");
			    ATMBankID=jsonResult.getString("ATMBankID");
			    ATMAccount=jsonResult.getString("ATMAccount");

			    // The reply check hashes the sent web and MN with the password and the received
			    // BuySafeNo and RespCode. A mismatch returns 7 whatever the RespCode is.
			    String chkChkValue=SAH1.SHA1(uploadData.get(0)+this.TransPwd+BuySafeNo+uploadData.get(1)+RespCode);
			    
			    if(chkChkValue.equals(ChkValue)){//chkValue比較
		            // Mapping: 00 gives 1, XX gives 2, XY gives 3, XZ gives 4, and any other code
		            // gives 6.
		            if(jsonResult.getString("RespCode").equals("00")){//code=00
		    		    return 1;//簽名        			
		    	    }else if(jsonResult.getString("RespCode").equals("XX")){//code=XX
		    		    return 2;      			    	
		    	    }else if(jsonResult.getString("RespCode").equals("XY")){//code=XY
		    		    return 3;
		    	    }else if(jsonResult.getString("RespCode").equals("XZ")){//code=XZ
		    		    return 4;
		    	    }else{//其他回應碼
		    		    return 6;
		    	    }
			    }else{
	    		    return 7;//比對chkValue錯誤
			    }
			} 
			catch (Exception e) {
				Log.i("com.priberio.apppayment", e.getMessage());
				return 0;//網路連線失敗
			}
		}else{
			return 0;//網路連線失敗
		}
	}

}
