/*
 * Shows a launch splash, moves saved account settings into SettingsManager, then opens the next
 * screen. onCreate copies the phone number, password, country and contact data from up to three
 * older stores into SettingsManager. Each later store is read only while SettingsManager still has
 * no phone number. It then loads any saved comma-separated contact list into
 * NanuContactSQLiteHelper. Next it either plays a short video or shows an image frame with a sound
 * timed on LaunchHandler, and then opens MainActivity when a phone number is stored or
 * VerificationActivity when none is. Music and system stream volumes are changed for the splash
 * and set back before leaving or in onDestroy.
 */
package com.rallanix.nanu;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.rallanix.nanu.ui.Verification.VerificationActivity;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class LaunchActivity extends Activity {
    private VideoView video;
    private SettingsManager settingsManager;
    
    public static BlankScreen instance = null;
    
    /**
     * Set to false when the video starts and to true on its first completion, so the completion
     * listener navigates only once even if it fires again.
     */
    private boolean isVideoStarted;
    
    private NanuContactSQLiteHelper nanuContactSQLiteHelper;
    
    private ImageView imgNanuFrame;
    
    private MediaController mc;
    
    /**
     * Static, so it lasts when this activity is recreated in the same process: once a splash has
     * been scheduled, later onCreate calls skip the splash and navigate at once.
     */
    private static boolean isSplashNanuStarted = false;
    
    /**
     * Stream volume indexes read in onCreate before the splash changes them; only the three orig
     * values are read back later.
     */
    private int origMediaVolume,origSystemVolume,origRingtoneVolume,newMediaVolume,newSystemVolume,newRingtoneVolume;
    
    private AudioManager audioManager;
    
    /**
     * Static audio manager, set only on the image-and-sound path so onDestroy can turn
     * speakerphone off again; it stays null when the video path ran.
     */
    private static AudioManager amanager;
    /**
     * Static player for the splash sound; it is created on the image path and released by its own
     * completion listener.
     */
    private static MediaPlayer mp = null;
    
    /**
     * Runs the three delayed runnables; onDestroy removes them from it, so a destroyed launch
     * screen never runs closeLaunchRunnable afterwards.
     */
    public static LaunchHandler launchHandler;
    
    private String phoneManufacturer;
    
    /**
     * Posted 2000 ms after the splash starts to switch the frame to its final image; an
     * OutOfMemoryError while decoding the drawable is caught so the sound and the close still run.
     */
    final Runnable animation10Runnable = new Runnable() {
        public void run() {
        	try {
        		imgNanuFrame.setImageResource(R.drawable.nanu_animation_10);
        	} catch (OutOfMemoryError err) {
        		err.printStackTrace();
        	} catch (Exception err) {
        		err.printStackTrace();
        	}
        }
    };
    
    /**
     * Posted at 2400 ms, 400 ms after the frame change; mp is null when MediaPlayer.create failed,
     * and then no sound plays but the close at 4500 ms still happens.
     */
    final Runnable startMediaRunnable = new Runnable() {
        public void run() {
        	try {
        		if (mp != null) {
        			mp.start();
        		}
        	} catch (Exception err) {
        		err.printStackTrace();
        	}
        }
    };
    
	final Runnable closeLaunchRunnable = new Runnable() {
		public void run() {
            // Volumes are restored first, so the next screen starts with the user's own levels.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, origMediaVolume, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, origSystemVolume, 0);
			
            Class<? extends Activity> activityClass;
            // A non-empty stored phone number means the account is set up, so MainActivity opens;
            // an empty one sends the user to VerificationActivity.
            String prefPhoneNumber = SettingsManager.getString("prefPhoneNumber", "");
        	Log.v("com.rallanix.nanu",">>>>>>>>>> prefPhoneNumber 05: "+prefPhoneNumber);
            if (prefPhoneNumber.length() > 0) {
                activityClass = MainActivity.class;
            }
            else {
                activityClass = VerificationActivity.class;
            }
            // SettingsManager's main context is switched from this activity, which onCreate set,
            // to the MessageService context before this activity finishes.
            settingsManager.setMainContext(MessageService.getInstance().getContext());
            
            finish();
            Intent newActivity = new Intent(LaunchActivity.this, activityClass);
            startActivity(newActivity);
            // Zero animation ids make the switch to the next screen happen without a transition
            // animation.
            overridePendingTransition(0, 0);
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
        	// Crash reporting starts first; any exception from it is only printed, so the launch
        	// screen still opens.
        	Fabric.with(this, new Crashlytics());
        } catch (NullPointerException err) {
        	err.printStackTrace();
        }
        catch (Exception err) {
        	err.printStackTrace();
        }
        
    	settingsManager = SettingsManager.getInstance();
    	// The context is set here, before every SettingsManager read and write later in onCreate.
    	settingsManager.setMainContext(this);
        
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    
		    if (MessageService.class.getName().equals(service.service.getClassName())) {
		    }
	    }
        
		nanuContactSQLiteHelper = new NanuContactSQLiteHelper(this);

    	// The no-title feature has to be requested before setContentView, or Android throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.launch_screen);
    	
        // A new handler replaces the static one on each onCreate; the delayed runnables below are
        // posted to this instance.
        launchHandler = new LaunchHandler(this);
        
    	origMediaVolume = 0;
        origSystemVolume = 0;
        origRingtoneVolume = 0;
        newMediaVolume = 0;
        newSystemVolume = 0;
        newRingtoneVolume = 0;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        origMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        origSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        origRingtoneVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        // Music and system streams are set to the current ringer level so the splash sound follows
        // the ringer. The values saved just above are put back in closeLaunchRunnable, in the
        // video completion listener, in the repeat-launch branch and in onDestroy.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, origRingtoneVolume, 0);    	
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, origRingtoneVolume, 0);
        
        // de kërkoj prefPhoneNumber te NanuPref
        String prefPhoneNumber = SettingsManager.getString("prefPhoneNumber", "");
        
        // First source: the plain NanuPref file, read only while SettingsManager holds no phone
        // number.
        if (prefPhoneNumber == null || prefPhoneNumber.length() == 0) {
            // fusha prefPhoneNumber është bosh 
        	
            SharedPreferences previousPref = getApplicationContext().getSharedPreferences("NanuPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor previousPrefEditor = previousPref.edit();
            
            // lexoj vlerat e para ngre NanuPref
            prefPhoneNumber = previousPref.getString("prefPhoneNumber", "");

        	// prefPhoneNumber nuk është bosh
        	if (prefPhoneNumber != null && prefPhoneNumber.length() > 0) {
                // Each key is copied into SettingsManager and blanked in the source; a missing key
                // comes back as the empty default and is copied as an empty string.
                String oldValue = previousPref.getString("prefNanuContactList", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefNanuContactList",oldValue);
                	previousPrefEditor.putString("prefNanuContactList", "");
                }
                oldValue = previousPref.getString("prefPhoneNumber", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefPhoneNumber",oldValue);
                	previousPrefEditor.putString("prefPhoneNumber", "");
                }
                oldValue = previousPref.getString("prefContactList", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefContactList",oldValue);
                	previousPrefEditor.putString("prefContactList", "");
                }
                // The source key regCountryISO is stored under prefCountryISO in SettingsManager.
                oldValue = previousPref.getString("regCountryISO", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefCountryISO",oldValue);
                	previousPrefEditor.putString("regCountryISO", "");
                }
                oldValue = previousPref.getString("prefPassword", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefPassword",oldValue);
                	previousPrefEditor.putString("prefPassword", "");
                }
                oldValue = previousPref.getString("prefCredits", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefCredits",oldValue);
                	previousPrefEditor.putString("prefCredits", "");
                }
                oldValue = previousPref.getString("prefCountryCode", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefCountryCode",oldValue);
                	previousPrefEditor.putString("prefCountryCode", "");
                }
                oldValue = previousPref.getString("prefCountry", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefCountry",oldValue);
                	previousPrefEditor.putString("prefCountry", "");
                }
                // The blanked values are written at once with commit, so on a later launch this
                // file's phone number is empty and the copy is skipped.
                previousPrefEditor.commit();
        	}
        }
        
        // de kërkoj prefPhoneNumber te NanuPref2
		prefPhoneNumber = SettingsManager.getString("prefPhoneNumber", "");
        
        // Second source, NanuPref2 read through ObscuredSharedPreferences; reached only when the
        // first source gave SettingsManager no phone number.
        if (prefPhoneNumber == null || prefPhoneNumber.length() == 0) {
			
            SharedPreferences previousPref = new ObscuredSharedPreferences(getApplicationContext(), getApplicationContext().getSharedPreferences("NanuPref2", Context.MODE_PRIVATE));
            SharedPreferences.Editor previousPrefEditor = previousPref.edit();
            
            // lexoj vlerat e para ngre SharedPreferences
            prefPhoneNumber = previousPref.getString("prefPhoneNumber", "");
        	Log.v("com.rallanix.nanu",">>>>>>>>>> prefPhoneNumber 01: "+prefPhoneNumber);
            
        	// prefPhoneNumber nuk është bosh
        	if (prefPhoneNumber != null && prefPhoneNumber.length() > 0) {
                String oldValue = previousPref.getString("prefNanuContactList", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefNanuContactList",oldValue);
                	previousPrefEditor.putString("prefNanuContactList", "");
                }
                oldValue = previousPref.getString("prefPhoneNumber", "");
            	Log.v("com.rallanix.nanu",">>>>>>>>>> oldValue 02: "+oldValue);
                if (oldValue != null) {
                	SettingsManager.putString("prefPhoneNumber",oldValue);
                    Log.v("com.rallanix.nanu",">>>>>>>>>> SettingsManager.putString 03: "+oldValue);
                	previousPrefEditor.putString("prefPhoneNumber", "");
                }
                oldValue = previousPref.getString("prefContactList", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefContactList",oldValue);
                	previousPrefEditor.putString("prefContactList", "");
                }
                oldValue = previousPref.getString("regCountryISO", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefCountryISO",oldValue);
                	previousPrefEditor.putString("regCountryISO", "");
                }
                oldValue = previousPref.getString("prefPassword", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefPassword",oldValue);
                	previousPrefEditor.putString("prefPassword", "");
                }
                oldValue = previousPref.getString("prefCredits", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefCredits",oldValue);
                	previousPrefEditor.putString("prefCredits", "");
                }
                oldValue = previousPref.getString("prefCountryCode", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefCountryCode",oldValue);
                	previousPrefEditor.putString("prefCountryCode", "");
                }
                oldValue = previousPref.getString("prefCountry", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefCountry",oldValue);
                	previousPrefEditor.putString("prefCountry", "");
                }
                // The cache flag is copied as read, false when absent, and reset to false in the
                // source.
                Boolean checkContactsCache = previousPref.getBoolean("prefIsContactsCached", false);
                Log.v("com.rallanix.nanu",">>>>>>>>>> checkContactsCache 04: "+checkContactsCache);
                if (checkContactsCache != null) {
                	SettingsManager.putBoolean("prefIsContactsCached",checkContactsCache);
                	previousPrefEditor.putBoolean("prefIsContactsCached", false);
                }
                previousPrefEditor.commit();
        	}
        }
        
        // de kërkoj prefPhoneNumber te OldSettingsManager
		prefPhoneNumber = SettingsManager.getString("prefPhoneNumber", "");
        
        // Third source, OldSettingsManager, which gets its own context set before it is read.
        if (prefPhoneNumber == null || prefPhoneNumber.length() == 0) {
            // fusha prefPhoneNumber është bosh 
            OldSettingsManager.getInstance().setMainContext(this);
        	
            // lexoj vlerat e para ngre SharedPreferences
            prefPhoneNumber = OldSettingsManager.getString("prefPhoneNumber", "");
        	Log.v("com.rallanix.nanu",">>>>>>>>>> prefPhoneNumber 01: "+prefPhoneNumber);
            
        	// prefPhoneNumber nuk është bosh
        	if (prefPhoneNumber != null && prefPhoneNumber.length() > 0) {
                String oldValue = OldSettingsManager.getString("prefNanuContactList", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefNanuContactList",oldValue);
                }
                oldValue = OldSettingsManager.getString("prefPhoneNumber", "");
            	Log.v("com.rallanix.nanu",">>>>>>>>>> oldValue 02: "+oldValue);
                if (oldValue != null) {
                	SettingsManager.putString("prefPhoneNumber",oldValue);
                    Log.v("com.rallanix.nanu",">>>>>>>>>> SettingsManager.putString 03: "+oldValue);
                }
                oldValue = OldSettingsManager.getString("prefContactList", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefContactList",oldValue);
                }
                oldValue = OldSettingsManager.getString("prefCountryISO", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefCountryISO",oldValue);
                }
                oldValue = OldSettingsManager.getString("prefPassword", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefPassword",oldValue);
                }
                oldValue = OldSettingsManager.getString("prefCredits", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefCredits",oldValue);
                }
                oldValue = OldSettingsManager.getString("prefCountryCode", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefCountryCode",oldValue);
                }
                oldValue = OldSettingsManager.getString("prefCountry", "");
                if (oldValue != null) {
                	SettingsManager.putString("prefCountry",oldValue);
                }
                Boolean checkContactsCache = OldSettingsManager.getBoolean("prefIsContactsCached", false);
                Log.v("com.rallanix.nanu",">>>>>>>>>> checkContactsCache 04: "+checkContactsCache);
                if (checkContactsCache != null) {
                	SettingsManager.putBoolean("prefIsContactsCached",checkContactsCache);
                }
        	}
        }
        
        // kqyr a qeka kontaktet kemi me  app nanu prej kohesh
        String prefNanuContactsValues = SettingsManager.getString("prefNanuContactList", "");
        
        // Contact numbers migrated above arrive as one comma-separated string and are moved into
        // the SQLite helper one by one.
        if (prefNanuContactsValues.length() > 0) {
        	try {
        		if (nanuContactSQLiteHelper != null) {
        			
    	            // The pattern also removes spaces around each comma: "111 , 222,,333" gives
    	            // "111", "222", "" and "333", and the empty item is skipped below; trailing
    	            // empty items are dropped by split.
    	            List<String> nanuAppUsers = Arrays.asList(prefNanuContactsValues.split("\\s*,\\s*"));
    	            
    	            for (int i=0;i<nanuAppUsers.size();i++) {
    	            	if (nanuAppUsers.get(i).length() > 0) {
    		            	nanuContactSQLiteHelper.addNanuContact(nanuAppUsers.get(i));
    	            	}
        			}
    	            // The list is cleared only after every number was added; if an add throws, the
    	            // catch skips this line and the whole list is imported again on the next
    	            // launch.
    	            SettingsManager.putString("prefNanuContactList", "");
        		}
            } catch (Exception e) {
        		e.printStackTrace();
    	    }
        }

        // zëvendësoj fontin
        FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/HelveticaNeueLTStd-Lt.otf");
        // All four default typeface names are mapped to the same font asset.
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/HelveticaNeueLTStd-Lt.otf");
        FontsOverride.setDefaultFont(this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.otf");
        FontsOverride.setDefaultFont(this, "SERIF", "fonts/HelveticaNeueLTStd-Lt.otf");
        
		// Only the first onCreate in a process plays the splash; later ones go straight to the
		// else branch at the end.
		if(!isSplashNanuStarted) {
			// deviceHeight stays 0 if the metrics can't be read, and 0 selects the image path
			// below.
			int deviceHeight = 0;
			try {
			    DisplayMetrics displaymetrics = new DisplayMetrics();
			    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		        deviceHeight = displaymetrics.heightPixels;
		        int deviceWidth = displaymetrics.widthPixels;
	        } catch (Exception err) {
	        }
			
			video = (VideoView)findViewById(R.id.myvideoview);
			imgNanuFrame = (ImageView)findViewById(R.id.nanu_frame);
			
			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			
			try {
				phoneManufacturer = android.os.Build.MANUFACTURER;
			}
			catch (Exception err) {
				
			}
			// Video is used only above API level 10, when the manufacturer string lacks the
			// literal checked here, and when the screen is taller than 800 pixels: heightPixels
			// 1280 plays the video, heightPixels 800 shows the image.
			if (currentapiVersion > 10 && !phoneManufacturer.toLowerCase().contains("micromax"))
			{
				if (deviceHeight <= 800) {
					
					video.setVisibility(View.GONE);
					imgNanuFrame.setVisibility(View.VISIBLE);
					
					amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// Speakerphone is turned on so the splash sound uses the loudspeaker;
					// onDestroy turns it off through amanager.
					amanager.setSpeakerphoneOn(true);
					
					// create returns null when the player can't be prepared; the runnables are
					// still posted, so the screen closes on time without sound.
					mp = MediaPlayer.create(this, R.raw.nanu_sound);
			        
			        if (mp != null) {
		    	    	mp.setOnCompletionListener(new OnCompletionListener() {
		    	                @Override
		    	                public void onCompletion(MediaPlayer mp) {
		    	                    if (mp != null) {
		    				        	try {
		    				        		mp.release();
		    				        	}
		    				        	catch (Exception err) {
		    				        	}
		    	                    }
		    	                }
		    	            });
		        	}
			        
			        // Timeline from here: frame change at 2000 ms, sound at 2400 ms, close at 4500
			        // ms.
			        launchHandler.postDelayed(animation10Runnable, 2000);
					// The flag is set as soon as the runnables are queued, before any of them has
					// run.
					isSplashNanuStarted = true;
			    	launchHandler.postDelayed(startMediaRunnable, 2400);
		        	
		        	launchHandler.postDelayed(closeLaunchRunnable, 4500);     	
					
				} else {
				
					video.setVisibility(View.VISIBLE);
					imgNanuFrame.setVisibility(View.GONE);
					
					mc = new MediaController(this);
					mc.setAnchorView(video);
			        // Plays the nanu_logo raw resource through an android.resource URI built from
			        // the package name.
			        String path = "android.resource://" + this.getPackageName() + "/raw/nanu_logo";
			        Uri uriPath = Uri.parse(path);
					// The video surface is put above the window so the layout doesn't cover it.
					video.setZOrderOnTop(true);

			        // No media controller is attached, so no playback controls appear over the
			        // splash.
			        video.setMediaController(null);
			        video.setVideoURI(uriPath);
			        
			        video.requestFocus();
			        video.start();
			        
		    		// Cleared right after start; the listener below sets it to true on the first
		    		// completion.
		    		isVideoStarted = false;
			        
			        video.setOnCompletionListener(new OnCompletionListener () {
			            @Override
			            public void onCompletion(MediaPlayer videofile) {
			                // This path has no timed close: navigation happens only when playback
			                // completes, with the same volume restore and screen choice as
			                // closeLaunchRunnable.
			                if (!isVideoStarted) {
			                	Class<? extends Activity> activityClass;
			                	isVideoStarted = true;
			    	            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, origMediaVolume, 0);
			    	            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, origSystemVolume, 0);
			    				
			                	String prefPhoneNumber = SettingsManager.getString("prefPhoneNumber", "");
			                	Log.v("com.rallanix.nanu",">>>>>>>>>> prefPhoneNumber 07: "+prefPhoneNumber);
			                	if (prefPhoneNumber.length() > 0) {
			                		activityClass = MainActivity.class;
			                    }
			                    else {
			                    	activityClass = VerificationActivity.class;
			                    }
			                	settingsManager.setMainContext(MessageService.getInstance().getContext());
			                    finish();
			                	Intent newActivity = new Intent(LaunchActivity.this, activityClass);
			                	startActivity(newActivity);
			                	overridePendingTransition(0,0);
			                }
			            }
			        }
			        );
				}
			} else {
				// Older API levels and the excluded manufacturer string always take the
				// image-and-sound path, whatever the screen height, on the same 2000, 2400 and
				// 4500 ms schedule.
				video.setVisibility(View.GONE);
				imgNanuFrame.setVisibility(View.VISIBLE);
				
				amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				amanager.setSpeakerphoneOn(true);
				
				mp = MediaPlayer.create(this, R.raw.nanu_sound);
		        
				try {
			        if (mp != null) {
				    	mp.setOnCompletionListener(new OnCompletionListener() {
				                @Override
				                public void onCompletion(MediaPlayer mp) {
				                    if (mp != null) {
							        	try {
							        		mp.release();
							        	}
							        	catch (Exception err) {
							        		err.printStackTrace();
							        	}
				                    }
				                }
				            });
			    	}
				} catch (Exception e) {
					e.printStackTrace();
				}
		        
		        launchHandler.postDelayed(animation10Runnable, 2000);
				isSplashNanuStarted = true;
		    	launchHandler.postDelayed(startMediaRunnable, 2400);
		    	
		    	launchHandler.postDelayed(closeLaunchRunnable, 4500);
			}
		}
		else {
	        // Repeat launch in the same process: volumes are restored and the next screen opens at
	        // once, with the default transition because overridePendingTransition isn't called
	        // here.
	        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, origMediaVolume, 0);
	        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, origSystemVolume, 0);

            Class<? extends Activity> activityClass;
            prefPhoneNumber = SettingsManager.getString("prefPhoneNumber", "");
            Log.v("com.rallanix.nanu",">>>>>>>>>> prefPhoneNumber 06: "+prefPhoneNumber);
            if (prefPhoneNumber.length() > 0) {
                activityClass = MainActivity.class;
            }
            else {
                activityClass = VerificationActivity.class;
            }
            settingsManager.setMainContext(MessageService.getInstance().getContext());
            finish();
            Intent newActivity = new Intent(LaunchActivity.this, activityClass);
            startActivity(newActivity);
		}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed on the launch screen so no options menu opens; other keys keep
        // their default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Static handler that refers to the activity only through a WeakReference, so the handler
     * object itself doesn't keep the activity alive.
     */
    static class LaunchHandler extends Handler {
        WeakReference<LaunchActivity> mAct;

        LaunchHandler(LaunchActivity aAct) {
            mAct = new WeakReference<LaunchActivity>(aAct);
        }

        @Override
        public void handleMessage(Message msg) {
        	LaunchActivity activity = mAct.get();
        }
    }
    
	@Override
	protected void onDestroy() {
		try {
			// Pending splash steps are removed so none of them runs after destruction; if this
			// happens before 4500 ms, no next screen is opened from the image path.
			launchHandler.removeCallbacks(animation10Runnable);
			launchHandler.removeCallbacks(startMediaRunnable);
			launchHandler.removeCallbacks(closeLaunchRunnable);
			// Volumes are restored here as well, for the case where the activity is destroyed
			// before its own navigation code restored them.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, origMediaVolume, 0);
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, origSystemVolume, 0);
			if (amanager != null) {
				// Speakerphone is turned off only when the image path set amanager; clearing the
				// field makes a second pass through here skip this step.
				amanager.setSpeakerphoneOn(false);
				amanager = null;
			}
	    } catch (Exception err) {
	    	err.printStackTrace();
	    }
		super.onDestroy();
	}  	
	
}
