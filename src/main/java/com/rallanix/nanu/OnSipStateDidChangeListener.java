/*
 * Callback interface taking the SipManager and a SipEvent describing a SIP state change.
 */
package com.rallanix.nanu;

import com.rallanix.nanu.utils.SipManager;
import com.rallanix.nanu.utils.sip.SipEvent;

public interface OnSipStateDidChangeListener {

	public void onSipStateDidChange(SipManager sipManager, SipEvent event);

}
