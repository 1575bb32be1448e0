/*
 * Fetches the list of installment banks from a remote endpoint as soon as the object is built, and
 * keeps the outcome in a string map that getInstallmentBankList hands back. The constructor
 * settles the language code and then calls connectToInternet, which checks connectivity, sends the
 * language as a JSON "lang" parameter and stores either "list" and "terms" or one "ErrorMessage"
 * entry.
 */
package com.priberio.api;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.priberio.other.Static_Functions;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class InstallmentBank {
	private Activity mActivity;
	// 宣告接收servlet回傳的集合字串
	private HashMap<String, String> data;
	// 語系：0 依系統、1 繁中、2 英文、3 簡中
	private int mLanguage;

	private final String urlPath = PaypageMainactivity.pribeRioUrl
			+ "serviceAPP/AppPayment/Get_Installment_Banks.ashx";

	private final String testUrlPath = PaypageMainactivity.testPribeRioUrl
			+ "serviceAPP/AppPayment/Get_Installment_Banks.ashx";

	private boolean isProduction;

	public InstallmentBank(Activity activity, int language) {
		this.mActivity = activity;
		this.mLanguage = language;
		isProduction = true;
		// Language 0 follows the system locale: zh-TW gives 1, zh-CN gives 3, and en-US gives 2;
		// any other value is kept as passed.
		if (language == 0) {
			String clientLanguage = Locale.getDefault().getLanguage();
			String clientCountry = Locale.getDefault().getCountry();
			if (clientLanguage.contains("zh")) {
				if (clientCountry.contains("TW"))
					mLanguage = 1;
				else
					mLanguage = 3;
			} else
				mLanguage = 2;
		}
		// The request runs during construction, so the result is already stored when callers read
		// it.
		connectToInternet();
	}

	// 方法：與Servlet取資料
	private void connectToInternet() {
		data = new HashMap<String, String>();
		if (CheckNetwork()) {
			try {
				JSONObject param = new JSONObject();
				// A language value outside 0 to 3 matches no case and sends no "lang" key.
				switch (mLanguage) {
				case 0:
				case 1:
					param.put("lang", "zh-Hant");
					break;
				case 2:
					param.put("lang", "en");
					break;
				case 3:
					param.put("lang", "zh-Hans");
					break;
				}

				String retSrc = null;
				// 採無限迴圈式去取得資訊(若有回應為止)
				while (retSrc == null) {
					if (isProduction == true)// 準態、正態環境的網址
						retSrc = Static_Functions.getConnectNetData(urlPath,
								param);
					else
						// 測試環境的網址
						retSrc = Static_Functions.getConnectNetData(
								testUrlPath, param);
				}
				JSONObject jsonResult = new JSONObject(retSrc);
				// getString throws when a key is missing, and that lands in the catch below.
				if (jsonResult.getString("ErrorMessage").length() > 0) {
					// 判斷是否有錯誤息
					data.put("ErrorMessage",
							jsonResult.getString("ErrorMessage"));// 錯誤訊息
					return;
				} else {
					// 取得資料
					data.put("list", jsonResult.getString("list"));
					data.put("terms", jsonResult.getString("terms"));
				}
			} catch (Exception e) {
				// An exception with no message stores a generic connection-failure text instead.
				if (e.getMessage() != null)
					data.put("ErrorMessage", "錯誤訊息：\n" + e.getMessage());
				else
					data.put("ErrorMessage", "網路連線失敗");
			}
		} else {
			// 網路無法連線
			data.put("ErrorMessage", "網路無法連線");
		}
	}

	// 分期銀行清單結果
	public HashMap<String, String> getInstallmentBankList() {
		if (data != null) {
			// An empty map is reported as null, the same as no map at all.
			if (data.size() > 0)
				return data;
			else
				return null;
		} else
			return null;
	}

	// 方法：確認網路是否正常
	private boolean CheckNetwork() {
		boolean flag = false;
		ConnectivityManager cwjManager = (ConnectivityManager) mActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the flag stays false.
		if (cwjManager.getActiveNetworkInfo() != null)
			flag = cwjManager.getActiveNetworkInfo().isAvailable();
		return flag;
	}

}
