/*
 * Tracks where call audio should go (loudspeaker, earpiece, Bluetooth SCO or wired headset) and
 * drives the platform AudioManager to match. create builds the single live instance, which loads
 * the AudioManager, picks the voice mode for the API level, registers a broadcast receiver and
 * runs native initialisation. The receiver reacts to headset plugs and Bluetooth events by
 * changing the audio mode, starting or stopping SCO, and reporting route codes to both native code
 * and an optional Java callback. bdIMADpj_start and bdIMADpj_setAudioRoute share the static fields
 * currentSetupType, mAudioMode and scoBtEnabled with the receiver. All of this assumes create has
 * run first, since mAudioManager is only set in the constructor.
 */
package com.brarolor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.utils.SipManager;

import java.lang.ref.WeakReference;

public class bdIMADpj {
	private static final String LOG_TAG = "bdIMADpj";
	private static routeDetectIntentReceiver routeReceiver;
	private int mNativeContext;
	/**
	 * Set by create and cleared by release, so get_bdIMADpj returns null before the first create
	 * and after a release.
	 */
	private static bdIMADpj bdIMADpj_reference = null;
	WeakReference contextWeakReference;
	private static SettingsManager settingsManager;
	private static AudioManager mAudioManager = null;
	/**
	 * True on API 11 and above. It gates the profile broadcasts, MODE_IN_COMMUNICATION and the
	 * profile connection queries.
	 */
	private static boolean sdkAfter_11 = false;
	private static bdIMADpj.onAudioSetupUpdateCallback mOnAudioSetupUpdateCallback = null;
	private static Context mContext = null;
	static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private static boolean mBluetoothStateOn = false;
	static boolean mBluetoothDeviceConnected = false;
	static boolean mBluetoothHeadsetAudioConnected = false;
	static boolean scoBtEnabled = false;
	/**
	 * Audio mode chosen by bdIMADpj_start. Before that it is 0, which is MODE_NORMAL, and the
	 * Bluetooth-disconnect, speaker and wired paths restore it.
	 */
	private static int mAudioMode;
	static int mVoiceAudioMode;
	/**
	 * Route code from the list above bdIMADpj_setAudioRoute. setupTypeBeforeHeadphonePlug saves it
	 * when a wired headset is plugged in, so it can be restored on unplug.
	 */
	private static int currentSetupType = 0;
	private static int setupTypeBeforeHeadphonePlug = 0;

	static {
		try {
			// A load failure is only logged, so nativeInit in the constructor would then throw
			// UnsatisfiedLinkError.
			System.loadLibrary("bdIMADpj");
		} catch (UnsatisfiedLinkError e) {
			Log.e(LOG_TAG, "Failed to load native library bdIMADpj", e);
		}

	}

	@Override
	protected void finalize() {
	}

	public static bdIMADpj create(Context c) {
		if (!SipManager.getInstance().isThreadRegistered()) {
			SipManager.getInstance().registerThread(Thread.currentThread().getName());
		}

		// routeReceiver is static and the constructor overwrites it, so the old receiver must be
		// unregistered first or it would stay registered with no reference to remove it.
		unregisterRouteReceiver();
		bdIMADpj_reference = new bdIMADpj(c);
		return bdIMADpj_reference;
	}

	public void release () {
		bdIMADpj_release();
	}
	
	public static bdIMADpj get_bdIMADpj() {
		return bdIMADpj_reference;
	}

	public static interface onAudioSetupUpdateCallback {
		void audioSetupMode(int setupType);
	}

	/**
	 * The callback is static, so it is shared by every instance and outlives a new create.
	 */
	public void setOnAudioSetupUpdateCallback(bdIMADpj.onAudioSetupUpdateCallback cb) {
		mOnAudioSetupUpdateCallback = cb;
	}

	private bdIMADpj(Context context) {
		contextWeakReference = new WeakReference(context);
		mContext = (Context) this.contextWeakReference.get();
		// "audio" is the Context.AUDIO_SERVICE name.
		mAudioManager = (AudioManager) mContext.getSystemService("audio");
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			sdkAfter_11 = true;
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.HEADSET_PLUG");
		filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
		filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
		filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
		if (sdkAfter_11) {
			// Without off-call SCO the profile actions are never registered, so their branches in
			// onReceive cannot fire.
			if (mAudioManager.isBluetoothScoAvailableOffCall()) {
				filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
				filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
				filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
			}

			// MODE_IN_COMMUNICATION needs API 11. Older systems use MODE_IN_CALL.
			mVoiceAudioMode = AudioManager.MODE_IN_COMMUNICATION;
		} else {
			mVoiceAudioMode = AudioManager.MODE_IN_CALL;
		}

		routeReceiver = new bdIMADpj.routeDetectIntentReceiver();
		mContext.registerReceiver(routeReceiver, filter);
		this.nativeInit();
	}

	private class routeDetectIntentReceiver extends BroadcastReceiver {
		private routeDetectIntentReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The mode is read once, before any branch changes it, so all comparisons below use
			// the pre-broadcast value.
			int currentAudioMode = mAudioManager.getMode();
			if (action.equals("android.intent.action.HEADSET_PLUG")) {
				int statePlug = intent.getIntExtra("state", -1);
				int microphone = intent.getIntExtra("microphone", 0);
				// Stays false for plug events, whereas the Bluetooth branches report with update
				// set to true.
				boolean update = false;
				int audioRoute;
				// The state extra is 0 for unplugged and 1 for plugged. A missing extra gives -1,
				// which falls to route 0. For example, if route 2 was active before plugging and
				// the adapter is now off, unplugging yields route 0 instead of 2.
				switch (statePlug) {
				case 0:
					// Unplugged: go back to the route used before the headset was plugged in
					if (setupTypeBeforeHeadphonePlug == 2 && !mBluetoothAdapter.isEnabled()) {
						audioRoute = 0;
					} else {
						audioRoute = setupTypeBeforeHeadphonePlug;
					}
					break;
				case 1:
					setupTypeBeforeHeadphonePlug = currentSetupType;
					// A microphone extra of 1 maps to route 3; any other value, including a
					// missing one, maps to 4.
					if (microphone == 1) {
						audioRoute = 3;
					} else {
						audioRoute = 4;
					}
					break;
				default:
					audioRoute = 0;
				}

				// Native code is told first, then the Java callback. currentSetupType is left as
				// is here.
				routeDetectCallback(audioRoute, update);
				if (bdIMADpj.mOnAudioSetupUpdateCallback != null) {
					bdIMADpj.mOnAudioSetupUpdateCallback.audioSetupMode(audioRoute);
				}
			} else if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
				// Fires for any remote device's ACL link, not only audio devices.
				mBluetoothDeviceConnected = true;
				// A call already in MODE_IN_CALL, or already in the voice mode, is
				// left alone.
				if (currentAudioMode != mVoiceAudioMode && currentAudioMode != AudioManager.MODE_IN_CALL) {
					mAudioManager.setMode(mVoiceAudioMode);
					// Only a switch out of MODE_NORMAL also reports route 0 to native code.
					if (currentAudioMode == AudioManager.MODE_NORMAL) {
						routeDetectCallback(0, true);
					}
				}
			} else if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
				// The flag makes a disconnect count only after a connect, or after bdIMADpj_start
				// found a Bluetooth device.
				if (mBluetoothDeviceConnected) {
					mBluetoothDeviceConnected = false;
					if (currentAudioMode != mAudioMode && currentAudioMode != AudioManager.MODE_IN_CALL) {
						mAudioManager.setMode(mAudioMode);
					}

					// stopBluetooth returns true only if SCO had been started here, so the speaker
					// route is announced only when SCO was actually stopped.
					if (bdIMADpj.stopBluetooth() && bdIMADpj.mOnAudioSetupUpdateCallback != null) {
						bdIMADpj.mOnAudioSetupUpdateCallback.audioSetupMode(0);
					}

					// Wired routes 3 and 4 keep their route; speaker and Bluetooth routes are
					// reported to native code as speaker.
					if (currentSetupType == 0 || currentSetupType == 2) {
						routeDetectCallback(0, true);
					}
				}
			} else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
				// If the extra is missing, the default STATE_OFF counts as neither on
				// nor turning off, so the flag is left as it was.
				int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", BluetoothAdapter.STATE_OFF);
				if (state == BluetoothAdapter.STATE_ON) {
					mBluetoothStateOn = true;
				} else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
					mBluetoothStateOn = false;
				}
			} else if (sdkAfter_11 && action.equals("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED")) {
				// Other values leave the SCO setting untouched.
				int headsetAudioState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
				if (headsetAudioState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
					mBluetoothHeadsetAudioConnected = true;
					mAudioManager.setBluetoothScoOn(true);
				} else if (headsetAudioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
					mBluetoothHeadsetAudioConnected = false;
					mAudioManager.setBluetoothScoOn(false);
				}
			}

		}
	}

	/**
	 * Resets the mode to MODE_NORMAL, then drops the receiver and the singleton. mAudioManager is
	 * fetched again if it is null, and any error while setting the mode is only printed.
	 */
	private void bdIMADpj_release() {

		try {
			if (mAudioManager == null && mContext != null) {
				mAudioManager = (AudioManager)mContext.getSystemService("audio");
			}

			if (mAudioManager != null) {
				try {
					mAudioManager.setMode(AudioManager.MODE_NORMAL);
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
		} catch (Exception err) {
			err.printStackTrace();
		}

		this.bdIMADpj_stop();
		unregisterRouteReceiver();
		bdIMADpj_reference = null;
	}
	
	

	/**
	 * scoBtEnabled stops repeated startBluetoothSco calls; later calls do nothing until
	 * stopBluetooth runs.
	 */
	public static void startBluetooth() {
		if (!scoBtEnabled) {
			mAudioManager.startBluetoothSco();
			scoBtEnabled = true;
		}

	}

	/**
	 * Reports whether SCO was running and has now been stopped.
	 */
	public static boolean stopBluetooth() {
		if (scoBtEnabled) {
			mAudioManager.stopBluetoothSco();
			scoBtEnabled = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps audioMode 0..3 to NORMAL, RINGTONE, IN_CALL and IN_COMMUNICATION, then detects the
	 * starting route and stores it in currentSetupType.
	 */
	private static int bdIMADpj_start(int audioMode) {
		int setupType = 0;
		int currentAudioMode = mAudioManager.getMode();
		mAudioMode = AudioManager.MODE_NORMAL;
		// A value outside 0..3 leaves mAudioMode at MODE_NORMAL.
		switch (audioMode) {
		case 0:
			mAudioMode = AudioManager.MODE_NORMAL;
			break;
		case 1:
			mAudioMode = AudioManager.MODE_RINGTONE;
			break;
		case 2:
			mAudioMode = AudioManager.MODE_IN_CALL;
			break;
		case 3:
			mAudioMode = AudioManager.MODE_IN_COMMUNICATION;
		}

		if (mAudioMode != currentAudioMode) {
			mAudioManager.setMode(mAudioMode);
		}

		// Switching off and back on leaves the speakerphone on, matching route 0 unless a device
		// is found below.
		mAudioManager.setSpeakerphoneOn(false);
		mAudioManager.setSpeakerphoneOn(true);

		// A wired headset wins over Bluetooth. For example, with both a wired headset and an A2DP
		// device connected the result is 3, and the mode stays as set above.
		if (mAudioManager.isWiredHeadsetOn()) {
			setupType = 3;
		} else if (!bdIMADpj_isBluetoothCallEnabled() && !bdIMADpj_isBluetoothMediaAudioEnabled()) {
			setupType = 0;
		} else {
			setupType = 2;
			mBluetoothDeviceConnected = true;
			if (currentAudioMode != mVoiceAudioMode && currentAudioMode != AudioManager.MODE_IN_CALL) {
				mAudioManager.setMode(mVoiceAudioMode);
			}
		}

		// Route 0 is returned but not sent to the callback.
		if (mOnAudioSetupUpdateCallback != null && setupType != 0) {
			mOnAudioSetupUpdateCallback.audioSetupMode(setupType);
		}

		currentSetupType = setupType;

		return setupType;
	}

	private static void bdIMADpj_stop() {
	}

	private static void unregisterRouteReceiver() {
		if (routeReceiver != null && mContext != null) {
			try {
				mContext.unregisterReceiver(routeReceiver);
			} catch (IllegalArgumentException err) {
				// already dropped along with the context it was registered on
			}
			routeReceiver = null;
		}
	}

	private native void nativeInit();

	private native void routeDetectCallback(int audioRoute, boolean update);

	// Routes: 0 speaker, 1 earpiece, 2 bluetooth SCO, 3/4 wired headset
	private static int bdIMADpj_setAudioRoute(int newMode) {
		// Each branch forces the opposite speakerphone state before setting the wanted one, so the
		// final set always changes it. A newMode outside 0..4 runs no branch but is still stored
		// as currentSetupType.
		byte error = 0;
		int currentAudioMode = mAudioManager.getMode();
		// Leaving route 2 stops SCO before the new route is set up.
		if (currentSetupType == 2 && newMode != 2) {
			stopBluetooth();
		}

		switch (newMode) {
		case 0:
			if (mAudioManager.isSpeakerphoneOn()) {
				mAudioManager.setSpeakerphoneOn(false);
			}

			mAudioManager.setSpeakerphoneOn(true);
			// The speaker route keeps the voice mode while a Bluetooth device is flagged as
			// connected.
			if (currentAudioMode != mAudioMode && !mBluetoothDeviceConnected) {
				mAudioManager.setMode(mAudioMode);
			}
			break;
		case 1:
			if (!mAudioManager.isSpeakerphoneOn()) {
				mAudioManager.setSpeakerphoneOn(true);
			}

			mAudioManager.setSpeakerphoneOn(false);
			// MODE_IN_CALL is kept as it is, so a running call's mode is not replaced.
			if (currentAudioMode != mVoiceAudioMode && currentAudioMode != AudioManager.MODE_IN_CALL) {
				mAudioManager.setMode(mVoiceAudioMode);
			}
			break;
		case 2:
			if (!mAudioManager.isSpeakerphoneOn()) {
				mAudioManager.setSpeakerphoneOn(true);
			}

			mAudioManager.setSpeakerphoneOn(false);

			// Does nothing if SCO is already running.
			startBluetooth();
			break;
		case 3:
		case 4:
			if (!mAudioManager.isSpeakerphoneOn()) {
				mAudioManager.setSpeakerphoneOn(true);
			}

			mAudioManager.setSpeakerphoneOn(false);
			if (currentAudioMode != mAudioMode) {
				mAudioManager.setMode(mAudioMode);
			}
		}

		currentSetupType = newMode;

		// Always 0; no branch sets error.
		return error;
	}

	/**
	 * True only on API 11 and above, with the headset profile connected or connecting, off-call
	 * SCO available and the adapter enabled.
	 */
	private static boolean bdIMADpj_isBluetoothCallEnabled() {
		int mBluetoothHeadsetState;
		if (sdkAfter_11) {
			mBluetoothHeadsetState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
			if (mBluetoothHeadsetState == BluetoothProfile.STATE_CONNECTED || mBluetoothHeadsetState == BluetoothProfile.STATE_CONNECTING) {
				if (mAudioManager.isBluetoothScoAvailableOffCall() && mBluetoothAdapter.isEnabled()) {
					return true;
				}
				return false;
			}

		}
		return false;
	}

	private static boolean bdIMADpj_isBluetoothMediaAudioEnabled() {
		int mBluetoothA2dpState;
		if (sdkAfter_11) {
			// Connecting counts the same as connected.
			mBluetoothA2dpState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
			return mBluetoothA2dpState == BluetoothProfile.STATE_CONNECTED || mBluetoothA2dpState == BluetoothProfile.STATE_CONNECTING;
		} else {
			return false;
		}
	}

	private static boolean bdIMADpj_isBluetoothDeviceConnected() {
		// Either a headset-profile call path or an A2DP connection counts as a connected device.
		return bdIMADpj_isBluetoothCallEnabled() || bdIMADpj_isBluetoothMediaAudioEnabled();
	}
	
	
}
