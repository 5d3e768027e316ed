/*
 * Call-type labels. Each value is the constant name without its CALL_ prefix, for example
 * CALL_NANUCONNECT is "NANUCONNECT".
 */
package com.rallanix.nanu.utils.sip;

public class SipCallType {
	//Call Types
	/*
	 * CALLTYPES:
	 * CALL_INCOMING
	 * CALL_OUTGOING
	 * CALL_NANU
	 * CALL_NANUCONNECT
	 * CALL_BUSY
	 * CALL_MISSED
	 */
	public static final String CALL_INCOMING = "INCOMING";
	public static final String CALL_OUTGOING = "OUTGOING";
	public static final String CALL_NANU = "NANU";
	public static final String CALL_NANUCONNECT = "NANUCONNECT";
	public static final String CALL_BUSY = "BUSY";
	public static final String CALL_MISSED = "MISSED";
}
