/*
 * Runs the verification step of an MIT transaction and, when it passes, starts
 * MerchantTransactionMIT with a freshly built request. doInBackground posts selected fields of
 * uploadData to the verify endpoint. It keeps the returned prices, token, discount and reward-card
 * values and the decrypted contract number in fields. On success, onPostExecute calls sentData to
 * turn those fields and the customer list into the map the second task uploads; on failure it
 * reports the error through catchResult and returns to the main activity. The fields written in
 * doInBackground are read only afterwards, since onPostExecute runs once it has finished.
 */
package com.priberio.internet;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.priberio.api.Language;
import com.priberio.api.MITpage_Layout;
import com.priberio.api.PaypageMainactivity;
import com.priberio.other.AES;
import com.priberio.other.SAH1;
import com.priberio.other.Static_Functions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MerchantTransactionMITVerify extends AsyncTask<Integer, Integer, Integer> {
	private ProgressDialog processDialog;
	private final String urlPath = PaypageMainactivity.pribeRioUrl + "serviceAPP/Swipy/Merchant_Transaction_MIT_Verify.ashx";
	private final String testUrlPath = PaypageMainactivity.testPribeRioUrl + "serviceAPP/Swipy/Merchant_Transaction_MIT_Verify.ashx";
	private MITpage_Layout MITPage;
	private JSONObject jsonResult;
	/**
	 * Result and contractNBR come from the caller; sentData encrypts both and also uses them in
	 * the check value.
	 */
	private String errorMessage = "", Result, contractNBR;
	private HashMap<String, String> uploadData;
	private ArrayList<String> CustomerData;
	
	private String RespCode = "", BuySafeNo = "", Td = "", web = "", MN = "", ApproveCode = "", note1 = "", note2 = "", Last4Cardno = "" ,EXT = "", ChkValue = "",  PayType = "";
	private String barcodeA = "",  barcodeB = "", barcodeC = "", PayCode = "", StoreType = "", ATMBankID = "", ATMAccount = ""; 

	/**
	 * Filled by doInBackground from the verify reply and copied into the request that sentData
	 * builds.
	 */
	private String OldPrice, NewPrice, token;
	private boolean isDiscount, isRewardCard, isRewardCardUse;
	private String discountType, discountRate, discountPrice, rewardCardOwnPoints, rewardCardNewPoints, rewardCardUseAmount, CustomerNBR;


	public MerchantTransactionMITVerify(MITpage_Layout mitPage, HashMap<String, String> uploaddata, ArrayList<String> customerdata, String result, String contractnbr){
		this.MITPage = mitPage;
		this.uploadData = uploaddata;
		this.CustomerData = customerdata;
		this.Result = result;
		this.contractNBR = contractnbr;
	}
	
	@Override
	protected void onPreExecute() {

		processDialog = ProgressDialog.show(MITPage.Base_Activity, "", Language.language.get("RSProgressViewWaitTitle"));

		PayType = CustomerData.get(11);

	}


	@Override
	protected void onPostExecute(Integer result) {
		processDialog.dismiss();
		if (result != null) {
	        switch (result) {
				case 0:
					// This local map shadows the uploadData field, which still holds the verify
					// request.
					HashMap<String, String> uploadData = sentData();
					MerchantTransactionMIT merchantTransactionMIT = new MerchantTransactionMIT(MITPage, uploadData, CustomerData);
					// The progress dialog is already dismissed at this point;
					// MerchantTransactionMIT shows its own while it runs.
					merchantTransactionMIT.execute();
					
					break;
					
				case 1:
					// Strips a leading "[ERR]" by dropping five characters and turns literal
					// backslash-n pairs into line breaks, the same as MerchantTransactionMIT.
					if (errorMessage.contains("[ERR]"))
						errorMessage = errorMessage.substring(5,errorMessage.length());
					if (errorMessage.contains("\\n"))
						errorMessage = errorMessage.replace("\\n", "\n");
					
					MITPage.Paypage.catchResult(RespCode, BuySafeNo, Td, web, MN, errorMessage, ApproveCode, note1, note2, Last4Cardno, EXT, ChkValue, PayType, barcodeA, barcodeB, barcodeC, PayCode, StoreType, ATMBankID, ATMAccount);
					MITPage.Paypage.returnResultToMainActivity();
					break;
				}
		}else
			Log.i("ErrorMessage", "MerchantTransactionMITVerify---result == null");
	}

	/**
	 * Draws one random passSalt per call, and every encrypted field uses the key that
	 * MITPage.McKey derives from it, so the salt travels in the same map. Returns null if any step
	 * throws.
	 */
	private HashMap<String, String> sentData(){
	
		try{
			HashMap<String, String> uploadData = new HashMap<String, String>();
			String passSalt = MITPage.getRandomString();
			
			uploadData.put("transactionType", this.uploadData.get("transactionType"));
			
			// CustomerNBR was decrypted with the verify reply's own salt and is encrypted again
			// here under the new salt.
			String contractNBR = AES.encrypt(CustomerNBR, MITPage.McKey(passSalt));
			uploadData.put("contractNBR", contractNBR);
			
			String contractNBR_Merchant = AES.encrypt(this.contractNBR, MITPage.McKey(passSalt));
			uploadData.put("contractNBR_Merchant", contractNBR_Merchant);
			
			String merchantID = CustomerData.get(0);
			uploadData.put("merchantID", merchantID);
			
			uploadData.put("passSalt", passSalt);

			uploadData.put("price", OldPrice);
			uploadData.put("newPrice", NewPrice);
			// installmentTerm is sent empty, as are options, customerName, UID and IP below.
			uploadData.put("installmentTerm", "");
			
			
			String encData = AES.encrypt(this.Result, MITPage.McKey(passSalt));
			uploadData.put("encData", encData);
			
			// Concatenates, in this order, the merchant contract number, index 1 of the customer
			// list, CustomerNBR, OldPrice, Result and token. For example,
			// "C1"+"K"+"C2"+"100"+"R"+"T" gives "C1KC2100RT" before SAH1.SHA1, so changing the
			// order changes the check value.
			String chkValue = this.contractNBR + CustomerData.get(1) + CustomerNBR + OldPrice + this.Result + token;
			chkValue = SAH1.SHA1(chkValue);
			uploadData.put("chkValue", chkValue);
			uploadData.put("token", token);
			// The flags are sent as the strings "true" or "false".
			uploadData.put("isDiscount", String.valueOf(isDiscount));
			uploadData.put("discountType", discountType);
			uploadData.put("discountRate", discountRate);
			uploadData.put("discountPrice", discountPrice);
			uploadData.put("isRewardCard", String.valueOf(isRewardCard));
			uploadData.put("rewardCardOwnPoints", rewardCardOwnPoints);
			uploadData.put("rewardCardNewPoints", rewardCardNewPoints);
			uploadData.put("isRewardCardUse", String.valueOf(isRewardCardUse));
			uploadData.put("rewardCardUseAmount", rewardCardUseAmount);
			uploadData.put("options", "");
			uploadData.put("customerName", "");
			uploadData.put("UID", "");
			// Indices 4, 3, 9 and 10 of the customer list become orderNo, orderInfo, note1 and
			// note2.
			uploadData.put("orderNo", CustomerData.get(4));
			uploadData.put("orderInfo", CustomerData.get(3));
			uploadData.put("note1", CustomerData.get(9));
			uploadData.put("note2", CustomerData.get(10));
			uploadData.put("IP", "");
			
		return uploadData;
		}catch(Exception e){
			Log.i("ErrorMessage", e.getMessage());
			return null;
		}
		
	}
	
	@Override
	protected Integer doInBackground(Integer... params) {

		if (MITPage.Paypage.haveInternet()) {

			try {
	

				// Only these keys are read from uploadData; any the caller did not put become null
				// values and are left out of the body.
				JSONObject param = new JSONObject();
				param.put("transactionType", uploadData.get("transactionType"));
				param.put("contractNBR", uploadData.get("contractNBR"));
				param.put("mobile", uploadData.get("mobile"));
				param.put("contractNBR_Merchant", uploadData.get("contractNBR_Merchant"));
				param.put("passSalt", uploadData.get("passSalt"));
				param.put("price", uploadData.get("price"));
				param.put("isTaxCharge", uploadData.get("isTaxCharge"));
				param.put("taxRate", uploadData.get("taxRate"));
				param.put("isServiceCharge", uploadData.get("isServiceCharge"));
				param.put("serviceChargeRate", uploadData.get("serviceChargeRate"));
				param.put("installmentTerm", uploadData.get("installmentTerm"));
				param.put("samplingRate", uploadData.get("samplingRate"));
				param.put("encData", uploadData.get("encData"));
				param.put("chkValue", uploadData.get("chkValue"));
				
				String retSrc = null;
				if(MITPage.isProduction)
					retSrc = Static_Functions.getConnectNetData(urlPath, param);
				else 
					retSrc = Static_Functions.getConnectNetData(testUrlPath, param);
				jsonResult = new JSONObject(retSrc);
				
					// Any non-empty errorMessage stops the flow before any reply field is read.
					if (jsonResult.getString("errorMessage").length() > 0) {
						errorMessage = jsonResult.getString("errorMessage");
						return 1;
					}else{
						
						OldPrice = jsonResult.getString("price");
						NewPrice = jsonResult.getString("newPrice");
						token = jsonResult.getString("token");
						// getBoolean accepts a JSON boolean or the string "true" or "false" and
						// throws otherwise, which ends in result 1.
						isDiscount = jsonResult.getBoolean("isDiscount");
						discountType = jsonResult.getString("discountType"); 
						discountRate = jsonResult.getString("discountRate"); 
						discountPrice = jsonResult.getString("discountPrice"); 
						isRewardCard = jsonResult.getBoolean("isRewardCard");
						rewardCardOwnPoints = jsonResult.getString("rewardCardOwnPoints"); 
						rewardCardNewPoints = jsonResult.getString("rewardCardNewPoints"); 
						isRewardCardUse = jsonResult.getBoolean("isRewardCardUse");
						rewardCardUseAmount = jsonResult.getString("rewardCardUseAmount"); 

						CustomerNBR = jsonResult.getString("contractNBR");
						// The contract number arrives encrypted under the passSalt of the same
						// reply and is decrypted here so that sentData can encrypt it again.
						CustomerNBR = AES.decrypt(CustomerNBR, MITPage.McKey(jsonResult.getString("passSalt")));

						return 0;
					}	

			} catch (Exception e) {
				// Missing keys, bad JSON and decryption failures all end here as result 1,
				// carrying the exception message.
				errorMessage = e.getMessage();

				return 1;
			}
		} else {

			errorMessage = Language.language.get("RSHTTPRequestFailedNetworkErrorAlertMessage");

			return 1;

		}

	}


}
