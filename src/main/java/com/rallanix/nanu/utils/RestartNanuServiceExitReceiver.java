/*
 * Restarts the background service on every broadcast it receives, stopping it and then starting it
 * again with the same explicit intent.
 */
package com.rallanix.nanu.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestartNanuServiceExitReceiver extends BroadcastReceiver {
 
    @Override
    public void onReceive(Context context, Intent intent) {
    		Intent serviceNanuIntent=new Intent(context,NanuService.class);
    		context.stopService(serviceNanuIntent);
    	
    		// Unlike the sibling receiver, this restart is not skipped for an active call or for a
    		// service that is not running.
    		context.startService(serviceNanuIntent);
    }
    
    private boolean isMyServiceRunning(Context ctx,Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
