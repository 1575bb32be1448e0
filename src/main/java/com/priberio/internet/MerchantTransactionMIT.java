/*
 * Sends the final transaction request of the MIT flow and routes the server's answer back to the
 * pay page. onPreExecute shows a progress dialog and reads the pay type from the customer list.
 * doInBackground copies the fields of uploadData into a JSON body and posts it to the production
 * or test endpoint. onPostExecute closes the dialog and reports through
 * MITPage.Paypage.catchResult. MerchantTransactionMITVerify creates and runs this task with a map
 * built by its sentData.
 */
package com.priberio.internet;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.priberio.api.Language;
import com.priberio.api.MITpage_Layout;
import com.priberio.api.PaypageMainactivity;
import com.priberio.other.Static_Functions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MerchantTransactionMIT extends AsyncTask<Integer, Integer, Integer> {
	private ProgressDialog processDialog;
	/**
	 * Both endpoints are fixed at construction; doInBackground picks one from
	 * MITPage.isProduction.
	 */
	private final String urlPath = PaypageMainactivity.pribeRioUrl + "serviceAPP/Swipy/Merchant_Transaction_MIT2.ashx";
	private final String testUrlPath = PaypageMainactivity.testPribeRioUrl + "serviceAPP/Swipy/Merchant_Transaction_MIT2.ashx";
	private MITpage_Layout MITPage;
	private JSONObject jsonResult;
	private String errorMessage;
	private HashMap<String, String> uploadData;
	private ArrayList<String> CustomerData;
	

	/**
	 * These start as empty strings, so catchResult receives "" rather than null for anything the
	 * server did not fill, which on failure is all of them. EXT, the barcodes, PayCode, StoreType
	 * and the ATM fields are never assigned in this class.
	 */
	private String RespCode = "", BuySafeNo = "", Td = "", web = "", MN = "", ApproveCode = "", note1 = "", note2 = "", Last4Cardno = "" ,EXT = "", ChkValue = "",  PayType = "";
	private String barcodeA = "",  barcodeB = "", barcodeC = "", PayCode = "", StoreType = "", ATMBankID = "", ATMAccount = "";



	public MerchantTransactionMIT(MITpage_Layout mitPage, HashMap<String, String> uploaddata, ArrayList<String> customerdata){
		this.MITPage = mitPage;
		this.uploadData = uploaddata;
		this.CustomerData = customerdata;
	}
	
	@Override
	protected void onPreExecute() {
		
		processDialog = ProgressDialog.show(MITPage.Base_Activity, "", Language.language.get("RSProgressViewWaitTitle"));
		
		// Index 11 of the customer list holds the pay type; reading it here means it is set for
		// both result branches.
		PayType = CustomerData.get(11);
	}

	
	@Override
	protected void onPostExecute(Integer result) {
		processDialog.dismiss();
		if (result != null) {
	        switch (result) {
				case 0:
					// Success is reported first; the page then either moves on to signing or
					// returns straight to the main activity, depending on MITPage.needSign.
					MITPage.Paypage.catchResult(RespCode, BuySafeNo, Td, web, MN, errorMessage, ApproveCode, note1, note2, Last4Cardno, EXT, ChkValue, PayType, barcodeA, barcodeB, barcodeC, PayCode, StoreType, ATMBankID, ATMAccount);
					
					// For signing, switchPage gets page 0, the transaction identifiers, index 7 of
					// the customer list and EXT.
					if(MITPage.needSign)
						MITPage.Paypage.switchPage(0, BuySafeNo, MN, ApproveCode, CustomerData.get(7), EXT);
					else
						MITPage.Paypage.returnResultToMainActivity();						
					
					
					break;
					
				case 1:
					// Drops the first five characters, the length of "[ERR]". With the replace
					// below, "[ERR]Denied\nRetry" (a literal backslash and n) becomes "Denied" and
					// "Retry" on two lines; the cut relies on the tag leading the message.
					if (errorMessage.contains("[ERR]"))
						errorMessage = errorMessage.substring(5,errorMessage.length());
					if (errorMessage.contains("\\n"))
						errorMessage = errorMessage.replace("\\n", "\n");
					

					MITPage.Paypage.catchResult(RespCode, BuySafeNo, Td, web, MN, errorMessage, ApproveCode, note1, note2, Last4Cardno, EXT, ChkValue, PayType, barcodeA, barcodeB, barcodeC, PayCode, StoreType, ATMBankID, ATMAccount);
					MITPage.Paypage.returnResultToMainActivity();
					break;
				}
		}else
			Log.i("ErrorMessage", "MerchantTransactionMIT---result == null");

	}

	@Override
	protected Integer doInBackground(Integer... params) {

		// With no connection, no request is made and the localised network-error text becomes the
		// message.
		if (MITPage.Paypage.haveInternet()) {

				try {


					// Keys missing from uploadData give null values, and JSONObject.put with a
					// null value leaves the key out of the body.
					JSONObject param = new JSONObject();
					param.put("transactionType", uploadData.get("transactionType"));
					param.put("contractNBR", uploadData.get("contractNBR"));
					param.put("contractNBR_Merchant", uploadData.get("contractNBR_Merchant"));
					param.put("merchantID", uploadData.get("merchantID"));
					param.put("passSalt", uploadData.get("passSalt"));
					param.put("price", uploadData.get("price"));
					param.put("newPrice", uploadData.get("newPrice"));
					param.put("installmentTerm", uploadData.get("installmentTerm"));
					param.put("encData", uploadData.get("encData"));
					param.put("chkValue", uploadData.get("chkValue"));
					param.put("token", uploadData.get("token"));
					param.put("isDiscount", uploadData.get("isDiscount"));
					param.put("discountType", uploadData.get("discountType"));
					param.put("discountRate", uploadData.get("discountRate"));
					param.put("discountPrice", uploadData.get("discountPrice"));
					param.put("isRewardCard", uploadData.get("isRewardCard"));
					param.put("rewardCardOwnPoints", uploadData.get("rewardCardOwnPoints"));
					param.put("rewardCardNewPoints", uploadData.get("rewardCardNewPoints"));
					param.put("isRewardCardUse", uploadData.get("isRewardCardUse"));
					param.put("rewardCardUseAmount", uploadData.get("rewardCardUseAmount"));
					param.put("options", uploadData.get("options"));
					param.put("customerName", uploadData.get("customerName"));
					param.put("UID", uploadData.get("UID"));
					param.put("orderNo", uploadData.get("orderNo"));
					param.put("orderInfo", uploadData.get("orderInfo"));
					param.put("note1", uploadData.get("note1"));
					param.put("note2", uploadData.get("note2"));
					param.put("IP", uploadData.get("IP"));

					String retSrc = null;
					if(MITPage.isProduction)
						retSrc = Static_Functions.getConnectNetData(urlPath, param);
					else 
						retSrc = Static_Functions.getConnectNetData(testUrlPath, param);
					
					// A null or non-JSON reply throws here and ends in the catch, which reports
					// the exception message as result 1.
					jsonResult = new JSONObject(retSrc);
					

					// A non-empty server errorMessage takes precedence; respCode is only checked
					// when that message is empty.
					if (jsonResult.getString("errorMessage").length() > 0) {
						errorMessage = jsonResult.getString("errorMessage");

						return 1;
					} else {


						// Only respCode "00" counts as success; any other code returns the
						// server's respCode_msg as the error.
						if (jsonResult.getString("respCode").equals("00")) {
							web = jsonResult.getString("merchantID");
							BuySafeNo = jsonResult.getString("buysafeNo");
							Td = jsonResult.getString("orderNo");
							MN = jsonResult.getString("price");
							RespCode = jsonResult.getString("respCode");
							ApproveCode = jsonResult.getString("approvalCode");
							ChkValue = jsonResult.getString("chkValue");
							note1 = jsonResult.getString("note1");
							note2 = jsonResult.getString("note2");
							Last4Cardno =  jsonResult.getString("last4Cardno");
							return 0;
						} else {

							errorMessage = jsonResult.getString("respCode_msg");

							return 1;
						}

					}

				} catch (Exception e) {

					// Any failure ends here as result 1, including a key missing from the reply,
					// because getString throws on absent keys.
					errorMessage = e.getMessage();

					return 1;
				}
		} else {

			errorMessage = Language.language.get("RSHTTPRequestFailedNetworkErrorAlertMessage");

			return 1;

		}

	}


}
