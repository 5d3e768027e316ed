/*
 * Logs the device's current Wi-Fi state whenever this receiver gets a broadcast. It asks the
 * system WifiManager for the state rather than reading it from the intent. It writes a marker
 * line, then one verbose line for the matching state under a second tag.
 */
package com.rallanix.nanu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiManagerReceiver extends BroadcastReceiver{

	
	 @Override
	    public void onReceive(Context c, Intent intent) {
		 
		 Log.v("com.rallanix.com",">>>>>>>>> wifi state: ");
		 WifiManager mainWifiObject = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
		 
		 // A value outside these five constants logs only the marker line above.
		 switch(mainWifiObject.getWifiState()){
		 
		 case WifiManager.WIFI_STATE_DISABLING:
			 
			 Log.v("com.rallanix.nanu",">>>>>>>>>>>>>>>>> WIFI_STATE_DISABLING");
			 break;
			 
		 case WifiManager.WIFI_STATE_DISABLED:
			 
			 Log.v("com.rallanix.nanu",">>>>>>>>>>>>>>>>> WIFI_STATE_DISABLED");
			 break;
			 
		 case WifiManager.WIFI_STATE_ENABLING:
			 
			 Log.v("com.rallanix.nanu",">>>>>>>>>>>>>>>>> WIFI_STATE_ENABLING");
			 break;
		 
		 case WifiManager.WIFI_STATE_ENABLED:
			 
			 Log.v("com.rallanix.nanu",">>>>>>>>>>>>>>>>> WIFI_STATE_ENABLED");
			 break;
			 
		 case WifiManager.WIFI_STATE_UNKNOWN:
			 Log.v("com.rallanix.nanu",">>>>>>>>>>>>>>>>> WIFI_STATE_UNKNOWN");
			 
			 break;
		 }
	 }
}
