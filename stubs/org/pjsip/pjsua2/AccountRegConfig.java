// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri = "";
    private boolean registerOnAdd = true;
    private long timeoutSec = 300, retryIntervalSec;

    public String getRegistrarUri() { return registrarUri; }
    public void setRegistrarUri(String v) { registrarUri = v; }
    public boolean getRegisterOnAdd() { return registerOnAdd; }
    public void setRegisterOnAdd(boolean v) { registerOnAdd = v; }
    public long getTimeoutSec() { return timeoutSec; }
    public void setTimeoutSec(long v) { timeoutSec = v; }
    public void setRetryIntervalSec(long v) { retryIntervalSec = v; }
}
