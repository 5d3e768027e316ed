/*
 * Runs the screen for one incoming or outgoing call. onCreate reads the state SipManager is in and
 * builds one of two layouts: a ringing screen with accept and reject buttons, or a dialing screen
 * that fetches and shows an ad page and schedules reachability and remote-status checks. Buttons,
 * key presses and SIP state callbacks do not act on the call directly; they post numbered messages
 * to the shared CallHandler, which answers, declines, hangs up, loads the ad or closes the screen.
 * onDestroy undoes what the call changed: brightness, ringer mode, volume boost, audio focus and
 * the notification. It then resets SipManager and writes a row to the system call log.
 */
package com.rallanix.nanu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallanix.nanu.RestService.NetworkService;
import com.rallanix.nanu.RestService.OnRequestCompletedListener;
import com.rallanix.nanu.ui.Verification.VerificationActivity;

import io.branch.referral.Branch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Also implements SensorEventListener, so the proximity sensor can open BlankScreen when something
 * is near, such as the handset against the ear; it is registered in onResume and unregistered in
 * onPause.
 */
public class CallActivity extends Activity implements SensorEventListener {
	
	/**
	 * Initialization-on-demand holder: the JVM loads Holder, and so builds INSTANCE, only on the
	 * first getInstance call, and class loading makes that thread-safe.
	 */
	private static class Holder {
		static final CallActivity INSTANCE = new CallActivity ();

	}
	
	/**
	 * Returns the holder-built object, which is created with new and is not the object onCreate
	 * assigns to callActivity.
	 */
	public static CallActivity getInstance () {
		return Holder.INSTANCE;
	}
    
	/**
	 * Static pointer to the last created activity, assigned in onCreate; the ringtone data source
	 * uses it right after it is assigned.
	 */
	public static CallActivity callActivity = null;
    /**
     * Static, so it is shared across instances; onCreate replaces it and onDestroy sets it to
     * null, and every poster checks for null before use.
     */
    public static CallHandler callHandler;     
    private TextView txtViewTimer, txtViewCallState, txtViewPeer;
    public TextView txtDialPhoneNumber;
    private ImageButton buttonHangup, buttonAccept, buttonReject, buttonSpeaker, buttonMic, buttonKeypad, buttonHideKeypad, buttonContact;

    private TableLayout tbllayoutDialpad; 
    private LinearLayout layoutThumbnail, layoutCallButtons;
    
    private AlertDialog networkPingDialog;
    private NetworkPingListener networkPingListener;
    
    private WebView webView = null;    
    /**
     * Uptime at which the current timer run began; startCallTimer resets it, and timerRunnable
     * subtracts it to get the run's elapsed time.
     */
    private long  startTime  =  0L;
    public  long  timeInMilliseconds  =  0L;
    /**
     * Time collected by earlier runs: pauseCallTimer adds the last run's length here, so a later
     * run's display continues from this total instead of zero.
     */
    public  long  timeSwapBuff  =  0L;
    public  long  updatedTime  =  0L;
    /**
     * Fetches the ad page once to get adsLink; CallHandler message 3 starts it about 3 s into a
     * dialed call.
     */
    public  HttpGetterTask httpGetterTask = null;
    public  String txtDialPhoneNumberValue;    
    private boolean isTimerStarted = false;
    private boolean isMicEnabled = true;
    private boolean isSpeakerPhoneEnabled = false;
    /**
     * Stops repeated ad taps: set when a tap is handled and cleared 1 s later by
     * isAdsLaunchedRunnable.
     */
    private boolean isAdsLaunched = false;
    
    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * Static and read by onSensorChanged to avoid stacking BlankScreen activities; this class
     * never sets it to true.
     */
    public  static boolean isBlackScreenStarted = false;
    /**
     * adsLink starts empty and is filled by HttpGetterTask from the ad page; while it stays empty,
     * touches on the web view do nothing.
     */
    private String adsLink, httpUrl, clickWebHttpUrl, phoneNumber;
    private MediaPlayer ringtoneSip;
    private Timer remoteStatusCheckTimer;
    public ClickWebHttpGetterTask clickWebHttpGetterTask = null;
    
    private Toast volumeToast;
    /**
     * Mirrors prefVolumeBoostLevel; the volume-down key re-reads it on each press before deciding
     * between the boost and the system streams.
     */
    private int volumeBoostLevel = 0;
	private boolean volumeMaxFlag = false;
	private AudioManager.OnAudioFocusChangeListener afChangeListener;
    /**
     * System brightness read at creation and written back in onResume and onDestroy, so changes
     * made while the call screen or BlankScreen was showing are undone.
     */
    private int currentBrightness;
    
    private OnSipStateDidChangeListener onSipStateDidChangeListener;
    private SipManager sipManager;
    private TelephonyManager telephony;
    
	/**
	 * Order matters here: layout first, then settings context, window flags and locale, then
	 * views, and SipManager state decides the ringing or dialing UI. The state listener is
	 * registered last, after the timer and ringtone it touches exist. The notification needs
	 * txtViewPeer already filled in, so it is created only after the peer text is set.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		
		try {
			// A failed inflate is only printed, so the findViewById calls further down would then
			// return null.
			setContentView (R.layout.call_activity);
			
		}
		catch (RuntimeException e) {
			e.printStackTrace ();
		}
		catch (Exception e) {
			e.printStackTrace ();
		}
		
		SettingsManager settingsManager = SettingsManager.getInstance ();
		
        // Gives SettingsManager this activity as its context; the static pref helpers used below
        // appear to depend on it.
        settingsManager.setMainContext (this);
        
		
		// Lets the call screen appear over the lock screen, wake the display and keep it on while
		// the call lasts.
		this.getWindow ().addFlags (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        String applicationLocale = SettingsManager.getString ("locale", "en");
        // Changes the resource configuration after the layout has been inflated, so only strings
        // read later through getResources, such as the call state text, use the chosen locale.
        setLocale (applicationLocale);
        
        FontsOverride.setDefaultFont (this, "DEFAULT", "fonts/HelveticaNeueLTStd-Lt.otf");
        FontsOverride.setDefaultFont (this, "MONOSPACE", "fonts/HelveticaNeueLTStd-Lt.otf");
        FontsOverride.setDefaultFont (this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.otf");
        FontsOverride.setDefaultFont (this, "SERIF", "fonts/HelveticaNeueLTStd-Lt.otf");
        
        int deviceHeight = 0;
        
		// If the metrics lookup throws, deviceHeight stays 0 and falls into the smallest (<= 480)
		// layout branch below.
		try {
			DisplayMetrics displaymetrics = new DisplayMetrics ();
			this.getWindowManager ().getDefaultDisplay ().getMetrics (displaymetrics);
	        deviceHeight = displaymetrics.heightPixels;
	        int widthPixels = displaymetrics.widthPixels;
		}
		catch (Exception e) {
			e.printStackTrace ();
		}
		
		try {
			currentBrightness = Settings.System.getInt (this.getContentResolver (), android.provider.Settings.System.SCREEN_BRIGHTNESS);
		}
		catch (Exception e) {
			e.printStackTrace ();
		}


        layoutThumbnail = (LinearLayout) findViewById (R.id.thumbnail);
        layoutCallButtons = (LinearLayout) findViewById (R.id.layoutCallButtons);
		tbllayoutDialpad = (TableLayout) findViewById (R.id.layoutDialpad);
		
		networkPingListener = new NetworkPingListener ();
		
		sipManager = SipManager.getInstance ();

		callActivity = this;
		
		callHandler = new CallHandler (this);
		
	    adsLink = ""; 
	    
	    isAdsLaunched = false;
	    isTimerStarted = false;
	    isSpeakerPhoneEnabled = false;
	    isMicEnabled = true;
	    
		// Only the proximity sensor is looked up here; registration waits for onResume, so the
		// sensor does not report while the screen is paused.
		try {
			//PROXIMITY SENSOR
			mSensorManager = (SensorManager) this.getSystemService (Context.SENSOR_SERVICE);
			mSensor = mSensorManager.getDefaultSensor (Sensor.TYPE_PROXIMITY);
		}
		catch (Exception e) {
			e.printStackTrace ();
		}
		
		// Points at the bundled ringer sound in raw resources; the ringing branch reuses this URI
		// when it rebuilds the player.
		Uri myUri = Uri.parse ("android.resource://" + this.getPackageName () + "/" + R.raw.ringer);

		// This player is given a data source but is never prepared here; the ringing branch below
		// releases it and builds a fresh player before playing.
		try {
			// SETUP RINGTONE PLAYER
				ringtoneSip = new MediaPlayer ();
			
				ringtoneSip.setAudioStreamType (AudioManager.STREAM_RING);
				ringtoneSip.setLooping (true);
				ringtoneSip.setDataSource (callActivity, myUri);
		} 
		catch (IOException e) {
			e.printStackTrace ();
		}
		
		// The focus listener ignores changes; it is kept in a field because abandonAudioFocus in
		// onDestroy must get the same object passed to requestAudioFocus.
		afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
				    public void onAudioFocusChange(int focusChange) {				    	
				    }
		};
		

		SettingsManager.audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);

        phoneNumber = SettingsManager.getString ("prefPhoneNumber", "");
	    // Both URLs carry the stored phone number as the caller query value; when none is stored,
	    // the value is empty.
	    httpUrl = "http://acs.callshare.example/ACS/GetWeb.php?caller=" + phoneNumber;
	    
	    clickWebHttpUrl = "http://acs.callshare.example/ACS/GetWeb.php?caller=" + phoneNumber;
	    
		// Both tasks are built now, so their HttpGet objects capture the URLs set just above;
		// AsyncTask instances can be executed only once.
		httpGetterTask = new HttpGetterTask (this);

		clickWebHttpGetterTask = new ClickWebHttpGetterTask (this);

		
		int defaultPhoneVolumeBoostLevel = -1;
		
		defaultPhoneVolumeBoostLevel = SettingsManager.getInt ("prefDefaultPhoneVolumeBoostLevel", 0);
		
		// A stored 0 means unset, so it becomes 100 and is saved; prefs start at 0 and 0 is never
		// kept, so later launches see 100.
		if (defaultPhoneVolumeBoostLevel == 0) {
			defaultPhoneVolumeBoostLevel = 100;

			
       	 	SettingsManager.putInt ("prefDefaultPhoneVolumeBoostLevel", defaultPhoneVolumeBoostLevel);
		}

		// Starts each call with no signal boost; the accept handler or the volume keys can then
		// raise it.
		SipManager.getInstance ().resetSignalVolumeBoost ();
        
        
        // One reused Toast: setText on this instance shows a new boost value without stacking
        // toasts on repeated key presses.
        volumeToast = Toast.makeText (this, "" , Toast.LENGTH_SHORT);        
		volumeMaxFlag = false;	
		volumeBoostLevel = SettingsManager.getInt ("prefVolumeBoostLevel", 0);

		Log.v ("com.rallanix.nanu", ">>>>>>>>> Volume Boost LEVEL: " + volumeBoostLevel);
		
		
        txtDialPhoneNumber = (TextView) findViewById (R.id.txtDialPhoneNumber);
		txtViewCallState = (TextView) findViewById (R.id.textViewCallState);
		txtViewTimer = (TextView) findViewById (R.id.textViewTimer);
		txtViewPeer = (TextView) findViewById (R.id.textViewPeer);
		
		webView = (WebView) this.findViewById (R.id.wbAds);
		
		buttonHangup = (ImageButton) findViewById (R.id.buttonHangup);
		buttonAccept = (ImageButton) findViewById (R.id.buttonAccept);
		buttonReject = (ImageButton) findViewById (R.id.buttonReject);
		buttonSpeaker = (ImageButton) findViewById (R.id.buttonSpeaker);
		buttonMic = (ImageButton) findViewById (R.id.buttonMic);
		
		
		// Shrinks the contact photo area by device height: 150 px at 480 px or less, 200 px above
		// 480 up to 800, and the layout's own size above 800.
		if (deviceHeight <= 480) {
			txtViewPeer.setPadding (0, 4, 0, 0);
			
			layoutThumbnail.setPadding (0, 0, 0, 0);    	
			LinearLayout.LayoutParams thumbLayoutParams = (LinearLayout.LayoutParams) layoutThumbnail.getLayoutParams ();
			thumbLayoutParams.height = 150;
			layoutThumbnail.setLayoutParams (thumbLayoutParams);
		}
		else if (deviceHeight <= 800 && deviceHeight > 480) {
			layoutThumbnail.setPadding (0, 0, 0, 0);    	
			LinearLayout.LayoutParams thumbLayoutParams = (LinearLayout.LayoutParams) layoutThumbnail.getLayoutParams ();
			thumbLayoutParams.height = 200;
			layoutThumbnail.setLayoutParams (thumbLayoutParams);
		}
		
        telephony = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE); //for incoming cell phone calls

		String callerID;
        
		// Prefers the phonebook name and uses the SIP display name when that name is null or
		// empty; the result is also stored as historyLogCallName for the call log row in
		// onDestroy.
		if (SipManager.getInstance ().getPhonebookContactName () != null && SipManager.getInstance ().getPhonebookContactName ().length () > 0) {
			callerID = SipManager.getInstance ().getPhonebookContactName ();				
		}
		else {
			callerID = SipManager.getInstance ().getCurrentCallDisplayName ();
		}
		
		SipManager.getInstance ();
		SipManager.historyLogCallName = callerID;
		String callStateMessage = "";
		
		
		// Calling is the incoming, ringing state: accept and reject show, hangup hides, and the ad
		// view is hidden.
		if (SipManager.getInstance ().getState () == SipManagerState.Calling) {
			// SET CALL INFORMATION
			buttonAccept.setVisibility (ImageButton.VISIBLE);
			buttonReject.setVisibility (ImageButton.VISIBLE);
			buttonHangup.setVisibility (ImageButton.GONE);
			
			webView.setVisibility (View.GONE);
			
			callStateMessage = this.getResources ().getText (R.string.call_incomingcall).toString ();

			// If an earlier player is still sounding it is stopped, released and replaced; the new
			// player has no data source, so its prepare is expected to throw.
			try {
				if (ringtoneSip.isPlaying ()) {
					ringtoneSip.stop ();
				    ringtoneSip.release (); 
				    ringtoneSip = null;
				    ringtoneSip = new MediaPlayer ();
				    ringtoneSip.prepare ();
				}
			} 
			catch (IOException e) {
				e.printStackTrace ();
			}
			
			// Rings only when the ring stream volume is above 0; a muted phone gets a silent
			// ringing screen. The player is rebuilt with data source, looping and prepare before
			// start, and any player left from above is released.
			if (SettingsManager.audioManager.getStreamVolume (AudioManager.STREAM_RING) > 0) {
				try {
					if (ringtoneSip != null) ringtoneSip.release ();
					ringtoneSip = new MediaPlayer ();
					ringtoneSip.setAudioStreamType (AudioManager.STREAM_RING);
					ringtoneSip.setDataSource (this, myUri);
					ringtoneSip.setLooping (true);
					ringtoneSip.prepare ();
					ringtoneSip.start ();	
				} 
				catch (IOException e) {
					e.printStackTrace ();
				}
			}
		}
		else if (SipManager.getInstance ().getState () == SipManagerState.Dialing) {
			// SET CALL INFORMATION
			buttonAccept.setVisibility (ImageButton.GONE);
			buttonReject.setVisibility (ImageButton.GONE);
			buttonHangup.setVisibility (ImageButton.VISIBLE);
			
			callStateMessage = this.getResources ().getText (R.string.call_dialling).toString ();
	        
            // Reachability is checked at 0 s and 5 s, and remote status at 9 s; each handler case
            // runs its check only while still Dialing, so an answered call skips them.
            try {
            	if (callHandler != null) callHandler.post (this.checkNetworkPingRunnable);                
            	if (callHandler != null) callHandler.postDelayed (this.checkNetworkPingRunnable, 5000);                
            	if (callHandler != null) callHandler.postDelayed (this.checkRemoteStatusRunnable, 9000);
            }
            catch (Exception e) {
            	e.printStackTrace ();
            }
            
            
            try {
            	// The ad fetch and page load (message 3) wait 3 s after the dial screen opens.
            	if (callHandler != null) callHandler.postDelayed (this.loadURLRunnable, 3000);
            }
            catch (Exception e) {
            	e.printStackTrace ();
            }
            
            
            try {
                webView.setVisibility (View.VISIBLE);
                
                // Blanks the view and clears its cache so no page from an earlier call is shown
                // before the new ad loads.
                webView.loadUrl ("about:blank");
                webView.clearCache (true);
                
                
                webView.setOnTouchListener (new View.OnTouchListener() {
                    @Override
                    public boolean onTouch (View v, MotionEvent event) {
                    	
                    	// Acts only once adsLink has been filled by HttpGetterTask and no tap has
                    	// been handled in the last second. A handled tap runs the click task,
                    	// posts callHangupRunnable (message 2, decline) to end the dial, and on
                    	// ACTION_DOWN opens the link.
                    	if (!isAdsLaunched && adsLink.length () > 0) {
	                        MessageService.isRegistrationRunning = false;
	                        
                        	try {
	                            // An AsyncTask runs once; a later tap's execute throws
	                            // IllegalStateException, which this catch swallows.
	                            clickWebHttpGetterTask.execute ();
                        	}
                        	catch (Exception e) {
                        		e.printStackTrace ();
                        	}
                        	
                        	try {
		                        if (callHandler != null) callHandler.post (callHangupRunnable);
                        	}
                        	catch (Exception e) {
                        		e.printStackTrace ();
                        	}
	                        
	                        isAdsLaunched = true;
	                        
	                        // Clears isAdsLaunched after 1 s, so a later touch can be handled
	                        // again.
	                        if (callHandler != null) callHandler.postDelayed (isAdsLaunchedRunnable,1000);
	                        
	                        Log.v ("com.rallanix.nanu", ">>>>>>>>> inside adsLink: " + adsLink);
	
	                        switch (event.getAction ()) {    
		                        case MotionEvent.ACTION_DOWN:
		                        	
		                        	// Links to the share page, over http or https, open the share
		                        	// flow and not the link; any other link opens in an
		                        	// ACTION_VIEW activity.
		                        	if (adsLink.contains ("http://www.callshare.example/share") || adsLink.contains ("https://www.callshare.example/share")) {
		                        		String userPhoneNumber = SettingsManager.getString ("prefPhoneNumber", "");
	                        			Utils.shareNanu (CallActivity.this, "");
		                        	}
		                        	else {
			                        	// tap
		                            	if (adsLink == null || adsLink.length () == 0) {}
		                            	else {
			                                Uri uri = Uri.parse (adsLink);
			                                
			                                Intent intent = null;
			                                
		                        			try {
			                                   intent = new Intent (Intent.ACTION_VIEW, uri);
		                        			}
		                        			catch (Exception e) {
		                        				e.printStackTrace ();
		                        			}
		                        			
		                        			if (intent != null) {
				                        		try {
				                                   startActivity (intent);						
				                        		}
				                        		catch (Exception e) {
				                        			e.printStackTrace ();
				                        		}
		                        			}
		                            	}
		                            	
		                            }   
		                            break;
	
	                        	default: break;
	                        }
                        }
                        
                        // Returns false so the WebView still gets the touch for its own handling.
                        return false;
                    }
                });
            }
            catch (Exception e) {
            	e.printStackTrace ();
            }
		}
		
		// callStateMessage stays empty for states other than Calling and Dialing, so the state
		// line is blank.
		txtViewCallState.setText (callStateMessage);
		txtViewPeer.setText (callerID);   
		txtViewTimer.setText ("");
		txtDialPhoneNumberValue = "";
		txtDialPhoneNumber.setText (txtDialPhoneNumberValue);
		
		
		// Starts every call with the mic unmuted and the speaker off, matching the initial
		// isMicEnabled and isSpeakerPhoneEnabled values.
		SettingsManager.audioManager.setMicrophoneMute (false);
		SettingsManager.audioManager.setSpeakerphoneOn (false);
		
	    // THUMBNAIL PHOTO
		ImageViewRounded imgProfilePhoto = (ImageViewRounded) findViewById (R.id.list_image);
		
		if (deviceHeight <= 480) {
			imgProfilePhoto.setImageResource (R.drawable.contact_blank_photo_small);
		}        
		
		
		
		// Answering starts the timer, silences the ringtone and applies the saved boost level with
		// the voice stream at max. It then saves the ringer mode into prefs before setting silent,
		// so onDestroy can restore it. Message 1 then answers through SipManager.
		buttonAccept.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				// The flag guards against a second start; the SIP listener also starts the timer
				// on Talking, and whichever runs first wins.
				if (!isTimerStarted) {
					startCallTimer ();
					isTimerStarted = true;
				}
				
			    if (ringtoneSip.isPlaying ()) {
			        ringtoneSip.stop ();
			    }
	
			    int nanuVolumeBoostLevel = SettingsManager.getInt ("prefNanuVolumeBoostLevel", 0);
			    
			    // A boost level stays in use only if above 0; it is copied into
			    // prefVolumeBoostLevel, which the volume keys and onDestroy read.
			    if (nanuVolumeBoostLevel > 0) {
				    SettingsManager.putInt ("prefVolumeBoostLevel", nanuVolumeBoostLevel);
				    SipManager.getInstance ().setSignalVolumeBoost (nanuVolumeBoostLevel);
				    
				    
				    int maxVCallVol = SettingsManager.audioManager.getStreamMaxVolume (AudioManager.STREAM_VOICE_CALL);
				    SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_VOICE_CALL, maxVCallVol, 0);				    
			    }
			    
			    
			    try {		    	
			    	SettingsManager.putBoolean ("prefIsPhoneVolumeSilent", false);
			    	SettingsManager.putBoolean ("prefIsPhoneVolumeVibrate", false);
			    	
				    int currentRingerMode = SettingsManager.getInstance ().audioManager.getRingerMode ();
				    
				    // Records vibrate or silent as two booleans; normal mode clears both, and
				    // onDestroy maps them back to the three ringer modes.
				    if (currentRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
				    	SettingsManager.putBoolean ("prefIsPhoneVolumeVibrate", true);
				    }
				    else if (currentRingerMode == AudioManager.RINGER_MODE_SILENT) {
				    	SettingsManager.putBoolean ("prefIsPhoneVolumeSilent", true);	    	
				    }
				    else {
				    	SettingsManager.putBoolean ("prefIsPhoneVolumeVibrate", false);
				    	SettingsManager.putBoolean ("prefIsPhoneVolumeSilent", false);
				    }
			    }
			    catch (Exception e) {
			    	e.printStackTrace ();
			    }	
			    
			    
			    SettingsManager.getInstance ().audioManager.setRingerMode (AudioManager.RINGER_MODE_SILENT);
				
				txtViewCallState.setText ("");
				
			    SipManager.getInstance ();
				SipManager.callStateHistoryLog = "Incoming";
				buttonAccept.setVisibility (ImageButton.GONE);
				buttonReject.setVisibility (ImageButton.GONE);
				buttonHangup.setVisibility (ImageButton.VISIBLE);
				if (callHandler != null) {
					callHandler.post (callAnswerRunnable);
				}
			}
		});
		
		
		// Rejecting updates the UI on the UI thread, marks the history type Incoming and sends
		// message 2, which declines through SipManager.
		buttonReject.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				if ((CallActivity.this) != null) {
					CallActivity.this.runOnUiThread (new Runnable () {									                	
		                public void run () {	
						    String callStateMessage = (CallActivity.this).getResources ().getText (R.string.call_callended).toString ();
						    txtViewCallState.setText (callStateMessage);
						
							if (ringtoneSip != null) {
						        if (ringtoneSip.isPlaying ()) {
						            ringtoneSip.stop ();
						        }
							}
		                }
					});
				}
				
			    SipManager.getInstance ();
				SipManager.callStateHistoryLog = "Incoming";
				if (callHandler != null) callHandler.sendEmptyMessage (2);				
			}
		});
		
		
		// Pauses the timer before the hangup so the elapsed total in timeSwapBuff includes the
		// final run.
		buttonHangup.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				if (isTimerStarted) {
					pauseCallTimer ();
				}

			    if (callHandler != null) callHandler.sendEmptyMessage (5);
			}
		});

		buttonSpeaker.setBackgroundResource (R.drawable.call_speakeron_button);
		
		buttonSpeaker.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
			    // Toggles speakerphone and swaps the button image to match; isSpeakerPhoneEnabled
			    // is the only record of the state.
			    if (isSpeakerPhoneEnabled) {
				    SettingsManager.audioManager.setSpeakerphoneOn (false);		
				    buttonSpeaker.setBackgroundResource (R.drawable.call_speakeron_button);
				    isSpeakerPhoneEnabled = false;
			    }
			    else {
				    SettingsManager.audioManager.setSpeakerphoneOn (true);
				    buttonSpeaker.setBackgroundResource (R.drawable.call_speakeron_enable_button);
				    isSpeakerPhoneEnabled = true;
			    }	    
			}
		});
		
		buttonMic.setBackgroundResource (R.drawable.call_micoff_button);
		
		buttonMic.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
			    // Mute sets both the microphone mute and the voice call stream mute; unmute clears
			    // both.
			    if (isMicEnabled) {
				    SettingsManager.audioManager.setMicrophoneMute (true);
			    	SettingsManager.audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, true);
				    buttonMic.setBackgroundResource (R.drawable.call_micoff_enable_button);
				    isMicEnabled = false;	    	
			    }
			    else {
				    SettingsManager.audioManager.setMicrophoneMute (false);
			    	SettingsManager.audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
				    buttonMic.setBackgroundResource (R.drawable.call_micoff_button);
				    isMicEnabled = true;
			    }	    
			}
		});
	
		buttonKeypad = (ImageButton) findViewById (R.id.btnKeypad);
		buttonKeypad.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// Showing the dial pad hides the photo, state, timer and call buttons; the
				// hide-keypad button below restores exactly these views.
				layoutThumbnail.setVisibility (View.GONE);
				txtViewCallState.setVisibility (View.GONE);
				txtViewTimer.setVisibility (View.GONE);

				layoutCallButtons.setVisibility (View.GONE);
				tbllayoutDialpad.setVisibility (View.VISIBLE);	    		    
			}
		});	    
		
		buttonHideKeypad = (ImageButton) findViewById (R.id.btnHideKeypad);
		buttonHideKeypad.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				layoutThumbnail.setVisibility (View.VISIBLE);
				txtViewCallState.setVisibility (View.VISIBLE);
				txtViewTimer.setVisibility (View.VISIBLE);

				layoutCallButtons.setVisibility (View.VISIBLE);
				tbllayoutDialpad.setVisibility (View.GONE);	    		    
			}
		});
		
		buttonContact = (ImageButton) findViewById (R.id.buttonContact);
		//Click event handler
		buttonContact.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
	            Intent intent = null;
	            
	            try {
	               intent = new Intent (Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	            }
	            catch (Exception e) {
	            	e.printStackTrace ();
	            }
	            
	            if (intent != null) {
	        		// Opens the contact picker only if some activity resolves ACTION_PICK for
	        		// contacts, so startActivityForResult does not fail with no handler.
	        		PackageManager packageManager = CallActivity.this.getPackageManager ();
	        		List <ResolveInfo> activities = packageManager.queryIntentActivities (intent, 0);	            
		            boolean isIntentSafe = activities.size () > 0;
		            
		            Log.v ("com.rallanix.nanu", ">>>>>>>> isIntentSafe: " + isIntentSafe);
		            
		            if (isIntentSafe) {
			    		try {
			               startActivityForResult (intent, 3);
			    		}
			    		catch (Exception e) {
			    			e.printStackTrace ();
			    		}
		        	}
	            }
			}
		});
		
		
		// Each key appends its character to the display and sends it as DTMF on the current call;
		// if there is no call, the exception is caught and the digit still shows.
		ImageButton btnDial0 = (ImageButton) findViewById (R.id.button0);	       
		btnDial0.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					txtDialPhoneNumberValue = txtDialPhoneNumber.getText ().toString ();
					txtDialPhoneNumber.setText (txtDialPhoneNumberValue + "0");
					
					try {
						SipManager.getInstance ().getCurrentCall ().dialDtmf ("0");
					}
					catch (Exception e) {
						e.printStackTrace ();
					}
				}
		});
		
		ImageButton btnDial1 = (ImageButton) findViewById (R.id.button1);	       
		btnDial1.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					txtDialPhoneNumberValue = txtDialPhoneNumber.getText ().toString ();
					txtDialPhoneNumber.setText (txtDialPhoneNumberValue + "1");

					try {
						SipManager.getInstance ().getCurrentCall ().dialDtmf ("1");
					}
					catch (Exception e) {
						e.printStackTrace ();
					}
				}
		});
		
		ImageButton btnDial2 = (ImageButton) findViewById (R.id.button2);	       
		btnDial2.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					txtDialPhoneNumberValue = txtDialPhoneNumber.getText ().toString ();
					txtDialPhoneNumber.setText (txtDialPhoneNumberValue + "2");

					try {
						SipManager.getInstance ().getCurrentCall ().dialDtmf ("2");
					}
					catch (Exception e) {
						e.printStackTrace ();
					}
				}
		});
		
		ImageButton btnDial3 = (ImageButton) findViewById (R.id.button3);	       
		btnDial3.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					txtDialPhoneNumberValue = txtDialPhoneNumber.getText ().toString ();
					txtDialPhoneNumber.setText (txtDialPhoneNumberValue + "3");

					try {
						SipManager.getInstance ().getCurrentCall ().dialDtmf ("3");
					}
					catch (Exception e) {
						e.printStackTrace ();
					}
				}
		});
		
		ImageButton btnDial4 = (ImageButton) findViewById (R.id.button4);	       
		btnDial4.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					txtDialPhoneNumberValue = txtDialPhoneNumber.getText ().toString ();
					txtDialPhoneNumber.setText (txtDialPhoneNumberValue + "4");

					try {
						SipManager.getInstance ().getCurrentCall ().dialDtmf ("4");
					}
					catch (Exception e) {
						e.printStackTrace ();
					}
				}
		});
		
		ImageButton btnDial5 = (ImageButton) findViewById (R.id.button5);	       
		btnDial5.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					txtDialPhoneNumberValue = txtDialPhoneNumber.getText ().toString ();
					txtDialPhoneNumber.setText (txtDialPhoneNumberValue + "5");

					try {
						SipManager.getInstance ().getCurrentCall ().dialDtmf ("5");
					}
					catch (Exception e) {
						e.printStackTrace ();
					}
				}
		});
		
		ImageButton btnDial6 = (ImageButton) findViewById (R.id.button6);	       
		btnDial6.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					txtDialPhoneNumberValue = txtDialPhoneNumber.getText ().toString ();
					txtDialPhoneNumber.setText (txtDialPhoneNumberValue + "6");
					
					try {
						SipManager.getInstance ().getCurrentCall ().dialDtmf ("6");
					}
					catch (Exception e) {
						e.printStackTrace ();
					}
				}
		});
		
		ImageButton btnDial7 = (ImageButton) findViewById (R.id.button7);	       
		btnDial7.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					txtDialPhoneNumberValue = txtDialPhoneNumber.getText ().toString ();
					txtDialPhoneNumber.setText (txtDialPhoneNumberValue + "7");

					try {
						SipManager.getInstance ().getCurrentCall ().dialDtmf ("7");
					}
					catch (Exception e) {
						e.printStackTrace ();
					}
				}
		});
		
		ImageButton btnDial8 = (ImageButton) findViewById (R.id.button8);	       
		btnDial8.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					txtDialPhoneNumberValue = txtDialPhoneNumber.getText ().toString ();
					txtDialPhoneNumber.setText (txtDialPhoneNumberValue + "8");

					try {
						SipManager.getInstance ().getCurrentCall ().dialDtmf ("8");
					}
					catch (Exception e) {
						e.printStackTrace ();
					}
				}
		});
		
		ImageButton btnDial9 = (ImageButton) findViewById (R.id.button9);	       
		btnDial9.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					txtDialPhoneNumberValue = txtDialPhoneNumber.getText ().toString ();
					txtDialPhoneNumber.setText (txtDialPhoneNumberValue + "9");

					try {
						SipManager.getInstance ().getCurrentCall ().dialDtmf ("9");
					}
					catch (Exception e) {
						e.printStackTrace ();
					}
				}
		});
		
		// The pound and star keys follow the same pattern as the digits, sending "#" and "*" as
		// DTMF tones.
		ImageButton btnDialPound = (ImageButton) findViewById (R.id.buttonpound);	       
		btnDialPound.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					txtDialPhoneNumberValue = txtDialPhoneNumber.getText ().toString ();
					txtDialPhoneNumber.setText (txtDialPhoneNumberValue + "#");
					
					try {
						SipManager.getInstance ().getCurrentCall ().dialDtmf ("#");
					}
					catch (Exception e) {
						e.printStackTrace ();
					}
				}
		});
		
		ImageButton btnDialStar = (ImageButton) findViewById (R.id.buttonstar);	       
		btnDialStar.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					txtDialPhoneNumberValue = txtDialPhoneNumber.getText ().toString ();
					txtDialPhoneNumber.setText (txtDialPhoneNumberValue + "*");

					try {
						SipManager.getInstance ().getCurrentCall ().dialDtmf ("*");
					}
					catch (Exception e) {
						e.printStackTrace ();
					}
				}
		});
		
		ImageButton btnDialBackspace = (ImageButton) findViewById (R.id.buttonBackspace);	       
		btnDialBackspace.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					txtDialPhoneNumberValue = txtDialPhoneNumber.getText ().toString ();

					// Deletes only the last shown character, and no DTMF goes out. Example: "123"
					// becomes "12"; with one or zero characters the text is just cleared.
					if (txtDialPhoneNumberValue.length () > 1) {
						txtDialPhoneNumberValue = txtDialPhoneNumberValue.substring (0, txtDialPhoneNumberValue.length () - 1);
						txtDialPhoneNumber.setText (txtDialPhoneNumberValue);
					}
					else {
						txtDialPhoneNumber.setText ("");
					}					
				}
		});
		
		// A long press clears the whole display; returning true consumes the event so no click
		// also fires.
		btnDialBackspace.setOnLongClickListener (new View.OnLongClickListener() {
			@Override
	        public boolean onLongClick (View arg0) {
				txtDialPhoneNumber.setText ("");
	            return true;
			}
		});

	    createCallNotification ();
	    
		
		// SIP callbacks may arrive off the UI thread, so view updates go through runOnUiThread
		// while the timer and handler calls are made directly. Only successful Call events count:
		// Talking starts the timer, and ReadyForCalls shows call ended, stops the ringtone, pauses
		// the timer and closes the screen 1 s later via message 4.
		onSipStateDidChangeListener = new OnSipStateDidChangeListener () {
			@Override
			public void onSipStateDidChange (SipManager sipManager, SipEvent sipEvent) {
				if (sipEvent.type == SipEventType.Call && sipEvent.isSuccess) {
					if (SipManager.getInstance ().getState () == SipManagerState.Talking) {
						if (!isTimerStarted) {
							startCallTimer ();
							isTimerStarted = true;
						}

						CallActivity.this.runOnUiThread (new Runnable () {									                	
			                public void run () {		
								txtViewCallState.setText ("");								
			                }
						});	
					}
					else if (SipManager.getInstance ().getState () == SipManagerState.ReadyForCalls) {
						Log.v ("com.rallanix.com", ">>>>>>>>>>>>>>>>>> CallActivity CALL ENDED");
                        
						CallActivity.this.runOnUiThread (new Runnable () {									                	
			                public void run () {	
							    String callStateMessage = (CallActivity.this).getResources ().getText (R.string.call_callended).toString ();
							    txtViewCallState.setText (callStateMessage);
							
								if (ringtoneSip != null) {
							        if (ringtoneSip.isPlaying ()) {
							            ringtoneSip.stop ();
							        }
								}
			                }
						});
						
						
						if (isTimerStarted) {
							try {
								pauseCallTimer ();
							}
							catch (Exception e) {
								e.printStackTrace ();
							}
						}
						
						if (callHandler != null) callHandler.postDelayed (closeActivityRunnable, 1000);
					}
				}
			}
		};
		
		// Registered after every field the listener reads is set; onDestroy removes it first,
		// before tearing those fields down.
		sipManager.addOnStateDidChangeListener (onSipStateDidChangeListener);
		
		
		try {
			SettingsManager.audioManager.setMode (AudioManager.MODE_NORMAL);
		}
		catch (Exception e) {
			e.printStackTrace ();
		}					
	    
	}
	
	/**
	 * Each start resets startTime and removes any queued tick before posting a new one, so only
	 * one timer chain runs.
	 */
	public void startCallTimer () {
		startTime = SystemClock.uptimeMillis ();
		if (callHandler != null) {
			callHandler.removeCallbacks (timerRunnable);
			callHandler.post (timerRunnable);
		}
	}	
	
	/**
	 * Adds the current run's length into timeSwapBuff and stops the ticks; the displayed total
	 * stays as of the last tick.
	 */
	public void pauseCallTimer () { 
		timeSwapBuff += timeInMilliseconds;
		if (callHandler != null) callHandler.removeCallbacks (timerRunnable);
	}
	
	
    /**
     * Recomputes the total each tick as timeSwapBuff plus the current run. Example: 125400 ms
     * gives secs 125, mins 2, secs 5, shown as "02:05". It re-posts itself every 1100 ms until
     * removed or until callHandler is null. Minutes are not wrapped into hours, so 75 minutes
     * shows as "75:00".
     */
    final Runnable timerRunnable = new Runnable () {    
    	@Override
		public void run () {
    		timeInMilliseconds = SystemClock.uptimeMillis () - startTime;
    		updatedTime = timeSwapBuff + timeInMilliseconds;
    		int secs = (int) (updatedTime / 1000);
    		int mins = secs / 60;
    		secs = secs % 60;
    		int milliseconds = (int) (updatedTime % 1000);
    		
    		try {
    			txtViewTimer.setText ("" + String.format ("%02d", mins) + ":" + String.format ("%02d", secs));
    		}
    		catch (Exception e) {
    			e.printStackTrace ();
    		}
    		
    		if (callHandler != null) callHandler.postDelayed (this, 1100);
    	}
    };

    
    /**
     * The runnables below only forward to CallHandler message codes; posting them with delays lets
     * onDestroy cancel each one by identity with removeCallbacks.
     */
    final Runnable closeActivityRunnable = new Runnable () {
    	@Override
		public void run () {
    		if (callHandler != null) callHandler.sendEmptyMessage (4);
    	}
    };
    
    
    final Runnable loadURLRunnable = new Runnable () {
    	@Override
    	public void run () {
    		if (callHandler != null) callHandler.sendEmptyMessage (3);
    	}
    };
    

    final Runnable checkRemoteStatusRunnable = new Runnable () {
    	@Override
    	public void run () {
    		if (callHandler != null) callHandler.sendEmptyMessage (6);
    	}
    };


    final Runnable checkNetworkPingRunnable = new Runnable () {
    	@Override
    	public void run () {
    		if (callHandler != null) callHandler.sendEmptyMessage (7);    		
    	}
    };
    
    
    final Runnable callAnswerRunnable = new Runnable () {
    	@Override
		public void run () {
    		if (callHandler != null) callHandler.sendEmptyMessage (1);
    	}
    };
    
    
    final Runnable callHangupRunnable = new Runnable () {
    	@Override
		public void run () {
    		if (callHandler != null) callHandler.sendEmptyMessage (2);
    	}
    };
    
    
    /**
     * The catch around a plain field write never fires; its only effect is to clear the one-second
     * ad tap lock.
     */
    final Runnable isAdsLaunchedRunnable = new Runnable () {
    	@Override
		public void run () {

    		try {
    			isAdsLaunched = false;
    		}
    		catch (Exception e) {
    			
    		}
    	}
    };
    
    
    /**
     * Back, volume up and volume down are consumed here; every other key goes to the default
     * handling.
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        
    	boolean returnValue = false;
    	
        switch (keyCode) {
            // Back asks for confirmation; yes pauses the timer and posts callHangupRunnable
            // (message 2, decline), and no just closes the dialog.
            case KeyEvent.KEYCODE_BACK:
                returnValue = true;
                
            	AlertDialog.Builder builder = new AlertDialog.Builder (this);           
                builder.setMessage (this.getResources ().getString (R.string.call_terminatecurrentcall));
                
                builder.setPositiveButton (this.getResources ().getText (R.string.call_terminateyes), new DialogInterface.OnClickListener () {
                	@Override
		            public void onClick (DialogInterface dialog, int which) {
		            	
		            	if (dialog != null) {
		                    try {
		            			dialog.dismiss ();
		                    }
		                    catch (Exception e) {
		                    	e.printStackTrace ();
		                    }
		            	}
	            	
		            	if (isTimerStarted) {
		            		pauseCallTimer ();
		            	}
		            	
		                if (callHandler != null) callHandler.post (callHangupRunnable);
		            }
		        });
		
                builder.setNegativeButton (this.getResources ().getText (R.string.call_terminateno), new DialogInterface.OnClickListener () {
                	@Override
		        	public void onClick (DialogInterface dialog, int which) {
		                // Do nothing
		            }
		        });
		
                AlertDialog dialog = builder.create ();   
                try {
					dialog.show ();		
                } 
                catch (InflateException e) {
                	e.printStackTrace ();
        		}
        		catch (Exception e) {
        			e.printStackTrace ();
        		}                
                break;
                
            case KeyEvent.KEYCODE_VOLUME_UP:
                returnValue = true;
                
			    int maxVCallVol = SettingsManager.audioManager.getStreamMaxVolume (AudioManager.STREAM_VOICE_CALL);
			    int currentVCallVol = SettingsManager.audioManager.getStreamVolume (AudioManager.STREAM_VOICE_CALL);


			    boolean isVolumeBoostEnabled = SettingsManager.getBoolean ("prefIsVolumeBoostEnabled", false);

			    
			    // At max voice volume the key raises the signal boost if the user has enabled it,
			    // and otherwise asks to enable it; yes only stores the flag, so the next press
			    // boosts. Below max it steps up the system streams.
			    if (currentVCallVol >= maxVCallVol) {
            		int nanuVolumeBoostLevelValue;
	            		
		    		
				    if (isVolumeBoostEnabled) {
				    	SipManager.getInstance ().increaseSignalVolumeBoost ();

		            	// Shown percent is level*10+100: level 0 shows 100%, level 3 shows 130%.
		            	nanuVolumeBoostLevelValue = SettingsManager.getInt ("prefVolumeBoostLevel", 0) * 10 + 100;
		            	
		            	volumeToast.setText (this.getResources ().getString (R.string.call_volume) + ": " + nanuVolumeBoostLevelValue + "%");
		            	volumeToast.show ();
				    }
				    else {			    	
				    	AlertDialog.Builder volumeBoostBuilder = new AlertDialog.Builder (this);           
				        volumeBoostBuilder.setMessage (this.getResources ().getString (R.string.call_volumeboost_warning));
				        
				        volumeBoostBuilder.setPositiveButton (this.getResources ().getString (R.string.call_volumeboost_yes), new DialogInterface.OnClickListener () {
				        	@Override
				            public void onClick (DialogInterface dialog, int which) {
				            	
				            	if (dialog != null) {
				                    try {
				            			dialog.dismiss ();
				                    }
				                    catch (Exception e) {
				                    	e.printStackTrace ();
				                    }
				            	}
			            	
				            	SettingsManager.putBoolean ("prefIsVolumeBoostEnabled", true);	
				            }
				        });
				        
				        volumeBoostBuilder.setNegativeButton (this.getResources ().getString (R.string.call_volumeboost_no), new DialogInterface.OnClickListener () {
				        	@Override
				        	public void onClick (DialogInterface dialog, int which) {
				                // Do nothing
				            }
				        });
				        
				        AlertDialog volumeBoostDialog = volumeBoostBuilder.create ();   
				        try {
				        	volumeBoostDialog.show ();		
				        }
				        catch (InflateException e) {
				        	e.printStackTrace ();
				        }
				        catch (Exception e) {
				        	e.printStackTrace ();
				        }
			    	}
			    }
			    else {	                		
            		
				    // Music, notification, system, ring and voice call streams each go up by one,
				    // capped at their max; only the voice call change shows the system volume UI.
				    int maxMusicVol = SettingsManager.audioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
				    int currentMusicVol = SettingsManager.audioManager.getStreamVolume (AudioManager.STREAM_MUSIC);
				    
				    if (currentMusicVol < maxMusicVol) SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_MUSIC, currentMusicVol + 1, 0);
				    else SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_MUSIC, maxMusicVol, 0);
				    
            		
				    int maxNotificationVol = SettingsManager.audioManager.getStreamMaxVolume (AudioManager.STREAM_NOTIFICATION);
				    int currentNotificationVol = SettingsManager.audioManager.getStreamVolume (AudioManager.STREAM_NOTIFICATION);
				    
				    if (currentNotificationVol < maxNotificationVol) SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_NOTIFICATION, currentNotificationVol + 1, 0);
				    else SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_NOTIFICATION, maxNotificationVol, 0);
				    
            		
				    int maxSystemVol = SettingsManager.audioManager.getStreamMaxVolume (AudioManager.STREAM_SYSTEM);
				    int currentSystemVol = SettingsManager.audioManager.getStreamVolume (AudioManager.STREAM_SYSTEM);
				    
				    if (currentSystemVol < maxSystemVol) SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_SYSTEM, currentSystemVol + 1, 0);
				    else SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_SYSTEM, maxSystemVol, 0);
				    
            		
				    int maxRingVol = SettingsManager.audioManager.getStreamMaxVolume (AudioManager.STREAM_RING);
				    int currentRingVol = SettingsManager.audioManager.getStreamVolume (AudioManager.STREAM_RING);
				    
				    if (currentRingVol < maxRingVol) SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_RING, currentRingVol + 1, 0);
				    else SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_RING, maxRingVol, 0);
				    
					
				    maxVCallVol = SettingsManager.audioManager.getStreamMaxVolume (AudioManager.STREAM_VOICE_CALL);
				    currentVCallVol = SettingsManager.audioManager.getStreamVolume (AudioManager.STREAM_VOICE_CALL);
				    
				    if (currentVCallVol < maxVCallVol) SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_VOICE_CALL, currentVCallVol + 1, AudioManager.FLAG_SHOW_UI);
				    else SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_VOICE_CALL, maxVCallVol, AudioManager.FLAG_SHOW_UI);
			    }
            break;
            
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                returnValue = true;
                
            	// Boost is lowered before the system streams: while prefVolumeBoostLevel is above
            	// 0, each press lowers the boost and shows the new percent.
            	volumeBoostLevel = SettingsManager.getInt ("prefVolumeBoostLevel", 0);

            	if (volumeBoostLevel > 0) {        		
                    SipManager.getInstance ().decreaseSignalVolumeBoost ();
                    
                    int nanuVolumeBoostLevelValue = SettingsManager.getInt ("prefVolumeBoostLevel", 0) * 10 + 100;
                    
                    volumeToast.setText (this.getResources ().getString (R.string.call_volume) + ": " + nanuVolumeBoostLevelValue + "%");
                    volumeToast.show ();
            	}
            	else {
            		// With no boost left, the five streams each step down by one, floored at 0,
            		// and the boost toast is hidden.
            		volumeToast.cancel ();
            		
				    int currentMusicVol = SettingsManager.audioManager.getStreamVolume (AudioManager.STREAM_MUSIC);
				    
				    if (currentMusicVol > 0) SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_MUSIC, currentMusicVol - 1, 0);
				    else SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_MUSIC, 0, 0);
				    
            		
				    int currentNotificationVol = SettingsManager.audioManager.getStreamVolume (AudioManager.STREAM_NOTIFICATION);
				    
				    if (currentNotificationVol > 0) SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_NOTIFICATION, currentNotificationVol - 1, 0);
				    else SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_NOTIFICATION, 0, 0);
				    
            		
				    int currentSystemVol = SettingsManager.audioManager.getStreamVolume (AudioManager.STREAM_SYSTEM);
				    
				    if (currentSystemVol > 0) SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_SYSTEM, currentSystemVol- 1, 0);
				    else SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_SYSTEM, 0, 0);
				    
            		
				    int currentRingVol = SettingsManager.audioManager.getStreamVolume (AudioManager.STREAM_RING);
				    
				    if (currentRingVol > 0) SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_RING, currentRingVol - 1, 0);
				    else SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_RING, 0, 0);
				    
					
				    currentVCallVol = SettingsManager.audioManager.getStreamVolume (AudioManager.STREAM_VOICE_CALL);
				    
				    if (currentVCallVol > 0) SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_VOICE_CALL, currentVCallVol - 1, AudioManager.FLAG_SHOW_UI);
				    else SettingsManager.audioManager.setStreamVolume (AudioManager.STREAM_VOICE_CALL, 0, AudioManager.FLAG_SHOW_UI);
				    
            	}
            break;
            default: returnValue = super.onKeyDown (keyCode, event);
        }
        
        return returnValue;
    }
	
	 @Override
	 public void finish () {
	        super.finish ();
	 }

     @Override
     public void onStop () {
    	 super.onStop ();
     }
     
     /**
      * Teardown order: drop the SIP listener so no more callbacks arrive, then restore device
      * settings, then reset SipManager and cancel queued work. callHandler is set to null only
      * after its callbacks are removed, so runnables that check it stop posting. Ringtone release
      * and the call log insert come last.
      */
     @Override
     protected void onDestroy () {
 		try {
 			sipManager.removeOnStateDidChangeListener (onSipStateDidChangeListener);
 		}
 		catch (Exception e) {
 			e.printStackTrace ();
 		}


      	try {
      		// Writing system settings needs the write-settings permission; without it the call
      		// throws and the catch prints it.
      		Settings.System.putInt (this.getContentResolver (), android.provider.Settings.System.SCREEN_BRIGHTNESS, currentBrightness);
      	}
      	catch (Exception e) {
      		e.printStackTrace ();
      	}
      	
      	
      	// Stores the final boost level under the key for the call type, so accept can restore it
      	// on the next such call, then clears the active level to 0.
      	if (SipManager.getInstance ().isCallTypeNanu ()) {
	      	SettingsManager.putInt ("prefNanuVolumeBoostLevel", SettingsManager.getInt ("prefVolumeBoostLevel", 0));
      	}
      	else {
	      	SettingsManager.putInt ("prefNonNanuVolumeBoostLevel", SettingsManager.getInt ("prefVolumeBoostLevel", 0));	    				
      	}
      	
      	
	    SettingsManager.putInt ("prefVolumeBoostLevel", 0);
	    SipManager.getInstance ().resetSignalVolumeBoost ();
        // Sets the call type back to the default after the boost level has been filed under the
        // previous type.
        SipManager.getInstance ().setNanuCallType ();
	    
	    
	    try {
		    // Restores the ringer mode the accept handler saved: vibrate first, then silent, and
		    // normal when neither flag is set, including calls never accepted.
		    boolean isPreviousRingerModeVibrate = SettingsManager.getBoolean ("prefIsPhoneVolumeVibrate", false);
		    boolean isPreviousRingerModeSilent = SettingsManager.getBoolean ("prefIsPhoneVolumeSilent", false);
		    
		    if (isPreviousRingerModeVibrate) SettingsManager.getInstance ().audioManager.setRingerMode (AudioManager.RINGER_MODE_VIBRATE);
		    else if (isPreviousRingerModeSilent) SettingsManager.getInstance ().audioManager.setRingerMode (AudioManager.RINGER_MODE_SILENT);			    
		    else SettingsManager.getInstance ().audioManager.setRingerMode (AudioManager.RINGER_MODE_NORMAL);

		    SettingsManager.audioManager.abandonAudioFocus(afChangeListener);
	    }
	    catch (Exception e) {
	    	e.printStackTrace ();
	    }
	    
	    

	    try {
	    	try {
	    		telephony.listen (null, PhoneStateListener.LISTEN_NONE);
	    	}
	    	catch (Exception e) {
	    		e.printStackTrace ();
	    	}
			cancelCallNotification ();
			
			SipManager.getInstance ().setState (SipManagerState.ReadyForCalls);
	    	SipManager.getInstance ().setCurrentCall (null);
	    	SipManager.getInstance ().setPhonebookContactName ("");
	    	
	    	// Runs after state and current call are reset so SipManager is back to ReadyForCalls
	    	// with no call before its account is deleted.
	    	SipManager.getInstance ().deleteAccount ();
	    	
		    
		    if (networkPingDialog != null) {
		    	networkPingDialog.cancel ();	
		    }

		    if (callHandler != null) {
				callHandler.removeCallbacks (checkNetworkPingRunnable);

				callHandler.removeCallbacks (checkRemoteStatusRunnable);
				
				callHandler.removeCallbacks (callAnswerRunnable);
				callHandler.removeCallbacks (callHangupRunnable);
				callHandler.removeCallbacks (loadURLRunnable);
				callHandler.removeCallbacks (isAdsLaunchedRunnable);
				callHandler.removeCallbacks (closeActivityRunnable);
				callHandler.removeCallbacks (timerRunnable);
		    }
		    
		    
	        // cancel(true) interrupts the task and makes isCancelled true, which ends its retry
	        // loop.
	        clickWebHttpGetterTask.cancel (true);
	        
            SettingsManager.audioManager.setSpeakerphoneOn (false);
            SettingsManager.audioManager.setMicrophoneMute (false);
            
		    try {
			    SettingsManager.audioManager.setMode (AudioManager.MODE_NORMAL);
	        }
			catch (Exception e) {
				e.printStackTrace ();
			}		    
		    
		    
	    	if (httpGetterTask != null) {
	    		httpGetterTask.cancel (true);
	    	}

	    	callHandler = null;
		    
		    try {
			    webView.loadUrl ("about:blank");
			    webView.clearCache (true);
			    webView.clearHistory ();
			    webView.freeMemory ();
			    webView = null;    	
	        }
			catch (Exception e) {
				e.printStackTrace ();
			}
	    }
	    catch (Exception e) {
	    	e.printStackTrace ();	    	
	    }
	    
	    
	    try {
		    if (ringtoneSip != null) {
		    	if (ringtoneSip.isPlaying ()) ringtoneSip.stop ();
		    	
		    	ringtoneSip.release ();
			    ringtoneSip = null;		    	
		    }
	    }
	    catch (Exception e) {	    	
	    	e.printStackTrace ();
	    }
		
		
		// LOG CALL TO ANDROID CALL LOGS - STATUS 1 for INCOMING
		ContentValues values = new ContentValues ();
		long callDate = System.currentTimeMillis ();
		
		SipManager.getInstance ();
	    String callContactName = SipManager.historyLogCallName;
	    
		SipManager.getInstance ();
	    String callContactPhonenumber = SipManager.historyLogCallPhoneNumber;
	    
		// Duration is always 0 and the date is teardown time; number and name come from the
		// history statics SipManager holds for this call.
		values.put (CallLog.Calls.NUMBER, callContactPhonenumber);
		values.put (CallLog.Calls.DATE, callDate);
		values.put (CallLog.Calls.DURATION, 0);
		
		SipManager.getInstance ();
		String callType = SipManager.callStateHistoryLog;
		 
		// The type comes from callStateHistoryLog: Incoming and Outgoing rows are marked new, and
		// Missed rows are not. When it matches none of the three, TYPE and NEW are left out of the
		// row.
		if (callType == "Incoming") {
			values.put (CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		    values.put (CallLog.Calls.NEW, 1);
		}
		else if (callType == "Outgoing") {
			values.put (CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		    values.put (CallLog.Calls.NEW, 1);
		}
		else if (callType == "Missed") {
			values.put (CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
		    values.put (CallLog.Calls.NEW, 0);
		} 
	    
		values.put (CallLog.Calls.CACHED_NAME, callContactName);
		values.put (CallLog.Calls.CACHED_NUMBER_TYPE, 0);
		values.put (CallLog.Calls.CACHED_NUMBER_LABEL, "");
	
		
		try {
			// Inserting into the call log needs the call log write permission; a failure is only
			// printed, so teardown goes on.
			getContentResolver ().insert (CallLog.Calls.CONTENT_URI, values);
		}
		catch (RuntimeException e) {
			e.printStackTrace ();
		}
		catch (Exception e) {
			e.printStackTrace ();
		}
	    
	    
	    try {
	    	System.gc ();
	    }
	    catch (Exception e) {
	    	e.printStackTrace ();
	    }
	    
        super.onDestroy ();
     }

     @Override
     public void onSensorChanged (SensorEvent event) {
    	 // A reading under the sensor's max range counts as near; many proximity sensors report
    	 // only 0 or the max.
    	 if (event.sensor.getType () ==  Sensor.TYPE_PROXIMITY) {
    		 Log.v ("com.rallanix.com", ">>>>>>>>>>>>>>>>>>>>> event.values[0]: " + event.values[0]);
    		 
    		 if (event.values[0] < event.sensor.getMaximumRange ()) { //near
    			 if (!isBlackScreenStarted) {
	    			Intent black = new Intent (this, BlankScreen.class);
	    			// CLEAR_TOP reuses a BlankScreen already in the task instead of stacking
	    			// another on it.
	    			black.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			startActivity (black);
    			 }
    		 }
    	 }
     }

     @Override
     public void onAccuracyChanged (Sensor sensor, int accuracy) {       
     }

 	@Override
 	protected void onResume () {
 		try {
 			Settings.System.putInt (this.getContentResolver (), android.provider.Settings.System.SCREEN_BRIGHTNESS, currentBrightness);			
 		}
 		catch (Exception e) {
 			e.printStackTrace ();
 		}
 		
 		try {
 			// Registration may throw when the device has no proximity sensor; the empty catch
 			// leaves the screen without blanking.
 			mSensorManager.registerListener (this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
 		}
 		catch (Exception e) {
 			
 		}
 		super.onResume ();
 	}
 	
 	@Override
 	protected void onPause () {
 		try {
 			// Unregistering on pause keeps the sensor from reporting while another activity,
 			// BlankScreen included, is in front.
 			mSensorManager.unregisterListener (this);
 		}
 		catch (Exception e) {
 			
 		}
 	    super.onPause ();
 	}
 	
    
	/**
	 * Requests clickWebHttpUrl until it gets a 200 or the task is cancelled; the body is only
	 * logged. Failed attempts retry right away with no delay.
	 */
	private class ClickWebHttpGetterTask extends AsyncTask<String, Void, String> {
		private final StringBuilder builder;
	    private final HttpClient client;
	    private final HttpGet httpGet;
	    private volatile boolean running = true;
	    
	    String responseString;
	    
	    private final CallActivity theAct;
	    WebView wbView;
	    
		
		public ClickWebHttpGetterTask (final CallActivity act) {
			theAct = act;
			builder = new StringBuilder ();
			client = new DefaultHttpClient ();
			httpGet = new HttpGet (act.clickWebHttpUrl);

		}
		
		
	    @Override
	    protected String doInBackground (String... params) {
	        // running is volatile because onCancelled and the loop may run on different threads.
	        while (running) {
	        	responseString = "";
	        	
				try {
					HttpResponse response = client.execute (httpGet);
					StatusLine statusLine = response.getStatusLine ();
					
					int statusCode = statusLine.getStatusCode ();
		
					if (statusCode == 200) {
						HttpEntity entity = response.getEntity ();
						InputStream content = entity.getContent ();
						BufferedReader reader = new BufferedReader (new InputStreamReader (content));
						String line;
						
						// Lines are joined with no separator, since readLine strips the line ends.
						while ( (line = reader.readLine ()) != null) {
							builder.append (line);
						}
						
						responseString = builder.toString ();
						
				    	Log.v ("com.rallanix.nanu", ">>>>>>>>> ClickWebHttpGetterTask responseString: " + responseString);
						
				    	running = false;
				    	
						break;
					}
					else {
						Log.e ("Getter", "Failed to download file");
					}
				}
				catch (ClientProtocolException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
	  
	            if (isCancelled ()) break;
	        }
	        
	        return responseString;
	    }
	    
		
	    @Override
	    protected void onPostExecute (String result) {
	    }
	
	    @Override
	    protected void onCancelled () {
	        running = false;
	    }
	}
    
    /**
     * Makes one request to httpUrl and reads the ad link from the first anchor's onclick handler
     * into the activity's adsLink. running is cleared before the request, so the loop body runs
     * once whatever the result.
     */
    private class HttpGetterTask extends AsyncTask<String, Void, String> {
		private final StringBuilder builder;
	    private final HttpClient client;
	    private final HttpGet httpGet;
	    private volatile boolean running = true;
	    
	    String responseString;
	    
	    private final CallActivity theAct;
	    WebView wbView;
	    
		
		public HttpGetterTask (final CallActivity act) {
			theAct = act;
			builder = new StringBuilder ();
			client = new DefaultHttpClient ();
			httpGet = new HttpGet (act.httpUrl);

		}
		
		
	    @Override
	    protected String doInBackground (String... params) {
	        while (running) {
	        	responseString = "";
	        	
				try {
					// Empties the builder first so a repeated pass would not append a second body.
					builder.setLength (0);
					running = false;
					HttpResponse response = client.execute (httpGet);
					StatusLine statusLine = response.getStatusLine ();
					int statusCode = statusLine.getStatusCode ();
		
					if (statusCode == 200) {
						HttpEntity entity = response.getEntity ();
						InputStream content = entity.getContent ();
						BufferedReader reader = new BufferedReader (new InputStreamReader (content));
						String line;
						
						while ( (line = reader.readLine ()) != null) {
							builder.append (line);
						}
						
						responseString = builder.toString ();
						
						// The ad target is taken from the first link's onclick handler
						Element linkElement = Jsoup.parse (responseString).select ("a").first ();
						
						if (responseString != null && responseString.length () > 0 && linkElement != null) {
							// Jsoup's attr returns an empty string for a missing attribute, so a
							// link without onclick leaves adsLink empty and ad taps do nothing.
							String link = linkElement.attr ("onclick");
							
							if (link != null) {
		                		// Strips the window.open wrapper. Example:
		                		// window.open("X","_blank") becomes X; text in any other shape
		                		// passes through unchanged.
		                		link = link.replace ("window.open(\"", "");
		                		link = link.replace ("\",\"_blank\")", "");
							}
							else {
								link = "";
							}
							
							theAct.adsLink = link;

							
							Log.v ("com.rallanix.nanu", ">>>>>>>>> this.theAct.adsLink: " + theAct.adsLink);
							
							// Cancelling after success makes isCancelled true, so onCancelled runs
							// instead of onPostExecute.
							cancel (true);
						}
					}
					else {
						Log.e ("Getter", "Failed to download file");
					}
				}
				catch (ClientProtocolException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
	  
	            if (isCancelled ()) break;
	        }
	        
	        return responseString;
	    }
	    
		
	    @Override
	    protected void onPostExecute (String result) {
	    }
	
	    @Override
	    protected void onCancelled () {
	        running = false;
	    }
	}
    

    /**
     * Static with a weak reference, so queued messages do not keep a destroyed activity alive.
     * Codes: 1 answer, 2 decline, 3 ad fetch and page load, 4 finish, 5 hangup, 6 remote status
     * check, 7 reachability check.
     */
    static class CallHandler extends Handler {    	
        WeakReference<CallActivity> mAct;
        
        CallHandler (CallActivity aAct) {
        	mAct = new WeakReference <CallActivity> (aAct);
        }

        @Override
		public void handleMessage (final Message msg) {
        	final CallActivity theAct = mAct.get ();
        	
        	switch (msg.what) {
	        	case 1:
	        		// CALL ANSWER
	        		SipManager.getInstance ().answer ();
	        		break;
	        		
	        	case 2:
	        		// CALL DECLINE
	        		SipManager.getInstance ().decline ();
	        		break;
	        		
        		case 3:    			
        			// Load URL to webview
        			theAct.httpGetterTask.execute ();

        			
        			// Sends no-cache headers with the ad page request so each call fetches a fresh
        			// ad and not a cached one.
        			Map <String, String> noCacheHeaders = new HashMap <String, String> (2);
        			noCacheHeaders.put ("Pragma", "no-cache");
        			noCacheHeaders.put ("Cache-Control", "no-cache");
        			
        			if (theAct != null && theAct.webView != null && theAct.httpUrl != null) {
	        			try {
	        				theAct.webView.loadUrl (theAct.httpUrl, noCacheHeaders);
	        			}
	        			catch (NullPointerException e) {
	        				e.printStackTrace ();
	        			}
	        			catch (Exception e) {
	        				e.printStackTrace ();
	        			}
        			}
        			
        			break;
	        			        		
        		case 4:
        			// CLOSE ACTIVITY
    				if (theAct != null) {
		        		try {
							theAct.finish ();						
		        		}
		        		catch (Exception e) {
		        			e.printStackTrace ();
		        		}
    				}
    				break;
        			
        		case 5:
        			// CALL HANGUP
	        		SipManager.getInstance ().hangup ();
        			break;
        			
        		case 6:
        			// CHECKING REMOTE STATUS
	        		if (SipManager.getInstance ().getState () == SipManagerState.Dialing) {
	        			theAct.checkRemoteUserStatus ();
	        		}
        			break;
        			
        		case 7:
        			// CHECKING NETWORK CONNECTION
	        		if (SipManager.getInstance ().getState () == SipManagerState.Dialing) {
	        			theAct.checkNetworkPing ();
	        		}
        			break;
        			
				default: break;
        	}
        }
	}
    

    /**
     * An empty SipServer pref skips the check. An unreachable server plays a 20 s beep on the
     * voice stream and shows an offline dialog, but only if the previous dialog is not already
     * showing, so the 0 s and 5 s checks do not stack dialogs.
     */
    private void checkNetworkPing () {
		String sipNetworkIP = SettingsManager.getString ("SipServer", "");
		boolean isNetworkDataAvailable = true;
		
		if (sipNetworkIP.length () > 0) {
			isNetworkDataAvailable = networkPingListener.isReachable (sipNetworkIP);
			
			if (!isNetworkDataAvailable) {		
				boolean isNetworkPingDialogShown = false;
				
				if (networkPingDialog != null) {
					try {
						isNetworkPingDialogShown = networkPingDialog.isShowing ();
					}
					catch (Exception e) {
						e.printStackTrace ();
					}
				}
				
				if (!isNetworkPingDialogShown) {
			        try {
						// Volume 100 is the top of ToneGenerator's 0 to 100 range; the tone is
						// released after its 20 s length through releaseToneAfterPlaying.
						ToneGenerator tone = new ToneGenerator (AudioManager.STREAM_VOICE_CALL, 100);			        
			        	tone.startTone (ToneGenerator.TONE_PROP_BEEP2, 20000);
			        	releaseToneAfterPlaying (tone, 20000);
			        }
			        catch (RuntimeException e) {
			        	e.printStackTrace ();
			        }
			        catch (Exception e) {
			        	e.printStackTrace ();
			        }
					
					String errorMessage = this.getResources ().getText (R.string.call_offline_notification).toString ();
					
				    AlertDialog.Builder builder = new AlertDialog.Builder (this);
				    
			        builder.setMessage (errorMessage);
			        builder.setPositiveButton (this.getString (android.R.string.ok), new DialogInterface.OnClickListener () {
			            public void onClick (DialogInterface dialog, int which) {
			            	dialog.dismiss ();
			            }
			        });
			        
			        
				    networkPingDialog = builder.create ();   
				    
			        try {
			        	networkPingDialog.show ();
			        }
					catch (Exception e) {
						e.printStackTrace ();
					}
			   }
			}
	    }
	}
	
	
	
	/**
	 * Runs only with a current call that has a caller; the request is made for that caller. The
	 * reply is ignored unless the state is still Dialing when it arrives.
	 */
	private void checkRemoteUserStatus () {
		try {
			if (SipManager.getInstance ().getCurrentCall () != null && SipManager.getInstance ().getCurrentCall ().caller != null) {				
			    //NETWORK SERVICE REQUEST
    			NetworkService.getInstance ().checkUserStatus (CallActivity.this, new OnRequestCompletedListener () {
    	        	@Override
    	            public void onRequestCompleted (NetworkService service, HashMap <String, Object> response, Exception exception) {
	            		if (SipManager.getInstance ().getState () == SipManagerState.Dialing) {
	        	            // A null response is treated as code "600", the server-down case,
	        	            // which shows nothing.
	        	            String httpResponseCode = "600";
	        	            
	        	            if (response != null) httpResponseCode = (String) response.get ("ResponseCode");
	        	            
	        	    		if (httpResponseCode.equals ("600")) {
	        	        		// SERVER IS DOWN
	        	    		}
	        	    		else {
	        	    			if (httpResponseCode.equals ("200") && response.containsKey ("Status")) {
		        	            	String userStatus;
		        	            	
		        	            	// A caller without a leading "+" is treated as an app-to-app
		        	            	// peer; only then is Status read, and "Offline" gives a beep
		        	            	// and dialog.
		        	            	if (!SipManager.getInstance ().getCurrentCall ().caller .startsWith ("+")) {      	            		
		        	            		// REMOTE USER IS NANU TO NANU USER
		        	            		
		        	            		userStatus = response.get ("Status").toString ();
		        	            		Log.v ("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>> userStatus: " + userStatus);
		        	            		
		        	            		if (userStatus.equals ("Offline")) {
        	            					try {
		        						        ToneGenerator tone = new ToneGenerator (AudioManager.STREAM_VOICE_CALL, 100);			        
		        					        	tone.startTone (ToneGenerator.TONE_PROP_BEEP2, 20000);
		        					        	releaseToneAfterPlaying (tone, 20000);
        					        		}
        					        		catch (RuntimeException e) {
        					        			e.printStackTrace ();
        					        		}
        					        		catch (Exception e) {
        					        			e.printStackTrace ();
        					        		}
		                					
		                					String errorMessage = CallActivity.this.getResources ().getText (R.string.call_remote_user_offline).toString ();
		                					
			        						AlertDialog.Builder builder = new AlertDialog.Builder (CallActivity.this);
			        						
					        				builder.setMessage (errorMessage);
					        				builder.setPositiveButton (CallActivity.this.getString (android.R.string.ok), new DialogInterface.OnClickListener () {
									            public void onClick (DialogInterface dialog, int which) {
									            	dialog.dismiss ();
									            }
										    });
		        							
										    AlertDialog alert = builder.create ();   
										    
							                try {
							                	alert.show ();
							                }
			    	                        catch (WindowManager.BadTokenException e) {
			    	                            e.printStackTrace ();
			    	                        }
							                catch (Exception e) {
							                	e.printStackTrace ();
							                }
		        						}
		        		            }
		        		        }
	        	    			
	        	            	
	        		            // Code 592 shows an access code dialog. Back finishes the screen;
	        		            // re-register wipes the stored account prefs, logs out of the
	        		            // Branch session, finishes and starts verification in a new task.
	        		            if (httpResponseCode.equals ("592")) {
	                                AlertDialog.Builder builder = new AlertDialog.Builder (CallActivity.this);                           
	                                builder.setMessage (CallActivity.this.getResources ().getString (R.string.error_accesscode));
	                                
	                                builder.setOnKeyListener (new DialogInterface.OnKeyListener() {
	                                    @Override
	                                    public boolean onKey (DialogInterface arg0, int keyCode, KeyEvent event) {
	                                        if (keyCode ==  KeyEvent.KEYCODE_BACK) {
	                                        	try {
	                                        		CallActivity.this.finish ();
	                                        	}
	                                        	catch (Exception e) {
	                                        		e.printStackTrace ();
	                                        	}
	                                        }
	                                        
	                                        // Returning true consumes every key while the dialog
	                                        // shows, so only back has an effect.
	                                        return true;
	                                    }
	                                });   
	                                
	                                builder.setPositiveButton (CallActivity.this.getResources ().getText (R.string.error_accesscode_reregister), new DialogInterface.OnClickListener () {
	                                    public void onClick (DialogInterface dialog, int which) {
	                                    	
	                                    	if (dialog != null) {
	                                            try {
	                                    			dialog.dismiss ();
	                                            }
	                                            catch (Exception e) {
	                                            	e.printStackTrace ();
	                                            }
		                            		
		                                        // Clear out user details
		                                		SettingsManager.putString ("prefPhoneNumber", "");
		                                		SettingsManager.putString ("prefPassword", "");
		                                		SettingsManager.putString ("prefCredits", "");
		                                		SettingsManager.putString ("prefCountryCode", "");
		                                		SettingsManager.putString ("prefCountryISO", "");
		                                		SettingsManager.putString ("prefCountry", "");
		                                		
		                        			    try {
		                        	               Branch.getInstance (CallActivity.this).logout ();
		                        			    }
		                                        catch (StackOverflowError e) {
		                                            e.printStackTrace ();
		                                        }
		                        			    catch (NullPointerException e) {
		                           		           e.printStackTrace ();
		                        			    }
		                        			    catch (Exception e) {
		                           		           e.printStackTrace ();
		                        			    }
		                                		
		                    					CallActivity.this.finish ();
		                                		
		                                		// Go to Verification Screen
			                                    Intent intent = new Intent (CallActivity.this, VerificationActivity.class);
					                            
					                            // Start the Verification Activity
					                            intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			                                    startActivity (intent); 
	                                    	}
	                                    }
	                                }
	                                );
	                                
	                                AlertDialog alert = builder.create ();   
	                                
	                                try {
	                                	alert.show ();		
	                                }
	                                catch (InflateException e) {
	                                    e.printStackTrace ();
	                                }
	                                catch (Exception e) {
	                                	e.printStackTrace ();
	                                }
	                            }
	        	    		}
	            		}
    	        	}
    	        }, SipManager.getInstance ().getCurrentCall ().caller);
    		}    			
    	}
    	catch (Exception e) {
    		e.printStackTrace ();
    	}
	}

	
	
    /**
     * Cancels any earlier notification with the same ID before posting, so one call notification
     * is shown. Its title is the peer text, so this must run after txtViewPeer is filled.
     */
    private void createCallNotification () {
       NotificationManager mNotificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
       int notificationID = 0xdeadbeef;
    	
	   this.cancelCallNotification ();
		    
       String peerNumber = txtViewPeer.getText ().toString ();
       String callMessage = this.getResources ().getText (R.string.notification_calling).toString ();

       
       // Build a notification to show a connected call
       NotificationCompat.Builder mBuilder = new NotificationCompat.Builder (this)
                   				.setSmallIcon (R.drawable.nanu_notification_icon) 
                   				.setContentTitle (peerNumber) 
                   				.setContentText (callMessage);
       
       
       // Keep this notification silent
       mBuilder.setSound (Uri.EMPTY);
       // An empty sound URI and an empty vibrate pattern, plus setDefaults(0), keep the
       // notification from ringing or buzzing over the call's own ringtone.
       mBuilder.setVibrate (new long[0]);

       // Add notification intent
       Intent resultIntent = new Intent (this, CallActivity.class); 
       // Tapping the notification brings the existing call screen forward; SINGLE_TOP stops a
       // second copy being created when it is on top.
       resultIntent.setFlags (Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	   resultIntent.setAction (Intent.ACTION_MAIN); 
	   resultIntent.addCategory (Intent.CATEGORY_LAUNCHER);
		   
	   // FLAG_UPDATE_CURRENT replaces the extras of any PendingIntent matching this one.
	   PendingIntent resultPendingIntent = PendingIntent.getActivity (this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
	   mBuilder.setContentIntent (resultPendingIntent);

	   // Ticker text
	   mBuilder.setTicker (callMessage);
	   mBuilder.setAutoCancel (true);
	   mBuilder.setDefaults (0);
	   
	   // Finally, send the notification
	   mNotificationManager.notify (notificationID, mBuilder.build ());

    }
	
	
    private void cancelCallNotification () {
       NotificationManager mNotificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
 	   // The ID must equal the one in createCallNotification, or the call notification stays after
 	   // teardown.
 	   int notificationID = 0xdeadbeef;

       mNotificationManager.cancel (notificationID);
    }
    
    
    /**
     * Posts to the main looper so the release runs after durationMs even when called off the UI
     * thread; releasing frees the tone's native resources.
     */
    private void releaseToneAfterPlaying (final ToneGenerator tone, int durationMs) {
       new Handler (Looper.getMainLooper ()).postDelayed (new Runnable () {
           @Override
           public void run () {
               tone.release ();
           }
       }, durationMs);
    }
	
    
    /**
     * Changes the locale only in this Resources object's configuration; the language code comes
     * from the "locale" pref, "en" by default.
     */
    public void setLocale (String lang) {
    	Locale myLocale = new Locale (lang);
        Resources res = getResources ();
        DisplayMetrics dm = res.getDisplayMetrics ();
        Configuration conf = res.getConfiguration ();
        conf.locale = myLocale;
        res.updateConfiguration (conf, dm);
    }
    
}
