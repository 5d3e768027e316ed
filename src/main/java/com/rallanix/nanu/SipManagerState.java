/*
 * Named phases for a SIP manager's state, from Initial through Connecting.
 */
package com.rallanix.nanu;

public enum SipManagerState {
	
	Initial,
	Registering,
	ReadyForCalls,
	Calling,
	Dialing,
	Talking,
	Connecting
}
