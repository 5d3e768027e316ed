/*
 * Tunes the pjsua2 endpoint's codec priorities to the current network and saves a network label
 * under the preference "prefNetworkType". The constructor reads the Wi-Fi and mobile NetworkInfo
 * and calls updateCodecSettings only when one of them is connected or connecting.
 * updateCodecSettings is public, so it can be run again with fresh NetworkInfo.
 */
package com.rallanix.nanu.utils.sip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.rallanix.nanu.preferences.SettingsManager;

import org.pjsip.pjsua2.Endpoint;

public class SipConnectionState {
	/**
	 * Endpoint whose codec priorities are changed. Each failed priority call is printed and
	 * skipped.
	 */
	private Endpoint ep;
	private SettingsManager mSettingsManager;
	private ConnectivityManager connectivityManager;
	/**
	 * Starts empty. The Wi-Fi branch sets it only after all four priority calls succeed, so a
	 * failure there saves the previous label; on the first call that is "".
	 */
	private String networkType = "";
	
	
	public SipConnectionState(Context ctx, Endpoint ep) {
		this.ep = ep;
		mSettingsManager = new SettingsManager(ctx);
		
		connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		// When neither network is up, no codec changes and nothing is written to preferences.
		if ((wifi != null && wifi.isConnectedOrConnecting()) || (mobile != null && mobile.isConnectedOrConnecting())) {
			updateCodecSettings(wifi, mobile);
		}
	}
	
	/**
	 * Wifi wins over mobile. mobile must be non-null when wifi is down or missing; otherwise the
	 * outer catch skips every step, including the preference write.
	 */
	public void updateCodecSettings(NetworkInfo wifi, NetworkInfo mobile) {
		try {
		//Settings Priority
			final short highest = 155;
			// Every branch gives opus2g med_high and turns off opus3g and opus4g. Only opus/16000
			// varies: highest on Wi-Fi, 3G and 4G, off on 2G and the default case. Higher values
			// are preferred by pjsua2.
			final short med_high = 135;
			final short off = 0; //Turn off codec
			
			if (wifi != null && wifi.isConnectedOrConnecting()) {
				try { 
					ep.codecSetPriority("opus2g/8000/1", med_high);
					ep.codecSetPriority("opus3g/16000/1", off);
					ep.codecSetPriority("opus4g/24000/1", off);
					ep.codecSetPriority("opus/16000/1", highest);
					
					networkType="wifi";
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
			else {
				// The subtype is one of the TelephonyManager NETWORK_TYPE constants that the
				// switch below matches.
				int networkTypeID = mobile.getSubtype();

				/*
				 * Setting priority based on the mobile network type
				 */
				switch(networkTypeID) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				try { 
					ep.codecSetPriority("opus2g/8000/1", med_high);
					ep.codecSetPriority("opus3g/16000/1", off);
					ep.codecSetPriority("opus4g/24000/1", off);
					ep.codecSetPriority("opus/16000/1", off);
				} catch (Exception err) {err.printStackTrace();}
				
				// Unlike the Wi-Fi branch, the mobile branches set the label outside the try, so
				// it is saved even when a codec call fails.
				networkType="2g";
				break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				try { 
					ep.codecSetPriority("opus2g/8000/1", med_high);
					ep.codecSetPriority("opus3g/16000/1", off);
					ep.codecSetPriority("opus4g/24000/1", off);
					ep.codecSetPriority("opus/16000/1", highest);
				} catch (Exception err) {err.printStackTrace();}
				
				networkType="3g";
				break;
				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				try { 
					ep.codecSetPriority("opus2g/8000/1", med_high);
					ep.codecSetPriority("opus3g/16000/1", off);
					ep.codecSetPriority("opus4g/24000/1", off);
					ep.codecSetPriority("opus/16000/1", highest);
				} catch (Exception err) {err.printStackTrace();}
				networkType="4g";
				break;
				// Unlisted subtypes, such as NETWORK_TYPE_UNKNOWN, get the 2G codec setup but the
				// label "default".
				default:
				try { 
					ep.codecSetPriority("opus2g/8000/1", med_high);
					ep.codecSetPriority("opus3g/16000/1", off);
					ep.codecSetPriority("opus4g/24000/1", off);
					ep.codecSetPriority("opus/16000/1", off);
				} catch (Exception err) {err.printStackTrace();}
				networkType = "default";
				break;
				}
			}
			mSettingsManager.putString("prefNetworkType", networkType);
			// The label is written only after the codec step, and only if nothing outside the
			// inner try blocks threw.
			mSettingsManager.commit();
		} catch (Exception err) {
			err.printStackTrace();
		}
		
	}

}
