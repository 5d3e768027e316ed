/*
 * Builds the app's main screen: five bottom tabs whose tags are their label strings, plus startup
 * work. onCreate must hand SettingsManager this activity before any preference is read. It then
 * resets per-launch flags, applies the stored locale, builds the tabs, creates the static
 * mainHandler and ServiceManager, and decides whether to post processGCMRunnable. It starts the
 * service off the main thread and checks for updates at most once a day. Static fields such as
 * instance, mTabHost, mainHandler and service are shared with other classes. Later lifecycle
 * callbacks show pending push messages, restore audio after a call, register the install referral
 * and refresh the ad-wall view.
 */
package com.rallanix.nanu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.rallanix.nanu.RestService.NetworkService;
import com.rallanix.nanu.RestService.OnRequestCompletedListener;
import com.rallanix.nanu.ui.History.HistoryListFragment;
import com.rallanix.nanu.ui.Settings.Settings;
import com.rallanix.nanu.ui.TapjoyAdwall.TapjoyAdwallFragment;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.minimob.addwall.ui.AddWallActivity;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;
import org.pjsip.pjsua2.SendInstantMessageParam;

/** 
 * Main activity 
 * Sets the tabs
 * 
 * */
@SuppressLint("DefaultLocale")
public class MainActivity extends AddWallActivity implements 
		com.rallanix.nanu.ui.Contacts.ContactsListFragment.OnContactsInteractionListener
{
	
	public static String callStateHistoryLog;

	/**
	 * Loaded in onCreate before any tab is added, because addCustomTab and adAdwallTab set it on
	 * every tab label.
	 */
	private Typeface tfLight;
    private String fontPathLight = "fonts/HelveticaNeueLTStd-Lt.otf";
	
	/**
	 * Static so other classes can switch tabs; onPostResume uses index 3 to jump to the
	 * recent-calls tab.
	 */
	public static FragmentTabHost mTabHost;	
	/**
	 * Index of the last selected tab other than free minutes. Values follow the order tabs are
	 * added in onCreate: 0 keypad, 1 contacts, 2 free minutes, 3 recent, 4 more. The tab listener
	 * uses it to move the selection back off the free-minutes tab.
	 */
	public Integer currentTabIndex = 0;
	
	public static Menu menu;
	/**
	 * Set to "2G" by onCreate on every creation.
	 */
	public static String networkType = "";
	/**
	 * Operator name from TelephonyManager, upper-cased in onCreate.
	 */
	public static String NETWORK_NAME = "";
	/**
	 * Cleared in onCreate and then filled from the package versionName; it stays empty if that
	 * lookup throws.
	 */
	public static String APP_VERSION = "";
	/**
	 * Upper-cased network country ISO code. When the network reports none, onCreate falls back to
	 * the stored "prefCountryISO".
	 */
	public static String COUNTRY_CODE_ABBREV = "";

	public static SendInstantMessageParam messagePrm = null;
	
	private Context context;
	public static Context ctx;
	
	/**
	 * Points at the most recently created MainActivity, assigned in onCreate.
	 */
	public static MainActivity instance = null;
    public static ThreadControl tControl = new ThreadControl();
    public static Vibrator vibrateSip;
	
	public static ArrayList<Contacts> mainContactList = new ArrayList<Contacts>();
	public static ArrayList<Contacts> cacheContactList = new ArrayList<Contacts>();
    public static ArrayList<Contacts> cachePrimaryContactList = new ArrayList<Contacts>();
    public static ArrayList<Contacts> cacheSecondaryContactList = new ArrayList<Contacts>();
    
    public static String lastRegStatus = "";
    
    /**
     * onCreate sets all four loading flags to false. The contact lists above are not cleared
     * there.
     */
    public static boolean isContactsLoaded = false;
    public static boolean isCacheContactsPrimaryLoaded = false;
    public static boolean isCacheContactsSecondaryLoaded = false;
    public static boolean isContactsFinallyLoaded = false;
    
    /**
     * Counts runs of processGCMRunnable since the last onCreate. Once it passes 10, the runnable
     * stops calling processGCM.
     */
    public static int processGCMretry = 0;
    
    /**
     * Passed with the registration id, user id, ratio and label to formatUrl and updateUI.
     */
    private static final String CAMPAIGN_ID = "nanu"; 
	private static final String REGISTRATION_ID = "-"; 
	
	private static String phoneNumber = "";
	
	/**
	 * Read from "prefUniqueID" in getMiniMobWebViewUrl. onResume reuses the last value read there.
	 */
	private static String USER_ID = "";
	
	/**
	 * Empty until getMiniMobWebViewUrl builds it. onResume refreshes the ad-wall UI only when this
	 * is non-empty.
	 */
	public static String webViewUrl = "";
	public static String editContactNumber;
	
	public static ProgressDialog progressDialog = null;
	private static String crashExceptionMessage = "";
	
	/**
	 * Created in onCreate; cleared with deleteAllMessages when the contacts-cached flag is false.
	 */
	private static ContactsSQLiteHelper db;
	
	private boolean hasNetwork;
	
	private List<String> nanuAppUsers;
	private List<String> contactUsers;
	
	/**
	 * ServiceManager for MessageService, wired to mainHandler. It is started in the background
	 * from onCreate and unbound in onDestroy.
	 */
	public static ServiceManager service;
	
    private static final String LABEL = "minutes";
    
	/**
	 * Last value from the inherited getRatio, recomputed in getMiniMobWebViewUrl and onResume.
	 */
	private String ratio;

	/**
	 * A fake "main handler" that is used to post incoming messages from
	 * worker threads to be processed by "main thread".
	 */
    public static MainHandler mainHandler;
    
    /**
     * The order of steps here matters. SettingsManager gets its context before the first
     * preference call. The locale is set before tab labels are read. tfLight is loaded before the
     * tabs use it. mainHandler exists before ServiceManager is built and before processGCMRunnable
     * is posted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// Crash reporting setup is wrapped so a failure there only prints a trace and startup goes
		// on.
		try {
			Fabric.with(this, new Crashlytics());
		} catch(NullPointerException err) {
			err.printStackTrace();
		} catch(Exception err) {
			err.printStackTrace();
		}	

		networkType = "2G";
		setTitle(""); 
	    setContentView(R.layout.bottom_tabs);

	    // Wrapped so that a missing toolbar class or view only logs a trace instead of stopping
	    // onCreate.
	    try {
		    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
			    setSupportActionBar(toolbar);			
		    }
		    getSupportActionBar().setIcon(R.drawable.nanu_icon);
	    } catch(NoClassDefFoundError err) {
	    	err.printStackTrace();
		} catch(Exception err) {
			err.printStackTrace();
		}	
	    
	    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	    
	    // instance is assigned here, so static users see this activity once onCreate reaches this
	    // point.
	    context = getApplicationContext();
	    instance = this;
	    
	    // settings manager
		SettingsManager settingsManager = SettingsManager.getInstance();
		// Must run before the static SettingsManager get/put calls below, which depend on the
		// context set here.
		settingsManager.setMainContext(this);
		
    	// sqlite db
  		db = new ContactsSQLiteHelper(this);
	    
		// Reset on each creation so the history fragment can detect its first launch.
		SettingsManager.putBoolean("prefIsHistoryFragmentLaunched", false);
		// When the cached-contacts flag is false, every row in the local contacts database is
		// deleted before contacts load again.
		boolean checkContactsCache = SettingsManager.getBoolean("prefIsContactsCached", false);
	    if (checkContactsCache == false) {		    
    		db.deleteAllMessages();	    
    		SettingsManager.putBoolean("prefIsContactsCached", false);		    
	    } else  {			    	
	    	SettingsManager.putBoolean("prefIsContactsCached", true);
	    }
	    
	    // Check for new app version
		String version = "",
		       oldAppVersion = "",
		       newAppVersion = "";
		// If the package lookup throws, version stays "", which is then stored as the current
		// version.
		try {
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    version = pInfo.versionName;
		} catch (Exception e1) { }
		// Read the old version before overwriting it. The comparison at the GCM decision below
		// depends on this order. For example, stored "1.2" and installed "1.3" differ, so the
		// re-registration branch runs.
		oldAppVersion = SettingsManager.getString("prefAppVersion", "0");
		SettingsManager.putString("prefAppVersion", version);
    	newAppVersion = version;
		
		// iniitalize
    	SettingsManager.putBoolean("prefIsProcessGCMSuccess", false); 
    	SettingsManager.putBoolean("prefIsContactUpdated", false); 
        SettingsManager.putBoolean("prefIsCallOffhook", false);
        
        // Applied before tabs are built, so tab labels and the language check in the tab builders
        // use this locale.
        String applicationLocale = SettingsManager.getString("locale", "en");
    	setLocale(applicationLocale);
    	
    	editContactNumber = "";
		processGCMretry = 0;
		// These flags turn the screen on, ask for the keyguard to be dismissed and keep the screen
		// on while visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    isContactsLoaded = false;
        isCacheContactsPrimaryLoaded = false;
        isCacheContactsSecondaryLoaded = false;
        isContactsFinallyLoaded = false;
	    
	    String appUsersCsv = SettingsManager.getString("prefNanuContactList", "");	    	   	    
    	// Splits on commas and any spaces around them, for example "a , b,c" gives [a, b, c]. An
    	// empty stored string gives a one-element list holding "".
    	nanuAppUsers = Arrays.asList(appUsersCsv.split("\\s*,\\s*"));
    	
    	String contactUsersCsv = SettingsManager.getString("prefContactList", "");
	    contactUsers = Arrays.asList(contactUsersCsv.split("\\s*,\\s*"));
	    
		tfLight = Typeface.createFromAsset(getAssets(), fontPathLight);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        NETWORK_NAME = tm.getNetworkOperatorName().toUpperCase();
        
		// getNetworkCountryIso can return an empty string, for example with no network, so the
		// stored ISO code is used instead.
		COUNTRY_CODE_ABBREV = tm.getNetworkCountryIso().toUpperCase();
		if (COUNTRY_CODE_ABBREV == null || COUNTRY_CODE_ABBREV.equals("")) {
			COUNTRY_CODE_ABBREV = SettingsManager.getString("prefCountryISO", "");
		}    	
		
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);        
        // Fragments for each tab are placed in the realtabcontent container through the support
        // FragmentManager.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        
        Drawable callIconSelector = getResources().getDrawable(R.drawable.tabselector_call);
        Drawable contactsIconSelector = getResources().getDrawable(R.drawable.tabselector_contacts);
        Drawable adwallIconSelector = getResources().getDrawable(R.drawable.tabselector_adwall);
        Drawable historyIconSelector = getResources().getDrawable(R.drawable.tabselector_history);
        Drawable moreIconSelector = getResources().getDrawable(R.drawable.tabselector_more);            
       
        // The order of these five calls fixes the tab indexes that the listener and onPostResume
        // use. Each tab's tag is its label text, which the listener compares against.
        addCustomTab(getApplicationContext(), getResources().getText(R.string.tab_keypad).toString(), callIconSelector, DialPadFragment.class, mTabHost);
        addCustomTab(getApplicationContext(), getResources().getText(R.string.tab_contacts).toString(), contactsIconSelector, ContactsListFragment.class, mTabHost);
        adAdwallTab(getApplicationContext(), getResources().getText(R.string.tab_freeminutes).toString(), adwallIconSelector, TapjoyAdwallFragment.class, mTabHost);
        addCustomTab(getApplicationContext(), getResources().getText(R.string.tab_recent).toString(), historyIconSelector, HistoryListFragment.class, mTabHost);
        addCustomTab(getApplicationContext(), getResources().getText(R.string.more_settings).toString(), moreIconSelector, MoreListFragment.class, mTabHost);
                
        mTabHost.getTabWidget().setStripEnabled(false);
        mTabHost.getTabWidget().setDividerDrawable(null);

		APP_VERSION = "";
        // Tab tags are compared with the same label strings used to create them. Choosing free
        // minutes at once re-selects currentTabIndex, so that tab never stays selected. For
        // example, from contacts (1) a tap on free minutes leads back to contacts. Other tabs just
        // record their index.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			 
            @Override
            public void onTabChanged(String tabId) {
            	
        		if (getResources().getText(R.string.tab_freeminutes).toString().equals(tabId)) {
        			
            		FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
            		if (tabHost != null) {
            			tabHost.setCurrentTab(currentTabIndex);
            		}
        		}						
            	else if (getResources().getText(R.string.tab_keypad).toString().equals(tabId)) {
            		
            		currentTabIndex = 0;	
            	}
            	else if (getResources().getText(R.string.tab_contacts).toString().equals(tabId)) {
            		
            		currentTabIndex = 1;	
            	}
            	else if (getResources().getText(R.string.tab_recent).toString().equals(tabId)) {
            		
            		currentTabIndex = 3;	
            	}
            	else if (getResources().getText(R.string.more_settings).toString().equals(tabId)) {
            		
            		currentTabIndex = 4;	
            	}
            	
           		Log.i("nanu", "Tab selected: "+tabId);
        	}
        });
        
		// Get app version
		try {
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    APP_VERSION = pInfo.versionName;
		} catch (Exception err) {
			err.printStackTrace();
		}
		
		// mainHandler is static and outlives an activity, so it is replaced by one weakly bound to
		// this instance.
		if (mainHandler != null){
			mainHandler = null;
		}
		mainHandler = new MainHandler(this);
		
		service = new ServiceManager(this, MessageService.class, mainHandler);	    

		// The flag defaults to true when never stored. With the same version and no stored token,
		// or a token but the flag false, the GCM runnable is posted. With a token, the flag true
		// and no stored unique ID, registerUniqueID runs instead. If nothing matches, nothing is
		// posted.
		Boolean isDevTokenUpdated_VersionUpdate = SettingsManager.getBoolean("prefIsDevTokenUpdated_VersionUpdate", true);		
    	if (oldAppVersion.equals(newAppVersion)) {
    		
    		String uniqueIDStored = SettingsManager.getString("prefUniqueID", "");
    		String deviceTokenStored = SettingsManager.getString("prefDeviceToken", "");
    		if (deviceTokenStored.length() == 0) {
    			
    			mainHandler.post(processGCMRunnable);    				 
    		} else {
    			
    			if (isDevTokenUpdated_VersionUpdate == false) {
    			
    				mainHandler.post(processGCMRunnable);    				    				    				    					    			
        		} else {
        		if (uniqueIDStored.length() == 0) {
          			try {
          				MessageService.getInstance().registerUniqueID(MessageService.getInstance());
        			} catch(Exception err) {
        				err.printStackTrace();
        			}
        		}
        		}
    		}
    	}
    	else {
    		// After a version change the flag is cleared, so later launches of this version keep
    		// posting the GCM runnable until other code sets it true.
    		SettingsManager.putBoolean("prefIsDevTokenUpdated_VersionUpdate", false);
    		mainHandler.post(processGCMRunnable);
	       	Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>> MainActivity point");
    	}
    	
    	try {
    		// Resets the shared audio mode at startup. Failures only print a trace.
    		SettingsManager.audioManager.setMode(AudioManager.MODE_NORMAL);    	
		} catch(Exception err) {
			err.printStackTrace();
		}
	    	
    	startServiceInBackground();
    	
    	// Check for new version
    	checkNewVersion();
    }
    
    
    /****************************************************************************/
    private Thread checkUpdate = new Thread() {
            public void run() {
                    try {
                            NanuMarketService ms = new NanuMarketService(MainActivity.this);
                            ms.expire(24 * 60 * 60 * 1000L);
                            ms.level(0).checkVersion();
                    } catch (Exception e) {
                    }
            }
    };
    
    
    /**
     * Starts the check only when over 24 hours have passed since the stored "lastUpdateTime". For
     * example, stored 1,000,000 ms and now 80,000,000 ms gives no check, since 1,000,000 +
     * 86,400,000 is not less than now. The timestamp is saved before the thread starts.
     */
    private void checkNewVersion(){
            Long lastUpdateTime = SettingsManager.getLong("lastUpdateTime", 0L);
            if (lastUpdateTime + 24 * 60 * 60 * 1000 < System.currentTimeMillis()){
                    SettingsManager.putLong("lastUpdateTime", System.currentTimeMillis());
                    checkUpdate.start();
            }
    }  
    
	/**
	 * Builds the ad-wall URL. It sets the inherited FixedValue and three ratio ranges, 0.01–0.3,
	 * 0.31–0.8 and 0.81–999, mapped to 10, 20 and 30. It then reads the ratio from getRatio and
	 * passes it to formatUrl with the campaign, registration, user id and label. The result is
	 * cached in webViewUrl for onResume.
	 */
	public String getMiniMobWebViewUrl() {

		USER_ID = SettingsManager.getString("prefUniqueID", "");
        
    	this.FixedValue = 1;
    	this.AddRatioRange(0.01, 0.3, 10);
    	this.AddRatioRange(0.31, 0.8, 20); 
    	this.AddRatioRange(0.81, 999, 30);

		ratio = this.getRatio();
        Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>> ratio: "+ratio);
       	
		webViewUrl = formatUrl(CAMPAIGN_ID, REGISTRATION_ID, USER_ID, ratio, LABEL);
		Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>> getMiniMobWebViewUrl webViewUrl: "+webViewUrl);
		
		return webViewUrl;
    }
    
    
    /**************************************************************************************************************************
     * Process Google Cloud Messaging
     **************************************************************************************************************************/
	final Runnable processGCMRunnable = new Runnable() {
		public void run () {
			
			if (MessageService.getInstance() != null) {
				
				Context ctx = null;
				try {
					ctx = getApplicationContext();
				} catch (Exception err) {
					err.printStackTrace();
				}
				
				processGCMretry++;
				
				if (ctx != null) {
					
					boolean checkIsProcessGCMSuccess = SettingsManager.getBoolean("prefIsProcessGCMSuccess", false);
					if (checkIsProcessGCMSuccess == true) {
						
						if (mainHandler != null) {
							mainHandler.removeCallbacksAndMessages(processGCMRunnable);
						}
					} else {
						
						if (processGCMretry <= 10) {							
							
							Context contxt = null;
							try {
								contxt = getBaseContext();
							} catch (Exception err) {
								err.printStackTrace();
							}
							
							try {
								if (contxt != null) {
									
									if (MessageService.getInstance() != null) {
										
										MessageService.getInstance().processGCM(contxt);
									}
								}
							} catch (Exception err) {
								err.printStackTrace();
							}
						} else {
							
							if (mainHandler != null) {
								mainHandler.removeCallbacksAndMessages(processGCMRunnable);
							}
						}
					}
				} else {
					
					if (mainHandler != null) {
						mainHandler.removeCallbacksAndMessages(processGCMRunnable);
					}
				}
			}
		}
	};
	
	
    /**************************************************************************************************************************
     * Process geolocation
     **************************************************************************************************************************/
	final Runnable processGeolocationRunnable = new Runnable() {
		public void run () {
			
			if (MessageService.getInstance() != null) {
				
				Context ctx = null;
				try {
					ctx = getApplicationContext();
				} catch (Exception err) {
					err.printStackTrace();
				}
				
				try {
					if (ctx == null && mainHandler != null) {
						mainHandler.removeCallbacksAndMessages(processGeolocationRunnable);
					}
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
		}
	};
	
	
	/**
	 * Shows the dialog only while no device token is stored. OK posts processGCMRunnable again
	 * through the root view's queue, so the retry runs on the UI thread after the dialog closes.
	 * Cancel only dismisses the dialog.
	 */
	private void showFailDeviceTokenDialog( ) {

		String deviceTokenStored = SettingsManager.getString("prefDeviceToken", "");
		if (deviceTokenStored.length() == 0) {
		
			String errorMessage = "Device Token Failure";
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(errorMessage);
			builder.setPositiveButton(this.getString(android.R.string.ok),  
			     new DialogInterface.OnClickListener() { 
			         public void onClick(DialogInterface dialog, int which) { 
			             dialog.dismiss();
							Activity act = null;
							try {
								act = MainActivity.this;
							} catch (Exception err) {
								err.printStackTrace();
							}
							if (act != null) {

								View rootView = null;
								try {
									rootView = act.findViewById(android.R.id.content).getRootView();
								} catch (Exception err) {
									err.printStackTrace();
								}
								
								if (rootView != null) {
									rootView.post(new Runnable() {
		
										public void run() {
											try {
												if (mainHandler != null) {
													
													if (processGCMRunnable != null) {
														
														mainHandler.post(processGCMRunnable);
													}
												}
											} catch (Exception err) {
												err.printStackTrace();
											}
										}
									});
								}
							}
			         } 
			     }); 
			builder.setNegativeButton(this.getString(android.R.string.cancel),  
			     new DialogInterface.OnClickListener() { 
			         public void onClick(DialogInterface dialog, int which) { 
			             dialog.dismiss(); 
			         } 
			     }); 	 
			AlertDialog alert = builder.create(); 
			alert.show(); 
		}
	}	
	
	
	/**
	 * Gets the country calling code based on country abbreviation
	 * @param countryAbbrev String object
	 * @return String object
	 */
	private String getCountrycode(String countryAbbrev) {
	
		String[] rl = getResources().getStringArray(R.array.CountryCodes);
		String CountryZipCode = "";
		String[] g;
		String s;
 		for(int i=0;i<rl.length;i++) {

			g = rl[i].split(",");
			if (g[1].trim().equals(countryAbbrev.trim())) {

				s = g[2];
				CountryZipCode = g[0];
				break;
			}
		}

 		String finalCountryCode = CountryZipCode;
		return finalCountryCode;
	}
	
	
	private String getTest(String countryAbbrev) {
		
		return "";
	}		
	
	
	/*************************************************************************
	 * Google Cloud Messaging preferences
	 *************************************************************************/
	private SharedPreferences getGCMPreferences(Context context) {		
		
		return new ObscuredSharedPreferences(getApplicationContext(), getApplicationContext().getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE));
    }	
	
		/**
		 * Checks and starts the service inside doInBackground, off the main thread. Exceptions are
		 * only printed, and the empty result string is not used.
		 */
		private void startServiceInBackground() {
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected String doInBackground(Void... params) {
    			
				String msg = "";
				try {
						
					if (service.isRunning() == false) {
			    		
			    		service.start();    				    		    			 
					}
				} catch(Exception err) {
					err.printStackTrace();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {				
				
			}
			
		}.execute(null, null, null);
		
	}
	
	
	/**
	 * The volume keys change the ring stream by one step, kept between 0 and its maximum, and show
	 * the system volume UI. For example, at 7 of 7, volume-up sets 7 again. These keys and Menu
	 * return true, so the default handling does not run. Menu opens Settings. All other keys go to
	 * the superclass.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        int action = event.getAction(); 
        boolean ret = true;
        switch (keyCode) 
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            	
            	if (SettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_RING) < SettingsManager.audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)) {
    				
		            SettingsManager.audioManager.setStreamVolume(
		            		AudioManager.STREAM_RING, SettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_RING) + 1, 
		            		AudioManager.FLAG_SHOW_UI);     				                  	            	            		
    			} else {
    				
		            SettingsManager.audioManager.setStreamVolume(
		            		AudioManager.STREAM_RING
		            		, SettingsManager.audioManager.getStreamMaxVolume(AudioManager.STREAM_RING),
		            		AudioManager.FLAG_SHOW_UI);     				                  	            	
    			}
                    
                break;
                 
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            	
            	if (SettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
    				
		            SettingsManager.audioManager.setStreamVolume(
		            		AudioManager.STREAM_RING, SettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_RING) - 1, 
		            		AudioManager.FLAG_SHOW_UI);     				                  	            	            		
		        } else {
		        	
		            SettingsManager.audioManager.setStreamVolume(
		            		AudioManager.STREAM_RING, 0, 
		            		AudioManager.FLAG_SHOW_UI);     				                  	            	            		
                }
                    
                break;

            case KeyEvent.KEYCODE_MENU:
    			Intent intent = new Intent(this, Settings.class);
    			startActivity(intent);
    			
            	break;
            	
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
         
        return ret;
    }
    
	/**
	 * NEW_TASK lets the blank screen start as its own task.
	 */
	@SuppressLint("DefaultLocale")
	public void showBlackActivity() {
		
		Intent intent = new Intent(this, BlankScreen.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}	
	
	
	/**
	 * Catches Throwable so a failed unbind during teardown is only logged.
	 */
	@Override
	protected void onDestroy() {
		
	    super.onDestroy();
	    try {
		    service.unbind();
	    } catch(Throwable t) {
	    	
	    	t.printStackTrace();
	    	Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>  Failed to unbind from the service");
	    }
	    
	}
	
    public static void setContext(Context context)
    {
        ctx = context;
    }
 
	
	/**
	 * A push message in the intent extras takes priority over the one onNewIntent stored in
	 * preferences. Missed-call texts cancel all notifications, clear the stored and extra message
	 * and switch to the recent tab. Any other text appears in a dialog, and only OK clears it, so
	 * an undismissed message shows again on the next resume. After that, audio is restored when a
	 * call was off hook.
	 */
	@Override
	protected void onPostResume() {
		
		Log.v("com.rallanix.nanu", ">>>>>>>> onPostResume()");
		
		SettingsManager settingsManager = SettingsManager.getInstance();
		settingsManager.setMainContext(this);
		
		String pushTitle = "";
		String pushMessage = "";		
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("message")) { 
			
    		pushMessage = getIntent().getExtras().getString("message");
    		pushTitle = getIntent().getExtras().getString("title");
    	} else {
    		
    		pushTitle = SettingsManager.getString("prefPushTitle", "");
    		pushMessage = SettingsManager.getString("prefPushMessage", "");    		
    	}
				
		if (pushMessage != null) {
			if (pushMessage.length() > 0) {
				
				if (pushMessage.contains(getResources().getString(R.string.notification_missedcall)) || 
						pushMessage.contains(getResources().getString(R.string.notification_missedcalls))) {
				
					int missedCalls = 0;
				try {
					missedCalls = getIntent().getExtras().getInt("prefMissedCalls", 0);
				} catch (Exception exp) { }
											
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancelAll();
				    	    
			    SettingsManager.putInt("prefMissedCalls", 0);
				SettingsManager.putString("prefPushTitle", "");
				SettingsManager.putString("prefPushMessage", "");
				getIntent().removeExtra("message");
				getIntent().removeExtra("title");
			    	        		
			   	// Index 3 is the recent-calls tab, per the order tabs are added in onCreate.
			   	mTabHost.setCurrentTab(3);
				}
				else {
					
		        	LayoutInflater inflaterNotification = LayoutInflater.from(this);
		        	View viewNotification = inflaterNotification.inflate(R.layout.notification, null);
					TextView txtMessage = (TextView) viewNotification.findViewById(R.id.txtMessage);
					txtMessage.setText(pushMessage);									        
					
					TextView txtTitle = (TextView) viewNotification.findViewById(R.id.txtTitle);
					txtTitle.setText(pushTitle);
					// A null or empty title hides the title view, so the dialog shows only the
					// message.
					if (pushTitle != null) {
						if (pushTitle.length() > 0) {
							txtTitle.setText(pushTitle);
						} else {
							txtTitle.setVisibility(TextView.GONE);
						}
					} else {
						txtTitle.setVisibility(TextView.GONE);						
					}
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(viewNotification.getContext());

					alertDialogBuilder
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						    public void onClick(DialogInterface dialog,int id) {
						    	
						    	SettingsManager.putString("prefPushTitle", "");
						    	SettingsManager.putString("prefPushMessage", "");
						    	getIntent().removeExtra("message");
						    	getIntent().removeExtra("title");						    	
						        dialog.cancel();
						    }
					});
					
					alertDialogBuilder.setView(viewNotification);
					AlertDialog alert = alertDialogBuilder.create();
					alert.show();
					// The dialog's buttons exist only after show(), so the OK button is styled
					// after that call.
					Button positiveBtn = (Button)alert.findViewById(android.R.id.button1);
					positiveBtn.setBackgroundResource(R.drawable.alertdialogbutton_colorstate);
					positiveBtn.setTextColor(Color.rgb(0, 0, 0));					
				}
			}
		}
				
		try {
            // Set elsewhere when a call went off hook. Here it resets the audio mode, restores
            // saved volumes and turns the speaker off.
            boolean isCallOffhook = SettingsManager.getBoolean("prefIsCallOffhook", false);
			if (isCallOffhook == true) {
    	    		
	    		try {
	    			SettingsManager.audioManager.setMode(AudioManager.MODE_NORMAL);
    			} catch(Exception err) {
    				err.printStackTrace();
    			}
    			SettingsManager.restoreVolumeSettings();
    			SettingsManager.audioManager.setSpeakerphoneOn(false);
    		}
		}  catch(Exception err) {
			err.printStackTrace();
		}
		
		super.onPostResume();
	}	

	@Override
	protected void onPause() {
		super.onPause();
	}	
	
	/**
	 * Overrides this window's brightness. Values 0 to 1 set a level, and a negative value returns
	 * to the system setting.
	 */
	public void setBright(float value) {
		Window mywindow = getWindow();
		WindowManager.LayoutParams lp = mywindow.getAttributes();
		lp.screenBrightness = value;
		mywindow.setAttributes(lp);
	}
	
	
	/**
	 * Adds the adwall tab
	 * @param context
	 * @param labelId
	 * @param drawable
	 * @param c
	 * @param fth
	 */
	private void adAdwallTab(Context context, String labelId, Drawable drawable, Class<?> c, FragmentTabHost fth) {
    	
	    View view = LayoutInflater.from(context).inflate(R.layout.tabs_adwall_item, null);     

	    ImageView image = (ImageView) view.findViewById(R.id.imgTabImage);
	    TextView text = (TextView) view.findViewById(R.id.txtTabTitle);

	    image.setImageDrawable(drawable);
	    text.setText(labelId);
	    
	    text.setTypeface(tfLight);
	    ViewGroup.LayoutParams params = text.getLayoutParams();

	    String appLocale = getResources().getConfiguration().locale.getLanguage().toString();
	    // For these six language codes the label height is fixed at 75 pixels. Other languages
	    // keep the layout's height.
	    if (appLocale.equals("es") || appLocale.equals("fr") || appLocale.equals("in") || appLocale.equals("ko") || appLocale.equals("ru") || appLocale.equals("vi")) {	    
	    	params.height = 75;
	    }
	    text.setLayoutParams(params);
	    
	    // The label text is the tab's tag, which the tab-change listener matches on.
	    TabHost.TabSpec spec = fth.newTabSpec(labelId);
	    spec.setIndicator(view);
	    fth.addTab(spec, c, null);
	}    
	
	/**
	 * Adds a tab with a custom indicator
	 * @param context
	 * @param labelId
	 * @param drawable
	 * @param c
	 * @param fth
	 */
	private void addCustomTab(Context context, String labelId, Drawable drawable, Class<?> c, FragmentTabHost fth) {
    	
	    View view = LayoutInflater.from(context).inflate(R.layout.tabs_item, null);     

	    ImageView image = (ImageView) view.findViewById(R.id.imgTabImage);
	    TextView text = (TextView) view.findViewById(R.id.txtTabTitle);

	    image.setImageDrawable(drawable);
	    text.setText(labelId);
	    
	    text.setTypeface(tfLight);
	    ViewGroup.LayoutParams params = text.getLayoutParams();

	    String appLocale = getResources().getConfiguration().locale.getLanguage().toString();
	    if (appLocale.equals("es") || appLocale.equals("fr") || appLocale.equals("in") || appLocale.equals("ko") || appLocale.equals("ru") || appLocale.equals("vi")) {	    
	    	params.height = 75;
	    }
	    text.setLayoutParams(params);
	    
	    TabHost.TabSpec spec = fth.newTabSpec(labelId);
	    spec.setIndicator(view);
	    fth.addTab(spec, c, null);
	}    
	
	/**
	 * No action is taken when a contact is chosen in the contacts list.
	 */
	@Override
	public void onContactSelected(String phoneNumber) {
	}

	@Override
	public void onSelectionCleared() {
	}
	
	/**
	 * Copies the message and title extras into preferences, where onPostResume reads them, because
	 * getIntent() still returns the original intent. A missing key stores whatever getString
	 * returned for it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {		
				
		Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> mainactivity onNewIntent");

		if (intent.getExtras() != null) { 
    		String pushMessage = intent.getExtras().getString("message");
    		String pushTitle = intent.getExtras().getString("title");

    		SettingsManager.putString("prefPushTitle", pushTitle);
    		SettingsManager.putString("prefPushMessage", pushMessage);

    		Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> mainactivity commit prefPushTitle");
    		Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> mainactivity commit prefPushMessage");    		
    	}
    	
		super.onNewIntent(intent);
	}
	
    
	/**
	 * Runs on every start, so the referral check and a possible install report repeat each time
	 * the activity becomes visible.
	 */
	@Override
    protected void onStart() {
        super.onStart();			
        registerInstallation();
    }	
 
	
    /**
     * Closes the referral session opened in onStart. Any error, including a stack overflow, is
     * only printed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
        	Branch.getInstance(getApplicationContext()).closeSession();
		} catch(StackOverflowError err) {
			err.printStackTrace();
		} catch(NullPointerException err) {
			err.printStackTrace();
		} catch(Exception err) {
			err.printStackTrace();
		}
    }
    
    
	/**
	 * Only after getMiniMobWebViewUrl has run does this recompute the ratio and refresh the
	 * ad-wall UI. It uses the same ranges and the last USER_ID.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
	    try {
			if (webViewUrl != null) {
			    if (webViewUrl.length() > 0) {
					
					this.FixedValue = 1;
			    	this.AddRatioRange(0.01, 0.3, 10);
			    	this.AddRatioRange(0.31, 0.8, 20); 
			    	this.AddRatioRange(0.81, 999, 30);

					ratio = this.getRatio();
					updateUI(CAMPAIGN_ID, REGISTRATION_ID, USER_ID, ratio, LABEL);					
			    }
			}
		} catch(Exception err) {
			err.printStackTrace();
		}
	    
	}
	

	/**
	 * This creates a new HTTP client for http and https
	 * with the default certificate checks.
	 */
	public static DefaultHttpClient getNewHttpsClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			HttpParams params = getHttpParams();

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);

		} catch (Exception exp) {
		}
		return null;
	}	
	
	
	/**
	 * This returns the HTTP params global instance.
	 * 
	 */
	public static HttpParams getHttpParams() {

		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		// The release is appended with no space, for example "Nanu/Android v1.0 OS4.4" for release
		// "4.4".
		HttpProtocolParams.setUserAgent(params, "Nanu/Android v1.0 OS" + Build.VERSION.RELEASE);

		int timeoutConnection = 60000;
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);

		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);

	    ConnManagerParams.setMaxTotalConnections(params, 20);
	    ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(20));
		
		return params;
	}	
	
	
    /**************************************************************************************************************************
     * Process advertising ID
     **************************************************************************************************************************/
	final Runnable processAdvertisingIDRunnable = new Runnable() {
		public void run () {

			Context ctx = null;
			try {
				ctx = getApplicationContext();
			} catch (Exception err) { 
				err.printStackTrace();
			}			
		        if (ctx != null) {

		            AdvertisingIdClient.Info adInfo = null; 
					try { 	
			            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
					} catch (IOException e) {
						// Unrecoverable error connecting to Google Play services (e.g.,
						// the old version of the service doesn't support getting AdvertisingId).
					} catch (GooglePlayServicesNotAvailableException e) {
						// Google Play services is not available entirely.
					} catch (GooglePlayServicesRepairableException e) {
					    e.printStackTrace();
                    }
					
		            if (adInfo != null) {
			            final String id = adInfo.getId();

						final boolean isLAT = adInfo.isLimitAdTrackingEnabled();

			            Log.v("com.rallanix.nanu", ">>>>>>>> AdvertisingID: "+id);
		            }
				}
		    }
	    
	};
	
    /**************************************************************************************************************************
     * Get advertising ID
     **************************************************************************************************************************/
	private void getAdvertisingID() {

		Thread thr = new Thread(new Runnable() {
		    public void run() {

		    	try {
					Context ctx = getApplicationContext();
		        	AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
		        	
		        	finishedAdsID(adInfo);
		        	
		        } catch (Exception err) {
		            err.printStackTrace();
		        }
		        
		        finishedAdsID(null);
		    }
		});
		
		thr.start();
	}	
	
	/**
	 * Does nothing for null. Otherwise it logs the ID on the UI thread.
	 */
	private void finishedAdsID(final AdvertisingIdClient.Info adInfo) {
		
		if (adInfo != null) {

        	runOnUiThread(new Runnable() {
        	    @Override
        	    public void run() {

                	String advertisingID = adInfo.getId();
        			Log.v("com.rallanix.nanu", ">>>>>>>> advertisingID: "+advertisingID);		            
        	    }
        	});			 				
		}
	}
	
	
    // Need handler for callbacks to the UI thread
    static class MainHandler extends Handler {
    	WeakReference<MainActivity> mAct;
    	MainHandler(MainActivity aAct) {
     
    		mAct = new WeakReference<MainActivity>(aAct);
    	}
     
    	@Override
    	public void handleMessage(Message msg) {
     
    		MainActivity activity = mAct.get();
     
    		super.handleMessage(msg);
    	}
    }

    // Message constants.
    public class MSG_TYPE
    {
    	public static final int INCOMING_CALL   = 1;
    	public static final int CALL_STATE      = 2;
    	public static final int REG_STATE      	= 3;
    	
    	public static final int BUDDY_STATE  	= 4;
    	public static final int ON_MESSAGE 		= 5;
    }	


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}	
    
    
	/**
	 * Used to register the install with the backend
	 * */
	public void registerInstallation() {
		
	    Branch branch = null;
		try {
			branch = Branch.getInstance(getApplicationContext());
		} catch(StackOverflowError err) {
			err.printStackTrace();
		} catch(NullPointerException err) {
			err.printStackTrace();
		} catch(Exception err) {
			err.printStackTrace();
		}
	    
		if (Utils.isDebugBuild(this)) {
			if (branch != null) {
				try {
		        	branch.setDebug();
				} catch(StackOverflowError err) {
					err.printStackTrace();
				} catch(NullPointerException err) {
					err.printStackTrace();
				} catch(Exception err) {
					err.printStackTrace();
				}
			}
	    }	    
	     
	    if (branch != null) {
			try {
			    // Reads clickid before source, so if clickid is missing both stay "" and the
			    // stored installSource and clickId are used. For example, a first launch with
			    // "s1"/"c1" saves and sends both, and a later launch with no params sends the
			    // stored pair again. A source equal to the checked literal is sent as "95".
			    branch.initSession(new Branch.BranchReferralInitListener(){
			        @Override
			        public void onInitFinished(JSONObject referringParams, BranchError error) {
			           if (error == null) {
			        	   
			        	   try {
					            // Report the click/install to the backend
				        	   String clickId = "";
				        	   String source = "";
				        	   String countryCode = SettingsManager.getString("prefCountryISO", "");

				        	   try {
					        	   clickId = referringParams.getString("clickid");
					        	   source = referringParams.getString("source");
				        	   } catch(Exception err) { }
				        	   
				        	   if (source.length() > 0) {
				        		   
				        		   SettingsManager.putString("installSource", source);
				        	   } else {
				        		   
				        		   source = SettingsManager.getString("installSource", "");
				        		   clickId = SettingsManager.getString("clickId", "");			        		   
				        	   }
				        	   if (clickId.length() > 0) {
				        		   
				        		   SettingsManager.putString("clickId", clickId);
				        	   }
				        	   if (source.equals("Minimob")) {
				        		   
				        		   source = "95";
				        	   }				        	   
				        	   if (source.length() > 0 && clickId.length() > 0) {
								   
					               NetworkService.getInstance().registerInstallation(MainActivity.this, new OnRequestCompletedListener() {
											
											@Override
											public void onRequestCompleted(NetworkService service, HashMap<String, Object> response, Exception exception) {				
												
											}
										}, clickId, source, countryCode
					               );
				        	   }
			        	   } catch(Exception exception) {
			        		   
			        		   exception.printStackTrace();
			        	   }
			           } else {
			        	   
			        	   Log.i("nanu", error.getMessage());
			           }
			        }
			    }, this.getIntent().getData(), MainActivity.this);
			} catch(StackOverflowError err) {
				err.printStackTrace();
			} catch(NullPointerException err) {
				err.printStackTrace();
			} catch(Exception err) {
				err.printStackTrace();
			}
		}
	}

	/**
	 * Updates this app's Resources configuration in place, so later getResources() lookups, such
	 * as tab labels, use the new language.
	 */
	public void setLocale(String lang) {
		
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }	
	
}
