/*
 * Handles incoming GCM push messages by turning each one into either a wake-up broadcast for the
 * SIP side of the app or a visible, localized notification. onMessageReceived reads the "msg",
 * "title" and "actions" extras. A missing or empty "msg", or a null bundle, is treated as a
 * wake-up request and throttled before a local "Sip Event" broadcast is sent. A non-empty "msg"
 * goes to showGcmPushNotification, which can store the text in recents, swap known English texts
 * for the user's locale, and post a notification that opens MainActivity. State is shared through
 * static fields on NanuService and the "prefIsCallActivityRunning" preference.
 */
package com.rallanix.nanu.utils.gcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;

import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.MainActivity;
import com.rallanix.nanu.database.RecentsSQLiteHelper;
import com.rallanix.nanu.models.Recents2;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.utils.NanuService;
import com.rallanix.nanu.utils.SipManager;
import com.rallanix.nanu.utils.Utils;
import com.google.android.gms.gcm.GcmListenerService;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Service that the GCM library invokes for each downstream message. It relies on onCreate having
 * run before onMessageReceived, because db is only assigned there.
 */
public class NanuGcmListenerService extends GcmListenerService{

	final Handler handler = new Handler();

	/**
	 * Recents store used by showGcmPushNotification to save notifications that are not marked
	 * "-nosave-". It is set only in onCreate, so it is never re-created for later messages.
	 */
	private RecentsSQLiteHelper db;
	/**
	 * Settings holder created in onCreate, and re-created in onMessageReceived if it is still null
	 * when a message arrives.
	 */
	private SettingsManager mSettingsManager;
	/**
	 * Local broadcast manager for the "Sip Event" wake-up intents. Each send path fetches it again
	 * before use, so its earlier value does not matter at send time.
	 */
	private LocalBroadcastManager mSipBroadcastManager;
    /**
     * Per-message intent that mirrors the raw msg, title and actions. It is rebuilt on every
     * message that has a bundle and is sent only after a notification is shown.
     */
    private Intent mGcmIntent;
    private SipManager mSipManager;
    private static long previousRegistrationTimestamp = 0;

    /**
     * Creates the settings, recents database and broadcast helpers once per service instance,
     * before any message is delivered.
     */
    @Override
	public void onCreate()
	{
		super.onCreate();
		mSettingsManager = new SettingsManager(this);
		db = new RecentsSQLiteHelper(this);
        mSipBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Picks one of three routes: a null "msg" or empty "msg" leads to the throttled wake-up
     * broadcast, a non-empty "msg" leads to a notification, and a null bundle leads to the wake-up
     * route without the active-call suppression. For example, a bundle holding only "title" takes
     * the wake-up route, while "msg"="hi" with a stored phone number shows a notification.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (data != null) {
            // Bundle.getString returns null when the key is absent, and that null is what selects
            // the wake-up route at the check below.
            String notificationMessage = data.getString("msg");
            String notificationTitle = data.getString("title");
            String notificationActions;

            // Any exception while reading "actions" is logged and replaced by an empty string, so
            // the rest of the handling still runs.
            try{
                notificationActions = data.getString("actions");
            } catch (Exception err) {
                notificationActions = "";
                err.printStackTrace();
            }

            if( mSettingsManager == null){
                mSettingsManager = new SettingsManager(this);
            }
            // Local event for in-app listeners carrying the unmodified push fields. A null field
            // is put as a null extra.
            mGcmIntent = new Intent("gcmNotificationEvent");
            mGcmIntent.putExtra("msg", notificationMessage);
            mGcmIntent.putExtra("title", notificationTitle);
            mGcmIntent.putExtra("actions", notificationActions);

            // Defaults to true when the preference has never been written, so wake-ups are allowed
            // unless the user turned them off.
            boolean allowGCMRegistration = mSettingsManager.getBoolean("prefAllowGcmRegistration", true);

            //Check if a call is in progress (call flag set and NanuService running)
            SettingsManager settingsManager = new SettingsManager(this);
            // Read through a separate SettingsManager instance, the same one that clears the flag
            // below when it turns out to be stale.
            Boolean isCallActivityRunning = settingsManager.getBoolean("prefIsCallActivityRunning", false);

            // Without a current call object the flag is ignored for this message, but the stored
            // preference is left as it is.
            if(NanuService.currentCall == null){
                isCallActivityRunning = false;
            }
            if(isCallActivityRunning){
                boolean mIsNanuServiceRunning = false;
                ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                // Integer.MAX_VALUE means the list of running services is not capped, so
                // NanuService is found wherever it appears in that list.
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (NanuService.class.getName().equals(service.service.getClassName())) {
                        mIsNanuServiceRunning = true;
                    }
                }

                // The stored flag says a call is active but NanuService is not running, so the
                // flag is treated as stale, cleared and committed. Later messages then skip this
                // scan.
                if (!mIsNanuServiceRunning) {
                    isCallActivityRunning = false;
                    settingsManager.putBoolean("prefIsCallActivityRunning", false);
                    settingsManager.commit();
                }
            }

            // While a call is genuinely active, wake-up pushes in this bundle are dropped. The
            // notification route below does not check this value, so notifications still show
            // during a call.
            if(isCallActivityRunning){
                allowGCMRegistration = false;
            }


            // Null message: this is a wake-up push.
            if (notificationMessage == null) {
                if (allowGCMRegistration) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // With the screen off, the full wake lock turns the screen on
                    // (ACQUIRE_CAUSES_WAKEUP), and ON_AFTER_RELEASE keeps it on briefly after
                    // release.
                    if( !pm.isScreenOn()){
                        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                PowerManager.ON_AFTER_RELEASE, "MyLock");
                        if (wl.isHeld()) {
                            wl.release();
                        }
                        // The timed acquire lets the lock expire by itself after 10000 ms (10 s),
                        // so no explicit release is needed on any path.
                        wl.acquire(10000);
                        // The partial lock keeps the CPU running for the same 10 s window while
                        // the broadcast is handled.
                        PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                        if (wl_cpu.isHeld()) {
                            wl_cpu.release();
                        }
                        wl_cpu.acquire(10000);
                    }
                    
                    // Throttle: if NanuService.currentSipRegistrationTime is 0 (never set), it is
                    // stamped with now and the wake-up is allowed. Otherwise the absolute value
                    // from Utils.getDiffTimeSecs must be at least 5. For example, a result of 3 or
                    // -3 suppresses the broadcast, while 7 lets it through. This class writes the
                    // timestamp only when it is 0, so later comparisons use whatever value is
                    // stored there.
                    boolean allowSipRegistration = true;
                    long currentMillis = System.currentTimeMillis();
                    if(NanuService.currentSipRegistrationTime == 0){
                        allowSipRegistration = true;
                        NanuService.currentSipRegistrationTime = currentMillis;
                    }else{
                        long diffSeconds = Utils.getDiffTimeSecs(NanuService.currentSipRegistrationTime, currentMillis);
                        // A stored time later than now gives a negative difference. Taking its
                        // magnitude makes it count the same as a past time of equal distance.
                        if(diffSeconds < 0){
                            diffSeconds = diffSeconds * -1;
                        }
                        if(diffSeconds < 5){
                            allowSipRegistration = false;
                        }
                    }
                    if(allowSipRegistration) {
                        // Static gate owned by NanuService; when it is false, the throttled
                        // wake-up is also skipped.
                        if (NanuService.allowGCMRegistration) {
                            try {
                                mSipBroadcastManager = LocalBroadcastManager.getInstance(this);
                                // Local broadcasts reach only receivers registered in this app's
                                // process, and the "Sip Type" extra tells them this is a wake-up
                                // request.
                                Intent mIntent = new Intent("Sip Event");
                                mIntent.putExtra("Sip Type", "WAKE UP STATE");
                                mSipBroadcastManager.sendBroadcast(mIntent);
                            }catch(Exception err){
                                err.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                // Only non-empty text becomes a notification. An empty "msg" falls through to the
                // wake-up route in the else branch.
                if (notificationMessage.length() > 0) {
                    // A message is shown only when a phone number is stored. Otherwise it is
                    // dropped with no notification and no gcmNotificationEvent broadcast.
                    if (mSettingsManager.getString("prefPhoneNumber", "").length() > 0){
                        // Same 10 s screen and CPU wake as the wake-up route, so the user can see
                        // the notification as it arrives.
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if (!pm.isScreenOn()) {
                            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                    PowerManager.ON_AFTER_RELEASE, "MyLock");
                            if (wl.isHeld()) {
                                wl.release();
                            }
                            wl.acquire(10000);
                            PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                            if (wl_cpu.isHeld()) {
                                wl_cpu.release();
                            }
                            wl_cpu.acquire(10000);
                        }
                        boolean tobeSaved = true;
                        // The "-nosave-" marker anywhere in the text stops the message from being
                        // written to recents. showGcmPushNotification removes the marker before
                        // displaying the text.
                        if (notificationMessage.contains("-nosave-")) {
                            tobeSaved = false;
                        }
                        showGcmPushNotification(notificationTitle, notificationMessage, notificationActions, tobeSaved);
                        // Sent after the notification is posted, so in-app listeners learn of the
                        // message even when the user ignores the notification.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(mGcmIntent);
                    }
                } else {
                    // Empty-string message: handled the same way as a null message, including the
                    // active-call suppression and the 5 s throttle.
                    if (allowGCMRegistration) {
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if( !pm.isScreenOn()){
                            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                    PowerManager.ON_AFTER_RELEASE, "MyLock");
                            if (wl.isHeld()) {
                                wl.release();
                            }
                            wl.acquire(10000);
                            PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                            if (wl_cpu.isHeld()) {
                                wl_cpu.release();
                            }
                            wl_cpu.acquire(10000);
                        }
                        
                        boolean allowSipRegistration = true;
                        long currentMillis = System.currentTimeMillis();
                        if(NanuService.currentSipRegistrationTime == 0){
                            allowSipRegistration = true;
                            NanuService.currentSipRegistrationTime = currentMillis;
                        }else{
                            long diffSeconds = Utils.getDiffTimeSecs(NanuService.currentSipRegistrationTime, currentMillis);
                            if(diffSeconds < 0){
                                diffSeconds = diffSeconds * -1;
                            }
                            if(diffSeconds < 5){
                                allowSipRegistration = false;
                            }
                        }
                        if(allowSipRegistration) {
                            if (NanuService.allowGCMRegistration) {
                                try {
                                    //Ask NanuService to wake up
                                    mSipBroadcastManager = LocalBroadcastManager.getInstance(this);
                                    Intent mIntent = new Intent("Sip Event");
                                    mIntent.putExtra("Sip Type", "WAKE UP STATE");
                                    mSipBroadcastManager.sendBroadcast(mIntent);
                                }catch(Exception err){
                                    err.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    	else{

			// Null bundle: the settings holder is prepared before the call-flag check, which
			// mirrors the one used when a bundle is present.
			if( mSettingsManager == null){
				mSettingsManager = new SettingsManager(this);
			}
			mSettingsManager.getBoolean("prefAllowGcmRegistration", true);


			//Reset the stale call flag when NanuService is no longer running
			SettingsManager settingsManager = new SettingsManager(this);
			Boolean isCallActivityRunning = settingsManager.getBoolean("prefIsCallActivityRunning", false);

			// As above, a missing call object overrides the stored flag, and a stale flag is
			// cleared only after the running-service scan.
			if(NanuService.currentCall == null){
				isCallActivityRunning = false;
			}

			if(isCallActivityRunning){
				boolean mIsNanuServiceRunning = false;
				ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
					if (NanuService.class.getName().equals(service.service.getClassName())) {
						mIsNanuServiceRunning = true;
					}
				}

				if (!mIsNanuServiceRunning) {
					isCallActivityRunning = false;
					settingsManager.putBoolean("prefIsCallActivityRunning", false);
					settingsManager.commit();
				}
			}

			// On this route the active-call result does not block the wake-up; only the 5 s
			// throttle and NanuService.allowGCMRegistration can stop it.
			boolean allowGCMRegistration = true;
			if (allowGCMRegistration) {
				try {
				   // The manager is fetched here only while NanuService reports a context. The
				   // send below fetches it again in any case.
				   if(mSipBroadcastManager == null)
				   {
					   if(NanuService.getContext() != null){
						   mSipBroadcastManager = LocalBroadcastManager.getInstance(this);
					   }
				   }

					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					if( !pm.isScreenOn()){
						PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
								PowerManager.ACQUIRE_CAUSES_WAKEUP |
								PowerManager.ON_AFTER_RELEASE, "MyLock");
						if (wl.isHeld()) {
							wl.release();
						}
						wl.acquire(10000);
						PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
						if (wl_cpu.isHeld()) {
							wl_cpu.release();
						}
						wl_cpu.acquire(10000);
					}

					// Same 5 s throttle as the bundle routes, sharing
					// NanuService.currentSipRegistrationTime with them.
					boolean allowSipRegistration = true;
					long currentMillis = System.currentTimeMillis();
					if(NanuService.currentSipRegistrationTime == 0){
						allowSipRegistration = true;
						NanuService.currentSipRegistrationTime = currentMillis;
					}else{
						long diffSeconds = Utils.getDiffTimeSecs(NanuService.currentSipRegistrationTime, currentMillis);
						if(diffSeconds < 0){
							diffSeconds = diffSeconds * -1;
						}
						if(diffSeconds < 5){
							allowSipRegistration = false;
						}
					}
					if(allowSipRegistration) {
						if (NanuService.allowGCMRegistration) {
							try {
								//Ask NanuService to wake up
								mSipBroadcastManager = LocalBroadcastManager.getInstance(this);
								Intent mIntent = new Intent("Sip Event");
								mIntent.putExtra("Sip Type", "WAKE UP STATE");
								mSipBroadcastManager.sendBroadcast(mIntent);
							}catch(Exception err){
								err.printStackTrace();
							}
						}
					}
				}catch( Exception e){
			   e.printStackTrace();
			 }
			}
		}
    }

	// Method that creates, builds and shows the notification displayed to the user
	private void showGcmPushNotification(String notifMessageTitle, String notifMessage, String actions, boolean tobeSaved)
	{
		// The timestamp stored with the recent entry uses the device's default time zone, in the
		// form year-month-day hours:minutes:seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String notifMDate = sdf.format(new Date());
		String strActions = "";
        // With null actions, strActions stays empty. Otherwise each “ becomes a plain quote and
        // each doubled quote is collapsed; for example “a"" becomes "a".
        if( actions != null ){
			strActions = actions.replaceAll("“", "\"");
			strActions = strActions.replaceAll("\"\"", "\"");
            Utils.convertNotificationActions(strActions);
        }
		// The title and text are joined by the platform line separator. A null title becomes the
		// literal text "null" in string concatenation.
		String combinedMessage = notifMessageTitle+System.getProperty("line.separator")+notifMessage;

		if(tobeSaved) {
			// The hash of the combined text is passed as the first argument, so two pushes with
			// identical title and message produce the same value. The cleaned actions string is
			// stored alongside the text.
			db.regNewRecentAsyncV2(new Recents2(combinedMessage.hashCode(), "nanu", "nanu", Recents2.EVENT_NOTIFICATION, null, notifMDate, 0, 0.0, "", combinedMessage, 0, "", "", "", strActions));
		}

		try {
			// Credits are refreshed for every displayed push, and a failure is logged without
			// stopping the notification.
			NanuService.getCredits(this);
		}catch(Exception err){
			err.printStackTrace();
		}
		String prefixCreditsMessage = notifMessage.replace("congratulations! you earned ", "");
		prefixCreditsMessage = prefixCreditsMessage.replace(" nanu-out credit(s). happy calling.", "");

		// Strips the fixed English prefix and suffix of the credit-award text to leave the amount;
		// for that text with 15 as the amount, nanuCredits is "15". Text without those pieces
		// passes through unchanged.
		String nanuCredits =  notifMessage.replace("congratulations! you earned ", "");
		nanuCredits =  nanuCredits.replace(" nanu-out credit(s). happy calling.", "");

		String prefixTitle = "";

        // Shown as-is unless one of the substring or title checks below replaces it.
        String finalNotificationMessage = notifMessage;
        String finalNotificationMessageTitle = notifMessageTitle;

        if( notifMessage.length() >= 15 ) {
			prefixTitle = notifMessage.substring(0, 15);
		}

		// Every check below reads "locale" with default "en". A locale not listed in a block
		// leaves the previous text in place.
		SettingsManager settingsManager = new SettingsManager(this);

		// Credit-award text: the locale template's xx is replaced by the amount extracted above.
		if( (notifMessage.contains("nanu-out credit(s). happy calling.") ) ) {
			String locale = settingsManager.getString("locale", "en");
			if (locale.equals("en")) {
                finalNotificationMessage = "congratulations! you earned xx nanu-out credit(s). happy calling.";
            }
			if (locale.equals("de")) {
                finalNotificationMessage = "herzlichen glückwunsch! sie haben xx credit(s) für nanu-ausgehende anrufe verdient! viel spaß beim telefonieren.";
            }
			if (locale.equals("es")) {
                finalNotificationMessage = "¡enhorabuena! has ganado xx créditos nanu-out. felices llamadas.";
            }
			if (locale.equals("fr")) {
                finalNotificationMessage = "félicitations! vous avez gagné xx crédit(s) d'appel nanu. bonne conversation.";
            }
			if (locale.equals("hi")) {
                finalNotificationMessage = "बधाइयाँ! आपने xx nanu-आउट क्रेडिट अर्जित किए हैं। कॉल करने का आनंद लें।";
            }
			if (locale.equals("in")) {
                finalNotificationMessage =  "selamat! anda mendapatkan xx pulsa telepon ke luar nanu. selamat menelepon.";
            }
			if (locale.equals("it")) {
                finalNotificationMessage =  "congratulazioni! hai guadagnato xx crediti nanu-out. buone chiamate.";
            }
			if (locale.equals("ja")) {
                finalNotificationMessage = "おめでとうございます！nanu 外の通話用としてxxクレジットを獲得しました。通話をお楽しみください。";
            }
			if (locale.equals("ko")) {
                finalNotificationMessage = "축하합니다! xx nanu-out 적립금을 받으셨습니다. 즐겁게 전화하세요.";
            }
			if (locale.equals("pt")) {
                finalNotificationMessage = "parabéns! você ganhou xx crédito(s) para chamadas nanu externas. boas ligações.";
            }
			if (locale.equals("ru")) {
                finalNotificationMessage = "поздравляем! Вы заработали xx кредит(а, ов) nanu на исходящие вызовы. приятных звонков.";
			}
			if (locale.equals("th")) {
                finalNotificationMessage = "ขอแสดงความยินดี! คุณได้รับ xx nanu-out เครดิต การโทรที่แสนสุข";
			}
			if (locale.equals("vi")) {
                finalNotificationMessage = "chúc mừng! bạn đã nhận được xx tín dụng nanu-out. chúc gọi điện vui vẻ.";
			}
			if (locale.equals("zh")) {
                finalNotificationMessage = "恭喜！您赢得了xx的nanu-out积分。开心畅打。";
			}
			// This replace also runs for unlisted locales, on the raw message. The credits are
			// then fetched a second time for this case.
			finalNotificationMessage = finalNotificationMessage.replace("xx", nanuCredits);
			try {
				NanuService.getCredits(this);
			}catch(Exception err){
				err.printStackTrace();
			}
		}
		// For this welcome text, "hi" gets its award template with 20 filled in; every other
		// locale gets the fixed English welcome text.
		if( (notifMessage.contains("please enjoy 20 nanu-out credits") ) ) {
			String locale = settingsManager.getString("locale", "en");
			if (locale.equals("hi")) {
				finalNotificationMessage = "बधाइयाँ! आपने xx nanu-आउट क्रेडिट अर्जित किए हैं। कॉल करने का आनंद लें।".replace("xx", "20");
			}else{
                finalNotificationMessage = "thank you for downloading nanu, please enjoy 20 nanu-out credits every day to call landlines or mobile phones anywhere in the world. \n\n nanu to nanu calls are always free and unlimited.";
            }
		}
		// Exact, case-sensitive title match. With the literal on the left, a null title simply
		// does not match.
		if( ("nanu reminder".equals(notifMessageTitle) ) ) {
			String locale = settingsManager.getString("locale", "en");
			if (locale.equals("en")) {
				finalNotificationMessageTitle = "nanu reminder";
			}
			if (locale.equals("de")) {
				finalNotificationMessageTitle = "nanu erinnerung";
			}
			if (locale.equals("es")) {
				finalNotificationMessageTitle = "nanu recordatorio";
			}
			if (locale.equals("fr")) {
				finalNotificationMessageTitle = "nanu rappel";
			}
			if (locale.equals("hi")) {
				finalNotificationMessageTitle = "nanu नानू अनुस्मारक";
			}
			if (locale.equals("in")) {
				finalNotificationMessageTitle = "nanu pengingat";
			}
			if (locale.equals("it")) {
				finalNotificationMessageTitle = "nanu promemoria";
			}
			if (locale.equals("ja")) {
				finalNotificationMessageTitle = "nanuリマインダー";
			}
			if (locale.equals("ko")) {
				finalNotificationMessageTitle = "nanu 알림";
			}
			if (locale.equals("pt")) {
				finalNotificationMessageTitle = "nanu lembrete";
			}
			if (locale.equals("ru")) {
				finalNotificationMessageTitle = "nanu напоминание";
			}
			if (locale.equals("th")) {
				finalNotificationMessageTitle = "nanu เตือน";
			}
			if (locale.equals("vi")) {
				finalNotificationMessageTitle = "nanu nhắc nhở";
			}
			if (locale.equals("zh")) {
				finalNotificationMessageTitle = "nanu提醒";
			}
		}
		// String.contains is case-sensitive, so this and the other checks match only the exact
		// lowercase phrase. Because the checks are separate if statements, a later match
		// overwrites an earlier one.
		if( (notifMessage.contains("want to earn more free credits") ) ) {
			String locale = settingsManager.getString("locale", "en");
			if (locale.equals("en")) {
                finalNotificationMessage = "want to earn more free credits? just click on the “free credits” button on the menu bar and download any free apps from tapjoy to top up your account. try it - it’s easy!";
            }
			if (locale.equals("de")) {
                finalNotificationMessage = "möchtest du dir mehr gratis-guthaben für nanu-ausgehende anrufe verdienen? klicke einfach in der menüleiste auf die schaltfläche “gratis-guthaben” und lade eine beliebige kostenlose app von tapjoy herunter, um deinem konto guthaben hinzuzufügen. teste es aus - es ist einfach!";
            }
			if (locale.equals("es")) {
                finalNotificationMessage = "¿quieres ganar más créditos nanu gratuitos para llamar? simplemente haz clic en el botón “créditos gratuitos” de la barra de menú y descarga gratis los app de tapjoy para llenar tu cuenta. ¡pruébalo! ¡es fácil!";
            }
			if (locale.equals("fr")) {
                finalNotificationMessage = "voulez-vous gagner plus de nanu-outcredits gratuits ? pour recharger votre compte il suffit de cliquer sur le bouton “crédits gratuits” sur la barre de menu et de télécharger des applis gratuites à partir de tapjoy. essayez – c’est facile !";
            }
			if (locale.equals("hi")) {
                finalNotificationMessage = "और अधिक मुफ्त nanu-आउटक्रेडिट अर्जित करना चाहते हैं? अपने खाते को टॉपअप करने के लिए बस मेनू बार पर “मुफ्त क्रेडिट” बटन पर क्लिक करें और Tapjoy से किसी भी मुफ्त ऐप को डाउनलोड करें। इसे आजमाएं - यह आसान है!";
            }
			if (locale.equals("in")) {
                finalNotificationMessage =  "ingin memperoleh lebih banyak pulsa nanu gratis? klik tombol “pulsa gratis” di bilah menu, lalu unduh aplikasi gratis apa saja dari tapjoy untuk ditambahkan ke akun anda. cobalah - begitu mudah!";
            }
			if (locale.equals("it")) {
                finalNotificationMessage = "vuoi guadagnare più crediti nanu per chiamate in uscita? basta fare clic sul pulsante “crediti gratis” della barra menu e scaricare qualsiasi app gratuita da tapjoy per ricaricare il tuo account. prova, è facile!";
            }
			if (locale.equals("ja")) {
                finalNotificationMessage = "さらにnanu外通話クレジットを無料で獲得したいでしょうか？メニューバーの「無料クレジット」ボタンをクリックし、tapjoyから無料アプリをダウンロードしてアカウントにクレジットを足しましょう。お試しください。とても簡単です！";
            }
			if (locale.equals("ko")) {
                finalNotificationMessage = "더 많은 무료 nanu 크레딧을 적립하길 원하나요? 메뉴 표시줄에서 “무료 크레딧” 버튼을 클릭하고 계정을 충전하도록 tapjoy에서 무료 앱을 다운로드하세요. 한 번 시도해 보세요. 아주 쉬워요!";
            }
			if (locale.equals("pt")) {
                finalNotificationMessage = "quer ganhar mais créditos para chamadas externas? basta clicar no botão “créditos grátis”, na barra de menu, e baixar qualquer app da tapjoy gratuitamente para reabastecer a sua conta. experimente, é fácil!";
            }
			if (locale.equals("ru")) {
                finalNotificationMessage = "хочешь заработать больше бесплатных кредитов nanu-outcredits? просто нажми на кнопку “бесплатные кредиты” на панели меню и загрузи любые бесплатные приложения от tapjoy, чтобы пополнить баланс своего счета. попробуй — это легко!";
            }
			if (locale.equals("th")) {
                finalNotificationMessage = "อยากได้เครดิตโทรออกฟรีของ nanu เพิ่ม? เพียงคลิกปุ่ม “เครดิตฟรี” บนแถบเมนูแล้วดาวน์โหลดแอปฟรีใด ๆ จาก tapjoy เพื่อเติมเครดิตเข้าบัญชีของคุณ ลองสิ - ใช้ง่ายสุด ๆ!";
            }
			if (locale.equals("vi")) {
                finalNotificationMessage = "muốn nhận thêm tín dụng nanu-out miễn phí? chỉ cần nhấn vào nút “tín dụng miễn phí” trên thanh menu và tải xuống bất kỳ ứng dụng miễn phí nào từ tapjoy để nạp điểm cho tài khoản của bạn. hãy thử - thật dễ dàng!";
            }
			if (locale.equals("zh")) {
                finalNotificationMessage = "想赢得更多免费nanu拨出积分吗？只需点击菜单条上的“免费积分”按钮，并从tapjoy下载任何免费应用程序来为账户充值。试试吧，这很容易！";
            }

		}
		// Welcome-bonus text: localized, then credits refreshed so the shown balance can include
		// the bonus.
		if( (notifMessage.contains("please enjoy your free 50 nanu-out credits") ) ) {
            String locale = settingsManager.getString("locale", "en");
			if (locale.equals("en")) {
                finalNotificationMessage = "thank you for downloading nanu, please enjoy your free 50 nanu-out credits to call landlines or mobile phones anywhere in the world. nanu to nanu calls are always free and unlimited.";
            }
			if (locale.equals("de")) {
                finalNotificationMessage = "vielen dank, dass sie nanu heruntergeladen haben. erfreuen sie sich an ihren kostenlosen 50 credits für ausgehende anrufe ins festnetz oder an handys überall in der welt.  nanu-zu-nanu-anrufe sind immer kostenlos und unbeschränkt.";
            }
			if (locale.equals("es")) {
                finalNotificationMessage = "gracias por descargar nanu, disfruta de tus 50 créditos gratis de nanu para llamar a teléfonos fijos o móviles en cualquier lugar del mundo.  las llamadas de nanu a nanu son siempre gratis e ilimitadas.";
            }
			if (locale.equals("fr")) {
                finalNotificationMessage = "merci d'avoir téléchargé nanu, veuillez profiter de vos 50 crédits extérieurs à nanu pour passer des appels vers des téléphones fixes ou mobiles n'importe où dans le monde.  les appels de nanu à nanu sont toujours gratuits et illimités.";
            }
			if (locale.equals("hi")) {
                finalNotificationMessage = "thank you for downloading nanu, please enjoy your free 50 nanu-out credits to call landlines or mobile phones anywhere in the world. nanu to nanu calls are always free and unlimited.";
            }
			if (locale.equals("in")) {
                finalNotificationMessage =  "terima kasih telah mengunduh nanu, silakan menikmati 50 kredit gratis ke luar nanu untuk menelepon ke telepon rumah atau ponsel mana saja di dunia.  panggilan dari nanu ke nanu selalu gratis dan tidak terbatas.";
            }
			if (locale.equals("it")) {
                finalNotificationMessage = "grazie per aver scaricato nanu, goditi i tuoi 50 crediti per chiamare telefoni fissi e mobili ovunque nel mondo  le chiamate verso nanu sono sempre gratuite e illimitate.";
            }
			if (locale.equals("ja")) {
                finalNotificationMessage = "nanuをダウンロードしていただきありがとうございます。世界中のどの固定電話や携帯電話に通話するため、無料のnanu外通話クレジット（50クレジット）をお楽しみください。  nanu同士の通話はいつも無料かつ無制限にご利用いただけます。";
            }
			if (locale.equals("ko")) {
                finalNotificationMessage = "nanu를 다운로드해 주셔서 감사합니다. 세계 어디서나 일반 전화 또는 휴대폰으로 전화하도록 무료 50 nanu 아웃 크레딧을 즐기실 수 있습니다.  nanu에서 nanu로의 전화는 항상 무료이며 무제한입니다.";
            }
			if (locale.equals("pt")) {
                finalNotificationMessage = "obrigado por baixar nanu, use seus 50 créditos nanu gratuitos para chamar telefones fixos ou celulares em qualquer lugar do mundo.  ligações de nanu para nanu são sempre grátis e ilimitadas.";
            }
			if (locale.equals("ru")) {
                finalNotificationMessage = "спасибо за то, что скачали nanu. наслаждайтесь 50 бесплатными кредитами nanu на исходящие звонки на стационарные и мобильные телефоны во всем мире.  звонки между пользователями nanu всегда бесплатны и не ограничены.";
            }
			if (locale.equals("th")) {
                finalNotificationMessage = "ขอบคุณสำหรับการดาวโหลด nanu คุณสามารถใช้ฟรี 50 nanu ในการโทร.เบอร์ท้องที่ หรือเบอร์มือถือได้ทุกๆที่ในโลก ใช้ nanu ฟรีได้ ไม่จำกัดเมื่อโทร.ถึงผู้ใช้ nanu ด้วยกัน";
            }
			if (locale.equals("vi")) {
                finalNotificationMessage = "cám ơn bạn vì đã tải về nanu, hãy tận hưởng 50 tín dụng ngoài-nanu miễn phí của bạn để gọi tới các số cố định và di động ở khắp mọi nơi trên thế giới.  các cuộc gọi từ nanu đến nanu luôn miễn phí và không giới hạn.";
            }
			if (locale.equals("zh")) {
                finalNotificationMessage = "感谢您下载nanu，请享受免费的50个nanu-呼出积分，以拨打全球任何地方的固定电话或移动电话。nanu至nanu通话始终免费且无限制。";
            }
			try {
				NanuService.getCredits(this);
			}catch(Exception err){
				err.printStackTrace();
			}
		}
		// Birthday award of 50: localized, then credits refreshed.
		if( (notifMessage.contains("here is 50 nanu-out credits to call your family and friends") ) ) {
			String locale = settingsManager.getString("locale", "en");
			if (locale.equals("en")) {
                finalNotificationMessage = "happy birthday! here is 50 nanu-out credits to call your family and friends.";
            }
			if (locale.equals("de")) {
                finalNotificationMessage = "herzlichen glückwunsch zum geburtstag! hier sind unsere 50 nanu-credits für ausgehende anrufe, sodass sie ihre familie oder freunde anrufen können.";
            }
			if (locale.equals("es")) {
                finalNotificationMessage = "¡feliz cumpleaños! aquí tienes 50 créditos en llamadas nanu para que llames a tu familia y a los amigos.";
            }
			if (locale.equals("fr")) {
                finalNotificationMessage = "joyeux anniversaire ! voici 50 nanu crédits pour appeler votre famille et vos amis.";
            }
			if (locale.equals("hi")) {
                finalNotificationMessage = "जन्मदिन की शुभकामनाएं! अपने परिवार और दोस्तों को कॉल करने के लिए यह रहे 50 nanu-आउट क्रेडिट।";
            }
			if (locale.equals("in")) {
                finalNotificationMessage =  "selamat ulang tahun! berikut adalah 50 kredit panggilan ke luar nanu untuk menelepon keluarga dan teman-teman.";
            }
			if (locale.equals("it")) {
                finalNotificationMessage = "buon compleanno! ecco qui 50 crediti nanu-out per chiamare la tua famiglia e i tuoi amici.";
            }
			if (locale.equals("ja")) {
                finalNotificationMessage = "お誕生日おめでとうございます！こちらが、nanu以外のアプリをお使いのご家族やお友達に通話するための50クレジットです。";
            }
			if (locale.equals("ko")) {
                finalNotificationMessage = "생일 축하합니다! 여기 귀하의 가족과 친구들에게 전화를 걸수 있는 nanu 크레딧 50개가 있습니다.";
            }
			if (locale.equals("pt")) {
                finalNotificationMessage = "feliz aniversário! aqui estão 50 créditos de chamadas externas para ligar para os seus familiares e amigos.";
            }
			if (locale.equals("ru")) {
                finalNotificationMessage = "с днем рождения! вот 50 nanu-кредитов, чтобы вы могли звонить вашей семье и друзьям.";
            }
			if (locale.equals("th")) {
                finalNotificationMessage = "สุขสันต์วันเกิด! นี่คือ 50 nanu-out เครดิตสำหรับโทรไปยังครอบครัวและเพื่อนของคุณ";
            }
			if (locale.equals("vi")) {
                finalNotificationMessage = "sinh nhật vui vẻ! đây là 50 tín dụng nanu-out để gọi cho gia đình và bạn bè.";
            }
			if (locale.equals("zh")) {
                finalNotificationMessage =  "生日快乐！这里有50个nanu拨出积分，打给您的家人亲友。";
            }
			try {
				NanuService.getCredits(this);
			}catch(Exception err){
				err.printStackTrace();
			}
		}
		// Birthday award of 20, handled the same way as the 50 case.
		if( (notifMessage.contains("here is 20 nanu-out credits to call your family and friends") ) ) {
			String locale = settingsManager.getString("locale", "en");
			if (locale.equals("en")) {
                finalNotificationMessage = "happy birthday! here is 20 nanu-out credits to call your family and friends.";
            }
			if (locale.equals("de")) {
                finalNotificationMessage = "herzlichen glückwunsch zum geburtstag! hier sind unsere 20 nanu-credits für ausgehende anrufe, sodass sie ihre familie oder freunde anrufen können.";
            }
			if (locale.equals("es")) {
                finalNotificationMessage = "¡feliz cumpleaños! aquí tienes 20 créditos en llamadas nanu para que llames a tu familia y a los amigos.";
            }
			if (locale.equals("fr")) {
                finalNotificationMessage = "joyeux anniversaire ! voici 20 nanu crédits pour appeler votre famille et vos amis.";
            }
			if (locale.equals("hi")) {
                finalNotificationMessage = "जन्मदिन की शुभकामनाएं! अपने परिवार और दोस्तों को कॉल करने के लिए यह रहे 20 nanu-आउट क्रेडिट।";
            }
			if (locale.equals("in")) {
                finalNotificationMessage = "selamat ulang tahun! berikut adalah 20 kredit panggilan ke luar nanu untuk menelepon keluarga dan teman-teman.";
            }
			if (locale.equals("it")) {
                finalNotificationMessage = "buon compleanno! ecco qui 20 crediti nanu-out per chiamare la tua famiglia e i tuoi amici.";
            }
			if (locale.equals("ja")) {
                finalNotificationMessage = "お誕生日おめでとうございます！こちらが、nanu以外のアプリをお使いのご家族やお友達に通話するための20クレジットです。";
            }
			if (locale.equals("ko")) {
                finalNotificationMessage = "생일 축하합니다! 여기 귀하의 가족과 친구들에게 전화를 걸수 있는 nanu 크레딧 20개가 있습니다.";
            }
			if (locale.equals("pt")) {
                finalNotificationMessage = "feliz aniversário! aqui estão 20 créditos de chamadas externas para ligar para os seus familiares e amigos.";
            }
			if (locale.equals("ru")) {
                finalNotificationMessage = "с днем рождения! вот 20 nanu-кредитов, чтобы вы могли звонить вашей семье и друзьям.";
            }
			if (locale.equals("th")) {
                finalNotificationMessage = "สุขสันต์วันเกิด! นี่คือ 20 nanu-out เครดิตสำหรับโทรไปยังครอบครัวและเพื่อนของคุณ";
            }
			if (locale.equals("vi")) {
                finalNotificationMessage = "sinh nhật vui vẻ! đây là 20 tín dụng nanu-out để gọi cho gia đình và bạn bè.";
            }
			if (locale.equals("zh")) {
                finalNotificationMessage = "生日快乐！这里有20个nanu拨出积分，打给您的家人亲友。";
            }
			try {
				NanuService.getCredits(this);
			}catch(Exception err){
				err.printStackTrace();
			}
		}
		// Unlike the other phrases, this one begins with a capital "The", so only text with that
		// exact capitalization matches.
		if( (notifMessage.contains("The person you have sent a message to does not have nanu v2 yet") ) ) {
			String locale = settingsManager.getString("locale", "en");
			if (locale.equals("en")) {
                finalNotificationMessage = "the person you have sent a message to does not have nanu v2 yet. if he or she is an android user, invite them now to download the latest version, and enjoy our new messaging service. if he or she is an ios user, please tell them to wait a little longer. remember to talk freely!";
            }
			if (locale.equals("de")) {
                finalNotificationMessage = "die person, der sie eine nachricht gesendet haben, hat noch kein nanu v2. wenn diese ein android-nutzer ist, laden sie sie jetzt ein, die neueste verson herunterzuladen, sodass sie sich an unseren neuen nachrichtenservice erfreuen kann. sollte die person ein ios-nutzer sein, teilen sie ihr bitte mit, noch ein wenig zu warten. vergessen sie nicht, frei zu sprechen!";
            }
			if (locale.equals("es")) {
                finalNotificationMessage = "la persona a la que has enviado un mensaje no tiene la v2 de nanu todavía. si él o ella es usuario de android, invítalos ahora a descargar la última versión y disfrutar de nuestro nuevo servicio de mensajería. si él o ella es usuario de ios, por favor diles que esperen un poco más. ¡recuerda hablar libremente!";
            }
			if (locale.equals("fr")) {
                finalNotificationMessage = "la personne à qui vous avez envoyé un message n’a pas encore nanu v2. si elle utilise android, invitez-la dès maintenant à télécharger la dernière version, et profitez de notre nouveau service de messagerie. si elle utilise ios, veuillez lui dire d’attendre encore un peu. rappelez-vous de parler gratuitement !";
            }
			if (locale.equals("hi")) {
                finalNotificationMessage = "\u0906\u092a\u0928\u0947 \u091c\u093f\u0938 \u0935\u094d\u092f\u0915\u094d\u0924\u093f \u0915\u094b \u0938\u0902\u0926\u0947\u0936 \u092d\u0947\u091c\u093e \u0939\u0948, \u0909\u0938\u0915\u0947 \u092a\u093e\u0938 \u092b\u093f\u0932\u0939\u093e\u0932 nanu v2 \u0928\u0939\u0940\u0902 \u0939\u0948\u0964 \u092f\u0926\u093f \u0935\u0939 \u090f\u0902\u0921\u094d\u0930\u0949\u0907\u0921 \u0909\u092a\u092f\u094b\u0917\u0915\u0930\u094d\u0924\u093e \u0939\u0948, \u0924\u094b \u0909\u0938\u0947 \u0928\u0935\u0940\u0928\u0924\u092e \u0938\u0902\u0938\u094d\u0915\u0930\u0923 \u0915\u094b \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0915\u0930\u0928\u0947, \u0914\u0930 \u0939\u092e\u093e\u0930\u0940 \u0928\u0908 \u092e\u0947\u0938\u0947\u091c\u093f\u0902\u0917 \u0938\u0947\u0935\u093e \u0915\u093e \u0906\u0928\u0902\u0926 \u0932\u0947\u0928\u0947 \u0915\u0947 \u0932\u093f\u090f \u0905\u092d\u0940 \u0906\u092e\u0902\u0924\u094d\u0930\u093f\u0924 \u0915\u0930\u0947\u0902\u0964 \u092f\u0926\u093f \u0935\u0939 iOS \u0909\u092a\u092f\u094b\u0917\u0915\u0930\u094d\u0924\u093e \u0939\u0948, \u0924\u094b \u0915\u0943\u092a\u092f\u093e \u0909\u0938\u0947 \u0925\u094b\u0921\u093c\u093e \u0914\u0930 \u092a\u094d\u0930\u0924\u0940\u0915\u094d\u0937\u093e \u0915\u0930\u0928\u0947 \u0915\u094b \u0915\u0939\u0947\u0902\u0964 \u0916\u0941\u0936\u0940 \u0938\u0947 \u092c\u093e\u0924 \u0915\u0930\u0928\u093e \u0928 \u092d\u0942\u0932\u0947\u0902!";
            }
			if (locale.equals("in")) {
                finalNotificationMessage = "orang yang telah kamu kirimi pesan belum memiliki nanu v2. jika dia pengguna android, undang dia sekarang untuk mengunduh versi terbaru, dan menikmati layanan pengiriman pesan kami yang baru. jika dia pengguna ios, tolong beritahu dia supaya menekan sedikit lebih lama. ingat berbicara secara gratis!";
            }
			if (locale.equals("it")) {
                finalNotificationMessage = "chi ha ricevuto il tuo messaggio non ha ancora nanu v2. se usa android, invitalo/a a scaricare la nuova versione per approfittare del nostro nuovo servizio di messaggeria. se usa ios, digli di attendere ancora un po'. ricordati di parlare in libertà!";
            }
			if (locale.equals("ja")) {
                finalNotificationMessage = "メールの受信者は、まだnanu v2を取得していません。その方がandroid をご利用の場合、今すぐ最新バージョンをダウンロードをするように勧めてください。そして、新しいメッセージングサービスをお楽しみください。iosをご利用の場合、もう少し待つようにお願いしてください。 自由に話せることをお忘れなく！";
            }
			if (locale.equals("ko")) {
                finalNotificationMessage = "귀하가 메시지를 보낸 사람은 아직 nanu v2가 없습니다. 그 또는 그녀가 안드로이드 사용자인 경우, 최신 버전을 다운로드 받을 수 있도록 지금 초대하여 저희의 최신 메시지 서비스를 즐기세요. 그 또는 그녀가 아이폰 os 사용자인 경우, 그들에게 조금 더 기다려 달라고 말해 주세요. 자유롭게 말해 주세요!";
            }
			if (locale.equals("pt")) {
                finalNotificationMessage = "a pessoa para a qual você mandou uma mensagem ainda não tem o nanu v2. se ela for usuária do android, convide-a para baixar agora a última versão e aproveitar nosso novo serviço de mensagens. se ela for usuária do ios, por favor, peça para que aguarde um pouco mais. lembre-se de falar livremente!";
            }
			if (locale.equals("ru")) {
                finalNotificationMessage = "у человека, которому вы отправили сообщение, еще нет nanu v2. если он или она является пользователем android, пригласите их загрузить последнюю версию и наслаждаться нашим новым сервисом обмена сообщениями. если он или она является пользователем ios, пожалуйста, попросите их потерпеть еще немного. не забудьте делать это без принуждения!";
            }
			if (locale.equals("th")) {
                finalNotificationMessage = "บุคคลที่คุณได้ส่งข้อความไปยังไม่มี nanu v2 หากเขาหรือเธอเป็นผู้ใช้แอนดรอยด์ เชิญชวนเขาให้ดาวน์โหลดเวอร์ชันล่าสุดได้ในตอนนี้แล้วสนุกกับบริการการส่งข้อความใหม่ของเรา หากเขาหรือเธอเป็นผู้ใช้ iOS โปรดขอให้พวกเขารอสายอีกสักเล็กน้อย อย่าลืมที่จะพูดอย่างอิสระ!";
            }
			if (locale.equals("vi")) {
                finalNotificationMessage = "người mà bạn đã gửi tin nhắn không có nanu v2. nếu đó là người dùng android, giờ hãy mời họ tải xuống phiên bản mới nhất và tận hưởng dịch vụ nhắn tin mới của chúng tôi. nếu đó là người dùng ios, hãy nói họ chờ thêm một chút. hãy nhớ trò chuyện thoải mái!";
            }
			if (locale.equals("zh")) {
                finalNotificationMessage = "您发送信息的人还没有nanu v2。如果他或她是安卓用户，现在就邀请他们下载最新版本，并享受我们全新的消息服务。如果他或她是iOS用户，请告诉他们稍等。记得自由地交谈！";
            }
		}

		// Removes the marker checked in onMessageReceived. The localized replacements never
		// contain it, so only raw text can still carry it here.
		if (finalNotificationMessage.contains("-nosave-")) {
			finalNotificationMessage = finalNotificationMessage.replace("-nosave-", "");
		}

		// Build and show the on screen notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		// The default notification sound is used, and the large icon is decoded from resources on
		// every call.
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		Bitmap icon_large = BitmapFactory.decodeResource(getResources(), R.drawable.nanu_notif_icon);
		// BigTextStyle lets long localized texts expand past one line. Auto-cancel on the builder
		// makes the notification built below disappear when it is tapped.
		builder.setSmallIcon(getNotificationIcon())
				.setContentTitle(finalNotificationMessageTitle)
				.setContentText(finalNotificationMessage)
				.setStyle(bigTextStyle.bigText(finalNotificationMessage))
				.setLargeIcon(icon_large)
				.setSound(defaultSoundUri)
				.setAutoCancel(true)
				.build().flags |= Notification.FLAG_AUTO_CANCEL;

		// Tapping the notification opens MainActivity with the original message, title and actions
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// SINGLE_TOP delivers the intent to an existing MainActivity at the top of the task
		// through onNewIntent instead of stacking a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// The raw push fields, including any "-nosave-" marker and null values, are passed so
		// MainActivity sees what the server sent.
		notificationIntent.putExtra("msg", notifMessage);
		notificationIntent.putExtra("title", notifMessageTitle);
		notificationIntent.putExtra("actions", actions);

		// Request code 0 with FLAG_UPDATE_CURRENT means every push reuses one PendingIntent, with
		// its extras replaced by the latest push. FLAG_IMMUTABLE keeps other apps from altering
		// the intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(contentIntent);

		Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The fixed id 1 makes each new push replace the previous notification instead of adding
		// another.
		notificationManager.notify(1, notification);
	}

	/**
	 * Status-bar icons are drawn as white silhouettes from Lollipop onward, so the white variant
	 * is chosen there. Older releases get the full-color icon.
	 */
	private int getNotificationIcon() {
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.nanu_notif_icon_white : R.drawable.nanu_notif_icon;
	}
}
