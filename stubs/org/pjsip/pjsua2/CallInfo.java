// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

/** A call's state as it is when getInfo() is called. */
public class CallInfo {
    private final int id;
    private final pjsip_inv_state state;
    private final String remoteUri;
    private final pjsip_status_code lastStatusCode;
    private final CallMediaInfoVector media = new CallMediaInfoVector();

    CallInfo(SipServerStandIn.Leg leg) {
        id = leg.id;
        state = leg.state;
        remoteUri = leg.remoteUri;
        lastStatusCode = leg.lastCode;
        if (leg.hasMedia()) {
            media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, leg.held
                    ? pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD : pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
        }
    }

    public int getId() { return id; }

    public pjsip_inv_state getState() { return state; }

    /** pjsip's names: NULL, CALLING, INCOMING, EARLY, CONNECTING, CONFIRMED, DISCONNCTD. */
    public String getStateText() {
        return state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED ? "DISCONNCTD" : state.name().substring("PJSIP_INV_STATE_".length());
    }

    public String getRemoteUri() { return remoteUri; }

    public pjsip_status_code getLastStatusCode() { return lastStatusCode; }

    public CallMediaInfoVector getMedia() { return media; }
}
