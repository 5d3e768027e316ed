// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public class UaConfig {
    private long threadCnt = 1;
    private boolean mainThreadOnly;
    private String userAgent = "";

    public void setThreadCnt(long v) { threadCnt = v; }
    public void setMainThreadOnly(boolean v) { mainThreadOnly = v; }
    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String v) { userAgent = v; }
}
