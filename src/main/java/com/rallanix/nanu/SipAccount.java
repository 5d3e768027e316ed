/*
 * Connects a pjsua2 account to the app: registration changes, incoming calls and incoming instant
 * messages are each passed on to the SipManager singleton, while typing and message-status
 * callbacks do nothing. It also keeps the list of buddies created under this account and
 * subscribes to a buddy's presence when that buddy's config asks for it.
 */
package com.rallanix.nanu;

import java.util.ArrayList;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.OnTypingIndicationParam;

class SipAccount extends Account {
    public ArrayList<SipBuddy> buddyList = new ArrayList<SipBuddy>();
    /**
     * Only stored; the constructor calls the no-argument super() and does not pass it to the
     * account.
     */
    public AccountConfig cfg;

    SipAccount(AccountConfig config) {
        super();
        cfg = config;
    }

    /**
     * If create throws, null is returned and the list is unchanged; a failed presence subscription
     * is swallowed and the buddy stays in the list.
     */
    public SipBuddy addBuddy(BuddyConfig bud_cfg) {
        SipBuddy bud = new SipBuddy(bud_cfg);

        try {
            bud.create(this, bud_cfg);
        } catch (Exception e) {
            bud = null;
        }

        if (bud != null) {
            buddyList.add(bud);

            if (bud_cfg.getSubscribe()) {
                try {
                    bud.subscribePresence(true);
                } catch (Exception e) {
                }
            }
        }

        return bud;
    }

    /**
     * Removes the buddy from the list only; no pjsua2 call is made here.
     */
    public void delBuddy(SipBuddy buddy) {
        buddyList.remove(buddy);
    }

    /**
     * An index out of range throws IndexOutOfBoundsException from ArrayList.
     */
    public void delBuddy(int index) {
        buddyList.remove(index);
    }

    @Override
    public void onRegState(OnRegStateParam prm) {

        if (prm != null) {

            android.util.Log.v("com.rallanix.nanu", ">>>>>> prm.getCode(): " + prm.getCode());
            android.util.Log.v("com.rallanix.nanu", ">>>>>> prm.getCode(): " + prm.getReason());

            try {
                // Exceptions from SipManager are swallowed so they don't propagate back into the
                // pjsua2 callback.
                SipManager.getInstance().notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
            } catch (Exception err) {
            }
        }
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {

        android.util.Log.v("com.rallanix.nanu", ">>>>>>>>> Sipmanager notifyIncomingCall(MyCall call)");

        SipCall call = new SipCall(this, prm.getCallId(), true);

        SipManager.getInstance().notifyIncomingCall(call);
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        System.out.println("======== Incoming pager ======== ");
        System.out.println("From \t\t: " + prm.getFromUri());
        System.out.println("To\t\t\t: " + prm.getToUri());
        System.out.println("Contact\t\t: " + prm.getContactUri());
        System.out.println("Mimetype\t: " + prm.getContentType());
        System.out.println("Body\t\t: " + prm.getMsgBody());

        // SipManager receives a fresh parameter object carrying these five fields copied from prm,
        // not prm itself.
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
