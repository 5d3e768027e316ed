// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public enum pjmedia_type {
    PJMEDIA_TYPE_NONE(0), PJMEDIA_TYPE_AUDIO(1), PJMEDIA_TYPE_VIDEO(2);

    private final int value;

    pjmedia_type(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
