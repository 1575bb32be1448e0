package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the payment gateway behind PaypageMainactivity.pribeRioUrl and testPribeRioUrl:
 * an HTTP server on 127.0.0.1 that keeps merchants, MIT customers and orders, and answers the six
 * endpoints the SDK posts JSON to (store logo, payment, signature upload, installment banks, MIT
 * verify, MIT payment). Replies are worked out from each request: check values are verified, the
 * card data decrypted and checked (Luhn, expiry), order numbers, codes and barcodes made, and the
 * replies signed as the SDK checks them.
 */
public class GatewayStandIn {
	private static final String[] RESULT = { "RespCode", "BuySafeNo", "Td", "web", "MN", "ErrorMessage", "ApproveCode", "note1", "note2",
			"Last4Cardno", "EXT", "ChkValue", "PayType", "barcodeA", "barcodeB", "barcodeC", "PayCode", "StoreType", "ATMBankID", "ATMAccount" };
	private final HttpServer server;
	private final Random random = new Random();
	private final Map<String, String[]> merchants = new HashMap<>(); // web -> web, TransPwd, CompanyName, contractNBR, logo
	private final Map<String, String> customers = new HashMap<>(); // contract number -> card's last 4 digits
	private final Map<String, String> orders = new HashMap<>(); // BuySafeNo -> web
	private final Map<String, String> signed = new HashMap<>(); // BuySafeNo whose signature and map arrived -> the email sent with them
	private final Map<String, String[]> tokens = new HashMap<>(); // MIT token -> web, customer, price
	private int seq;
	private String failNext;

	public GatewayStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addMerchant(String web, String transPwd, String companyName, String contractNBR) throws IOException {
		String logo = Base64.getEncoder().encodeToString(MapStandIn.png(300, 125, 0x1E5AA8, 0xFFFFFF));
		merchants.put(web, new String[] { web, transPwd, companyName, contractNBR, logo });
	}

	public synchronized void addCustomer(String contractNBR, String last4) {
		customers.put(contractNBR, last4);
	}

	/** The next valid payment is turned down with this RespCode, as when the bank cannot be reached. */
	public synchronized void failNext(String respCode) {
		failNext = respCode;
	}

	/** The email uploaded with the order's signature and map, or null before they arrive. */
	public synchronized String signed(String buySafeNo) {
		return signed.get(buySafeNo);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String reply;
		try {
			JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8));
			JSONObject out;
			switch (ex.getRequestURI().getPath()) {
			case "/serviceAPP/AppPayment/Get_Merchant_Logo.ashx": out = logo(in); break;
			case "/serviceAPP/AppPayment/App_Payment_API.ashx": out = payment(in); break;
			case "/serviceAPP/AppPayment/Upload_Transaction_Image.ashx": out = upload(in); break;
			case "/serviceAPP/AppPayment/Get_Installment_Banks.ashx": out = banks(in); break;
			case "/serviceAPP/Swipy/Merchant_Transaction_MIT_Verify.ashx": out = mitVerify(in); break;
			case "/serviceAPP/Swipy/Merchant_Transaction_MIT2.ashx": out = mitPay(in); break;
			default: out = null; status = 404;
			}
			reply = out == null ? "" : out.toString();
		} catch (Exception e) {
			status = 400;
			reply = e.toString();
		}
		byte[] body = reply.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject logo(JSONObject in) throws Exception {
		String[] m = merchant(in.optString("web"), in.optString("ChkValue"), "");
		if (m == null)
			return new JSONObject().put("ErrorMessage", "Unknown merchant or wrong ChkValue");
		return new JSONObject().put("ErrorMessage", "").put("ImageData", m[4]).put("CompanyName", m[2]).put("contractNBR", m[3]);
	}

	private JSONObject payment(JSONObject in) throws Exception {
		String web = in.optString("web"), mn = in.optString("MN"), type = in.optString("PayType"), due = in.optString("DueDate"), card = null;
		String[] m = merchants.get(web);
		String pwd = m == null ? "" : m[1], error = null;
		if (m == null || !sha1(web + pwd + mn).equals(in.optString("ChkValue")))
			error = "Unknown merchant or wrong ChkValue";
		else if (!mn.matches("[1-9]\\d{0,8}"))
			error = "Invalid amount";
		else if (type.equals("credit")) {
			card = decryptCard(in.optString("CardData"), pwd); // 16 digits, 3 digits, MM/YY
			if (card == null || !card.matches("\\d{19}(0[1-9]|1[0-2])/\\d\\d"))
				error = "Invalid card data";
			else if (!luhn(card.substring(0, 16)))
				error = "Invalid card number";
			else if (YearMonth.of(2000 + Integer.parseInt(card.substring(22)), Integer.parseInt(card.substring(19, 21))).isBefore(YearMonth.now()))
				error = "Card expired";
		} else if (!type.matches("paycode|barcode|atm_account"))
			error = "Unknown PayType";
		else if (type.equals("barcode") && !due.matches("\\d{8}"))
			error = "Invalid DueDate";
		String code = error != null ? "XX" : failNext != null ? failNext : "00";
		if (error == null)
			failNext = null;

		JSONObject r = new JSONObject();
		for (String k : RESULT)
			r.put(k, "");
		r.put("RespCode", code).put("Td", in.optString("Td")).put("web", web).put("MN", mn).put("note1", in.optString("note1"))
				.put("note2", in.optString("note2")).put("PayType", type);
		if (code.equals("00")) {
			String no = order(web);
			r.put("BuySafeNo", no);
			if (card != null)
				r.put("ApproveCode", digits(6)).put("Last4Cardno", card.substring(12, 16));
			else if (type.equals("paycode"))
				r.put("PayCode", "PC" + digits(12));
			else if (type.equals("atm_account"))
				r.put("ATMBankID", "812").put("ATMAccount", "9918" + digits(10));
			else {
				// Code 39 texts: due date and store code, order number, month, check digits and amount
				String b = String.format("%016d", seq), c = String.format("%02d", (due + b + mn).chars().map(ch -> ch - '0').sum() % 100);
				r.put("barcodeA", "*" + due.substring(2) + "6SB*").put("barcodeB", "*" + b + "*")
						.put("barcodeC", "*" + String.format("%ty%<tm", new Date()) + c + String.format("%09d", Integer.parseInt(mn)) + "*");
			}
		} else
			r.put("ErrorMessage", error != null ? error : "The bank did not answer, code " + code);
		return r.put("ChkValue", sha1(web + pwd + r.getString("BuySafeNo") + mn + code));
	}

	private JSONObject upload(JSONObject in) throws Exception {
		String web = in.optString("web"), no = in.optString("BuySafeNo"), error = null;
		if (merchant(web, in.optString("ChkValue"), no) == null)
			error = "Unknown merchant or wrong ChkValue";
		else if (!web.equals(orders.get(no)))
			error = "Unknown order";
		else if (!image(in.optString("SignData")) || !image(in.optString("MapData")))
			error = "Unreadable image";
		else
			signed.put(no, in.optString("email"));
		return new JSONObject().put("ErrorMessage", error == null ? "" : error);
	}

	private JSONObject banks(JSONObject in) throws Exception {
		int l = Arrays.asList("zh-Hant", "en", "zh-Hans").indexOf(in.optString("lang"));
		if (l < 0)
			return new JSONObject().put("ErrorMessage", "Unknown lang");
		String[][] names = { { "台新銀行", "Taishin Bank", "台新银行" }, { "玉山銀行", "E.SUN Bank", "玉山银行" }, { "中國信託", "CTBC Bank", "中国信托" } };
		JSONArray list = new JSONArray();
		for (String[] n : names)
			list.put(n[l]);
		return new JSONObject().put("ErrorMessage", "").put("list", list).put("terms", new JSONArray().put(3).put(6).put(12));
	}

	private JSONObject mitVerify(JSONObject in) throws Exception {
		String key = mcKey(in.optString("passSalt")), price = in.optString("price");
		String[] m = byContract(aes(false, in.optString("contractNBR_Merchant"), key));
		String result = aes(false, in.optString("encData"), key), error = null;
		if (m == null)
			error = "Unknown merchant";
		else if (result == null || !customers.containsKey(result))
			error = "Unknown token";
		else if (!sha1(m[3] + m[1] + price + result).equals(in.optString("chkValue")))
			error = "Wrong chkValue";
		if (error != null)
			return new JSONObject().put("errorMessage", error);
		String token = letters(16), salt = letters(16);
		tokens.put(token, new String[] { m[0], result, price });
		return new JSONObject().put("errorMessage", "").put("price", price).put("newPrice", price).put("token", token).put("isDiscount", false)
				.put("discountType", "").put("discountRate", "0").put("discountPrice", "0").put("isRewardCard", false)
				.put("rewardCardOwnPoints", "0").put("rewardCardNewPoints", "0").put("isRewardCardUse", false).put("rewardCardUseAmount", "0")
				.put("contractNBR", aes(true, result, mcKey(salt))).put("passSalt", salt);
	}

	private JSONObject mitPay(JSONObject in) throws Exception {
		String key = mcKey(in.optString("passSalt")), web = in.optString("merchantID"), price = in.optString("price"), token = in.optString("token");
		String[] m = byContract(aes(false, in.optString("contractNBR_Merchant"), key));
		if (m == null || !m[0].equals(web))
			return new JSONObject().put("errorMessage", "Unknown merchant");
		String customer = aes(false, in.optString("contractNBR"), key), result = aes(false, in.optString("encData"), key);
		String[] t = tokens.remove(token);
		JSONObject r = new JSONObject().put("errorMessage", "");
		if (t == null || !t[0].equals(web) || !t[1].equals(customer) || !t[2].equals(price))
			return r.put("respCode", "XX").put("respCode_msg", "Token expired");
		if (!sha1(m[3] + m[1] + customer + price + result + token).equals(in.optString("chkValue")))
			return r.put("respCode", "XX").put("respCode_msg", "Wrong chkValue");
		String no = order(web);
		return r.put("respCode", "00").put("respCode_msg", "").put("merchantID", web).put("buysafeNo", no).put("orderNo", in.optString("orderNo"))
				.put("price", price).put("approvalCode", digits(6)).put("chkValue", sha1(web + m[1] + no + price + "00"))
				.put("note1", in.optString("note1")).put("note2", in.optString("note2")).put("last4Cardno", customers.get(customer));
	}

	private String[] merchant(String web, String chkValue, String more) {
		String[] m = merchants.get(web);
		return m != null && sha1(web + m[1] + more).equals(chkValue) ? m : null;
	}

	private String[] byContract(String contractNBR) {
		for (String[] m : merchants.values())
			if (m[3].equals(contractNBR))
				return m;
		return null;
	}

	private String order(String web) {
		String no = String.format("SB%010d", ++seq);
		orders.put(no, web);
		return no;
	}

	private String digits(int n) {
		StringBuilder s = new StringBuilder();
		while (s.length() < n)
			s.append(random.nextInt(10));
		return s.toString();
	}

	private String letters(int n) {
		String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder s = new StringBuilder();
		while (s.length() < n)
			s.append(abc.charAt(random.nextInt(abc.length())));
		return s.toString();
	}

	private static boolean luhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = (number.charAt(number.length() - 1 - i) - '0') * (i % 2 + 1);
			sum += d > 9 ? d - 9 : d;
		}
		return sum % 10 == 0;
	}

	private static boolean image(String base64) {
		try {
			return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64))) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** DESede/ECB/NoPadding with "1234567890" + TransPwd (cut or zero-padded to 8) + "123456". */
	private static String decryptCard(String data, String transPwd) {
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(("1234567890" + (transPwd + "00000000").substring(0, 8) + "123456").getBytes(UTF_8), "DESede"));
			return new String(c.doFinal(Base64.getDecoder().decode(data)), UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static String mcKey(String passSalt) {
		return sha1(passSalt).substring(0, 16);
	}

	private static String aes(boolean encrypt, String text, String key) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
			return encrypt ? Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(UTF_8)))
					: new String(c.doFinal(Base64.getDecoder().decode(text)), UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** Upper-case hex SHA-1 of the UTF-8 bytes. */
	private static String sha1(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(UTF_8)))
				hex.append(String.format("%02X", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
