package com.rallanix.nanu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.rallanix.nanu.utils.NanuService;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    /**
     * Static so it spans receiver instances. It is set on the first push and cleared 6 s later,
     * and pushes in between skip sipRegistration.
     */
    private static boolean isPushRegistrationStarted = false;
    final Handler handler = new Handler();
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP with FULL_WAKE_LOCK turns the screen on. The 60000 ms timeout
        // releases the lock without a release call.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.FULL_WAKE_LOCK, "com.rallanix.nanu");
        wl.acquire(60000);
        try{
            if(!isPushRegistrationStarted){
                Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>> trying reRegistration after push");
                try{
                    // Set before the attempt so that a throwing sipRegistration still blocks retries
                    // until the reset.
                    isPushRegistrationStarted = true;
                    // Re-registration is skipped during a call, whether Talking or Dialing.
                    if(NanuService.currentCall == null){
                        Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>> registration attempt");
                        NanuService.sipRegistration(context);
                    }
                }catch(Exception err){
                    err.printStackTrace();
                }
                if(handler!=null){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isPushRegistrationStarted = false;
                            Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>> isPushRegistrationStarted set to false");
                        }
                    }, 6000);
                }
            }
        }catch (Exception err){
            err.printStackTrace();
        }


        // Explicitly specify that GcmIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
