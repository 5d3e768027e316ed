package com.rallanix.nanu.utils.sip;

/**
 * Extra keys for status values. Each pairs with the SipEventType named in its trailing note.
 */
public class SipEventStatus {
	public final static String PJSIP_STATUS = "PJSIP STATUS"; //CB: SIP TYPE PJSIP STATE
	public final static String REG_STATUS = "REGISTRATION STATUS"; //CB: SIP TYPE REGISTRATION
	public final static String CALL_STATUS = "CALL STATUS"; //CB: SIP TYPE CALL STATE
}
