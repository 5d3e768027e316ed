/*
 * Callback contract for SIP activity: registration status with reason and expiration, call state
 * changes and incoming calls, call media becoming usable, buddy state, and instant message, typing
 * and message-status notifications.
 */
package com.rallanix.nanu;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnTypingIndicationParam;
import org.pjsip.pjsua2.pjsip_status_code;

interface SipObserver
{
	 void notifyRegState(pjsip_status_code code,String reason,int expiration);
	 void notifyCallState(SipCall call);
	 void notifyIncomingCall(SipCall call);
	 void onCallMediaState(CallInfo ci,Media media);
	 void notifyBuddyState(SipBuddy buddy);
	 void onInstantMessage(OnInstantMessageParam prm);
	 void onTypingIndication(OnTypingIndicationParam prm);
	 void onInstantMessageStatus(OnInstantMessageStatusParam prm);
   
}
