/*
 * Key names for call-related extras. Several values differ from their constant names (for example,
 * CALL_TYPE is "TYPE"), so match on the constant.
 */
package com.rallanix.nanu.utils.sip;

public class SipCallParams {
	public static final String CALL_OBJECT = "CALL_OBJECT";
	public static final String CALL_ID = "CALL_ID";
	public static final String CALL_CONTACTNAME = "CALLCONTACT_NAME";
	public static final String CALL_CONTACTID = "CALLCONTACT_ID";
	public static final String CALL_PHONENUMBER = "PHONENUMBER";
	public static final String CALL_RATE = "CALLRATE";
	public static final String CALL_TYPE = "TYPE";
	public static final String CALL_NANUTYPE = "NANUTYPE";
}
