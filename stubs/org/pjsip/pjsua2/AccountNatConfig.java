// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public class AccountNatConfig {
    private long udpKaIntervalSec = 15;
    private boolean turnEnabled, iceEnabled;

    public void setUdpKaIntervalSec(long v) { udpKaIntervalSec = v; }
    public void setTurnEnabled(boolean v) { turnEnabled = v; }
    public void setIceEnabled(boolean v) { iceEnabled = v; }
}
