/*
 * Uploads a finished transaction's signature image and map image to the payment service in the
 * background, then hands control back through PaypageMainactivity. The constructor keeps the
 * caller's string list and the two image byte arrays. onPreExecute shows a progress dialog and
 * Base64-encodes the images on the UI thread. doInBackground builds the JSON request, posts it and
 * turns the reply into a code. onPostExecute dismisses the dialog and acts on that code, so it
 * depends on the dialog and the fields set by the earlier steps.
 */
package com.priberio.internet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.priberio.api.Language;
import com.priberio.api.PaypageMainactivity;
import com.priberio.other.CustomDialog;
import com.priberio.other.Static_Functions;

import java.util.ArrayList;

import org.json.JSONObject;

public class TransactionsDetailSave extends AsyncTask<Integer, Integer, Integer>{
	private JSONObject jsonResult;
	private Activity Base_Activity;
	private String errorMessage="";
    private PaypageMainactivity Paypage;
	private boolean isProduction;
    private final String urlPath=PaypageMainactivity.pribeRioUrl+"serviceAPP/AppPayment/Upload_Transaction_Image.ashx";//正式
    private final String testUrlPath=PaypageMainactivity.testPribeRioUrl+"serviceAPP/AppPayment/Upload_Transaction_Image.ashx";//測試
	/**
	 * Indices read: 0 web, 1 BuySafeNo, 2 email, 3 ChkValue, 4 the environment flag as text.
	 */
	private ArrayList<String> uploadData=new ArrayList<String>();//要上傳的資料
	private String canvas,ggmap;
	private byte[] canvasByte,GGmapByte;
	private int langSelect;
	
	private ProgressDialog processDialog;
	
	public TransactionsDetailSave(Activity activity,PaypageMainactivity paypageMainactivity,
			                      ArrayList<String> arrylist,byte[] canvas,byte[] ggmap,int langselect){		
		this.Base_Activity=activity;
     	this.Paypage=paypageMainactivity;
		this.uploadData=arrylist;
		// Boolean.parseBoolean gives true only for "true" in any letter case, so any other text,
		// including null, selects the test URL.
		this.isProduction = Boolean.parseBoolean(arrylist.get(4));
		this.canvasByte = canvas;//簽名圖片
		this.GGmapByte = ggmap;//地圖圖片
		this.langSelect=langselect;

	}

	@Override
	protected void onPostExecute(Integer result) {
		this.processDialog.dismiss();
		// Codes are 0 for no network or any exception, 1 when the reply carries an error message
		// and 2 on success; codes 1 and 2 both return to the main activity, so a failed upload is
		// only logged.
		if(result!=null){
		switch(result){
		    case 0://網路連線失敗
			     CustomDialog.DialogWithBtn(Language.language.get("RSHTTPRequestFailedNetworkErrorAlertMessage"));
			     break;
		    case 1://上傳不成功
    			 Log.i("com.priberio.apppayment", "errorMessage---" + errorMessage);
    			 this.Paypage.returnResultToMainActivity();
    			 break;
		    case 2://上傳成功    			     
	    		this.Paypage.returnResultToMainActivity();
	    		break;
		}
		}else{
			Log.i("ErrorMessage","TransactionsDetailSave---result == null");
		}
	}
	
	@Override
	protected void onPreExecute() {
		//調起轉圈圈
		processDialog=ProgressDialog.show(Base_Activity, "", Language.language.get("RSProgressViewWaitTitle"));
		
		//圖片，變成連線時 Base64編碼
	    canvas=Base64.encodeToString(canvasByte,Base64.NO_WRAP);
	    // Encoding here, before doInBackground starts, means canvas and ggmap are set when the
	    // request is built; NO_WRAP keeps each string on one line inside the JSON.
	    ggmap=Base64.encodeToString(GGmapByte,Base64.NO_WRAP);
	}
	
	@Override
	protected Integer doInBackground(Integer... params) {

		if(this.Paypage.haveInternet()){//是否有網路
			try {		
				//建構參數
				JSONObject param=new JSONObject();
			    param.put("web", uploadData.get(0));
			    param.put("BuySafeNo", uploadData.get(1));
			    param.put("email", uploadData.get(2));
			    param.put("SignData", canvas);
			    param.put("MapData", ggmap);
			    param.put("ChkValue", uploadData.get(3));
			    
			    //1:繁體 2:英文 其他:簡體
	    		if(langSelect==1){
	    			param.put("lang","zh-Hant");
	    		}else if(langSelect==2){
	    			param.put("lang","en");
	    		}else{
	    			param.put("lang","zh-Hans");
	    		}
			    String retSrc=null;
			    if(this.isProduction)
			        retSrc=Static_Functions.getConnectNetData(urlPath, param);
			    else
			    	retSrc=Static_Functions.getConnectNetData(testUrlPath, param);
			    
		    	jsonResult=new JSONObject(retSrc); 
		    	
		    	//JSON回傳的錯誤訊息(ErrorMessage)
		    	if(jsonResult.getString("ErrorMessage").length()>1){
				    errorMessage=jsonResult.getString("ErrorMessage");//有錯
				    return 1;//上傳不成功
		    	}else{
		    		return 2;//上傳成功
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
