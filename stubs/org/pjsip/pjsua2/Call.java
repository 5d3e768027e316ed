// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

/**
 * A call. new Call(acc, -1) is a new outgoing call that makeCall sends; new Call(acc, id) takes
 * the incoming call with that id (the one handed to Account.onIncomingCall). State changes come
 * to onCallState, and once connected the call's one audio stream to onCallMediaState.
 */
public class Call {
    private final Account account;
    volatile SipServerStandIn.Leg leg;

    public Call(Account acc, int callId) {
        account = acc;
        if (callId >= 0) {
            leg = SipServerStandIn.leg(callId);
            if (leg != null) leg.call = this;
        }
    }

    private SipServerStandIn.Leg live() throws Exception {
        SipServerStandIn.Leg l = leg;
        if (l == null || !l.live()) throw new Exception("Invalid call or call already disconnected");
        return l;
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        if (leg != null) throw new Exception("Call already made");
        if (account == null || !SipServerStandIn.accounts.contains(account)) throw new Exception("Invalid account");
        if (dstUri == null || !dstUri.startsWith("sip:") || !dstUri.contains("@")) throw new Exception("Invalid URI " + dstUri);
        leg = SipServerStandIn.invite(this, account, dstUri);
    }

    /** Answers an incoming call: 180/183 ring, 200 connects, 300 and above refuse it. */
    public void answer(CallOpParam prm) throws Exception {
        SipServerStandIn.answerIncoming(live(), prm.getStatusCode());
    }

    public void hangup(CallOpParam prm) throws Exception {
        SipServerStandIn.end(live(), prm.getStatusCode(), true);
    }

    /** Sends a re-INVITE. */
    public void reinvite(CallOpParam prm) throws Exception {
        SipServerStandIn.renegotiate(connected());
    }

    public void dialDtmf(String digits) throws Exception {
        SipServerStandIn.Leg l = connected();
        if (digits == null || !digits.matches("[0-9*#A-Da-d]+")) throw new Exception("Invalid DTMF digits: " + digits);
        synchronized (l.dtmf) { l.dtmf.append(digits.toUpperCase()); }
        Endpoint.log(4, "Call " + l.id + ": sending DTMF " + digits);
    }

    private SipServerStandIn.Leg connected() throws Exception {
        SipServerStandIn.Leg l = live();
        if (l.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) throw new Exception("Call " + l.id + " has no active media");
        return l;
    }

    public CallInfo getInfo() throws Exception {
        SipServerStandIn.Leg l = leg;
        if (l == null) throw new Exception("Invalid call");
        return new CallInfo(l);
    }

    public Media getMedia(int medIdx) {
        SipServerStandIn.Leg l = leg;
        return l != null && medIdx == 0 && l.hasMedia() ? l.media : null;
    }

    public int getId() {
        SipServerStandIn.Leg l = leg;
        return l == null ? -1 : l.id;
    }

    public boolean isActive() {
        SipServerStandIn.Leg l = leg;
        return l != null && l.live();
    }

    /** A short text report of the call, each line starting with indent. */
    public String dump(boolean withMedia, String indent) throws Exception {
        SipServerStandIn.Leg l = leg;
        if (l == null) throw new Exception("Invalid call");
        CallInfo ci = new CallInfo(l);
        StringBuilder sb = new StringBuilder();
        sb.append(indent).append("Call ").append(l.id).append(l.incoming ? " from " : " to ").append(l.remoteUri)
                .append(": ").append(ci.getStateText()).append(", connected ").append(l.connectedSecs()).append(" s");
        if (l.lastCode != null) sb.append(", last status ").append(l.lastCode.swigValue());
        if (withMedia) {
            Endpoint ep = Endpoint.instance;
            String codec = ep == null ? "" : ep.activeCodec();
            sb.append("\n").append(indent).append("  audio ").append(codec).append(" quality ")
                    .append(ep == null ? "default" : ep.codecQuality(codec))
                    .append(", rx level ").append(l.media.rxLevel).append(", tx level ").append(l.media.txLevel);
            synchronized (l.dtmf) { if (l.dtmf.length() > 0) sb.append(", DTMF sent ").append(l.dtmf); }
        }
        return sb.toString();
    }

    /** Lets the call go; a call still up is ended without further callbacks. */
    public synchronized void delete() {
        SipServerStandIn.Leg l = leg;
        if (l == null) return;
        if (l.call == this) l.call = null;
        if (l.live()) SipServerStandIn.end(l, null, false);
    }

    public void deleteOwnCall() {
        delete();
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public void onStreamCreated(OnStreamCreatedParam prm) {
    }

    public void onStreamDestroyed(OnStreamDestroyedParam prm) {
    }
}
