/*
 * Values of the SIP_TYPE extra; SipEventReceiver compares each one to pick its handler.
 */
package com.rallanix.nanu.utils.sip;

public class SipEventType {
	//Sip Types
	public static final String REG_STATE = "REGISTRATION";
	public static final String CALL_STATE = "CALL STATE";
	public static final String PJSIP_STATE = "PJSIP STATE";
	public static final String WAKEUP_STATE = "WAKE UP STATE";
	public static final String INCOMING_CALL_STATE = "INCOMING CALL";
}
