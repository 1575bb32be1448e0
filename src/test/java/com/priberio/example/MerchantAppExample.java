package com.priberio.example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.priberio.api.PaypageMainactivity;
import com.priberio.api.R;
import com.priberio.internet.GetMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import standin.GatewayStandIn;
import standin.MapStandIn;

/**
 * What a merchant app does to take a card payment: point the SDK at its gateway (here the gateway
 * and map stand-ins), start PaypageMainactivity with the order, and read the result in
 * onActivityResult. Saves a screenshot of the pay page to target/paypage.png.
 * Run: mvn -q -B test -Dtest=MerchantAppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MerchantAppExample {
	@Test
	public void creditPayPage() throws Exception {
		GatewayStandIn gateway = new GatewayStandIn();
		// The gateway accepts a request only with a ChkValue derived from web and TransPwd, so the
		// order's web and TransPwd extras must be M10001 and tp1234.
		gateway.addMerchant("M10001", "tp1234", "Sunny Cafe", "C20001");
		MapStandIn map = new MapStandIn();
		PaypageMainactivity.testPribeRioUrl = PaypageMainactivity.pribeRioUrl = gateway.url();
		GetMap.mapUrl = map.url();

		// MN 1200 passes the gateway's amount rule of 1 to 9 digits with no leading zero; the
		// colours are ARGB ints.
		Intent order = new Intent(RuntimeEnvironment.getApplication(), PaypageMainactivity.class)
				.putExtra("PayType", "credit").putExtra("web", "M10001").putExtra("TransPwd", "tp1234")
				.putExtra("MN", "1200").putExtra("Td", "A0001").putExtra("OrderInfo", "Two coffees")
				.putExtra("CustomerName", "").putExtra("Mobile", "").putExtra("Email", "")
				.putExtra("Note1", "table 4").putExtra("Note2", "")
				.putExtra("isProduction", false).putExtra("isPhone", true).putExtra("needSign", true)
				.putExtra("oderNoChk", false).putExtra("needWheel", false).putExtra("timeoutSec", 0).putExtra("Language", 2)
				.putExtra("MainLayout", R.layout.paypage).putExtra("Paypage", R.id.Paypage)
				.putExtra("VisaImg", R.drawable.visa_img).putExtra("wheelBtnImg", R.drawable.wheel_btn_img)
				.putExtra("PaypageColor", 0xFFF2F2F2).putExtra("TB_Color", 0xFF1E5AA8).putExtra("TB_TextColor", 0xFFFFFFFF)
				.putExtra("TB_ButtonColor", 0xFFFFFFFF).putExtra("Img_textColor", 0xFF333333).putExtra("BorderColor", 0xFFCCCCCC)
				.putExtra("TitleColor", 0xFF777777).putExtra("ContentBgColor", 0xFFFFFFFF).putExtra("ContentDescColor", 0xFF333333)
				.putExtra("ContentTvColor", 0xFF000000).putExtra("BtnBgColor", 0xFF1E5AA8).putExtra("BtnColor", 0xFFFFFFFF)
				.putExtra("writePadBgColor", 0xFFFFFFFF).putExtra("writePadAlpha", 230).putExtra("writePadTitleColor", 0xFFFFFFFF)
				.putExtra("writePadBtnColor", 0xFF1E5AA8);
		// a merchant app calls startActivityForResult(order, requestCode) and reads the bundle in onActivityResult
		PaypageMainactivity page = Robolectric.buildActivity(PaypageMainactivity.class, order).setup().get();

		// the store's logo and name come from the gateway on a background task
		View screen = page.getWindow().getDecorView();
		// This runs up to 500 rounds of 10 ms, about 5 s. Each round runs main-looper tasks so the
		// background task's result reaches the views, then searches for the name;
		// findViewsWithText adds to the list, so the loop stops at the first match.
		ArrayList<View> store = new ArrayList<View>();
		for (int i = 0; i < 500 && store.isEmpty(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
			screen.findViewsWithText(store, "Sunny Cafe", View.FIND_VIEWS_WITH_TEXT);
		}
		// The xhdpi qualifier gives 2 pixels per dp, so the 360 x 640 dp screen yields w 720 and h
		// 1280.
		int w = page.getResources().getDisplayMetrics().widthPixels, h = page.getResources().getDisplayMetrics().heightPixels;
		// The whole tree is laid out at exactly the screen size before drawing, so the picture
		// includes views that changed during the wait.
		screen.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, w, h);
		Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, and FileOutputStream fails if target does
		// not exist there.
		File file = new File("target/paypage.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Gateway stand-in at " + gateway.url() + ", map stand-in at " + map.url());
		System.out.println("Started PaypageMainactivity for a credit order: merchant M10001, order A0001, amount 1200");
		System.out.println(store.isEmpty() ? "The store name did not arrive" : "The page shows the store name from the gateway: Sunny Cafe");
		System.out.println("Saved the pay page (" + w + " x " + h + ") to " + file.getAbsolutePath());
		gateway.stop();
		map.stop();
	}
}
