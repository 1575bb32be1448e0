/*
 * Scales layout values written for a 480 x 800 design to the real screen. Callers build one
 * instance with the screen's short and long sides, then call a Restore* method for each view.
 * Every placement goes through place, which converts the size and margins with RestoreWidth and
 * RestoreHeight and replaces the view's layout params.
 */
package com.priberio.other;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import kankan.wheel.widget.WheelView;

/**
 * Maps the 480 x 800 design grid onto the screen: x and widths by the shorter side, y and heights
 * by the longer side. -1 and -2 (MATCH_PARENT, WRAP_CONTENT) pass through unscaled.
 * The Restore* views get RelativeLayout params of width, height, left and top margin; the three
 * values after them are always 0 and are not used.
 */
public class Picture_operations {
	private int ShortSide;
	private int LongSide;

	public Picture_operations(int shortSide, int longSide) {
		this.ShortSide = shortSide;
		this.LongSide = longSide;
	}

	public int RestoreWidth(int w) {
		// Any negative value is returned unchanged, not just -1 and -2. For example, w = 240 on a
		// 1080-pixel short side gives round(240 * 1080 / 480) = 540.
		return w < 0 ? w : Math.round(w * ShortSide / 480f);
	}

	public int RestoreHeight(int h) {
		// For example, h = 400 on a 1920-pixel long side gives round(400 * 1920 / 800) = 960.
		return h < 0 ? h : Math.round(h * LongSide / 800f);
	}

	// Text size in sp, so the density is taken out again.
	public int Restore_textsize(int size) {
		// For example, size 24 with a short side of 1080 and density 3 gives round(24 * 1080 / 480
		// / 3) = 18 sp. At font scale 1 that renders as 54 pixels.
		return Math.round(size * ShortSide / 480f / Resources.getSystem().getDisplayMetrics().density);
	}

	public Bitmap RestoreBitmap(Bitmap bitmap, int w, int h) {
		// Filtering is on (true), so the scaled bitmap is smoothed.
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	private void place(View view, int w, int h, int left, int top) {
		// Margins scale on the same axes as sizes: left with the short side, top with the long
		// side.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RestoreWidth(w), RestoreHeight(h));
		params.leftMargin = RestoreWidth(left);
		params.topMargin = RestoreHeight(top);
		view.setLayoutParams(params);
	}

	public void RestoreRelativeLayout(int w, int h, int left, int top, int a, int b, int c, RelativeLayout view) {
		place(view, w, h, left, top);
	}

	public void RestoreButton(int w, int h, int left, int top, int a, int b, int c, Button view) {
		place(view, w, h, left, top);
	}

	public void RestoreImage(int w, int h, int left, int top, int a, int b, int c, ImageView view) {
		place(view, w, h, left, top);
	}

	public void RestoreScrollView(int w, int h, int left, int top, int a, int b, int c, ScrollView view) {
		place(view, w, h, left, top);
	}

	/**
	 * Here and in RestoreEditText, the size argument comes before the width.
	 */
	public void RestoreText(int size, int w, int h, int left, int top, int a, int b, int c, String text, TextView view) {
		view.setText(text);
		view.setTextSize(Restore_textsize(size));
		place(view, w, h, left, top);
	}

	public void RestoreEditText(int size, int w, int h, int left, int top, int a, int b, int c, EditText view) {
		view.setTextSize(Restore_textsize(size));
		place(view, w, h, left, top);
	}

	/**
	 * The placement is the same, but this method takes no unused trailing arguments.
	 */
	public void Restore_wheelview(int w, int h, int left, int top, WheelView wheel) {
		place(wheel, w, h, left, top);
	}
}
