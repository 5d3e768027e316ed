/*
 * Wraps a pjsua2 SIP endpoint as one lazily built singleton that registers one account, places and
 * receives one call at a time, and reports progress to registered listeners. The static
 * initializer loads the native library and creates the Endpoint. The constructor configures
 * logging, media and the user agent, then runs the pjsua create, init, transport and start steps
 * in that order. An outgoing call takes two passes through call(): the first re-registers and
 * stores the number, and notifyRegState calls call() again to dial. The SipObserver methods update
 * the shared static fields (ep, account, currentCall, the history strings) and the state field
 * from registration, call and media events.
 */
package com.rallanix.nanu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.rallanix.nanu.RestService.NetworkService;
import com.rallanix.nanu.RestService.OnRequestCompletedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.ContainerNode;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.JsonDocument;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnTypingIndicationParam;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class SipManager implements SipObserver{

	/**
	 * Joined to appDir to form the endpoint config path, which the constructor reads and deinit
	 * writes.
	 */
	final private String configName = "pjsua2.json";
	/**
	 * Set to the singleton by the constructor, so it gives static access to the instance through
	 * its SipObserver methods.
	 */
	public static SipObserver observer;
	
	static {
        // Runs once, when the class is first used and before Holder builds the instance. A failure
        // to load the library is only printed and not rethrown, so the Endpoint construction below
        // still runs.
        try
        {
            System.loadLibrary("pjsua2");
            System.out.println("PJSIP Library loaded");
        }
        catch (UnsatisfiedLinkError e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
		// The constructor makes a new Endpoint only if ep is null when it runs. deinit sets ep
		// back to null.
		ep = new Endpoint(); 
        account = null;
        transportID = -1;
        callStateHistoryLog = "";
        historyLogCallName = "";
        historyLogCallPhoneNumber = "";
        callType = CallType.NANU;
	}
    
    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * ensures the constructor runs exactly once, even if several threads make that first call
     * together.
     */
    private static class Holder {
        static final SipManager INSTANCE = new SipManager();
    }
    
    public static SipManager getInstance() {
        return Holder.INSTANCE;
    }
	
	/**
	 * These static fields are shared by every caller. account is the single registered account
	 * that call, disconnect and deleteAccount act on.
	 */
	public static Endpoint ep;
	public static SipAccount account;
	public static int transportID;
	/**
	 * Set to "Outgoing" by call and to "Missed" by notifyIncomingCall. On disconnect it decides
	 * whether an unanswered call counts as missed.
	 */
	public static String callStateHistoryLog;
	public static String historyLogCallName;
	public static String historyLogCallPhoneNumber;
	/**
	 * Chooses which stored boost preference, nanu or non-nanu, is applied when a call reaches
	 * CONFIRMED.
	 */
	public static CallType callType;
	/**
	 * A new list is created on each connect, so addAcc, delAcc and buildAccConfigs need a connect
	 * to have run first.
	 */
	private ArrayList<SipAccount> accList;
	/**
	 * Filled from the JSON file by loadConfig and rebuilt from accList by buildAccConfigs just
	 * before saving.
	 */
	private ArrayList<SipAccountConfig> accCfgs = new ArrayList<SipAccountConfig>();
	private EpConfig epConfig = new EpConfig();
	private TransportConfig sipTpConfig = new TransportConfig();
	private final int LOG_LEVEL = 3;
	private ArrayList<OnSipStateDidChangeListener> stateListeners;
	private Context context;
	private AccountConfig accCfg;
	private SipLogWriter logWriter;
	private ConnectivityManager connectivityManager;
	/**
	 * At most one call is tracked. While it is null, notifyIncomingCall accepts a new incoming
	 * call.
	 */
	private static SipCall currentCall;
	private static String phonebookContactName;
	/**
	 * Non-null only between the two passes of call(). While it is set, notifyRegState redials
	 * instead of sending a registration event.
	 */
	private String pendingCallToNumber = null;
	private int volumeBoostLevel = 0;
    /**
     * Filled by updateCodecSettings ("wifi", "2g", "3g", "4g", "default") and sent with the call
     * statistic on disconnect. It stays "" until the first codec update.
     */
    private String networkType = "";

	private SipManagerState state = SipManagerState.ReadyForCalls;
	/**
	 * Written by notifyRegState from the registrar reason and by updateConnectionState from
	 * network availability. The value written last wins.
	 */
	private Boolean isConnected = false;
	private String appDir = "";
	
	/**
	 * Without a SettingsManager main context, only observer and the contact name are set here, and
	 * context, appDir and the endpoint stay uninitialized. With a context, a failed libCreate or
	 * libInit returns early, so the later steps never run.
	 */
	private SipManager() {
		observer = this;
		phonebookContactName = "";
        if (SettingsManager.getInstance() != null && SettingsManager.getInstance().mainContext != null) {
		  context = SettingsManager.getInstance().mainContext;
		  appDir = context.getFilesDir().getAbsolutePath();
		  connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		  SettingsManager.getInt("SipServerPort", 9000);
		  
          if (ep == null) {
              	// Create pjsua2.Endpoint
            	try {
                ep = new Endpoint();
            	}catch (Exception err) {
                    err.printStackTrace();
            	}
            
	        }
	        try {
	    	    	// libCreate has to come before any configuration or libInit call on the
	    	    	// endpoint.
	    	    	ep.libCreate();
	        } catch (Exception e)  {
	    	    	return;
	        }
	    
	        // Load configuration
	        String configPath = appDir + "/" + configName;
	        File f = new File(configPath);
	        // A saved file supplies the endpoint, transport and account configs. Without it, port
	        // 0 lets the UDP transport bind to any free port.
	        if (f.exists()) {
	    	       loadConfig(configPath);
	        } else {
	    	      sipTpConfig.setPort(0);
	        }
	        // These settings are applied after loadConfig, so they override any log and media
	        // values read from the file.
	        epConfig.getLogConfig().setLevel(LOG_LEVEL);
	    	epConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);
	        
	    	epConfig.getMedConfig().setQuality(10);
	    	epConfig.getMedConfig().setThreadCnt(3);
	    	epConfig.getMedConfig().setPtime(0);
	    	// Echo-canceller tail length in milliseconds. VAD is disabled on the next lines.
	    	epConfig.getMedConfig().setEcTailLen(300);
	    	epConfig.getMedConfig().setEcOptions(2);
	    	epConfig.getMedConfig().setNoVad(true);
	   
	        LogConfig log_cfg = epConfig.getLogConfig();
	          
	        // The writer receives pjsip log lines instead of the default output.
	        logWriter = new SipLogWriter();
	        log_cfg.setWriter(logWriter);
	        // Clears only the CR and newline bits of the current decoration mask and keeps the
	        // other bits, so the writer gets each line without a trailing line break.
	        log_cfg.setDecor(log_cfg.getDecor() &
	                     ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |  pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));
	            
	    	UaConfig ua_cfg = epConfig.getUaConfig();

	    	// Format: "nanu-<versionName>-Android@<OPERATOR>@<countryISO>". If both lookups fail
	    	// and no country is stored, the result is "nanu--Android@@".
	    	String countryCode = SettingsManager.getString("prefCountryISO", "");
	    	String appVersion = "";
	    	String networkName = "";
	    	try {
	    		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	    		appVersion = pInfo.versionName;
	    	} catch (Exception err) { err.printStackTrace();  }
	    	try {
	    		TelephonyManager tm =  (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    		networkName = tm.getNetworkOperatorName().toUpperCase();
	    	} catch (Exception err) { err.printStackTrace(); }
	    	ua_cfg.setUserAgent("nanu-" + appVersion+ "-Android@" + networkName + "@" + countryCode);
		    
	        // Initialize endpoint
	    	try {
	    		    // libInit must succeed before a transport can be created. On failure the
	    		    // constructor returns and the library is never started.
	    		    ep.libInit( epConfig );
	    	} catch (Exception err) {
	    		err.printStackTrace();
	    		return;
	    	}

	        // Create SIP transport
	    	try {
	    		   // transportID stays -1 if creation fails, and libStart is still attempted.
	    		   transportID = ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTpConfig);
	    	} catch (Exception err) {
	    		err.printStackTrace();
	    	}
	
	        // Start the library (worker threads etc)
	        try {
	    	    	ep.libStart();
	        } catch (Exception err) {
	    	    	err.printStackTrace();
	        }
		}
	}
	
	/**
	 * Steps the stored level up by one, capped at 10. For example, 4 becomes 5, 9 becomes 10, and
	 * 10 or more becomes 10. The level is stored before it is applied, so a native failure leaves
	 * the new value saved but not in effect.
	 */
	public void increaseSignalVolumeBoost() {
		try {
			int nanuVolumeBoostLevel = SettingsManager.getInt("prefVolumeBoostLevel", 0);
			if (nanuVolumeBoostLevel <= 9) {
				nanuVolumeBoostLevel++;
			} else {
				nanuVolumeBoostLevel = 10; //max volume
			}
			SettingsManager.putInt("prefVolumeBoostLevel", nanuVolumeBoostLevel);
			ep.audDevManager().getPlaybackDevMedia().adjustRxLevel(nanuVolumeBoostLevel);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	/**
	 * Steps the stored level down, with a floor of 0. For example, 3 becomes 2, and 1 or 0 becomes
	 * 0. A result of 0 is applied as 1.0, the unchanged signal level, rather than as 0.
	 */
	public void decreaseSignalVolumeBoost() {
		try {
			int nanuVolumeBoostLevel = SettingsManager.getInt("prefVolumeBoostLevel", 0);
			if (nanuVolumeBoostLevel >= 1) {
				nanuVolumeBoostLevel--;
			} else {
				nanuVolumeBoostLevel = 0; //min volume
			}
			SettingsManager.putInt("prefVolumeBoostLevel", nanuVolumeBoostLevel);
			if (nanuVolumeBoostLevel == 0) {
				ep.audDevManager().getPlaybackDevMedia().adjustRxLevel(1.0F); //original volume level
			} else {
				ep.audDevManager().getPlaybackDevMedia().adjustRxLevel(nanuVolumeBoostLevel);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	/**
	 * No range check is made. The value is stored and passed straight to adjustRxLevel as a
	 * playback multiplier.
	 */
	public void setSignalVolumeBoost(int volumeCallLevel) {
		try {
			SettingsManager.putInt("prefVolumeBoostLevel", volumeCallLevel);
			ep.audDevManager().getPlaybackDevMedia().adjustRxLevel(volumeCallLevel);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	/**
	 * Returns playback to the unchanged level but leaves prefVolumeBoostLevel as stored.
	 */
	public void resetSignalVolumeBoost() {
		try {
			ep.audDevManager().getPlaybackDevMedia().adjustRxLevel(1.0F); //original volume level
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	public void setNanuCallType() {
		callType = CallType.NANU;
	}
	
	public void setNonNanuCallType() {
		callType = CallType.NONNANU;
	}
	
	/**
	 * Any value other than NONNANU, including the NANU set in the static initializer, counts as a
	 * nanu call.
	 */
	public boolean isCallTypeNanu() {
		return (callType.equals(CallType.NONNANU) ? false : true);
	}
	
	public void deleteAccount() {
		try {
			// The account is removed from accList before its native object is deleted. If accList
			// is still null, the exception is caught and the account is neither deleted nor
			// cleared.
			if (SipManager.account != null) {
				delAcc(SipManager.account);
				SipManager.account.delete();
				SipManager.account = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	   /**
	    * If create fails, the method returns null and does not add the account to accList. connect
	    * treats that null as a registration failure.
	    */
	   public SipAccount addAcc(AccountConfig cfg) {
		      SipAccount acc = new SipAccount(cfg);
		      try {
		    	  	acc.create(cfg);
		      } catch(Exception e) {
		    	  	return null;
		      }
		      accList.add(acc);
		      return acc;
	   }
		   
	   public void delAcc(SipAccount acc) {
		      accList.remove(acc);
	   }
		
	   /**
	    * Reads the endpoint config from the root, then the "SipTransport" container, then the
	    * "accounts" array. An exception part way through leaves the earlier parts loaded and the
	    * later ones unchanged. The native document is always freed afterwards because the catch
	    * swallows the error.
	    */
	   private void loadConfig(String filename) {
		      JsonDocument json = new JsonDocument();

		      try {
		    	  	// Load file
		    	  	json.loadFile(filename);
		    	
		    	  	// Read endpoint config
		    	  	ContainerNode root = json.getRootContainer();
		    	  	epConfig.readObject(root);
		    
		    	  	// Read SIP transport config
		    	  	ContainerNode tp_node = root.readContainer("SipTransport");
		    	  	sipTpConfig.readObject(tp_node);
		    
		    	  	// Read accounts config
		    	  	accCfgs.clear();
		    	  	ContainerNode accs_node = root.readArray("accounts");
		    	  	while (accs_node.hasUnread()) {
		    	  		SipAccountConfig acc_cfg = new SipAccountConfig();
		    	  		acc_cfg.readObject(accs_node);
		    	  		accCfgs.add(acc_cfg);
		    	  	}
		      } catch(Exception e) {
		    	  	System.out.println(e);
		      }
		
		      // Delete the native json object explicitly
		      json.delete();
	   }
	   
	   /**
	    * Copies references, not values. Each entry points at the live account's cfg and its
	    * buddies' cfg objects.
	    */
	   private void buildAccConfigs() {
		      // Sync accCfgs from currently active accounts in accList
		      accCfgs.clear();
		      for (int i = 0; i < accList.size(); i++) {
		    	  	// Add account config
		    	  	SipAccount acc = accList.get(i);
		    	  	SipAccountConfig my_acc_cfg = new SipAccountConfig();
		    	  	my_acc_cfg.accCfg = acc.cfg;
		    
		    	  	// Add buddy's config
		    	  	my_acc_cfg.buddyCfgs.clear();
		    	  	for (int j = 0; j < acc.buddyList.size(); j++) {
		    	  		SipBuddy bud = acc.buddyList.get(j);
		    	  		my_acc_cfg.buddyCfgs.add(bud.cfg);
		    	  	}
		    
		    	  	accCfgs.add(my_acc_cfg);
		      }
	   }
	   
	   /**
	    * Writes in the same layout that loadConfig reads (endpoint at root, then "SipTransport",
	    * then "accounts"), so the saved file can be loaded again. Any error is silently dropped.
	    */
	   private void saveConfig(String filename) {
	      JsonDocument json = new JsonDocument();
      
	      try {
		    	  	// Write endpoint config
		    	  	json.writeObject(epConfig);
		    	
		    	  	// Write transport config
		    	  	ContainerNode tp_node = json.writeNewContainer("SipTransport");
		    	  	sipTpConfig.writeObject(tp_node);
		    	
		    	  	// Write account configs
		    	  	buildAccConfigs();
		    	  	ContainerNode accs_node = json.writeNewArray("accounts");
		    	  	for (int i = 0; i < accCfgs.size(); i++) {
		    	  		accCfgs.get(i).writeObject(accs_node);
		    	  	}
		    
		    	  	// Save the file
		    	  	json.saveFile(filename); 
	      } catch(Exception e) {}
      
	      // Delete the native json object explicitly
	      json.delete();
	   }
	   
	   /**
	    * The config is saved before the library is destroyed, because buildAccConfigs reads from
	    * live account objects. Afterwards ep is null, so later calls that use ep throw, and most
	    * of those exceptions are caught and printed.
	    */
	   public void deinit() {
	      String configPath = appDir + "/" + configName;
	      saveConfig(configPath);
	      Runtime.getRuntime().gc();
	      try {
	    	  	ep.libDestroy();
	      } catch (Exception e) {}
	      if (ep != null) ep.delete();
	      ep = null;
	   }
	
	   public SipCall getCurrentCall() {
		   return currentCall;
	   }
	   
	   /**
	    * Passing null deletes the native call as well as clearing the field. Passing a call
	    * replaces the field without deleting the previous call.
	    */
	   public void setCurrentCall(SipCall call) {
		   if (call == null) {
			   if (currentCall != null) {
				   currentCall.delete();
			   }
			   currentCall = null;
		   } else {
			   currentCall = call;
		   }
	   }
	   
	   public SipManagerState getState() {
		   return state;
	   }
	   
	   public void setState(SipManagerState state) {
		   this.state = state;
	   }
	   
	   public boolean getIsConnected() {
		   return isConnected;
	   }
	   
	   /**
	    * register only connects. reRegister first tears down the current call and account.
	    * delayedRegister does the same but creates the account without sending a REGISTER.
	    */
	   public void register() {
		   connect(false);
	   }
	   
	   public void reRegister() {
		   disconnect();
		   connect(false);
	   }
	   
	   private void delayedRegister() {
		   disconnect();
		   connect(true);
	   }
	   
	   /**
	    * Only drops the account from accList. The account is not deleted and the static field is
	    * kept.
	    */
	   public void unRegister() {
		   try {
			   if (account != null) {
				   delAcc(account);
			   }
		   } catch (Exception e) {
			   e.printStackTrace();
		   }
	   }
	   
	   /**
	    * Does nothing when there is no current call.
	    */
	   public void dialDTMF(String dtmf) {
		   if (currentCall != null) {
			   try {
				   currentCall.dialDtmf(dtmf);
			   } catch (Exception exception) {
				   exception.printStackTrace();
			   }
		   }
	   }
	   
	   public String getPhonebookContactName() {
		   return phonebookContactName;
	   }
	
	   public void setPhonebookContactName(String phonebookContactName) {
		   SipManager.phonebookContactName = phonebookContactName;
	   }

	   /**
	    * If there is no current call, the exception is caught and the contact lookup runs with an
	    * empty number.
	    */
	   public String getCurrentCallDisplayName() {
		   String callerID = "";
		   String callerPhoneNumber = "";
		   try {
			   callerPhoneNumber = currentCall.caller;
		   } catch(Exception err) { err.printStackTrace(); }
		   try {
			   callerID = Utils.getContactDisplayName(context, callerPhoneNumber);
		   } catch(Exception err) { err.printStackTrace(); }
		   return callerID;
	   }
	   
	   public synchronized void call(String number) {
		     String uriServer = null;
			 historyLogCallPhoneNumber = number;
		     if (uriServer == null || uriServer.length() == 0) {
		    	 	uriServer = "sip:" + SettingsManager.getString("SipServer", "");
		      }
		      String buddy_uri = "sip:" + number + uriServer.replace("sip:", "@");
		      
		      Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> buddy_uri: " + buddy_uri);
		      
		      // First pass: re-register from scratch, prepare an unplaced SipCall on the account
		      // and report Dialing. The actual dial happens when notifyRegState sees the pending
		      // number and calls back in.
		      if (pendingCallToNumber == null) {
		    	  	reRegister();
		    	  	pendingCallToNumber = number;
		    	  	if (currentCall != null) {
		    	  		currentCall.delete();
		    	  		currentCall = null;
		    	  	}
		    	  	try {
		    	  		// Uses the static account if it is set, otherwise the first entry in
		    	  		// accList. An empty list throws, the exception is caught, and currentCall
		    	  		// stays null.
		    	  		SipAccount account = null;
		    	  		if (SipManager.account != null) {
		    	  			account = SipManager.account;
		    	  		} else {
		    	  			account = accList.get(0);
		    	  		}
		    	  		SipCall call = new SipCall(account, -1, false);
		    	  		call.caller = number;
		    	  		currentCall = call;    
		    	  	} catch(Exception e) { 
		    	  		e.printStackTrace();
		    	  	}
		    	  	
		    	  	// Saves the ringer mode as two flags so the CONFIRMED handler can rebuild it.
		    	  	// SettingsManager.audioManager must be non-null here, because this block has
		    	  	// no catch.
		    	  	int currentRingerMode = SettingsManager.audioManager.getRingerMode();
		    	  	SettingsManager.putBoolean("prefIsPhoneVolumeSilent", false);
		    	  	SettingsManager.putBoolean("prefIsPhoneVolumeVibrate", false);	    	  	
		    	  	if (currentRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
		    	  		SettingsManager.putBoolean("prefIsPhoneVolumeVibrate", true);
		    	  	} else if (currentRingerMode == AudioManager.RINGER_MODE_SILENT) {
		    	  		SettingsManager.putBoolean("prefIsPhoneVolumeSilent", true);
		    	  	}

		    	  	// The success event only means dialing has started. No call exists on the
		    	  	// network yet.
		    	  	state = SipManagerState.Dialing;
					SipEvent event = new SipEvent(SipEventType.Call, true, null , number);
					notifyListeners(event);
		    	  	return;
		      } else {//account already created, just call
		    	  	// Second pass: clearing the pending number first stops a later registration
		    	  	// callback from dialing again.
		    	  	pendingCallToNumber = null;
		    	  	callStateHistoryLog = "Outgoing";
		    	  	// Recomputes isConnected from network availability and sets codec priorities
		    	  	// before dialing. From here on, the decision depends on that result and not on
		    	  	// the registrar reason.
		    	  	updateConnectionState();
		    
		    	  	if (this.isConnected) {
		    	  		// Offers one audio stream and no video.
		    	  		CallOpParam prm = new CallOpParam();
		    	  		CallSetting opt = prm.getOpt();
		    	  		opt.setAudioCount(1);
		    	  		opt.setVideoCount(0);
		    	  		
		    	  		try {
		    	  			currentCall.makeCall(buddy_uri, prm);
		    	  		} catch(Exception e) {
		    	  			// A makeCall failure reports a failed Call event carrying the number,
		    	  			// after resetting state.
		    	  			if (this.isConnected) { //TODO use sip STATE 
		    	  				state = SipManagerState.ReadyForCalls;
		    	  			} else {
		    	  				state = SipManagerState.Initial;
		    	  			}
		    					SipEvent event = new SipEvent(SipEventType.Call, false, null , number);
		    	  				notifyListeners(event);
		    	  			return;
		    	  		}
		    	  	} else {
		    	  		SipEvent event = new SipEvent(SipEventType.Call, false, null , number);
		    	  		notifyListeners(event);
		    	  		return;
		    	  	}
		      }
	   }
	   
	   /**
	    * Sends 200 OK. isAnswered is set before answering, so even a failed answer is not later
	    * counted as a missed call.
	    */
	   public void answer() {
		      pendingCallToNumber = null;
		      if (currentCall == null) {
					SipEvent event = new SipEvent(SipEventType.Call, false, null , "");
					notifyListeners(event);
		    	  	return;
		      } else {
		    	  	CallOpParam prm = new CallOpParam();
	        	  	prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
	        	  	try {
	        	  		currentCall.isAnswered = true;
		    	  		currentCall.answer(prm);
		    	  	} catch (Exception err) {
		    	  		err.printStackTrace();
		    	  	}
		      }   
	   }
	   
	   /**
	    * Sends 603 Decline only if the call is still active. Both branches report success and
	    * ReadyForCalls, and currentCall is left for the DISCONNCTD handler to clear.
	    */
	   public void decline() {
			pendingCallToNumber = null;
			if (currentCall == null) {
				SipEvent event = new SipEvent(SipEventType.Call, false, null , "");
		    	notifyListeners(event);
		    	return;
			} else {
				CallOpParam prm = new CallOpParam();
		        prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
		        try {
		        	if (currentCall.isActive()) {
		        		currentCall.hangup(prm);
		        		state = SipManagerState.ReadyForCalls;
			    		SipEvent event = new SipEvent(SipEventType.Call, true, null , "");
						notifyListeners(event);
			    	} else {
			    		state = SipManagerState.ReadyForCalls;
			    		SipEvent event = new SipEvent(SipEventType.Call, true, null , "");
						notifyListeners(event);
			    	}
		        } catch (Exception err) {
		        	err.printStackTrace();
		        }
			}
	   }
	
	   /**
	    * hangupAllCalls ends every call on the endpoint, not only currentCall.
	    */
	   public void hangup() {
			pendingCallToNumber = null;
			if (currentCall == null) {
				SipEvent event = new SipEvent(SipEventType.Call, false, null , "");
		    	notifyListeners(event);
		    	return;
			} else {
		        try {
		        	if (currentCall.isActive()) {
		        		ep.hangupAllCalls();
		        		state = SipManagerState.ReadyForCalls;
			    		SipEvent event = new SipEvent(SipEventType.Call, true, null , "");
						notifyListeners(event);
			    	} else {
			    		state = SipManagerState.ReadyForCalls;
			        	SipEvent event = new SipEvent(SipEventType.Call, true, null , "");
						notifyListeners(event);
			    	}
		        } catch (Exception err) {
		        	err.printStackTrace();
		        }
			}
	   }
   
	   /**
	    * Does nothing, and sends no event, while a call is in progress. With no active network or
	    * no context, a failed Registration event is sent and the state stays Initial.
	    */
	   private void connect(boolean accountCreationOnly) {
		   	  String serverIP = "";	   
			  String serverPort = "";
		   
		      if (currentCall == null) {
			      state = SipManagerState.Initial;
			      
			      NetworkInfo netInfo = null;
			      
			      try {
			    	  	if (context == null) {
			      	  		context = MessageService.getInstance().getContext();
			    	  	}
		    	  		if (context != null) {
		    	  			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    	  			if (connectivityManager != null) {
		    	  				netInfo = connectivityManager.getActiveNetworkInfo();
		    	  			}
		    	  		}
			      } catch (Exception err) { err.printStackTrace(); }
			      
			      if (netInfo != null) {
				       if (netInfo.isConnectedOrConnecting()) {
					    
				    	   		state = SipManagerState.Registering;
					    
				    	   		String phoneNumber = SettingsManager.getString("prefPhoneNumber", "");
				    	   		String password = SettingsManager.getString("prefPassword", "");
		         
				    	   		if (ep != null) {
				    	   			try {
				    	   				for(int i = 0; i < ep.transportEnum().size(); i++) {
				    	   					ep.transportGetInfo(i).getId();
				    	   				} 
				    	   			} catch (Exception e) {
				    	   				e.printStackTrace();
				    	   			} 
				    	   		}
		
				    	   		this.accList = new ArrayList<SipAccount>();
				    	   
				    	   		if (this.accList != null) {
				    	   			if (phoneNumber.length() > 0 && password.length() > 0) { 
				    	   				for (int i=0; i<this.accList.size(); i++) {
				    	   					try {
				    	   						this.accList.remove(i);
				    	   					} catch (Exception err) { 
				    	   						err.printStackTrace(); 
				    	   					} 
				    	   				}
				    	   			}
		    	   			} 
	    	   			
				    	   		try {
				    	   			if (this.accList.size() > 0) {
				    	   				for (int i=0; i<this.accList.size(); i++) {
				    	   					this.delAcc(this.accList.get(i));
				    	   					if (this.accList.get(i) != null) {
				    	   						this.accList.get(i).delete();
				    	   					}
				    	   				}
				    	   			}
				    	   		} catch (Exception err) { err.printStackTrace(); }
		            
				    	   		try {
				    	   			serverIP = SettingsManager.getString("SipServer", "");
				    	   			serverPort = SettingsManager.getString("SipServerPort", "");
			         
			        	        // The registration is retried every 1800 s, the requested expiry
			        	        // is 3600 s, and the refresh is sent 10 s before expiry. UDP
			        	        // keep-alives go every 60 s and media-stream keep-alive is off.
			        	        accCfg = new AccountConfig();
			        	        accCfg.getRegConfig().setRetryIntervalSec(1800);
			        	        accCfg.getMediaConfig().setStreamKaEnabled(false);
			                     accCfg.getNatConfig().setUdpKaIntervalSec(60);
			        	        accCfg.getRegConfig().setTimeoutSec(3600);
			        	        accCfg.getRegConfig().setDelayBeforeRefreshSec(10);
			        	        accCfg.getRegConfig().setRegisterOnAdd(false); //to prevent auto-register
			        	        accCfg.setIdUri("sip:" + phoneNumber + "@" + serverIP);
			        	        accCfg.getRegConfig().setRegistrarUri("sip:" + serverIP + ":" + serverPort);
			        	        
				    	   			AuthCredInfoVector credInfoVector = accCfg.getSipConfig().getAuthCreds();
				    	   			new AuthCredInfo();
				    	   			credInfoVector.clear();
				    	   			// Realm "*" lets these digest credentials answer a challenge
				    	   			// from any realm.
				    	   			AuthCredInfo authInfo = new AuthCredInfo("Digest", "*" /* realm */, phoneNumber, 0 /* plain text password */, password);
				    	   			credInfoVector.add(authInfo);
		        	        
				    	   			accCfg.getNatConfig().setTurnEnabled(false);
				    	   			accCfg.getNatConfig().setIceEnabled(false);
		        	        
				    	   			// Overwrites the static account. The previous one is deleted
				    	   			// only when disconnect ran first, as it does on the reRegister
				    	   			// and delayedRegister paths.
				    	   			account = addAcc(accCfg);
				    	   			if (account == null) {
				    	   				state = SipManagerState.Initial;
				    	   				SipEvent event = new SipEvent(SipEventType.Registration, false, null , "");
				    	   				notifyListeners(event);
				    	   				return;
				    	   			}

				    	   			// registerOnAdd is false, so this call is the only thing that
				    	   			// starts registration. delayedRegister passes true, which
				    	   			// creates the account with registration off.
				    	   			account.setRegistration(!accountCreationOnly);
				    	   		} catch (Exception err) { err.printStackTrace(); }     
				       } else {
				    	   		SipEvent event = new SipEvent(SipEventType.Registration, false, null , "");
					    		notifyListeners(event);
				       }
				      } else {
				    	  	SipEvent event = new SipEvent(SipEventType.Registration, false, null , "");
				    	  	notifyListeners(event);
				      }
		      }     
	   }
   
	   /**
	    * Deletes the native call before the account that owns it, then clears both fields. The
	    * account stays in accList.
	    */
	   private void disconnect() {
			state = SipManagerState.Initial;
	    	try {
	    		if (currentCall != null) {
	    			currentCall.delete();
	    			currentCall = null;
	    		}
   		        if (account != null) {
	 	        		account.delete();
	 	        		account = null;
   	    		}
	    	} catch (Exception err) { err.printStackTrace(); }
	   }
   
	  
   /**
    * The list is created lazily, and adding the same listener twice has no effect.
    */
   public void addOnStateDidChangeListener(OnSipStateDidChangeListener listener) {
	      if (stateListeners == null) {
	    	  	stateListeners = new ArrayList<OnSipStateDidChangeListener>();
	      }
	      if (!stateListeners.contains(listener)) {
	    	  	stateListeners.add(listener);
	      }
   }
   
   public void removeOnStateDidChangeListener(OnSipStateDidChangeListener listener) {
	      if (stateListeners != null) {
	    	  	stateListeners.remove(listener);
	      }
   }
   
   private void showCallActivity() {
		if (context != null) {
			Intent callActivityIntent = new Intent(context, CallActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity. CLEAR_TOP
			// reuses an existing CallActivity.
			callActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(callActivityIntent);
		}	
   }
      
   /**
    * Dispatches over a copy, so listeners may add or remove themselves during the callback. An
    * exception from one listener is swallowed and does not stop delivery to the rest.
    */
   private void notifyListeners(SipEvent event) {
	      if (stateListeners != null) {
	    	  	ArrayList<OnSipStateDidChangeListener> listenersCopy = (ArrayList<OnSipStateDidChangeListener>)stateListeners.clone();
	    	  	int numListeners = listenersCopy.size();
	    	  	for (int i = 0; i < numListeners; i++) {
	    	  		try {
	    	  			listenersCopy.get(i).onSipStateDidChange(this, event);
	    	  		} catch(Exception e) {
	          	 
	    	  		}
	    	  	}
	      }
  }
   
   @Override
	public void notifyRegState(pjsip_status_code code, String reason,
			int expiration) {
 		Log.v("com.rallanix.nanu",">>>>>> notifyRegState code: " + code);
 		Log.v("com.rallanix.nanu",">>>>>> notifyRegState reason: " + reason);
 		 		
 		// The registration counts as connected only when the reason text is exactly "OK". A null
 		// reason throws out of this method.
 		isConnected = reason.equals("OK");
 		//persistent connection, use pendingCallToNumber to delay state changes
 		if (pendingCallToNumber == null) {
 			state = isConnected ? SipManagerState.ReadyForCalls : SipManagerState.Initial;
 			SipEvent event = new SipEvent(SipEventType.Registration, reason.equals("OK") ? true : false , null , "");
 			notifyListeners(event);
		} else {
			// Second pass of a pending outgoing call. The Registration event is skipped and state
			// is left as call() sets it.
			call(pendingCallToNumber);
		}
	}

   @Override
   public void notifyIncomingCall(SipCall call) {
	      // Takes the call only if none is tracked. Otherwise the branch below may reject it.
	      if (currentCall == null) {
	    	  	currentCall = call;
	    	  	state = SipManagerState.Calling;
		    	String peerCaller = "";
		 			try {
		 				// Extracts the user part. "\"A\" <sip:15551234@host>" becomes "\"A\"
		 				// ;sip:15551234@host;", whose second ';' field is "sip:15551234@host",
		 				// which gives "15551234". With no angle brackets, for example "sip:1@h",
		 				// index [1] throws and peerCaller stays "sip:1@h".
		 				peerCaller = call.getInfo().getRemoteUri();
		 				peerCaller = peerCaller.replace("<", ";");
		 				peerCaller = peerCaller.replace(">", ";");
		 				peerCaller = peerCaller.split(";")[1];
		 				peerCaller = peerCaller.split("@")[0];
		 				peerCaller = peerCaller.replace("sip:", "");
		 			} catch(Exception err) { err.printStackTrace(); }
				if (SettingsManager.audioManager != null) {
					// check AudioManager
					int ringMode = SettingsManager.audioManager.getRingerMode();
					switch(ringMode) {
					  // Vibrates for 3000 ms in vibrate mode. Silent mode does nothing here, and
					  // normal mode matches no case.
					  case AudioManager.RINGER_MODE_VIBRATE: {
						  	MainActivity.vibrateSip.vibrate(3000);
						  	break;
					  }
					  case AudioManager.RINGER_MODE_SILENT: {
						  	break;
					  }
					}	
				} else {
					Log.v("com.rallanix.nanu",">>>>>> audioManager is null");
				}
				
		    	// Recorded as missed until the call is confirmed or answered.
		    	callStateHistoryLog = "Missed";
		    	historyLogCallPhoneNumber = peerCaller;
		 	    
		  		CallOpParam prm = new CallOpParam();
		    	// Sends a provisional 180 Ringing and leaves the call waiting for answer or
		    	// decline.
		    	prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
		    	try {
		    		currentCall.answer(prm);
		    	} catch (Exception err) {
		    		err.printStackTrace();
		    	}
	    	  	
		    	currentCall.caller = peerCaller;
				SipEvent event = new SipEvent(SipEventType.Call, true, null , peerCaller);
				notifyListeners(event);
	      } else {
	    	 	// Rejects the new call with 486 Busy Here only if the tracked call is active. If
	    	 	// the tracked call is inactive, the new call is left untouched.
	    	 	if (currentCall.isActive()) {
		    	  	CallOpParam prm = new CallOpParam();
		    	  	prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
		    	  	try {
		    	  		call.hangup(prm);
		    	  	} catch (Exception err) {
		    	  		err.printStackTrace();
		    	  	}
	    	 	}
	      }
   }
   
   @Override
   public void notifyCallState(SipCall call) {
	      // Adopts the reported call if it differs from the tracked one, deleting the old native
	      // call first.
	      if (currentCall == null || currentCall.getId() != call.getId()) {
	    	  	if (currentCall != null) {
	    	  		currentCall.delete();
	    	  	}
	    	  	currentCall = call;
	      }   
   
	      String callStateTxt = "";
	      try {
	    	  	// If the state text cannot be read, it stays "" and matches none of the branches
	    	  	// below.
	    	  	callStateTxt = currentCall.getInfo().getStateText();
	      } catch(Exception err) {
	    	    err.printStackTrace();
	      }
	      
	      Log.v("com.rallanix.nanu",">>>>>>>>>> Sipmanager callStateTxt: " + callStateTxt);
	      
	      if (callStateTxt.equals("CONFIRMED")) {
	    	    	try {
	    		    	  	// The live ringer mode is replaced by the mode rebuilt from the saved
	    		    	  	// flags, and the flags are rewritten to the same values. They then
	    		    	  	// outlast the call while the ringer is silenced and the audio mode
	    		    	  	// switches to in-call.
	    		    	  	boolean isPhoneVolumeVibrate = SettingsManager.getBoolean("prefIsPhoneVolumeVibrate", false);
	    		    	  	boolean isPhoneVolumtSilent = SettingsManager.getBoolean("prefIsPhoneVolumeSilent", false);
	    		    	  	int currentRingerMode = SettingsManager.audioManager.getRingerMode();
	    		    	  	if (isPhoneVolumeVibrate) {
	    		    	  		currentRingerMode = AudioManager.RINGER_MODE_VIBRATE;
	    		    	  	} else if (isPhoneVolumtSilent) {
	    		    	  		currentRingerMode = AudioManager.RINGER_MODE_SILENT;
	    		    	  	} else {
	    		    	  		currentRingerMode = AudioManager.RINGER_MODE_NORMAL;
	    		    	  	}
	    		    	  	SettingsManager.putBoolean("prefIsPhoneVolumeSilent", false);
	    		    	  	SettingsManager.putBoolean("prefIsPhoneVolumeVibrate", false);
	    		    	  	if (currentRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
	    		    	  		SettingsManager.putBoolean("prefIsPhoneVolumeVibrate", true);
	    		    	  	} else if (currentRingerMode == AudioManager.RINGER_MODE_SILENT) {
	    		    	  		SettingsManager.putBoolean("prefIsPhoneVolumeSilent", true);
	    		    	  	}
	    		    	  	SettingsManager.audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	    		    	  	SettingsManager.audioManager.setMode(AudioManager.MODE_IN_CALL);
	    	    	} catch(Exception err) { err.printStackTrace(); }
	    	    //IMPORTANT: use settings for nanu and non-nanu calls
		  		  Log.v("com.rallanix.com", ">>>>>>>>>>>>>>>>>> isCallTypeNanu: " + SipManager.getInstance().isCallTypeNanu());
	    		  	// Resets the stored boost to 0, then applies the per-type preference if it is
	    		  	// positive. For example, prefNanuVolumeBoostLevel 3 stores 3, applies a
	    		  	// receive multiplier of 3 and maxes the voice-call stream. With 0, nothing is
	    		  	// applied and the current receive level stays.
	    		  	if (SipManager.getInstance().isCallTypeNanu()) {
	    		  		int nanuVolumeBoostLevel = SettingsManager.getInt("prefNanuVolumeBoostLevel", 0);
	    		  		SettingsManager.putInt("prefVolumeBoostLevel", 0);
	    		  		if (nanuVolumeBoostLevel > 0) {
	    					SettingsManager.putInt("prefVolumeBoostLevel", nanuVolumeBoostLevel);
	    					SipManager.getInstance().setSignalVolumeBoost(nanuVolumeBoostLevel);
	    					int maxVCallVol = SettingsManager.audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	    					// this is to ensure that the voice stream of the device is set to max. together with
	    					// the adjustRxLevel
	    					SettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVCallVol, 0);
	    		  		}
	    		  	} else {
	    		  		int nonanuVolumeBoostLevel = SettingsManager.getInt("prefNonNanuVolumeBoostLevel", 0);
	    		  		SettingsManager.putInt("prefVolumeBoostLevel", 0);
	    		  		if (nonanuVolumeBoostLevel > 0) {
	    					SettingsManager.putInt("prefVolumeBoostLevel", nonanuVolumeBoostLevel);
	    					SipManager.getInstance().setSignalVolumeBoost(nonanuVolumeBoostLevel);
	    					int maxVCallVol = SettingsManager.audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	    					// this is to ensure that the voice stream of the device is set to max. together with
	    					// the adjustRxLevel
	    					SettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVCallVol, 0);
	    		  		}
	    		  	}
	    		  	
	    		  	state = SipManagerState.Talking;
	    		  	currentCall.isAnswered = true;
	    			SipEvent event = new SipEvent(SipEventType.Call, true, null , currentCall.caller);
	    			notifyListeners(event);	    	   
	      } else if (callStateTxt.equals("DISCONNCTD")) {
	    	  	// Counts the call as missed only if it was never answered and the history is not
	    	  	// marked "Outgoing". For example, a stored count of 1 becomes 2 and the
	    	  	// notification is shown with that count.
	    	  	if (!call.isAnswered && callStateHistoryLog != "Outgoing") {
	    	  		int missedCalls = SettingsManager.getInt("prefMissedCalls", 0);
	    	  		missedCalls++;
	    	  		SettingsManager.putInt("prefMissedCalls", missedCalls);
	    	  		makeMissedCallsNotification(missedCalls);
	    	  	}
	    	  	
	    	  	// The response is ignored. The statistic carries the caller, the networkType from
	    	  	// the last codec update, and the call direction.
	    	  	NetworkService.getInstance().sendCallStatistic(context, new OnRequestCompletedListener() {
                  @Override
                  public void onRequestCompleted(NetworkService service, HashMap<String, Object> response,
                          Exception exception){
              	  }
	    	  	}, call.caller, networkType, call.isIncoming ? "Incoming" : "Outgoing");  	  						      	  	
	  	
	    	  	try {
	    	  		// Returns audio to normal mode. The ringer mode silenced on CONFIRMED is not
	    	  		// restored here.
	    	  		SettingsManager.audioManager.setMode(AudioManager.MODE_NORMAL);
	    	  	} catch(Exception err) { err.printStackTrace(); }
	    	  	
	    	  	Log.v("com.rallanix.nanu",">>>>>>>>>> DISCONNCTD ");
	    	  	state = SipManagerState.ReadyForCalls;
	    	  	if (currentCall != null && currentCall.caller != null) {
	    	  		try {
	    	  			SipEvent event = new SipEvent(SipEventType.Call, true, null , currentCall.caller);
	    	  			notifyListeners(event);
	    	  		} catch(NullPointerException err) { err.printStackTrace(); }
	    	  		  catch(Exception err) { err.printStackTrace(); }
	    	  	}
	    	  	// The reference is cleared without deleting the native call.
	    	  	currentCall = null; //we need to nullify the call in order to receive incoming calls later on
	      }  else if (callStateTxt.equals("EARLY")) {
	    		  	// Only outgoing calls report EARLY. Incoming calls were already reported by
	    		  	// notifyIncomingCall.
	    		  	if (!currentCall.isIncoming) { //is Outgoing call
	    		  		SipEvent event = new SipEvent(SipEventType.Call, true, null , currentCall.caller);
		    			notifyListeners(event);
	    		  	}
	      }
   }
   
   /**
    * The plural string is used for counts above 1, so 1 gives "1 " plus the singular text.
    * cancelAll first removes every notification the app has posted. context must be non-null.
    */
   public void makeMissedCallsNotification(int missedCalls) {
 		String pushMissedCallMessage;
 		if (missedCalls > 1) {
 			pushMissedCallMessage = missedCalls + " " + context.getResources().getText(R.string.notification_missedcalls);
 		} else {
 			pushMissedCallMessage = missedCalls + " " + context.getResources().getText(R.string.notification_missedcall);
 		}
 		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
 		//clear previous notifications
 		mNotificationManager.cancelAll();
 		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.nanu_notification_icon).setContentTitle("nanu").setContentText(pushMissedCallMessage);
 		
 		Intent resultIntent = new Intent(context, MainActivity.class);
 		resultIntent.putExtra("message", pushMissedCallMessage);
 		resultIntent.putExtra("title", "nanu");
 		resultIntent.putExtra("missedCalls", missedCalls);
 		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

 		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
 		stackBuilder.addParentStack(MainActivity.class);
 		// Adds the Intent that starts the Activity to the top of the stack
 		stackBuilder.addNextIntent(resultIntent);
 		
        // generate random int from 1 to 100
        Random r = new Random();
        // The request code is drawn from 1 to 100 and used with FLAG_UPDATE_CURRENT. Two
        // notifications that draw the same code share one PendingIntent, whose extras the later
        // one replaces.
        int randInt = r.nextInt(100) + 1;
 		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, randInt /* Request code */, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
 		mBuilder.setContentIntent(resultPendingIntent);
 		mBuilder.setTicker(pushMissedCallMessage);
 		mBuilder.setAutoCancel(true); //allow clearing of notification
         // Get access to the Notification defaults
 		mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
    	// The ID is the text's hash, so a notification with the same text replaces the earlier
    	// one.
    	mNotificationManager.notify((pushMissedCallMessage).hashCode(), mBuilder.build());
    }
   
   /**
    * Codec priority 0 disables a codec in pjsua, and a higher value is preferred. Wi-Fi and 3G
    * rank opus4g 150 above opus2g 135 with opus3g off. LTE/eHRPD enable all three at 135/150/155.
    * 2G and unknown types keep only opus2g. mobile must be non-null when wifi is down or missing,
    * or the outer catch ends the update.
    */
   public void updateCodecSettings(NetworkInfo wifi, NetworkInfo mobile) {
	   try {
		    short priority2g = 135;
		    short priority3g = 150;
		    short priority4g = 155;
		    short priorityOff = 0;
		    
	    	// Wi-Fi is checked first, so a connected Wi-Fi wins over any mobile subtype. In this
	    	// branch, networkType is set only if all three codec calls succeed.
	    	if (wifi != null && wifi.isConnectedOrConnecting()) {
	    		// set to - WIFI CODEC: HIGH
	    		try {/* 2g on, 3g off, 4g on */
	  	    		ep.codecSetPriority("opus2g/8000/1", priority2g);
	  	    		ep.codecSetPriority("opus3g/16000/1", priorityOff);
	  	    		ep.codecSetPriority("opus4g/24000/1", priority3g);
	  	    		networkType = "wifi";
	    		} catch(Exception err) { err.printStackTrace(); }
	    	} else {
	    		// In the mobile branches below, networkType is assigned outside the inner try, so
	    		// it is updated even when a codec call throws.
	    		int networkTypeID = mobile.getSubtype();
	    		switch(networkTypeID) {
	    			case TelephonyManager.NETWORK_TYPE_CDMA:
	    			case TelephonyManager.NETWORK_TYPE_EDGE: 
	    			case TelephonyManager.NETWORK_TYPE_GPRS:
	    			case TelephonyManager.NETWORK_TYPE_1xRTT:
	    			case TelephonyManager.NETWORK_TYPE_IDEN: {
	    				try {/* 2g on, 3g off, 4g off */
	    					ep.codecSetPriority("opus2g/8000/1", priority2g);
	    		    		ep.codecSetPriority("opus3g/16000/1", priorityOff);
	    		    		ep.codecSetPriority("opus4g/24000/1", priorityOff);
		    			} catch(Exception err) { err.printStackTrace(); }
	    				networkType = "2g";
	    				break;
	    			}
	    			case TelephonyManager.NETWORK_TYPE_EVDO_A:
	    			case TelephonyManager.NETWORK_TYPE_EVDO_0: 
			    	case TelephonyManager.NETWORK_TYPE_HSDPA: 
			    	case TelephonyManager.NETWORK_TYPE_HSUPA:
		    		case TelephonyManager.NETWORK_TYPE_HSPA: 
		    		case TelephonyManager.NETWORK_TYPE_EVDO_B: 
		    		case TelephonyManager.NETWORK_TYPE_UMTS:
		    		case TelephonyManager.NETWORK_TYPE_HSPAP: { 
		    			try {/* 2g on, 3g off, 4g on */
		    				ep.codecSetPriority("opus2g/8000/1", priority2g);
		    				ep.codecSetPriority("opus3g/16000/1", priorityOff);
		    				ep.codecSetPriority("opus4g/24000/1", priority3g);
			    		} catch(Exception err) { err.printStackTrace(); }
		    				networkType = "3g";
		    			break;
		    		}
		    		case TelephonyManager.NETWORK_TYPE_LTE:
		    		case TelephonyManager.NETWORK_TYPE_EHRPD: { 
		    			try {/* 2g on, 3g on, 4g on */
		    				ep.codecSetPriority("opus2g/8000/1", priority2g);
		    				ep.codecSetPriority("opus3g/16000/1", priority3g);
		    				ep.codecSetPriority("opus4g/24000/1", priority4g);
			    		} catch(Exception err) { err.printStackTrace();
				    	} 
		    			networkType = "4g";
		    			break;
		    		}
		    		default: {
		    			try {/* 2g on, 3g off, 4g off */
		    				ep.codecSetPriority("opus2g/8000/1", priority2g);
				    		ep.codecSetPriority("opus3g/16000/1", priorityOff);
				    		ep.codecSetPriority("opus4g/24000/1", priorityOff);
			    		} catch(Exception err) { err.printStackTrace();
			    		} 
		    			networkType = "default";
		    			break;
		    		}
	    		}
	    	}
	   } catch(Exception err) { err.printStackTrace(); }
   }
   
   public void updateConnectionState() {
	      NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	      NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	     
	      // Wi-Fi counts as connected in any state. Mobile counts only once state has left
	      // Initial. connectivityManager must already be set by the constructor or by connect.
	      isConnected = (wifi != null && wifi.isConnectedOrConnecting()) ||
	    		        (mobile != null && mobile.isConnectedOrConnecting() && state != SipManagerState.Initial);

	      //need to know what network type we have so as to apply codec settings
	      if (isConnected) {
	    	  //call codec updater before the call is made
	    	  updateCodecSettings(wifi, mobile);
	      }
   }
 
   /**
    * Buddy, instant-message and typing events are received but ignored.
    */
   @Override
   public void notifyBuddyState(SipBuddy buddy) {

   }

   @Override
   public void onInstantMessage(OnInstantMessageParam prm) {

   }

   @Override
   public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {
   }

   @Override
   public void onTypingIndication(OnTypingIndicationParam prm) {
   }

   @Override
   public void onCallMediaState(CallInfo ci, Media m) {
	    // For each audio stream that is active or on remote hold, connects the microphone to the
	    // call media and the call media to the speaker, so both directions flow. Errors are
	    // swallowed, leaving that direction silent.
	    CallMediaInfoVector cmiv = ci.getMedia();
	    for(int i = 0; i < cmiv.size(); i++) {
	      	CallMediaInfo cmi = cmiv.get(i);
	      	if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
	      		//Connect audio media
	    	  		AudioMedia am = AudioMedia.typecastFromMedia(m);
	    	  
	    	  		//Connect audio media to sound device
	    	  		try {
	    	  			ep.audDevManager().getCaptureDevMedia().startTransmit(am);
	    	  			am.startTransmit(ep.audDevManager().getPlaybackDevMedia());
	    	  		} catch(Exception e) {}
	      	}
	    }
   }
   
 }
