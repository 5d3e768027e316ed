// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public enum pj_log_decoration {
    PJ_LOG_HAS_TIME(16), PJ_LOG_HAS_MICRO_SEC(32), PJ_LOG_HAS_SENDER(64), PJ_LOG_HAS_NEWLINE(128), PJ_LOG_HAS_CR(256),
    PJ_LOG_HAS_SPACE(512);

    private final int value;

    pj_log_decoration(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
