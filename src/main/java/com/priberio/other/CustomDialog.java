/*
 * Keeps at most one alert dialog on screen. Constructing a CustomDialog stores the activity in a
 * static field that every later static call builds on. DialogWithBtn dismisses any earlier dialog
 * before it shows its own.
 */
package com.priberio.other;

import android.app.Activity;
import android.app.AlertDialog;

import com.priberio.api.Language;

/**
 * One message with a ButtonYES button, shown over the activity given once in onCreate.
 */
public class CustomDialog {
	private static Activity Base_Activity;
	private static AlertDialog dialog;

	/**
	 * This must run before DialogWithBtn, because the builder takes Base_Activity.
	 */
	public CustomDialog(Activity activity) {
		Base_Activity = activity;
	}

	public static void DialogWithBtn(String message) {
		closeDialog();
		dialog = new AlertDialog.Builder(Base_Activity).setMessage(message)
				.setPositiveButton(Language.language.get("ButtonYES"), null).create();
		dialog.show();
	}

	public static void closeDialog() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		dialog = null;
	}
}
