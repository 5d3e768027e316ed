package com.rallanix.nanu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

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
        SettingsManager settingsManager = SettingsManager.getInstance();
        settingsManager.setMainContext(context);

        prefPhoneNumber = SettingsManager.getString("prefPhoneNumber", "");
        prefPassword = SettingsManager.getString("prefPassword", "");

        // The credentials are read with the receiver's context, then SettingsManager is pointed
        // back at the service's context.
        settingsManager.setMainContext(MessageService.getInstance().getContext());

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
        // unless it is already registering or a call is in progress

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
                SipManager sipManager = MessageService.getInstance().getSipmanager();

                // Skipped while a registration is already running or a call is active, so a
                // connectivity change does not restart registration in those states.
                if(sipManager.getState() != SipManagerState.Registering && SipManager.getInstance().getCurrentCall() == null) {
                    sipManager.reRegister();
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
