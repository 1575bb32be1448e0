/*
 * Relays an incoming call's ringing as a broadcast. onCreate subscribes phoneStateListener to
 * call-state changes and onDestroy unsubscribes it, so broadcasts go out only while the service
 * lives.
 */
package com.bbpos.cswiper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Started with the action com.bbpos.cswiper.CALL_STATE; broadcasts
 * com.bbpos.cswiper.INCOMING_CALL when a call rings in.
 */
public class CallStateService extends Service {

	private TelephonyManager telephonyManager;

	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Only ringing is relayed; answering or hanging up sends nothing.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				sendBroadcast(new Intent("com.bbpos.cswiper.INCOMING_CALL"));
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		// Without this the telephony service would keep calling the listener after the service is
		// gone.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service runs only when started.
		return null;
	}
}
