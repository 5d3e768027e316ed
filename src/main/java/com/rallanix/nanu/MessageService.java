/*
 * Runs as a sticky Android service that loads saved settings when created, watches SIP events to
 * open the call screen, and registers the device for push messages. onCreate reads stored phone,
 * country and version values, compares the installed version name with the saved one, then calls
 * onStartService, which attaches a listener to the SIP manager. Push registration begins when a
 * caller passes a context to processGCM: Play Services is checked, RegisterTokenTask fetches a
 * token off the main thread, and updateDeviceInfo posts that token with the app version to the
 * server. Server codes 502 and 562 show a dialog that can clear the saved account and reopen
 * verification.
 */
package com.rallanix.nanu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;
import com.rallanix.nanu.RestService.NetworkService;
import com.rallanix.nanu.RestService.NetworkTask;
import com.rallanix.nanu.RestService.OnRequestCompletedListener;
import com.rallanix.nanu.ui.Verification.VerificationActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.pjsip.pjsua2.AccountConfig;

public class MessageService extends AbstractService {

	public static int pushCounter = 0;
	public static final int MSG_INCREMENT = 1;
	public static final int MSG_COUNTER = 2;


	/**
	 * Filled in onCreate from the saved prefCountryISO value; the same value is also copied into
	 * MainActivity.COUNTRY_CODE_ABBREV.
	 */
	public static String COUNTRY_CODE_ABBREV;

	/**
	 * Set to the Android-created service in onCreate. The positive button of the access-code
	 * dialog in updateDeviceInfo passes it to Branch.getInstance.
	 */
	public static MessageService instance = null;

	private GoogleCloudMessaging gcm;
	/**
	 * Set only by processGCM. RegisterTokenTask, updateDeviceInfo and getGCMPreferences all read
	 * it, so it must be set before they run.
	 */
	private Context GCMContext = null;
	/**
	 * Cleared by processGCM and then filled by RegisterTokenTask from gcm.register. If gcm is
	 * never created, it keeps the empty value.
	 */
	String regid;
	/**
	 * Request code passed to the Play Services error dialog, so MainActivity can recognise the
	 * result of the resolution it starts.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Holds the latest registration task so registerInBackground can cancel it before starting a
	 * new one.
	 */
	public RegisterTokenTask registerTokenTask = null;
	/**
	 * Holds the latest server call made by updateDeviceInfo, which cancels it before sending
	 * again.
	 */
	public NetworkTask updateTokenTask = null;

	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static String prefPhoneNumber;
	private static String prefPassword;
	private static String prefDeviceToken;
	/**
	 * Static and reset to "" in every onCreate. RegisterTokenTask sets it from regid, and
	 * updateDeviceInfo sends whatever it holds at call time.
	 */
	private static String deviceToken;
	private static String advertisingID;
	private static ConnectivityManager cm;
	private int registerDeviceTokenCounter = 0;

	private static int prefMissedCalls;
	private int countMissedCalls;
	LocalBroadcastManager broadcaster;

	private static boolean prefIsGeoAlarmStarted;
	private static GeolocationSQLiteHelper geoDB;
	private static AlarmGeolocationUpdateBroadcastReceiver geolocationAlarm = null;

	// Singleton Holder
	private static class Holder {
		static final MessageService INSTANCE = new MessageService();
	}

	/**
	 * Returns an object built with new when the Holder class is first loaded. It is separate from
	 * the service that Android creates and that onCreate stores in instance.
	 */
	public static MessageService getInstance() {
		return Holder.INSTANCE;
	}

	private static boolean isRegistrationStarted = false;
	public static boolean isPushRegistrationStarted = false;
	/**
	 * Application context saved in onCreate. showCallActivity uses it to start activities, so
	 * calls made before onCreate do nothing.
	 */
	private static Context context = null;
	public static boolean isRegistrationRunning = false;
	public static AccountConfig accCfg = null;


	// sip manager
	private SipManager sipManager;
	private OnSipStateDidChangeListener onSipStateDidChangeListener;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY asks Android to recreate the service after the process is killed, and it
		// may then call this method with a null intent. The intent is not read here.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		// Crash reporting is set up first so failures later in onCreate can be reported. Any
		// exception it throws is only printed, so startup carries on.
		try {
			Fabric.with(this, new Crashlytics());
		} catch (NullPointerException err) {
			err.printStackTrace();
		} catch (Exception err) {
			err.printStackTrace();
		}

		instance = this;

		deviceToken = "";

		// SettingsManager receives the application context before the SettingsManager reads that
		// follow, so all settings below are loaded through it.
		context = getApplicationContext();
		SettingsManager settingsManager=SettingsManager.getInstance();
		settingsManager.setMainContext(context);

		prefPhoneNumber = SettingsManager.getString("prefPhoneNumber","");
		prefPassword = SettingsManager.getString("prefPassword","");
		prefMissedCalls = SettingsManager.getInt("prefMissedCalls",0);
		countMissedCalls = 0;
		// The counter starts from the saved missed-call count; when nothing is saved that count
		// defaults to 0.
		countMissedCalls = prefMissedCalls;
		pushCounter = 0;

		isPushRegistrationStarted = false;
		isRegistrationRunning = false;

		this.sipManager = SipManager.getInstance();

		COUNTRY_CODE_ABBREV = SettingsManager.getString("prefCountryISO","");
		MainActivity.COUNTRY_CODE_ABBREV = SettingsManager.getString("prefCountryISO","");
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			MainActivity.APP_VERSION = pInfo.versionName;
		} catch (Exception err) {
			MainActivity.APP_VERSION = "";
			err.printStackTrace();
		}
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// The network name is upper-cased for MainActivity. If telephony is unavailable the
			// exception is printed and the previous value is kept.
			MainActivity.NETWORK_NAME = tm.getNetworkOperatorName().toUpperCase();
		} catch (Exception err) {
			err.printStackTrace();
		}

		//check app version
		String version = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Exception err) {
			version = "";
		}
		// The saved version defaults to "0", so the first run always looks like a version change.
		// The new version is written before the comparison, so the old value survives only in this
		// local.
		String oldAppVersion = SettingsManager.getString("prefAppVersion","0");
		SettingsManager.putString("prefAppVersion", version);

		String prefUniqueID;
		String prefDeviceToken;
		Boolean prefIsDevTokenUpdated_VersionUpdate;
		String newAppVersion = version;
		// Example: saved "1.2" and installed "1.3" take this branch, which resets the geo-alarm
		// flag and skips the unique-ID attempt on this launch. When both are "1.3", the else
		// branch runs.
		if(!oldAppVersion.equals(newAppVersion)) {

			SettingsManager.putBoolean("prefIsGeoAlarmStarted",false);
			SettingsManager.putString("prefAppVersion",newAppVersion);
		}
		else {
			prefUniqueID = SettingsManager.getString("prefUniqueID","");
			prefDeviceToken = SettingsManager.getString("prefDeviceToken","");
			// A unique ID is requested only when none is stored, a device token is already saved,
			// and prefIsDevTokenUpdated_VersionUpdate is true (it defaults to true when missing).
			if(prefUniqueID.equals("") && prefDeviceToken.length() > 0) {
				prefIsDevTokenUpdated_VersionUpdate = SettingsManager.getBoolean("prefIsDevTokenUpdated_VersionUpdate",true);
				if(prefIsDevTokenUpdated_VersionUpdate) {

					registerUniqueID(this);
				}
			}
		}

		cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		MainActivity.vibrateSip = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		broadcaster = LocalBroadcastManager.getInstance(this);
		isRegistrationStarted = false;

		// Runs last, after the SIP manager field and the settings are ready, so the listener it
		// attaches sees a fully set-up service.
		this.onStartService();
	}

	public void processGCM(Context ctx) {

		// Kept so the background task and updateDeviceInfo can reach this context after processGCM
		// returns.
		this.GCMContext = ctx;
		Log.v("com.rallanix.com", ">>>>>>>>>>>>>>>>>> processGCM");
		boolean chkPlyServices = false;
		try {

			// Any exception during the check leaves chkPlyServices false, so registration is
			// skipped rather than crashing the caller.
			chkPlyServices = checkPlayServices(ctx);

		} catch (Exception err) {

			err.printStackTrace();
		}

		if (chkPlyServices == true) {
			try {
				gcm = GoogleCloudMessaging.getInstance(ctx);
				// The ID is cleared before the task starts; a task that never calls register
				// leaves it, and later deviceToken, as "".
				regid = "";
				registerInBackground();

			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}

	public Context getContext() {

		return context;
	}

	@Override
	public void onStartService() {

		// sip manager
        this.sipManager = SipManager.getInstance();

		// sip state changed
		onSipStateDidChangeListener = new OnSipStateDidChangeListener() {
			@Override
			public void onSipStateDidChange(SipManager manager, SipEvent event) {
				// Registration events are only logged; only successful Call events can open the
				// call screen.
				if(event.type == SipEventType.Registration) {
				    if (event.isSuccess) {
						Log.v("com.rallanix.com", ">>>>>>>>>>>>>>>>>> Registration SUCCESS");
					} else {
						Log.v("com.rallanix.com", ">>>>>>>>>>>>>>>>>> Registration FAILED");
				    }
				}
				else if(event.type == SipEventType.Call) {
					if(event.isSuccess) {

						// getInstance is reached through the manager reference. Dialing and
						// Calling both open CallActivity, while ReadyForCalls after a call event
						// marks the end of the call.
						if(manager.getInstance().getState() == SipManagerState.Dialing) {
							Log.v("com.rallanix.com", ">>>>>>>>>>>>>>>>>> Dialling");
							showCallActivity();
						}
						else if(manager.getInstance().getState() == SipManagerState.Calling) {
							Log.v("com.rallanix.com", ">>>>>>>>>>>>>>>>>> Calling");

							showCallActivity();
						}
						else if(manager.getInstance().getState() == SipManagerState.ReadyForCalls) {
							//when the call ends.
							Log.v("com.rallanix.com", ">>>>>>>>>>>>>>>>>> CALL ENDED");
						}
					}
				}
			}
		};
        // Each call to onStartService builds a new listener and adds it, so repeated calls
        // register more than one listener.
        sipManager.addOnStateDidChangeListener(onSipStateDidChangeListener);
	}

	@Override
	public void onStopService() {

	}

	@Override
	public void onReceiveMessage(Message msg) {

	}

	/**
	 * Returns true only when Play Services reports SUCCESS. A recoverable error shows Google's
	 * resolution dialog, but only if MainActivity is alive; every failing path returns false.
	 */
	private boolean checkPlayServices(Context ctx) {

		boolean result = false;
		Context playServicesCtx = ctx;

		// With a null context the check is skipped and
		// resultCode stays SUCCESS, so availability is reported as true.
		int resultCode = ConnectionResult.SUCCESS;
		if(playServicesCtx != null) {
			resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(playServicesCtx);
		}

		Log.v("com.rallanix.com", ">>>>>>>>>>>>>>>>>> GCM resultCode: " + resultCode);
		if (resultCode != ConnectionResult.SUCCESS) {

			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && MainActivity.instance != null) {

				Dialog tmpDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, MainActivity.instance, PLAY_SERVICES_RESOLUTION_REQUEST);
				// getErrorDialog can return null, and show() can throw if the activity is
				// finishing, so both cases are guarded.
				if(tmpDialog !=  null) {

					try {

						tmpDialog.show();

					} catch (Exception err) {
						err.printStackTrace();
					}
				}
				Log.v("com.rallanix.com", ">>>>>>>>>>>>>>>>>> Play Services Checked");
			} else {
				Log.v("com.rallanix.com", ">>>>>>>>>>>>>>>>>> Device not supported");
			}
		} else {

			result = true;
		}
		return result;
	}

	private void showCallActivity() {

		if(context != null) {
			Intent callActivityIntent = new Intent(context, CallActivity.class);
			// NEW_TASK is needed because the application context is not an Activity. CLEAR_TOP
			// removes any activities above an existing CallActivity in its task so that one is
			// reused.
			callActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(callActivityIntent);

		}
	}

	/**
	 * Sends deviceToken and the version name to the server with this service as the caller. Any
	 * earlier pending request is cancelled first, so only the latest reply is handled.
	 */
	public void updateDeviceInfo(final MessageService mService) {

        try {
            if(updateTokenTask != null) {
                updateTokenTask.cancel(true);
            }

            String version = "";
            try {

                // Reads the version through GCMContext. If processGCM has not set it, the
                // exception is printed and the version sent is "".
                PackageInfo pInfo = mService.GCMContext.getPackageManager().getPackageInfo(mService.GCMContext.getPackageName(), 0);
                version = pInfo.versionName;

            } catch (Exception err) {
                err.printStackTrace();
            }

            updateTokenTask = NetworkService.getInstance().registerDeviceToken(this, new OnRequestCompletedListener() {
                @Override public void onRequestCompleted(NetworkService request,
                        final HashMap<String, Object> result, Exception scriptException)
                {
                    // A null result is ignored. 200 marks the token as updated and requests a
                    // unique ID when none is stored, 502 shows the access-code dialog, and any
                    // other code is logged.
                    if(result != null) {

                        String httpResponseCode = (String) result.get("ResponseCode");
                        if(httpResponseCode.equals("200")) {

                            Log.v("com.rallanix.nanu", ">>>>>>>>> Updated Token.");

                            String uniqueIDStored = SettingsManager.getString("prefUniqueID","");
                            // Setting this flag lets onCreate attempt registerUniqueID on a later
                            // launch if no unique ID is stored by then.
                            SettingsManager.putBoolean("prefIsDevTokenUpdated_VersionUpdate",true);

                            if(uniqueIDStored.length() == 0) {

                                registerUniqueID(mService);
                            }
                        }
                        else if(httpResponseCode.equals("502")) {

                            //show error dialog.
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
                            builder.setMessage(getResources().getString(R.string.error_accesscode));

                            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface arg0, int keyCode,
                                                     KeyEvent event) {
                                    // Back finishes MainActivity. Returning true for every key
                                    // consumes all key presses, so the dialog cannot be closed by
                                    // keys alone.
                                    if(keyCode == KeyEvent.KEYCODE_BACK) {
                                        try {
                                            MainActivity.instance.finish();
                                        }
                                        catch (Exception err) {
                                            err.printStackTrace();
                                        }
                                    }
                                    return true;
                                }
                            });
                            builder.setPositiveButton(getResources().getText(R.string.error_accesscode_reregister), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if(dialog != null) {
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }

                                        // Clears the saved login and country values before logging
                                        // out of Branch and opening verification, so the next
                                        // launch starts unregistered.
                                        SettingsManager.putString("prefPhoneNumber","");
                                        SettingsManager.putString("prefPassword","");
                                        SettingsManager.putString("prefCredits","");
                                        SettingsManager.putString("prefCountryCode","");
                                        SettingsManager.putString("prefCountryISO","");
                                        SettingsManager.putString("prefCountry","");
                                        try {
                                            // Branch logout errors, including StackOverflowError,
                                            // are caught so the reset still reaches the
                                            // verification screen.
                                            Branch.getInstance(MessageService.instance).logout();

                                        } catch (StackOverflowError err) {
                                            err.printStackTrace();
                                        } catch (NullPointerException err) {
                                            err.printStackTrace();

                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }
                                        try {
                                            MainActivity.instance.finish();

                                            // startActivity here belongs to the service, which is
                                            // not an Activity, so NEW_TASK is required.
                                            // MainActivity is finished first so verification
                                            // replaces it.
                                            Intent intent = new Intent(MainActivity.instance, VerificationActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);

                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }
                                    }
                                }
                            });

                            AlertDialog alert = builder.create();

                            // The dialog is built on the main screen, which may be gone and fail to
                            // show it. The exception is caught so the callback still returns normally.
                            try {
                                alert.show();

                            } catch (InflateException err) {
                                err.printStackTrace();
                            } catch (Exception err) {
                                err.printStackTrace();
                            }

                        }
                        else {

                            Log.v("com.rallanix.nanu", ">>>>>>>>> Failed to Update Token. Error: " + httpResponseCode);
                        }

                    }
                }
            }, deviceToken, version);
        } catch (Exception err) {
            err.printStackTrace();
        }
	}

    /**
     * Asks the server for a unique ID. Only a 562 reply is acted on, with the same account-reset
     * dialog that updateDeviceInfo shows for 502; other replies are ignored.
     */
    public void registerUniqueID(final MessageService mService) {
        NetworkService.getInstance().registerUniqueID(mService, new OnRequestCompletedListener() {
            @Override public void onRequestCompleted(NetworkService request,
                                                     final HashMap<String, Object> result, Exception scriptException)
            {
                // "600" is used when there is no result, so the comparison below has a string that
                // never matches 562.
                String httpResponseCode = "600";
                if(result != null) {

                    httpResponseCode = (String) result.get("ResponseCode");
                }

                if(httpResponseCode.equals("562")) {

                    //show error dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
                    builder.setMessage(getResources().getString(R.string.error_accesscode));

                    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface arg0, int keyCode,
                                             KeyEvent event) {
                            if(keyCode == KeyEvent.KEYCODE_BACK) {
                                try {
                                    MainActivity.instance.finish();
                                }
                                catch (Exception err) {
                                    err.printStackTrace();
                                }
                            }
                            return true;
                        }
                    });
                    builder.setPositiveButton(getResources().getText(R.string.error_accesscode_reregister), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(dialog != null) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }

                                SettingsManager.putString("prefPhoneNumber","");
                                SettingsManager.putString("prefPassword","");
                                SettingsManager.putString("prefCredits","");
                                SettingsManager.putString("prefCountryCode","");
                                SettingsManager.putString("prefCountryISO","");
                                SettingsManager.putString("prefCountry","");
                                try {
                                    // Unlike the dialog in updateDeviceInfo, Branch is obtained
                                    // here with MainActivity rather than the service.
                                    Branch.getInstance(MainActivity.instance).logout();

                                } catch (StackOverflowError err) {
                                    err.printStackTrace();
                                } catch (NullPointerException err) {
                                    err.printStackTrace();

                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                                try {
                                    MainActivity.instance.finish();

                                    Intent intent = new Intent(MainActivity.instance, VerificationActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            }
                        }
                    });

                    AlertDialog alert = builder.create();

                    try {
                        alert.show();

                    } catch (InflateException err) {
                        err.printStackTrace();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                }
            }
        });
    }

	/**
	 * Runs the blocking GCM register call off the main thread. It holds the service only weakly,
	 * so a pending task does not keep a destroyed service alive.
	 */
	private class RegisterTokenTask extends AsyncTask<Void, Void, String> {

		private MessageService mService;
		private volatile boolean running = true;
		private final WeakReference<MessageService> weakService;
		private String result;

		public RegisterTokenTask(MessageService mService) {

			this.weakService = new WeakReference<MessageService>(mService);
		}

		@Override
		protected void onPostExecute(String feed) {
		}

		@Override
		protected String doInBackground(Void... params) {

			String msg = "";
			//check GCM
			this.mService = weakService.get();
			result = "";

			try {
				// The GCM client is created lazily from GCMContext when processGCM did not create
				// it.
				if(this.mService.gcm == null) {
					if(this.mService.GCMContext != null) {
						this.mService.gcm = GoogleCloudMessaging.getInstance(mService.GCMContext);
					}
				}

				try {
					if(this.mService.gcm != null) {

						try {
							this.mService.regid = this.mService.gcm.register(mService.SENDER_ID);
						} catch (IOException err) {
							err.printStackTrace();
							// Returning here skips the token update entirely, so a failed
							// registration sends nothing to the server.
							return "Error :" + err.getMessage();
						} catch (Exception err) {
							err.printStackTrace();
							return "Error :" + err.getMessage();
						}
					}
				} catch (Exception err) {
					err.printStackTrace();
				}

				msg = "Device registered, registration ID=" + this.mService.regid;
				Log.v("com.rallanix.com", ">>>>>>>>>>>>>>>>>> Device Token: " + this.mService.regid);

				// A failed register() has returned above, so the stored token is not replaced by
				// the "" that processGCM set.
				deviceToken = this.mService.regid;
				prefDeviceToken = SettingsManager.getString("prefDeviceToken","");

				// An unchanged token also records prefIsProcessGCMSuccess. Both branches still
				// send the token, so the server receives the version on every registration.
				if(prefDeviceToken.equals(deviceToken) == true) {

					Log.v("com.rallanix.nanu", ">>>>>>>>> Same Token. No Device Token Update. ");
					SettingsManager.putBoolean("prefIsProcessGCMSuccess", true);
					updateDeviceInfo(this.mService);
				}
				else {
					updateDeviceInfo(this.mService);
				}

			} catch (Exception ex) {
				msg = "Error :" + ex.getMessage();
				ex.printStackTrace();
			}

			return msg;
		}

	}

	private SharedPreferences getGCMPreferences(Context context) {
		// Wraps the private preferences file named after MainActivity in
		// ObscuredSharedPreferences. It is built from GCMContext's application context, not from
		// the parameter.
		return new ObscuredSharedPreferences(GCMContext.getApplicationContext(),
				GCMContext.getApplicationContext().getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE));
	}

	/**
	 * Gives SettingsManager this context, then saves the ID under registration_id and the integer
	 * versionCode under prefAppVersion. onCreate stores a version-name string under that same key.
	 */
	private void storeRegistrationId(Context context, String regId) {
		int appVersion = getAppVersion(context);
		SettingsManager settingsManager=SettingsManager.getInstance();
		settingsManager.setMainContext(context);
		SettingsManager.putString("registration_id",regId);
		SettingsManager.putInt("prefAppVersion",appVersion);
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// Returns versionCode, the integer build number, not the version name used elsewhere
			// in this service.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException err) {
			err.printStackTrace();
			// A missing package would mean the app cannot find itself, so the checked exception is
			// rethrown as a RuntimeException.
			throw new RuntimeException("Could not get package name: " + err);
		}
	}

	private void registerInBackground() {

		try {
			if(this.registerTokenTask != null) {
				// cancel(true) may interrupt a running register call. The old task's catch blocks
				// then return an error without sending a token.
				this.registerTokenTask.cancel(true);
			}

			this.registerTokenTask = new MessageService.RegisterTokenTask(this);

			// execute() must be called on the main thread. Tasks run one at a time on AsyncTask's
			// default serial executor.
			this.registerTokenTask.execute();

		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	public void setAdvertisingID(String adsID) {

		// Kept in a static field for this process and also saved as prefAdvertisingID so it
		// survives restarts.
		advertisingID = adsID;
		SettingsManager.putString("prefAdvertisingID",adsID);

	}

	public SipManager getSipmanager() {

		// The field is refreshed from the singleton on every call, so callers always get the
		// current SipManager instance.
		sipManager = SipManager.getInstance();
		return sipManager;
	}
}
