/*
 * Callback contract through which pjsua2 SIP events reach the app. It covers registration results
 * with status code, reason and expiry, incoming calls and call state changes, buddy state, instant
 * messages with delivery status and typing, and call media changes.
 */
package com.rallanix.nanu.interfaces;

import com.rallanix.nanu.utils.sip.SipBuddy;
import com.rallanix.nanu.utils.sip.SipCall;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnTypingIndicationParam;
import org.pjsip.pjsua2.pjsip_status_code;

public interface SipObserver {
    void notifyRegState(pjsip_status_code code, String reason, int expiration);

    void notifyIncomingCall(SipCall call);

    void notifyCallState(SipCall call);

    void notifyBuddyState(SipBuddy buddy);

    void onInstantMessage(OnInstantMessageParam prm);

    void onInstantMessageStatus(OnInstantMessageStatusParam prm);

    void onTypingIndication(OnTypingIndicationParam prm);

    void onCallMediaState(CallInfo info, Media media);
}
