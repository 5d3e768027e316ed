// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

/** A presence buddy. The stand-in server keeps no presence, so a subscription reports once. */
public class Buddy {
    private Account account;
    private BuddyConfig cfg;

    public void create(Account acc, BuddyConfig cfg) throws Exception {
        if (acc == null || cfg == null || !cfg.getUri().startsWith("sip:")) throw new Exception("Invalid buddy");
        this.account = acc;
        this.cfg = cfg;
    }

    public void subscribePresence(boolean subscribe) throws Exception {
        if (account == null) throw new Exception("Buddy not created");
        if (subscribe) SipServerStandIn.post(this::onBuddyState, 0);
    }

    public void onBuddyState() {
    }
}
