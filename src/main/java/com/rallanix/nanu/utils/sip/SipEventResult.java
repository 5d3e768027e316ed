/*
 * Result strings sent in broadcasts. PJSIP_SUCCESS and REG_SUCCESS are both "SUCCESS", so only the
 * accompanying SIP_TYPE tells them apart. The incoming-call keys match the literal extra names
 * SipEventReceiver reads.
 */
package com.rallanix.nanu.utils.sip;

public class SipEventResult {
	//Success/Failure
	public static final String PJSIP_SUCCESS = "SUCCESS";
	public static final String PJSIP_FAILED = "FAILED";
	
	public static final String REG_SUCCESS = "SUCCESS";
	public static final String REG_FAILED = "FAILED";
	public static final String REG_NOT_AVAILABLE = "NOT AVAILABLE";
	public static final String REG_TIMEOUT = "TIMEOUT";
	//Call States
	public static final String CALL_CALLING = "CALLING";
	public static final String CALL_DISCONNCTD = "DISCONNCTD";
	public static final String CALL_EARLY = "EARLY";
	public static final String CALL_CONFIRMED = "CONFIRMED";
	public static final String CALL_CONNECTING = "CONNECTING";
	
	//Call Specific Extras
	public static final String INCOMING_CALL = "INCOMING_CALL";
	public static final String INCOMING_CALL_NUMBER = "INCOMING CALL NUMBER";
}
