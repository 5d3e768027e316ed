/*
 * Chooses the first screen to show at launch and plays a short splash before handing off to it.
 * onCreate reads the saved progress code and the call flags from SettingsManager to set
 * activityClass, then shows an image frame with a sound, plays a video, or hands off at once. The
 * hand-off runs in closeLaunchRunnable, in the video completion listener and in the no-splash
 * path. It moves legacy credentials out of OldSettingsManager, stores referral values, restarts
 * background services when a phone number is stored, and starts activityClass. Static fields keep
 * the splash flag, media player, handler and service task across instances, and onPause and
 * onDestroy reset them.
 */
package com.rallanix.nanu.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.rallanix.nanu.R;
import com.rallanix.nanu.authenticator.OnBoardActivity1;
import com.rallanix.nanu.authenticator.OnBoardActivity2;
import com.rallanix.nanu.authenticator.OnBoardActivity3;
import com.rallanix.nanu.authenticator.UserInfoBirthday2;
import com.rallanix.nanu.authenticator.UserInfoEducation;
import com.rallanix.nanu.authenticator.UserInfoEmployment;
import com.rallanix.nanu.authenticator.UserInfoGender;
import com.rallanix.nanu.preferences.OldSettingsManager;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.utils.NanuService;
import com.rallanix.nanu.utils.SipManager;
import com.rallanix.nanu.utils.mqtt.MqttService;
import com.rallanix.nanu.utils.mqtt.NanuMqtt;

import io.branch.referral.Branch;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends AppCompatActivity {

	/**
	 * Backs every read and write of launch state in this class; values put here are written out by
	 * the commit calls that follow them.
	 */
	private SettingsManager settingsManager;
	private OldSettingsManager oldSettingsManager;

	/*
	 * Integer codes identifying the screen the app should open next
	 */
	public final static int ONBOARD_1 = 1;
	public final static int ONBOARD_2 = 2;
	public final static int ONBOARD_3 = 3;
	public final static int USERINFO_1 = 4;
	public final static int USERINFO_2 = 5;
	public final static int USERINFO_3 = 6;
	public final static int USERINFO_4 = 7;
	/**
	 * These codes are the values stored under prefCurrentActivity; onCreate maps each to a screen
	 * class, and any other number falls back to the first onboarding screen.
	 */
	public final static int MAIN = 8;

	/**
	 * Holds the progress code read in onCreate, or MAIN after bypassRegistration runs.
	 */
	protected int currentActivity;

	/**
	 * Target of the hand-off, chosen in onCreate; the hand-off may replace it with UserInfoGender
	 * when legacy credentials are migrated.
	 */
	public Class<? extends Activity> activityClass;

	/**
	 * Static so the runnables and onPause can reach it; it is created in init and set to null in
	 * deinit, so onPause checks it for null first.
	 */
	public static LaunchHandler launchHandler;

	/**
	 * Static player for the splash sound, created only on the image-frame path; startMediaRunnable
	 * checks it for null because MediaPlayer.create returns null when the resource cannot be
	 * opened.
	 */
	private static MediaPlayer mp = null;
	/**
	 * Static, so it outlives this instance; while true, a recreated activity skips the splash and
	 * hands off at once, and onPause sets it back to false.
	 */
	private static boolean isSplashNanuStarted = false;
	private ImageView imgNanuFrame;
	private static AudioManager amanager;
	private VideoView video;
	/**
	 * Makes the video completion listener do the hand-off only once.
	 */
	private boolean isVideoStarted;
	private MediaController mc;
	private String phoneManufacturer;
	private String prefPhoneNumber;
	private View rootView;
	private AudioManager audioManager;
	/**
	 * Stream volumes captured in init before audio focus is taken.
	 */
	private int origMediaVolume;
	private int origSystemVolume;
	private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
	private int origRingtoneVolume;
	private int newMediaVolume;
	private int newSystemVolume;
	private int newRingtoneVolume;
	/**
	 * Static so that a task still running from an earlier instance is seen and not started a
	 * second time.
	 */
	private static StartNanuServiceTask startNanuServiceTask;

	/*
	 * Records the original stream volumes and requests audio focus
	 */
	protected void init() {
		// Must be created before onCreate posts the splash runnables, which is why init runs
		// before the splash branch.
		launchHandler = new LaunchHandler(this);

		origMediaVolume = 0;
		origSystemVolume = 0;
		origRingtoneVolume = 0;

		newMediaVolume = 0;
		newSystemVolume = 0;
		newRingtoneVolume = 0;

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Reads the current media, system and ring volumes.
		origMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		origSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		origRingtoneVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

		// Focus changes are received but ignored; the listener is kept so onDestroy can give focus
		// back with the same object.
		audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {}
		};

		// Asks for lasting focus on the voice call stream and puts the audio mode back to normal.
		audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
		audioManager.setMode(AudioManager.MODE_NORMAL);

	}

	/*
	 * Decides which screen to open next and plays the splash animation or video
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		rootView = findViewById(android.R.id.content);
		// Asks for finalization and garbage collection before the layout and players are set up.
		freeMemory();
		settingsManager = new SettingsManager(this);
		// Registration is held off at each launch, and the delayed runnable below turns it back on
		// 10000 ms later through a new SettingsManager, committing it itself.
		settingsManager.putBoolean("prefAllowGcmRegistration",false);
		settingsManager.putBoolean("prefSetupIsCreditsUpdated",false);
		// after 10 seconds, put prefAllowGcmRegistration as true
		Handler h = new Handler(Looper.getMainLooper());
		if (h != null) {
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					SettingsManager setmgr = new SettingsManager(LaunchActivity.this);
					setmgr.putBoolean("prefAllowGcmRegistration",true);
					setmgr.commit();
				}

			}, 10000);
		}
		// The legacy settings store gets this activity as its context before any of its static
		// getters are used in the hand-off.
		oldSettingsManager = OldSettingsManager.getInstance();
		oldSettingsManager.setMainContext(this);
		// Falls back to the "en" locale when none is saved.
		String language = settingsManager.getString("locale","en");
		setLocale(language);
		// Runs after the locale is applied and before any splash runnable is posted to
		// launchHandler.
		init();
		settingsManager.getString("prefSmsPin","");
		settingsManager.getBoolean("prefActivated",false);
		// Set while a call screen is open; when true, the progress switch is skipped and the
		// splash is not played.
		boolean isCallActivityRunning = settingsManager.getBoolean("prefIsCallActivityRunning",false);
		// With nothing saved this reads ONBOARD_1, so a fresh install opens the first onboarding
		// screen.
		currentActivity =settingsManager.getInt("prefCurrentActivity", ONBOARD_1);
		if (!isCallActivityRunning) {
			switch (currentActivity) {
				case ONBOARD_1:
					activityClass = OnBoardActivity1.class;
					break;
				case ONBOARD_2:
					activityClass = OnBoardActivity2.class;
					break;
				case ONBOARD_3:
					activityClass = OnBoardActivity3.class;
					break;
				case USERINFO_1:
					activityClass = UserInfoGender.class;
					break;
				case USERINFO_2:
					activityClass = UserInfoEducation.class;
					break;
				case USERINFO_3:
					activityClass = UserInfoEmployment.class;
					break;
				case USERINFO_4:
					activityClass = UserInfoBirthday2.class;
					break;
				case MAIN:
					// Version 23 and later go through the permission screen first, and versions
					// below 23 go straight to the main screen.
					if (Build.VERSION.SDK_INT >= 23) // from Marshmallow on the runtime permissions are asked first
						activityClass = PermissionActivity.class;
					else if (Build.VERSION.SDK_INT < 23)
						activityClass = MainActivity.class;
					break;
				// An unknown saved code, for example 0 or 9, also opens the first onboarding
				// screen.
				default:
					activityClass = OnBoardActivity1.class;
					break;
			}
		} else {
			// Marks that this launch sent the user back to a call; the block after this branch
			// clears it again together with the call-running flag.
			settingsManager.putBoolean("prefIfCallActivityRedirected", true);
			settingsManager.commit();
			// With a SipManager account the call screen is reopened; without one the stale call
			// flag is cleared and the main screen opens.
			try {
				// a call is in progress, so go straight back to the call screen
				if (SipManager.account != null)
					activityClass = CallActivityNew.class;
				else {
					settingsManager.putBoolean("prefIsCallActivityRunning", false);
					settingsManager.commit();
					activityClass = MainActivity.class;
				}
			} catch (Exception e) {
				// If the check throws, the call flag is cleared and this activity finishes.
				settingsManager.putBoolean("prefIsCallActivityRunning", false);
				settingsManager.commit();
				e.printStackTrace();
				this.finish();
			}
		}

		// Only true when the call branch above just ran. Both flags are cleared, so the next
		// launch goes through the normal progress switch while this one still skips the splash.
		if(settingsManager.getBoolean("prefIfCallActivityRedirected", false)) {
			settingsManager.putBoolean("prefIsCallActivityRunning", false);
			settingsManager.putBoolean("prefIfCallActivityRedirected", false);
			settingsManager.commit();
		}


		// A paused main screen takes priority over the saved progress. Setting the local call flag
		// makes this launch skip the splash and return straight to MainActivity.
		if (settingsManager.getBoolean("prefIsMainActivityPaused", false)) {
			isCallActivityRunning = true;
			activityClass = MainActivity.class;
			settingsManager.putBoolean("prefIsMainActivityPaused", false);
			settingsManager.commit();
		}

		// Turns off the window transition animation for this screen.
		this.overridePendingTransition(0, 0);

		// Both conditions must hold for a splash; otherwise the else branch at the end hands off
		// right away.
		if (!isSplashNanuStarted && !isCallActivityRunning) {
			// These stay 0 if reading the display metrics throws, and a height of 0 then takes the
			// image-frame path.
			int width = 0;
			int height = 0;
			try {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				height = displaymetrics.heightPixels;
				width = displaymetrics.widthPixels;
			} catch (Exception e) {
			}
			video = ( VideoView ) findViewById(R.id.myvideoview);
			imgNanuFrame =(ImageView) findViewById(R.id.nanu_frame);
			int currentapiVersion = android.os.Build.VERSION.SDK_INT;

			try {
				phoneManufacturer = Build.MANUFACTURER;
			} catch (Exception e) {
			}

			// On API level 10 or lower, or when the manufacturer name contains the given text, the
			// image frame is used whatever the screen height.
			if(currentapiVersion > 10 && !phoneManufacturer.toLowerCase().contains("micromax")){
				// Screens up to 800 pixels tall get the image frame and sound; for example, a
				// 1280-pixel-tall screen plays the video instead.
				if(height <= 800)
				{
					video.setVisibility(View.GONE);
					imgNanuFrame.setVisibility(View.VISIBLE);
					amanager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
					// The splash sound plays through the speaker; deinit turns the speaker off
					// again.
					amanager.setSpeakerphoneOn(true);
					mp = MediaPlayer.create(this, R.raw.nanu_sound);
					if (mp != null) {
						// Frees the player as soon as the sound ends.
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {

								if(mp != null){
									try {
										mp.release();
									} catch (Exception e) {

									}
								}
							}
						});
					}
					// Timeline from now: the last animation frame appears at 2000 ms, the sound
					// starts at 2400 ms and the hand-off runs at 4500 ms.
					launchHandler.postDelayed(animation10Runnable, 2000);
					// Set before the hand-off is queued, so a recreation before onPause skips a
					// second splash.
					isSplashNanuStarted = true;
					launchHandler.postDelayed(startMediaRunnable, 2400);
					launchHandler.postDelayed(closeLaunchRunnable, 4500);
				}
				else
				{
					// The taller-screen path plays a bundled raw video resource, and its
					// completion triggers the hand-off.
					video.setVisibility(View.VISIBLE);
					imgNanuFrame.setVisibility(View.GONE);
					mc = new MediaController(this);
					mc.setAnchorView(video);
					Uri uri=Uri.parse("android.resource://" +  getPackageName() + "/raw/nanu_logo");
					video.setZOrderOnTop(true);
					// Passing null leaves the video without playback controls.
					video.setMediaController(null);
					video.setVideoURI(uri);
					video.requestFocus();
					video.start();
					// Reset here so the completion listener below goes ahead the first time it
					// fires.
					isVideoStarted = false;
					video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer videofile) {

							if(!isVideoStarted){
								isVideoStarted = true;
								String prefPhoneNumber = OldSettingsManager.getString("prefPhoneNumber","");
								String prefPassword = OldSettingsManager.getString("prefPassword","");
								String prefCountryISO = OldSettingsManager.getString("prefCountryISO","");
								String prefCountryCode = OldSettingsManager.getString("prefCountryCode","");
								String prefCountry = OldSettingsManager.getString("prefCountry","");
								// Legacy credentials move only when both the phone number and
								// password are non-empty. They are copied, progress is set to
								// USERINFO_1, the gender screen becomes the target, and the old
								// values are blanked so this happens once.
								if ((prefPhoneNumber.length() > 0) && (prefPassword.length() > 0)) {
									activityClass = UserInfoGender.class;
									settingsManager.putString("prefPhoneNumber", prefPhoneNumber);
									settingsManager.putString("prefPassword", prefPassword);
									settingsManager.putString("prefCountryISO", prefCountryISO);
									settingsManager.putString("prefCountryCode", prefCountryCode);
									settingsManager.putString("prefCountry", prefCountry);
									settingsManager.putInt("prefCurrentActivity", USERINFO_1);
									settingsManager.commit();
									OldSettingsManager.putString("prefPhoneNumber","");
									OldSettingsManager.putString("prefPassword","");
									OldSettingsManager.putString("prefCountryISO","");
									OldSettingsManager.putString("prefCountryCode","");
									OldSettingsManager.putString("prefCountry","");
								}

								// Reads the first referring parameters from the Branch SDK; an
								// absent object or missing keys leave both ids empty.
								Branch branch = Branch.getInstance(getApplicationContext());

								JSONObject install_obj = branch.getFirstReferringParams();
								String clickID = "";
								String sourceID = "";

								try {
									if(install_obj != null) {
										if(install_obj.has("clickid")) {
											clickID = install_obj.getString("clickid");
										}
										if(install_obj.has("sourceid")) {
											sourceID = install_obj.getString("sourceid");
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}

								// Empty ids are not written, so an earlier stored value is kept.
								if(clickID.length() > 0){
									settingsManager.putString("clickId", clickID);
								}
								if(sourceID.length() > 0){
									settingsManager.putString("installSource", sourceID);
								}
								settingsManager.commit();

								// Services restart only for a stored phone number, that is, a user
								// who has got past registration.
								String phoneNumber = settingsManager.getString("prefPhoneNumber","");
								if(phoneNumber.length() > 0){
									// The MQTT receiver and client are dropped before MqttService
									// is stopped by class name.
									NanuMqtt.unRegisterReceiver();
									NanuMqtt.setClientNull();
									String SERVICE_NAME = "com.rallanix.nanu.utils.mqtt.MqttService";
									Intent serviceStartIntent = new Intent();
									serviceStartIntent.setClassName(LaunchActivity.this, SERVICE_NAME);
									stopService(serviceStartIntent);
									stopService(new Intent(LaunchActivity.this, NanuService.class));
									// A task that is still RUNNING is left alone; a finished or
									// pending one is cancelled and replaced, so two start tasks
									// never run at once.
									if (startNanuServiceTask == null) {
										//start the service nanu service
										startNanuServiceTask = new StartNanuServiceTask(new Intent(LaunchActivity.this, NanuService.class), new Intent(LaunchActivity.this, MqttService.class));
										startNanuServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
									} else {
										if (!startNanuServiceTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
											startNanuServiceTask.cancel(true);
											startNanuServiceTask = new StartNanuServiceTask(new Intent(LaunchActivity.this, NanuService.class), new Intent(LaunchActivity.this, MqttService.class));
											startNanuServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
										}
									}
								}

								// The new screen is started before this one finishes, with no
								// transition animation.
								Intent newscreen = new Intent(LaunchActivity.this,activityClass);
								startActivity(newscreen);
								LaunchActivity.this.finish();
								LaunchActivity.this.overridePendingTransition(0, 0);
							}
						}
					});
				}}
			else{
				// Image-frame path for older API levels or a matching manufacturer; it uses the
				// same sound, handler timings and splash flag as the short-screen path.
				video.setVisibility(View.GONE);
				imgNanuFrame.setVisibility(View.VISIBLE);
				amanager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
				amanager.setSpeakerphoneOn(true);
				mp = MediaPlayer.create(this, R.raw.nanu_sound);
				try {
					if (mp != null) {
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {

								if(mp != null){
									try {
										mp.release();
									} catch (Exception e) {
										e.printStackTrace();

									}

								}

							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Same 2000, 2400 and 4500 ms schedule as the short-screen path.
				launchHandler.postDelayed(animation10Runnable, 2000);
				isSplashNanuStarted = true;
				launchHandler.postDelayed(startMediaRunnable, 2400);
				launchHandler.postDelayed(closeLaunchRunnable, 4500);

			}}
		else{
			// No-splash path: the same migration, referral and service steps as the other
			// hand-offs run at once, inside onCreate.
			String prefPhoneNumber = OldSettingsManager.getString("prefPhoneNumber","");
			String prefPassword = OldSettingsManager.getString("prefPassword","");
			String prefCountryISO = OldSettingsManager.getString("prefCountryISO","");
			String prefCountryCode = OldSettingsManager.getString("prefCountryCode","");
			String prefCountry = OldSettingsManager.getString("prefCountry","");
			if ((prefPhoneNumber.length() > 0) && (prefPassword.length() > 0)) {
				activityClass = UserInfoGender.class;
				settingsManager.putString("prefPhoneNumber", prefPhoneNumber);
				settingsManager.putString("prefPassword", prefPassword);
				settingsManager.putString("prefCountryISO", prefCountryISO);
				settingsManager.putString("prefCountryCode", prefCountryCode);
				settingsManager.putString("prefCountry", prefCountry);
				settingsManager.putInt("prefCurrentActivity", USERINFO_1);
				settingsManager.commit();
				OldSettingsManager.putString("prefPhoneNumber","");
				OldSettingsManager.putString("prefPassword","");
				OldSettingsManager.putString("prefCountryISO","");
				OldSettingsManager.putString("prefCountryCode","");
				OldSettingsManager.putString("prefCountry","");
			}
			Branch branch = Branch.getInstance(getApplicationContext());

			JSONObject install_obj = branch.getFirstReferringParams();
			String clickID = "";
			String sourceID = "";

			try {
				if(install_obj != null) {
					if(install_obj.has("clickid")) {
						clickID = install_obj.getString("clickid");
					}
					if(install_obj.has("sourceid")) {
						sourceID = install_obj.getString("sourceid");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(clickID.length() > 0){
				settingsManager.putString("clickId", clickID);
			}
			if(sourceID.length() > 0){
				settingsManager.putString("installSource", sourceID);
			}
			settingsManager.commit();

			String phoneNumber = settingsManager.getString("prefPhoneNumber","");
			if(phoneNumber.length() > 0){
				NanuMqtt.unRegisterReceiver();
				NanuMqtt.setClientNull();
				String SERVICE_NAME = "com.rallanix.nanu.utils.mqtt.MqttService";
				Intent serviceStartIntent = new Intent();
				serviceStartIntent.setClassName(LaunchActivity.this, SERVICE_NAME);
				stopService(serviceStartIntent);
				stopService(new Intent(LaunchActivity.this, NanuService.class));
				if (startNanuServiceTask == null) {
					//start the service nanu service
					startNanuServiceTask = new StartNanuServiceTask(new Intent(LaunchActivity.this, NanuService.class), new Intent(LaunchActivity.this, MqttService.class));
					startNanuServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				} else {
					if (!startNanuServiceTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
						startNanuServiceTask.cancel(true);
						startNanuServiceTask = new StartNanuServiceTask(new Intent(LaunchActivity.this, NanuService.class), new Intent(LaunchActivity.this, MqttService.class));
						startNanuServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					}
				}
			}
			Intent newscreen = new Intent(LaunchActivity.this,activityClass);
			// Here finish is called before startActivity, the reverse of the other hand-offs; both
			// calls still take effect.
			this.finish();
			startActivity(newscreen);
			this.overridePendingTransition(0, 0);
		}
		}

	/*
	 * Swallows the menu key on this screen
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// Returning true for the menu key consumes it; every other key gets the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				return true;
			default:
				return super.onKeyDown(keyCode,event);
		}
	}

	/*
	 * Runnables
	 */
	final Runnable animation10Runnable = new Runnable() {
		// Shows the final animation frame; an OutOfMemoryError while decoding the drawable is
		// caught so the splash goes on.
		public void run() {

			try {

				imgNanuFrame.setImageResource(R.drawable.nanu_animation_10);
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	};

	final Runnable startMediaRunnable = new Runnable() {
		public void run() {
			try {

				// mp is null if MediaPlayer.create failed or deinit already ran, and then no sound
				// plays.
				if (mp != null) {

					mp.start();
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	};

	/**
	 * Hand-off run from launchHandler, 4500 ms after the image splash starts or at once from
	 * onPause; it ends by finishing this activity.
	 */
	final Runnable closeLaunchRunnable = new Runnable() {

		@Override
		public void run() {

			settingsManager.getString("prefPhoneNumber","");
				String prefPhoneNumber = OldSettingsManager.getString("prefPhoneNumber","");
				String prefPassword = OldSettingsManager.getString("prefPassword","");
				String prefCountryISO = OldSettingsManager.getString("prefCountryISO","");
				String prefCountryCode = OldSettingsManager.getString("prefCountryCode","");
				String prefCountry = OldSettingsManager.getString("prefCountry","");
				// Same migration rule as the other hand-offs: both the legacy phone number and
				// password must be non-empty.
				if ((prefPhoneNumber.length() > 0) && (prefPassword.length() > 0)) {
					activityClass = UserInfoGender.class;
					settingsManager.putString("prefPhoneNumber", prefPhoneNumber);
					settingsManager.putString("prefPassword", prefPassword);
					settingsManager.putString("prefCountryISO", prefCountryISO);
					settingsManager.putString("prefCountryCode", prefCountryCode);
					settingsManager.putString("prefCountry", prefCountry);
					settingsManager.putInt("prefCurrentActivity", USERINFO_1);
					settingsManager.commit();
					OldSettingsManager.putString("prefPhoneNumber","");
					OldSettingsManager.putString("prefPassword","");
					OldSettingsManager.putString("prefCountryISO","");
					OldSettingsManager.putString("prefCountryCode","");
					OldSettingsManager.putString("prefCountry","");
				}

			Branch branch = Branch.getInstance(getApplicationContext());

			JSONObject install_obj = branch.getFirstReferringParams();
			String clickID = "";
			String sourceID = "";

			try {
				if(install_obj != null) {
					if(install_obj.has("clickid")) {
					   clickID = install_obj.getString("clickid");
					}
					if(install_obj.has("sourceid")) {
						sourceID = install_obj.getString("sourceid");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(clickID.length() > 0){
				settingsManager.putString("clickId", clickID);
			}
			if(sourceID.length() > 0){
				settingsManager.putString("installSource", sourceID);
			}

			settingsManager.commit();

			// This reads the phone number again after the migration above, so freshly migrated
			// credentials also lead to a service restart.
			String phoneNumber = settingsManager.getString("prefPhoneNumber","");
			if(phoneNumber.length() > 0){
				NanuMqtt.unRegisterReceiver();
				NanuMqtt.setClientNull();
				String SERVICE_NAME = "com.rallanix.nanu.utils.mqtt.MqttService";
				Intent serviceStartIntent = new Intent();
				serviceStartIntent.setClassName(LaunchActivity.this, SERVICE_NAME);
				stopService(serviceStartIntent);
				stopService(new Intent(LaunchActivity.this, NanuService.class));
				if (startNanuServiceTask == null) {
					//start the service nanu service
					startNanuServiceTask = new StartNanuServiceTask(new Intent(LaunchActivity.this, NanuService.class), new Intent(LaunchActivity.this, MqttService.class));
					startNanuServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				} else {
					if (!startNanuServiceTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
						startNanuServiceTask.cancel(true);
						startNanuServiceTask = new StartNanuServiceTask(new Intent(LaunchActivity.this, NanuService.class), new Intent(LaunchActivity.this, MqttService.class));
						startNanuServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					}
				}
			}

			// Uses activityClass as onCreate set it, unless the migration above changed it.
			Intent newscreen = new Intent(LaunchActivity.this,activityClass);
			startActivity(newscreen);
			LaunchActivity.this.finish();
			LaunchActivity.this.overridePendingTransition(0,0);

		}

	};

     /**
      * Fills in a phone number and country values when they are missing, then marks progress as
      * MAIN, so the next launch skips onboarding and opens the permission or main screen.
      */
     public void bypassRegistration() {

        String prefPhoneNumber = settingsManager.getString("prefPhoneNumber","");
        String prefPassword = settingsManager.getString("prefPassword","");

        // An empty saved number is replaced; a non-empty one is kept.
        if (prefPhoneNumber.equals(""))
            settingsManager.putString("prefPhoneNumber", "6500000000");

        // The country code and ISO are written only when the password was empty, together with the
        // default password.
        if (prefPassword.equals("")) {
            settingsManager.putString("prefPassword", "PASSWORD_PLACEHOLDER");
            settingsManager.putString("prefCountryCode","65");
            settingsManager.putString("prefCountryISO","SG");
        }

        currentActivity = MAIN;
        settingsManager.putInt("prefCurrentActivity", currentActivity);
        settingsManager.commit();

    }


	/*
	 * Shows the display density and screen size of the phone as toasts
	 */
	public void getDensity() {
		// Shows toasts naming the density bucket and the screen size class of the device.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int density = metrics.densityDpi;

		// Only the exact values 120, 160, 240 and 320 dpi give a toast; other densities, for
		// example 480, show nothing.
		switch (density) {
			case 120:
				Toast.makeText(this, "LDPI", Toast.LENGTH_SHORT).show();
				break;
			case 160:
				Toast.makeText(this, "MDPI", Toast.LENGTH_SHORT).show();
				break;
			case 240:
				Toast.makeText(this, "HDPI", Toast.LENGTH_SHORT).show();
				break;
			case 320:
				Toast.makeText(this, "XHDPI", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
		}
		// Masking screenLayout keeps only the size bits, so the result can be compared with the
		// SCREENLAYOUT_SIZE constants.
		int screenSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		switch (screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				Toast.makeText(this, "Large screen", Toast.LENGTH_LONG).show();
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				Toast.makeText(this, "Normal screen", Toast.LENGTH_LONG).show();
				break;
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				Toast.makeText(this, "Small screen", Toast.LENGTH_LONG).show();
				break;
			default:
				Toast.makeText(this,"Screen size is neither large, normal or small", Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * release all the memories on destroy
	 */
	@Override
	protected void onDestroy() {
		// The callbacks must be removed before deinit sets launchHandler to null; a pending
		// hand-off would otherwise start a screen after this one is destroyed.
		try {
			launchHandler.removeCallbacks(animation10Runnable);
			launchHandler.removeCallbacks(startMediaRunnable);
			launchHandler.removeCallbacks(closeLaunchRunnable);
		} catch(Exception e) {
			e.printStackTrace();
		}
		      // Gives back the audio focus taken in init, and must come before deinit clears
		      // audioManager and the listener.
		      try {
          if(audioManager != null && audioFocusChangeListener != null) {
                   audioManager.abandonAudioFocus(audioFocusChangeListener);
                     }
              } catch(Exception e) {
                 e.printStackTrace();
               }
		deinit();
        freeMemory();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent data) {
		// Stores the latest intent so later getIntent calls return it instead of the one that
		// created the activity.
		setIntent(data);
	}

	@Override
	public void onPause() {
		// Clearing the static flag lets the splash play again on the next creation. Posting the
		// close step means leaving this screen still continues to the next one, unless the
		// hand-off has already finished it.
		isSplashNanuStarted = false;
		if (launchHandler != null && !isFinishing()) {
			try {
				launchHandler.post(closeLaunchRunnable);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onPause();
	}

	/**
	 * Only asks the runtime for finalization and collection; neither call guarantees memory is
	 * freed.
	 */
	public void freeMemory() {
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
	}

	/**
	 * Views already inflated by setContentView keep their text; only resources looked up after
	 * this call use the new locale.
	 */
	public void setLocale(String locale) {
		Locale myLocale = new Locale(locale);
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm);
	}
	/**
	 * Walks the view tree depth first, detaching background drawable callbacks and removing every
	 * child from each group.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
		// rootView is cleared on every recursive call, not only at the top level.
		rootView = null;
	}

	/**
	 * Releases the static player and turns off the speaker set for the splash, then clears the
	 * view and service references. Setting launchHandler to null stops onPause from posting the
	 * hand-off after this point.
	 */
	public void deinit() {
		imgNanuFrame = null;
		if(mp != null) {
			mp.release();
		}
		mp = null;
		if (amanager != null) {
			// Undoes the setSpeakerphoneOn(true) from the image-frame splash.
			amanager.setSpeakerphoneOn(false);
		}
		amanager = null;
		video = null;
		mc = null;
		phoneManufacturer = null;
		prefPhoneNumber = null;
		audioManager = null;
		// Cleared last among the shared objects; later code treats a null handler as already torn
		// down.
		launchHandler = null;
		audioFocusChangeListener = null;

	}

	/**
	 * Starts the service passed in as its first intent on a pool thread, so the launch path does
	 * not wait for the call to return.
	 */
	class StartNanuServiceTask extends AsyncTask<String, String, String> {
		Intent intent, mqttIntent;

		public StartNanuServiceTask(Intent intent, Intent mqttIntent) {
			this.intent = intent;
			this.mqttIntent = mqttIntent;
		}
		@Override
		protected String doInBackground(String... uri) {
			// Only the first intent is started here; the second is kept with the task.
			startService(intent);
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	/**
	 * Holds the activity through a weak reference, so queued runnables do not keep a destroyed
	 * activity alive.
	 */
	static class LaunchHandler extends Handler {
		WeakReference<LaunchActivity> mAct;

		LaunchHandler(LaunchActivity aAct){
			mAct = new WeakReference<LaunchActivity>(aAct);
		}

		@Override
		public void handleMessage(Message msg) {
			// Gets the activity back if it still exists; no message is acted on.
			LaunchActivity act = mAct.get();
		}
	}
}
