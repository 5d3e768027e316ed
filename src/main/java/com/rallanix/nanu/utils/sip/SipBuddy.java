package com.rallanix.nanu.utils.sip;

import com.rallanix.nanu.utils.SipManager;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;

/**
 * Buddy subclass that keeps the config it was built from; presence changes go to SipManager.
 */
public class SipBuddy extends Buddy {

	public BuddyConfig cfg;

	public SipBuddy(BuddyConfig config) {
		super();
		cfg = config;
	}

	@Override
	public void onBuddyState() {
		SipManager.getInstance().notifyBuddyState(this);
	}
}
