// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public class AccountInfo {
    private final String uri;
    private final boolean regIsActive;
    private final String regStatusText;

    AccountInfo(String uri, boolean regIsActive, String regStatusText) {
        this.uri = uri; this.regIsActive = regIsActive; this.regStatusText = regStatusText;
    }

    public String getUri() { return uri; }
    public boolean getRegIsActive() { return regIsActive; }
    public String getRegStatusText() { return regStatusText; }
}
