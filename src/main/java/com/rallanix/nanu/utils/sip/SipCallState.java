package com.rallanix.nanu.utils.sip;

/**
 * Values are spaced, mixed-case text such as "Missed Call", unlike the upper-case tags in
 * SipCallType.
 */
public class SipCallState {
	//Call States
	/*
	 * CALLSTATE TYPES:
	 * MISSED_CALL
	 * CANCELLED_CALL
	 * INCOMING_CALL
	 * OUTGOING_CALL
	 */
	
	public static final String MISSED_CALL = "Missed Call"; 
	public static final String CANCELLED_CALL = "Cancelled Call";
	public static final String INCOMING_CALL = "Incoming Call";
	public static final String OUTGOING_CALL = "Outgoing Call";
}
