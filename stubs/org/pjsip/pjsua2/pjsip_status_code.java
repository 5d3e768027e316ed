// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_RINGING(180, "Ringing"), PJSIP_SC_OK(200, "OK"), PJSIP_SC_UNAUTHORIZED(401, "Unauthorized"),
    PJSIP_SC_PAYMENT_REQUIRED(402, "Payment Required"), PJSIP_SC_REQUEST_TIMEOUT(408, "Request Timeout"),
    PJSIP_SC_REQUEST_TERMINATED(487, "Request Terminated"), PJSIP_SC_SERVICE_UNAVAILABLE(503, "Service Unavailable"),
    PJSIP_SC_DECLINE(603, "Decline");

    private final int value;
    final String reason;

    pjsip_status_code(int value, String reason) { this.value = value; this.reason = reason; }

    public final int swigValue() { return value; }
}
