// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

/** A call's state as it is when getInfo() is called. */
public class CallInfo {
    private final pjsip_inv_state state;
    private final String remoteUri;
    private final CallMediaInfoVector media = new CallMediaInfoVector();

    CallInfo(SipServerStandIn.Leg leg) {
        state = leg.state;
        remoteUri = leg.remoteUri;
        if (leg.hasMedia()) {
            media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
        }
    }

    public pjsip_inv_state getState() { return state; }

    /** pjsip's names: NULL, CALLING, INCOMING, EARLY, CONNECTING, CONFIRMED, DISCONNCTD. */
    public String getStateText() {
        return state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED ? "DISCONNCTD" : state.name().substring("PJSIP_INV_STATE_".length());
    }

    public String getRemoteUri() { return remoteUri; }

    public CallMediaInfoVector getMedia() { return media; }
}
