package com.rallanix.nanu.utils.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Base receiver whose empty hooks are meant to be overridden. onReceive routes each broadcast to a
 * hook by its SIP_TYPE extra.
 */
public class SipEventReceiver extends BroadcastReceiver implements Serializable {
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast must carry SIP_TYPE. A null value throws on equals.
		if (intent.getStringExtra(SipEvent.SIP_TYPE).equals(SipEventType.PJSIP_STATE)) {
			onPjsipLoaded(intent.getStringExtra(SipEventStatus.PJSIP_STATUS));
		}
		if (intent.getStringExtra(SipEvent.SIP_TYPE).equals(SipEventType.REG_STATE)) {
			onRegistration(intent.getStringExtra(SipEventStatus.REG_STATUS));
		}
		if (intent.getStringExtra(SipEvent.SIP_TYPE).equals(SipEventType.CALL_STATE)) {
			// "CALL STATUS" is the same key as SipEventStatus.CALL_STATUS. callid is -1 when the
			// CALL_ID extra is absent.
			onCallState(intent.getStringExtra("CALL STATUS"), intent.getIntExtra("CALL_ID", -1));
		}
		if (intent.getStringExtra(SipEvent.SIP_TYPE).equals(SipEventType.WAKEUP_STATE)) {
			onRegWakeup();
		}
		if (intent.getStringExtra(SipEvent.SIP_TYPE).equals(SipEventType.INCOMING_CALL_STATE)) {
			// Key matches SipEventResult.INCOMING_CALL. The number is read under
			// SipEventResult.INCOMING_CALL_NUMBER's value.
			SipCall incomingCall = (SipCall)intent.getSerializableExtra("INCOMING_CALL");

			String incomingCallNumber = intent.getStringExtra("INCOMING CALL NUMBER");
			onIncomingCall(incomingCallNumber, incomingCall);
		}
	}
	
	/*
	 * Called from BroadCast
	 */
	
	public void onRegWakeup() {
	
	}
	
	/*
	 * Called from BroadCast
	 * Returns the following status:
	 * PJSIP_SUCCESS = "SUCCESS";
	 * PJSIP_FAILED = "FAILED";
	 */
	public void onPjsipLoaded(String pjsipState) {

	}
	
	
	/* Called from BroadCast
	 * Returns the following status:
	 * public static final String REG_SUCCESS = "SUCCESS";
	 * public static final String REG_FAILED = "FAILED";
	 * public static final String REG_NOT_AVAILABLE = "NOT AVAILABLE";
	 * public static final String REG_TIMEOUT = "TIMEOUT";
	 */
	public void onRegistration(String regStatus) {

	}
	
	/* Called from BroadCast
	 * Returns the following status:
	 * public static final String CALL_CALLING = "CALLING";
	 * public static final String CALL_DISCONNCTD = "DISCONNCTD";
	 * public static final String CALL_EARLY = "EARLY";
	 * public static final String CALL_CONFIRMED = "CONFIRMED";
	 * public static final String CALL_CONNECTING = "CONNECTING";
	 * 
	 */
	public void onCallState(String callState, int callid) {
		
	}
	
	public void onIncomingCall(String incomingCallNumber) {
		
	}
	
	/* Called from BroadCast
	 * with the incoming call number and the incoming call
	 */
	public void onIncomingCall(String incomingCallNumber, SipCall call) {
		
	}
	

}
