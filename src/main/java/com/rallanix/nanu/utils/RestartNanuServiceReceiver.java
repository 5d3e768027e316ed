/*
 * Starts the background service on a broadcast, but only when no call is in progress and the
 * service is not already listed as running.
 */
package com.rallanix.nanu.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestartNanuServiceReceiver extends BroadcastReceiver {
 
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	
    	if (NanuService.currentCall == null)	
    	{
    	if (!isMyServiceRunning(context,NanuService.class))
    	{
    		
    		Intent serviceNanuIntent=new Intent(context,NanuService.class);

    		context.startService(serviceNanuIntent);
    		
    	}
    	}
    }
    
    /**
     * Scans the running services reported by ActivityManager and matches on the fully qualified
     * class name; returns false when none matches.
     */
    private boolean isMyServiceRunning(Context ctx,Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests the whole list, so a size cap cannot hide a running instance.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
