// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public enum pjmedia_aud_dev_route {
    PJMEDIA_AUD_DEV_ROUTE_DEFAULT(0), PJMEDIA_AUD_DEV_ROUTE_LOUDSPEAKER(1), PJMEDIA_AUD_DEV_ROUTE_EARPIECE(2),
    PJMEDIA_AUD_DEV_ROUTE_BLUETOOTH(4);

    private final int value;

    pjmedia_aud_dev_route(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
