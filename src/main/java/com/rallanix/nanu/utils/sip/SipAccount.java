/*
 * Wraps a pjsua2 account: it keeps the config it was built with and a list of buddies. It forwards
 * registration changes, incoming calls and instant messages to the SipManager singleton. addBuddy
 * creates each buddy through pjsua2 and subscribes to its presence when the buddy config asks for
 * it. Message status and typing callbacks do nothing.
 */
package com.rallanix.nanu.utils.sip;

import com.rallanix.nanu.utils.SipManager;

import java.util.ArrayList;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.OnTypingIndicationParam;

public class SipAccount extends Account {
    
	/**
	 * The constructor only stores this config; it does not create the account with pjsua2.
	 */
	public AccountConfig cfg;
	/**
	 * Holds only buddies whose create call succeeded. delBuddy removes them from this list only.
	 */
	public ArrayList<SipBuddy> buddyList = new ArrayList<SipBuddy>();
	
    public SipAccount(AccountConfig config) {
        super();
        cfg = config;
    }

    /**
     * Returns null when create throws, and then nothing is added. If the presence subscription
     * fails, the error is swallowed and the buddy is still kept and returned.
     */
    public SipBuddy addBuddy(BuddyConfig buddyCfg) {
    	SipBuddy buddy = new SipBuddy(buddyCfg); 
		try {
			buddy.create(this, buddyCfg);
		} catch (Exception e) {
			buddy = null;
		}
		
        if (buddy != null) {
            buddyList.add(buddy);
            if (buddyCfg.getSubscribe()) {
                try {
                	buddy.subscribePresence(true);
				} catch (Exception e) {
				}
            }
        }
        return buddy;
    }
    
    public void delBuddy(SipBuddy buddy) {
    	buddyList.remove(buddy);
    }
    
    public void delBuddy(int index) {
    	// ArrayList semantics apply, so an index outside 0..size-1 throws.
    	buddyList.remove(index);
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
		try {
			// The info result is discarded; a failure is printed and does not stop the
			// notification below.
			getInfo();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if(prm != null) {
			// Passes the code, reason and expiration on; any exception from the manager is
			// silently dropped.
			try { SipManager.getInstance().notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration());} catch (Exception e) { }
		}
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        SipCall call = new SipCall(this, prm.getCallId(), true);
        SipManager.getInstance().notifyIncomingCall(call);
    }
    
    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
    	// Builds a separate param object with five copied fields, so SipManager receives its own
    	// object rather than the one handed to this callback.
    	OnInstantMessageParam prmMsg = new OnInstantMessageParam();
    	prmMsg.setMsgBody(prm.getMsgBody());
    	prmMsg.setFromUri(prm.getFromUri());
    	prmMsg.setToUri(prm.getToUri());
    	prmMsg.setContentType(prm.getContentType());
    	prmMsg.setContactUri(prm.getContactUri());
    	SipManager.getInstance().onInstantMessage(prmMsg);
    	
    }

    @Override
    public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {
    }

    @Override
    public void onTypingIndication(OnTypingIndicationParam prm) {
    }

}
