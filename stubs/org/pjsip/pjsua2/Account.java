// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

/**
 * A SIP account on the stand-in server. Registration answers through onRegState on the stack's
 * thread; incoming calls to the registered account arrive through onIncomingCall.
 */
public class Account {
    private volatile AccountConfig cfg;
    volatile boolean regActive;
    private volatile pjsip_status_code regStatus;

    public void create(AccountConfig cfg) throws Exception {
        if (cfg == null || !cfg.getIdUri().startsWith("sip:")) throw new Exception("Invalid account id URI");
        this.cfg = cfg;
        SipServerStandIn.accounts.add(this);
        if (cfg.getRegConfig().getRegisterOnAdd()) setRegistration(true);
    }

    /** Sends REGISTER (renew) or an unregistration; the server's answer comes to onRegState. */
    public void setRegistration(boolean renew) throws Exception {
        if (cfg == null || !SipServerStandIn.accounts.contains(this)) throw new Exception("Account not created");
        final pjsip_status_code code = renew ? SipServerStandIn.registerAnswer(cfg, cfg.getRegConfig().getRegistrarUri())
                : pjsip_status_code.PJSIP_SC_OK;
        final int expiration = renew && code == pjsip_status_code.PJSIP_SC_OK ? (int) cfg.getRegConfig().getTimeoutSec() : 0;
        SipServerStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (!SipServerStandIn.accounts.contains(Account.this)) return;
                regStatus = code;
                regActive = expiration > 0;
                Endpoint.log(code == pjsip_status_code.PJSIP_SC_OK ? 4 : 1, cfg.getIdUri() + ": "
                        + (renew ? "registration" : "unregistration") + " status " + code.swigValue() + " (" + code.reason + ")");
                onRegState(new OnRegStateParam(code, expiration));
            }
        }, 0);
    }

    public AccountInfo getInfo() throws Exception {
        if (cfg == null) throw new Exception("Account not created");
        return new AccountInfo(regStatus == null ? "" : regStatus.reason);
    }

    AccountConfig config() {
        return cfg;
    }

    public void delete() {
        regActive = false;
        SipServerStandIn.accounts.remove(this);
    }

    public void deleteOwnAccount() {
        delete();
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }

    public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {
    }

    public void onTypingIndication(OnTypingIndicationParam prm) {
    }
}
