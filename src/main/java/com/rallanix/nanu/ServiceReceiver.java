/*
 * Watches phone call state after a broadcast arrives, to detect a verification call from one fixed
 * number. onReceive stores the TelephonyManager in a static field and registers the listener for
 * call-state changes. On each change the listener fetches the hidden ITelephony object by
 * reflection. When a ringing or answered call's number matches, it sets the public static
 * registrationVerified flag and tries to end or silence the call.
 */
package com.rallanix.nanu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class ServiceReceiver extends BroadcastReceiver {
	private static TelephonyManager telephony;
	public static boolean registrationVerified = false;
	private ITelephony telephonyService;
	private Method m;

	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			// Obtain the hidden ITelephony interface via reflection
			try {
				// Runs on every state change; on failure the error is logged and telephonyService
				// keeps its previous value, null before the first success.
				Class<?> c = Class.forName(telephony.getClass().getName());
				Method m = c.getDeclaredMethod("getITelephony");
				m.setAccessible(true);
				telephonyService = (ITelephony) m.invoke(telephony);
			} catch (Exception e) {
				Log.e("com.rallanix.nanu", "Unable to obtain ITelephony", e);
			}
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				// The substring test alone already accepts both exact forms and any longer number
				// containing those digits; a null number never matches.
				if ((incomingNumber != null && incomingNumber
						.equals("+6500001111"))
						|| (incomingNumber != null && incomingNumber
								.equals("6500001111"))
						|| (incomingNumber != null && incomingNumber
								.contains("00001111"))) {
					registrationVerified = true;
					try {
						// endCall is looked up by name at run time; a null telephonyService or a
						// missing method lands in the catch and is only logged, with the flag
						// already set.
						telephonyService.getClass().getMethod("endCall").invoke(telephonyService);
					} catch (Exception e) {
						Log.e("com.rallanix.nanu", "Unable to end verification call", e);
					}
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				try {
					if ((incomingNumber != null && incomingNumber
							.equals("+6500001111"))
							|| (incomingNumber != null && incomingNumber
									.equals("6500001111"))
							|| (incomingNumber != null && incomingNumber
									.contains("00001111"))) {
						// Same match on an answered call, but the ringer is silenced instead of
						// the call ended.
						registrationVerified = true;
						telephonyService.getClass().getMethod("silenceRinger").invoke(telephonyService);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("com.rallanix.nanu",
				">>>>>>>>> service receiver onReceive(Context context, Intent intent) ");
		telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The intent is not inspected, so any broadcast delivered here registers the listener.
		telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

	}
}
