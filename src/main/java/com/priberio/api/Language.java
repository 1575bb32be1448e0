/*
 * Fills the static map language with every page text in one language, chosen when a Language is
 * constructed. The constructor resolves the setting to a column of TEXTS, copies that column under
 * each row's key, and then puts the countdown into TimerAlertViewMessage. Pages read their texts
 * through the static Language.language and pass langSelect on to their requests.
 */
package com.priberio.api;

import java.util.HashMap;
import java.util.Locale;

/**
 * The page texts in the chosen language. setting 0 follows the device locale (zh_TW gives 1, other
 * zh gives 3, anything else 2); 1 Traditional Chinese, 2 English, 3 Simplified Chinese.
 */
public class Language {
	/**
	 * Static and shared: each new Language overwrites every key, so all pages show the language
	 * chosen most recently.
	 */
	public static HashMap<String, String> language = new HashMap<String, String>();
	/**
	 * The resolved column, always 1, 2 or 3 after construction, even when setting was 0 or out of
	 * range.
	 */
	public int langSelect;

	// key, 繁體中文, English, 简体中文
	private static final String[][] TEXTS = {
		{ "NavigationBarTitle", "信用卡付款", "Card Payment", "信用卡付款" },
		{ "MITNavigationBarTitle", "手機付款", "Phone Payment", "手机付款" },
		{ "MITReceiveHintLabel", "請將顧客手機靠近本機麥克風以接收付款碼", "Hold the customer's phone near the microphone to receive the payment code", "请将顾客手机靠近本机麦克风以接收付款码" },
		{ "NavigationBarButtonClear", "清除", "Clear", "清除" },
		{ "NavigationBarButtonCancel", "取消", "Cancel", "取消" },
		{ "CreditdInfoTitleLabel", "信用卡資料", "Card Information", "信用卡资料" },
		{ "CreditdInfoCardNumberLabel", "卡號", "Card Number", "卡号" },
		{ "CreditdInfoSecurityCodeLabel", "安全碼", "Security Code", "安全码" },
		{ "ExpirationDateTitleLabel", "有效期限", "Expiry Date", "有效期限" },
		{ "PersonalInfoLabel", "個人資料", "Personal Information", "个人资料" },
		{ "NameLabel", "持卡人姓名", "Name", "持卡人姓名" },
		{ "PhoneNumberLabel", "手機號碼", "Mobile", "手机号码" },
		{ "EmailLabel", "電子郵件", "Email", "电子邮件" },
		{ "EmailFieldPlaceHolder", "選填", "Optional", "选填" },
		{ "TransactionAmountTitleLabel", "交易資訊", "Transaction", "交易信息" },
		{ "TransactionAmountLabel", "金額", "Amount", "金额" },
		{ "SubmitButton", "確認付款", "Pay", "确认付款" },
		{ "ServiceLabel", "安全付款服務", "Secure payment service", "安全付款服务" },
		{ "MonthLabel", "月 (MM)", "Month (MM)", "月 (MM)" },
		{ "YearLabel", "年 (YY)", "Year (YY)", "年 (YY)" },
		{ "ButtonYES", "確定", "OK", "确定" },
		{ "ButtonCancel", "取消", "Cancel", "取消" },
		{ "ButtonDone", "完成", "Done", "完成" },
		{ "ActionClearAlertMessage", "確定要清除輸入的資料嗎？", "Clear the entered data?", "确定要清除输入的资料吗？" },
		{ "ActionCancelAlertMessage", "確定要取消交易嗎？", "Cancel this payment?", "确定要取消交易吗？" },
		{ "ActionSubmitAlertMessage", "確定要送出交易嗎？", "Submit this payment?", "确定要送出交易吗？" },
		{ "ActionSubmitErrorAlertTitle", "輸入有誤，請重新輸入", "Invalid input, please try again", "输入有误，请重新输入" },
		{ "ActionSubmitErrorString01", "請輸入持卡人姓名", "Please enter the cardholder's name", "请输入持卡人姓名" },
		{ "ActionSubmitErrorString02", "請輸入完整的卡號", "Please enter the full card number", "请输入完整的卡号" },
		{ "ActionSubmitErrorString03", "請輸入3碼安全碼", "Please enter the 3-digit security code", "请输入3码安全码" },
		{ "ActionSubmitErrorString04", "手機號碼格式錯誤", "Invalid mobile number", "手机号码格式错误" },
		{ "ActionSubmitErrorString05", "請輸入10碼手機號碼", "Please enter a 10-digit mobile number", "请输入10码手机号码" },
		{ "ActionSubmitErrorString06", "電子郵件格式錯誤", "Invalid email address", "电子邮件格式错误" },
		{ "RSHTTPRequestFailedNetworkErrorAlertMessage", "網路連線失敗，請稍後再試", "Network error, please try again later", "网络连接失败，请稍后再试" },
		{ "RSProgressViewWaitTitle", "處理中，請稍候…", "Processing, please wait…", "处理中，请稍候…" },
		{ "RespCodeXZAlertMessage", "交易無法完成，請稍後再試", "The payment could not be completed, please try again later", "交易无法完成，请稍后再试" },
		{ "ChkValueErrAlertMessage", "交易資料驗證失敗，請洽商家", "The payment reply failed its check, please contact the merchant", "交易资料验证失败，请联系商家" },
		{ "CardReaderDecodeErrorAlertMessage", "讀卡失敗，請重新刷卡", "Card read failed, please swipe again", "读卡失败，请重新刷卡" },
		{ "CardReaderDecodeErrorAlertMessage02", "僅接受16碼卡號的卡片", "Only cards with 16-digit numbers are accepted", "仅接受16码卡号的卡片" },
		{ "ReaderToastLabel", "讀卡機已就緒，請刷卡", "Card reader ready, please swipe", "读卡器已就绪，请刷卡" },
		{ "TimerAlertViewMessage", "請於%d秒內完成交易", "Please complete the payment within %d seconds", "请于%d秒内完成交易" },
		{ "TransactionTimeoutAlertMessage", "交易逾時", "The payment has timed out", "交易超时" },
		{ "OrderInformationTitleLabel", "訂單資訊", "Order Information", "订单信息" },
		{ "OrderNumberLabel", "訂單編號", "Order No.", "订单编号" },
		{ "TransactionInfoAmountLabel", "交易金額", "Amount", "交易金额" },
		{ "TransactionInfoApproveCodeLabel", "授權碼", "Approval Code", "授权码" },
		{ "TransactionLocationTitleLabel", "交易地點", "Location", "交易地点" },
		{ "SignButtonTitleLabel", "持卡人簽名", "Signature", "持卡人签名" },
		{ "ResultSubmitButton", "送出簽名", "Submit Signature", "提交签名" },
		{ "SignEmptyAlertMessage", "請先簽名", "Please sign first", "请先签名" },
		{ "SignTitleLabel", "請於下方簽名", "Please sign below", "请于下方签名" },
		{ "SignClearButton", "清除", "Clear", "清除" },
		{ "SignFinishButton", "完成", "Done", "完成" },
		{ "BarCodeViewTransactionAmount", "交易金額：", "Amount: ", "交易金额：" },
		{ "BarCodeViewTransactionDueDate", " 元\n繳費期限：", "\nDue date: ", " 元\n缴费期限：" },
		{ "BarCodeViewTransactionNote", "\n請於期限內至便利商店繳費", "\nPlease pay at a convenience store by the due date", "\n请于期限内至便利商店缴费" } };

	public Language(int setting, int countdownTime) {
		langSelect = setting;
		// Any value outside 1 to 3, not only 0, falls back to the locale: zh_CN gives 3 and en_US
		// gives 2.
		if (setting < 1 || setting > 3) {
			Locale locale = Locale.getDefault();
			if (locale.getLanguage().equals("zh"))
				langSelect = locale.getCountry().equals("TW") ? 1 : 3;
			else
				langSelect = 2;
		}
		// Each row is its key followed by three texts, so langSelect indexes straight into it.
		for (String[] row : TEXTS)
			language.put(row[0], row[langSelect]);
		// The format is applied to the text just copied from TEXTS, so building a second Language
		// starts again from the raw %d instead of formatting twice. With countdownTime 120 in
		// English, the text becomes "Please complete the payment within 120 seconds".
		language.put("TimerAlertViewMessage", String.format(language.get("TimerAlertViewMessage"), countdownTime));
	}
}
