/*
 * Fetches merchant details for either the pay page or the MIT page and hands them to whichever
 * page created the task. onPreExecute computes a check value from the merchant ID and the
 * transaction password. doInBackground posts that value with a language code to the production or
 * test endpoint and stores the reply fields. onPostExecute passes the result to the page or shows
 * an error dialog.
 */
package com.priberio.internet;

import android.os.AsyncTask;
import android.util.Log;

import com.priberio.api.Language;
import com.priberio.api.MITpage_Layout;
import com.priberio.api.PaypageMainactivity;
import com.priberio.api.Paypage_Layout;
import com.priberio.other.CustomDialog;
import com.priberio.other.SAH1;
import com.priberio.other.Static_Functions;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class StoreLogo extends AsyncTask<Integer, Integer, Integer> {
	
	private JSONObject jsonResult;
	private final String urlPath = PaypageMainactivity.pribeRioUrl + "serviceAPP/AppPayment/Get_Merchant_Logo.ashx";
	private final String testUrlPath = PaypageMainactivity.testPribeRioUrl + "serviceAPP/AppPayment/Get_Merchant_Logo.ashx";
	private String errorMessage = "";
	private Paypage_Layout paypage_Layout;
	private MITpage_Layout mitpage_Layout;
	private PaypageMainactivity Paypage;
	private boolean  isProduction;
	private String MerchantID, TransPwd, ChkValue, imageData, companyName, contractNBR;
	private int langSelect;
	
	/**
	 * Each constructor sets only one of paypage_Layout and mitpage_Layout; onPostExecute tests
	 * paypage_Layout to decide where the result goes.
	 */
	public StoreLogo(Paypage_Layout paypage, PaypageMainactivity paypageMainactivity, boolean isproduction, String mid, String tpwd, int langselect){
		this.paypage_Layout = paypage;
		this.Paypage = paypageMainactivity;
		this.isProduction = isproduction;
		this.MerchantID = mid;
		this.TransPwd = tpwd;
		this.langSelect = langselect;

	}
	
	public StoreLogo(MITpage_Layout paypage, PaypageMainactivity paypageMainactivity, boolean isproduction, String mid, String tpwd, int langselect){
		this.mitpage_Layout = paypage;
		this.Paypage = paypageMainactivity;
		this.isProduction = isproduction;
		this.MerchantID = mid;
		this.TransPwd = tpwd;
		this.langSelect = langselect;

	}
	
	@Override
	protected void onPostExecute(Integer result) {

		if (result != null) {
	        switch (result) {
				case 0:
					// The pay page receives the image data and company name, while the MIT page
					// receives only contractNBR.
					if(paypage_Layout!=null)
						paypage_Layout.catchLogo(imageData, companyName);
					
					else
						mitpage_Layout.getcontractNBR(contractNBR);
					break;
					
				case 1:
					// Result 1 means there is no connection and result 2 means the server sent a
					// message; a null result, which comes from an exception, is only logged.
					CustomDialog.DialogWithBtn(Language.language.get("RSHTTPRequestFailedNetworkErrorAlertMessage"));
				
					break;
					
				case 2:
					CustomDialog.DialogWithBtn( errorMessage);
					
					break;
				}
		}else
			Log.i("ErrorMessage", "StoreLogo---result == null");


	}

	@Override
	protected void onPreExecute() {
		

		try {
			// If this throws, ChkValue stays null and put leaves it out of the request body.
			ChkValue = SAH1.SHA1(MerchantID + TransPwd);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.i("com.priberio.apppayment", e.getMessage() );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.i("com.priberio.apppayment", e.getMessage() );
		}
		
		
	}
	
	@Override 
	protected Integer doInBackground(Integer... params){
		
		if (Paypage.haveInternet()) {

			try {

				JSONObject param = new JSONObject();
				param.put("web", MerchantID);
				param.put("ChkValue", ChkValue);
				
				// langSelect 1 sends "zh-Hant" and 2 sends "en"; any other value, such as 0 or 3,
				// sends "zh-Hans".
				if(langSelect == 1)
					param.put("lang", "zh-Hant");
				else if(langSelect == 2)
					param.put("lang", "en");
				else
					param.put("lang", "zh-Hans");
				
				String retSrc = null;
				if(isProduction)
					retSrc = Static_Functions.getConnectNetData(urlPath, param);
				else 
					retSrc = Static_Functions.getConnectNetData(testUrlPath, param);
				jsonResult = new JSONObject(retSrc);

				// Only a message longer than one character counts as an error, so a one-character
				// ErrorMessage is treated as success.
				if (jsonResult.getString("ErrorMessage").length() > 1) {				

					errorMessage = jsonResult.getString("ErrorMessage");
					return 2;
				} else {
					// 從jsonlist 中加入圖片顯示
					imageData = jsonResult.getString("ImageData");
					companyName =jsonResult.getString("CompanyName");
					contractNBR = jsonResult.getString("contractNBR");
					return 0;
				}
				
			} catch (Exception e) {

				Log.i("com.priberio.apppayment", e.getMessage() );
				// Returning null makes onPostExecute only log, with no dialog shown.
				return null;

			}

		}else
			return 1;
		
		
	}
}
