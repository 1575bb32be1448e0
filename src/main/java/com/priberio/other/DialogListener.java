/*
 * The signature pad calls this to hand back its result; receivers cast the Object.
 */
package com.priberio.other;

/**
 * Hands the finished signature (a Bitmap) from a signature pad back to the page.
 */
public interface DialogListener {
	public void refreshActivity(Object object);
}
