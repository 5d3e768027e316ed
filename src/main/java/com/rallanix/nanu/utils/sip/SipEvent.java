/*
 * Intent extra keys; SipEventReceiver reads SIP_TYPE to choose a handler.
 */
package com.rallanix.nanu.utils.sip;

public class SipEvent {
	public final static String SIP_TYPE = "Sip Type";
	public final static String SIP_EVENT = "Sip Event";
}
