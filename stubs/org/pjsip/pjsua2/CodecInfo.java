// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public class CodecInfo {
    private final String codecId;
    private final short priority;

    CodecInfo(String codecId, short priority) { this.codecId = codecId; this.priority = priority; }

    public String getCodecId() { return codecId; }
    public short getPriority() { return priority; }
}
