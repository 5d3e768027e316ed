/*
 * Shows a full-screen, nearly black activity that a proximity reading closes and that turns the
 * volume keys into call volume controls. onCreate dims the window, sets system brightness to 0
 * after saving the old value, listens for call state and publishes itself in instance; onDestroy
 * restores the brightness and drops the listener. The sensor listener lives only from onResume to
 * onPause. A far reading starts a 1.5 second timer that finishes the activity unless a near
 * reading comes first. Volume up raises stream volumes and then a boost level; volume down lowers
 * the boost first and then the streams.
 */
package com.rallanix.nanu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rallanix.nanu.preferences.OldSettingsManager;
import com.rallanix.nanu.utils.SipManager;

public class BlankScreen extends Activity implements SensorEventListener {
	/**
	 * Set in the last step of onCreate and cleared in finish, so it is null whenever no such
	 * screen is open; being static, it is shared by all instances.
	 */
	public static BlankScreen instance = null;
	private PowerManager mPowerManager;
	private WindowManager mWindowManager;
	private PowerManager.WakeLock mWakeLock;

	private static float prevBrightnessValue = 0f;
	private boolean isBlackScreenStarted = false;

	private SensorManager mSensorManager;
	private Sensor mSensor;

	/**
	 * True after a near reading, false after a far one and in onDestroy; the delayed far check
	 * reads it to see whether the sensor was covered again. Static, so onCreate resets it for each
	 * new screen.
	 */
	private static boolean isSensorCloseProximityStarted = false;
	private int brightness;
	private ContentResolver cResolver;
	/**
	 * System brightness read in onCreate and written back in onDestroy; if the read throws it
	 * keeps its default 0, and 0 is what gets written back.
	 */
	private int currentBrightness;

	private int volumeBoostLevel = 0;
	private boolean volumeMaxFlag = false;
	private Toast volumeToast;
	private PhoneStateListener mPhoneListener;
	/**
	 * Created with the activity, so its delayed runnables run on the thread that built it and can
	 * call finish directly.
	 */
	private final Handler mFarHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		//keep the screen on and remember the current brightness value
		params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		prevBrightnessValue = params.screenBrightness;
		//and make the screen as black, with the lowest value of brightness
		params.screenBrightness = (float) 0.05;
		// Changes to the params copy take effect only once written back here; 0.05 is a fraction
		// of full brightness on the 0 to 1 scale.
		getWindow().setAttributes(params);

		// One toast is reused, so repeated volume presses replace its text instead of queueing new
		// toasts, and volume down can cancel it.
		volumeToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		volumeMaxFlag = false;

		try {
			// Reads the system-wide setting, not the window value; on failure the exception is
			// only printed.
			currentBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Dims the whole device, not just this window; onDestroy writes currentBrightness back.
		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);

		// The listener is kept in mPhoneListener because onDestroy needs the same object to stop
		// the call-state updates with LISTEN_NONE.
		MyPhoneStateListener PhoneListener = new MyPhoneStateListener();
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		telephonyManager.listen(PhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		mPhoneListener = PhoneListener;
		PhoneListener.setActivity(this);
		
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);  // SENSOR SERVICE REQUESTED
		// May be null where the device has no proximity sensor; the registration in onResume
		// swallows any exception, so the screen still opens.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);  // DEFAULT SENSOR = 8, THE PROXIMITY SENSOR ITEM
		setContentView(R.layout.blackscreen);

		isSensorCloseProximityStarted = false;
		instance = this;
	}
	
	@Override
	protected void onResume() {		
		super.onResume();

		// sensor errors are ignored
		try {
			// Registered here and removed in onPause, so readings arrive only while the screen is
			// in the foreground.
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		} catch(Exception err) {

		}    // NOW READY FOR THE SENSOR TO RECEIVE INFORMATION
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		try {
			mSensorManager.unregisterListener(this);
		} catch(Exception err) {
			
		}    // UNDO THE SENSOR
	}
	
	@Override
	public void finish() {
		super.finish();

		// Clearing after super.finish leaves instance null from this point on, even before
		// onDestroy runs.
		instance = null;
	}
	
	// REQUIRED FOR USAGE OF PROXIMITY SENSOR
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {  // 8
			Log.v("com.rallanix.com", ">>>>>>>>>>>>>>>>>>>>> event.values[0]: " + event.values[0]);

			// A reading below the sensor's maximum range counts as near. The maximum counts as far.
			if (event.values[0] < event.sensor.getMaximumRange())
			{
				// GO BLACK IF SENSOR WAS DETECTED TO BE TOUCHED
				isBlackScreenStarted = true;
				// For a sensor with a maximum range of 5.0, a reading of 0.0 lands here; this flag
				// is what stops a pending far check from finishing the screen.
				isSensorCloseProximityStarted = true;
			} else {
				Log.v("com.rallanix.com", ">>>>>>>>>>>>>>>>>>>>> Sensor BLANK: FAR");

				// UN-BLACK SCREEN IF SENSOR WAS DETECTED TO NOT BE TOUCHED,
				// WILL CHECK IF STILL FAR BEFORE UNBLACKING IT
				mFarHandler.removeCallbacksAndMessages(null);
				// Any pending far check is dropped just before, so only the latest far reading's
				// timer counts. After 1500 ms the runnable finishes the activity only if no near
				// reading has set the flag since: far at 0 ms and near at 800 ms leaves the flag
				// true at 1500 ms, so the screen stays open.
				mFarHandler.postDelayed(new Runnable() {
					public void run() {
						if( isSensorCloseProximityStarted == false ) {
							isBlackScreenStarted = false;

							finish();
						}
					}
				}, 1500);

				// Cleared after posting; the runnable reads it 1.5 seconds later, so only a near
				// reading in between can keep the screen.
				isSensorCloseProximityStarted = false;
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) { // REQUIRED BY
																	// THE
																	// EVENTLISTENER
																	// AND SAME
																	// IDEA AS
																	// onSensorChanged
	}

    @Override
    protected void onDestroy() {

        // Undoes onCreate: the call-state listener is detached and the saved system brightness
        // restored before the static flag is reset.
        Log.v("com.rallanix.nanu",">>>>>>>>> Blankscreen onDestroy");
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        //get it back to its original value
		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, currentBrightness);
        try {
			isSensorCloseProximityStarted = false;
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
 
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for both volume keys so the key is consumed here; other keys go to the
		// default handling.
		boolean ret = false;

		switch(keyCode){
			case KeyEvent.KEYCODE_VOLUME_UP:

				// Three cases on volume up: below the voice call maximum every stream steps up; at
				// the maximum with boost enabled the boost level rises; at the maximum without it
				// a dialog asks to enable boost.
				int maxVCallVolume = OldSettingsManager.audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
				int currentVCallVolume = OldSettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				boolean isVolumeBoostEnabled = OldSettingsManager.getBoolean("prefIsVolumeBoostEnabled", false);
				if( currentVCallVolume >= maxVCallVolume ) {
					if( isVolumeBoostEnabled ) {
						// increase the signal volume boost level
						SipManager.getInstance().increaseSignalVolumeBoost();

						// The shown percentage is 100 plus ten per stored boost level, so level 3
						// shows 130%.
						int nanuVolumeLevel = 100 + OldSettingsManager.getInt("prefVolumeBoostLevel", 0) * 10;

						// display the current volume level
						volumeToast.setText(getResources().getString(R.string.call_volume) + ": " + nanuVolumeLevel + "%");
						volumeToast.show();
					} else {
						// display the warning dialogue
						AlertDialog.Builder builderVolume = new AlertDialog.Builder(this);
						// Answering yes only saves the preference and closes the dialog; this
						// press does not boost, but the next press at the maximum takes the boost
						// branch.
						builderVolume.setMessage(getResources().getString(R.string.call_volumeboost_warning));
						builderVolume.setPositiveButton(getResources().getString(R.string.call_volumeboost_yes), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if( dialog != null ) {
									try {
										dialog.dismiss();
									} catch(Exception err) {
										err.printStackTrace();
									}
								}

								// save to preference
								OldSettingsManager.putBoolean("prefIsVolumeBoostEnabled", true);
							}
						});
						// No leaves the preference unchanged; the dialog closes on its own as with
						// any AlertDialog button.
						builderVolume.setNegativeButton(getResources().getString(R.string.call_volumeboost_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});

						AlertDialog dialogVolume = builderVolume.create();
						dialogVolume.show();
					}
				} else {
					//Raise music volume
					int maxMusicVolume = OldSettingsManager.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// Music, notification, system and ring volumes each go up one step, clamped at
					// their maximum, with flag 0 so no volume panel is shown.
					int currentMusicVolume = OldSettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					if(currentMusicVolume < maxMusicVolume){
						OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ++currentMusicVolume, 0);
					} else {
						OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusicVolume, 0);
					}

					//Raise notification volume
					int maxNotiVolume = OldSettingsManager.audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
					int currentNotiVolume = OldSettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
					if(currentNotiVolume < maxNotiVolume){
						OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, ++currentNotiVolume, 0);
					} else {
						OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, maxNotiVolume, 0);
					}

					//Raise system volume
					int maxSystemVolume = OldSettingsManager.audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
					int currentSystemVolume = OldSettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
					if(currentSystemVolume < maxSystemVolume){
						OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, ++currentSystemVolume, 0);
					} else {
						OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, maxSystemVolume, 0);
					}

					//Raise ringer volume
					int maxRingerVolume = OldSettingsManager.audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
					int currentRingerVolume = OldSettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_RING);
					if(currentRingerVolume < maxRingerVolume){
						OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_RING, ++currentRingerVolume, 0);
					} else {
						OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_RING, maxRingerVolume, 0);
					}

					// set voice call volume
					if (true) {
						// Voice call volume is read again and raised last, with FLAG_SHOW_UI so
						// the system volume panel shows the change.
						maxVCallVolume = OldSettingsManager.audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
						currentVCallVolume = OldSettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

						// still lower than the max volume, then set current volume+1
						if (currentVCallVolume < maxVCallVolume) {
							OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
									++currentVCallVolume,
									AudioManager.FLAG_SHOW_UI);
						}
						// set the current level to the max level
						else {
							OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
									maxVCallVolume,
									AudioManager.FLAG_SHOW_UI);
						}
					}
				}
				ret = true;
			break;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			//Decrease volume

		volumeBoostLevel = OldSettingsManager.getInt("prefVolumeBoostLevel", 0);
		// The boost path runs whenever the stored level is above 0; the streams step down only on
		// a press that finds it at 0.
		if( volumeBoostLevel > 0 ) {
			// decrease the signal volume boost level
			SipManager.getInstance().decreaseSignalVolumeBoost();

			int nanuVolumeLevel = 100 + OldSettingsManager.getInt("prefVolumeBoostLevel", 0) * 10;

			// display the current volume level
			volumeToast.setText(getResources().getString(R.string.call_volume) + ": " + nanuVolumeLevel + "%");
			volumeToast.show();
		} else {
			// clear all the toast, since we are at the lowest level
			volumeToast.cancel();

			//Lower music volume
			int currentMusicVolume = OldSettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Each stream steps down one unit and never below 0, with no panel shown except for
			// voice call.
			if(currentMusicVolume > 0){
				OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, --currentMusicVolume, 0);
			} else {
				OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			}

			//Lower notification volume
			int currentNotiVolume = OldSettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			if(currentNotiVolume > 0){
				OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, --currentNotiVolume, 0);
			} else {
				OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
			}

			//Lower system volume
			int currentSystemVolume = OldSettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
			if(currentSystemVolume > 0){
				OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, --currentSystemVolume, 0);
			} else {
				OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
			}

			//Lower ringer volume
			int currentRingerVolume = OldSettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_RING);
			if(currentRingerVolume > 0){
				OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_RING, --currentRingerVolume, 0);
			} else {
				OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
			}

			// set voice call volume
			if( true ) {
				currentVCallVolume = OldSettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

				if (currentVCallVolume > 0)
					OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, --currentVCallVolume, AudioManager.FLAG_SHOW_UI);
				else
					OldSettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, AudioManager.FLAG_SHOW_UI);
			}
		}

		ret = true;
		break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;				
		}
		return ret;        
    } 	
}
