package com.rallanix.nanu;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/**
 * Broadcast receiver for the geolocation update alarm.
 */
public class AlarmGeolocationUpdateBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Extra key. SetAlarm stores false and setOnetimeTimer stores true, but onReceive never reads
	 * it.
	 */
	public static final String ONE_TIME = "onetime";

	@Override
	/**
	* This function instantiates a WakeLock, which tells the Android
	* device to stay awake while this broadcast receiver message
	* is processed.
	*/
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off. Every acquire must be
		// matched by the release below, or the device stays awake.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NANUKEEP");
		wl.acquire();

		try {
			Log.v("com.rallanix.nanu",">>>>>>>>>>>>>>>>> start geolocation alarm " );
		} catch( Exception err ) {
			err.printStackTrace();
		}

		wl.release();
	}

	/**
	* This function is called to set up an alarm timer, which should repeat at the
	* specified interval (in seconds).
	*
	* Note: the first alarm fires 30 milliseconds after this function is called.
	*/
	public void SetAlarm(Context context, int time) {
		AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, AlarmGeolocationUpdateBroadcastReceiver.class);
		i.putExtra(ONE_TIME, Boolean.FALSE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		// Seconds to milliseconds. For example, time = 300 gives an interval of 300000 ms.
		long interval = (long) ( time * 1000 );
		// RTC_WAKEUP wakes the device. The first trigger comes 30 ms after now, and later ones
		// follow every interval.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30, interval, pi);
	}

	/**
	* This function cancels any currently-active alarm timer.
	*/
	public void CancelAlarm(Context context) {
		Intent intent = new Intent(context, AlarmGeolocationUpdateBroadcastReceiver.class);
		// Extras are not compared when intents are matched. This plain intent with request code 0
		// finds the same PendingIntent that SetAlarm and setOnetimeTimer create, so one cancel
		// stops either alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	/**
	* This function is called to set up an alarm timer to be triggered immediately.
	*/
	public void setOnetimeTimer(Context context)  {
		AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, AlarmGeolocationUpdateBroadcastReceiver.class);
		i.putExtra(ONE_TIME, Boolean.TRUE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		// A single alarm due now. It shares its PendingIntent with SetAlarm, so it replaces any
		// repeating alarm.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
	}

}
