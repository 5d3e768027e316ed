// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public enum pjsip_transport_state {
    PJSIP_TP_STATE_CONNECTED(0), PJSIP_TP_STATE_DISCONNECTED(1), PJSIP_TP_STATE_SHUTDOWN(2), PJSIP_TP_STATE_DESTROY(3);

    private final int value;

    pjsip_transport_state(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
