// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

/** The answer to a REGISTER; the expiration is an int here (see the app's SipObserver). */
public class OnRegStateParam {
    private final pjsip_status_code code;
    private final int expiration;

    OnRegStateParam(pjsip_status_code code, int expiration) { this.code = code; this.expiration = expiration; }

    public pjsip_status_code getCode() { return code; }

    public String getReason() { return code.reason; }

    public int getExpiration() { return expiration; }
}
