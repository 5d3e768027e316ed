// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public class CallSetting {
    private long audioCount = 1, videoCount, flag;

    public void setAudioCount(long v) { audioCount = v; }
    public void setVideoCount(long v) { videoCount = v; }
    /** Bits of pjsua_call_flag. */
    public void setFlag(long v) { flag = v; }
}
