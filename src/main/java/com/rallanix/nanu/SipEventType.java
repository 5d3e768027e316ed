/*
 * The kinds a SipEvent can carry: generic, registration or call.
 */
package com.rallanix.nanu;

public enum SipEventType {
	
	Generic,
	Registration,
	Call
	
	
}
