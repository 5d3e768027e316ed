package com.rallanix.nanu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.rallanix.nanu.preferences.OldSettingsManager;
import com.rallanix.nanu.utils.NanuService;

/**
 * Handles connectivity broadcasts. It updates the dial pad's online status and asks the SIP
 * manager to register again.
 */
public class NetworkListener extends BroadcastReceiver {
    private static String prefPhoneNumber;
    private static String prefPassword;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        OldSettingsManager settingsManager = OldSettingsManager.getInstance();
        settingsManager.setMainContext(context);

        prefPhoneNumber = OldSettingsManager.getString("prefPhoneNumber", "");
        prefPassword = OldSettingsManager.getString("prefPassword", "");

        // The credentials are read with the receiver's context, then OldSettingsManager is pointed
        // back at the service's context.
        settingsManager.setMainContext(NanuService.getContext());

        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi    = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile  = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        boolean isNetworkAvailable;

        // Check if wifi or mobile network is available and connected
        if (wifi != null && wifi.isConnectedOrConnecting() ||
                mobile != null && mobile.isConnectedOrConnecting ()) {
            isNetworkAvailable = true;
        } else {
            isNetworkAvailable = false;
        }

        // If the network is available, ask the sip manager to re-register
        // unless a call is in progress

        if (isNetworkAvailable) {
            Log.v("com.rallanix.com", ">>>>>> Network Available change");

            // Display online status on call page
            try {
                if(wifi != null && wifi.isConnectedOrConnecting()) {
                    // The DialPadFragment views are static and may not exist yet. The catch
                    // absorbs that case.
                    DialPadFragment.txtOnlineStatus.setText("WIFI");
                }
                else {
                    // Wi-Fi is not up here, so mobile is the live network and is non-null. Its
                    // subtype name, such as "LTE", is shown.
                    DialPadFragment.txtOnlineStatus.setText(mobile.getSubtypeName());
                }

                DialPadFragment.imgOnlineStatusIcon.setImageResource(R.drawable.status_online_icon);
            }
            catch(Exception err){
                err.printStackTrace();
            }

            try {
                // Skipped while a call is active, so a connectivity change does not restart
                // registration then.
                if(NanuService.currentCall == null) {
                    NanuService.sipRegistration(context);
                }
            }
            catch(Exception err){
                err.printStackTrace();
            }
        }
        else {
            Log.v("com.rallanix.com", ">>>>>> Network Unavailable change");

            // Display online status on call page
            try {
                DialPadFragment.txtOnlineStatus.setText("Offline");
                DialPadFragment.imgOnlineStatusIcon.setImageResource(R.drawable.status_offline_icon);
            }
            catch(Exception err){
            }
        }
    }
}
