// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere: this class is the SIP server and the far side of every call behind the
// in-process stand-in of the pjsua2 classes, and the control surface that tests and the start
// command use (ring the app from a number, answer or end a call from the far side, read
// the DTMF digits a call received, and so on). It is not a pjsua2 class.
//
// Threading: as pjsua does, the stand-in calls the app's callbacks (Account.onRegState and
// onIncomingCall, Call.onCallState and onCallMediaState,
// Buddy.onBuddyState) on one worker thread of its own, "pjsua", in the order the events happen;
// the app's code takes that (its broadcasts go through LocalBroadcastManager, hang-up posts to the
// main looper). The app's own requests (answer, hang up) are checked at once and take effect in
// turn on that thread, so each callback sees the state it reports. A Robolectric test calls
// awaitIdle() and then idles the main looper.
//
// The server is at 127.0.0.1: a REGISTER or INVITE for any other host finds no server and ends as
// pjsip ends it then (408). It answers calls from the REST back end's state (RestBackEnd.running),
// as the real server does: a call to a number that is no activated user costs credit, and while
// the caller has none it is refused (402).
package org.pjsip.pjsua2;

import com.rallanix.nanu.stubs.RestBackEnd;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class SipServerStandIn {
    private SipServerStandIn() {
    }

    /** One call as the server sees it; the app's Call object for it is in call. */
    static final class Leg {
        final int id;
        final boolean incoming;
        final String remoteUri;
        final AudioMedia media = new AudioMedia();
        final StringBuilder dtmf = new StringBuilder();
        volatile pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
        volatile pjsip_status_code lastCode;
        volatile Call call;
        volatile long connectedAt, endedAt;

        Leg(int id, boolean incoming, String remoteUri) {
            this.id = id;
            this.incoming = incoming;
            this.remoteUri = remoteUri;
        }

        boolean live() {
            return state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        }

        boolean hasMedia() {
            return state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING || state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
        }

        long connectedSecs() {
            return connectedAt == 0 ? 0 : ((endedAt == 0 ? System.currentTimeMillis() : endedAt) - connectedAt) / 1000;
        }
    }

    static final List<Account> accounts = new CopyOnWriteArrayList<>();
    private static final Map<Integer, Leg> legs = new ConcurrentHashMap<>();
    private static final AtomicInteger nextCallId = new AtomicInteger();
    private static final AtomicInteger pending = new AtomicInteger();
    /** The host the server answers at. */
    private static final String HOST = "127.0.0.1";
    private static volatile boolean autoAnswer = true;
    private static volatile Thread workerThread;
    private static ScheduledExecutorService worker;

    // ---- the stack's thread ----

    static void post(final Runnable r, long delayMs) {
        pending.incrementAndGet();
        worker().schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    SipServerStandIn.run(r);
                } finally {
                    pending.decrementAndGet();
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private static void run(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static synchronized ScheduledExecutorService worker() {
        if (worker == null) {
            worker = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "pjsua");
                t.setDaemon(true);
                workerThread = t;
                return t;
            });
        }
        return worker;
    }

    static boolean isWorker(Thread t) {
        return t == workerThread;
    }

    // ---- calls, as the stack and the server move them on ----

    static Leg leg(int id) {
        return legs.get(id);
    }

    private static Leg newLeg(boolean incoming, String remoteUri) {
        Leg leg = new Leg(nextCallId.getAndIncrement(), incoming, remoteUri);
        legs.put(leg.id, leg);
        return leg;
    }

    /** Moves a call on to a later state; false if it is there or past it already. */
    private static boolean set(Leg leg, pjsip_inv_state to, pjsip_status_code code) {
        synchronized (leg) {
            if (to.ordinal() <= leg.state.ordinal()) return false;
            leg.state = to;
            leg.lastCode = code;
            if (to == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) leg.connectedAt = System.currentTimeMillis();
            if (to == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) leg.endedAt = System.currentTimeMillis();
        }
        Endpoint.log(4, "Call " + leg.id + " state changed to " + to + (code == null ? "" : " (" + code.swigValue() + ")"));
        return true;
    }

    private static void deliver(Leg leg, boolean media) {
        Call c = leg.call;
        if (c == null) return;
        c.onCallState(new OnCallStateParam());
        if (media && leg.live()) c.onCallMediaState(new OnCallMediaStateParam());
    }

    /** The call moves on after delayMs (at once for the app's own requests), then its callbacks hear of it. */
    private static void advance(final Leg leg, final pjsip_inv_state to, final pjsip_status_code code, long delayMs) {
        post(() -> {
            if (set(leg, to, code)) deliver(leg, to == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        }, delayMs);
    }

    private static void connect(Leg leg, long delayMs) {
        advance(leg, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_status_code.PJSIP_SC_OK, delayMs);
        advance(leg, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK, delayMs);
    }

    /** An INVITE from the app: CALLING, then the far side rings (EARLY) and, if it answers by itself, CONFIRMED. */
    static Leg invite(Call call, Account acc, String dstUri) {
        Leg leg = newLeg(false, "<" + dstUri + ">");
        leg.call = call;
        call.leg = leg;
        set(leg, pjsip_inv_state.PJSIP_INV_STATE_CALLING, null);
        post(() -> deliver(leg, false), 0);
        pjsip_status_code auth = registerAnswer(acc.config(), dstUri);
        if (auth != pjsip_status_code.PJSIP_SC_OK) {
            advance(leg, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, auth, 0);
        } else if (!mayCall(user(acc.config().getIdUri()), user(dstUri))) {
            advance(leg, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, pjsip_status_code.PJSIP_SC_PAYMENT_REQUIRED, 0);
        } else {
            advance(leg, pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_status_code.PJSIP_SC_RINGING, 0);
            if (autoAnswer) connect(leg, 0);
        }
        return leg;
    }

    static void answerIncoming(Leg leg, pjsip_status_code code) throws Exception {
        if (!leg.incoming || leg.hasMedia() || code == null) throw new Exception("Call " + leg.id + " cannot be answered with " + code);
        int sc = code.swigValue();
        if (sc < 200) {
            if (sc > 100) advance(leg, pjsip_inv_state.PJSIP_INV_STATE_EARLY, code, 0);
        } else if (sc < 300) {
            advance(leg, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, code, 0);
            advance(leg, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, code, 0);
        } else {
            advance(leg, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code, 0);
        }
    }

    /** The app ends a call: BYE once connected, a refusal (603 unless given) while ringing in, CANCEL while ringing out. */
    static void end(final Leg leg, final pjsip_status_code requested, final boolean tellApp) {
        Runnable bye = () -> {
            pjsip_status_code code;
            if (leg.hasMedia()) code = pjsip_status_code.PJSIP_SC_OK;
            else if (leg.incoming) code = requested != null && requested.swigValue() >= 300 ? requested : pjsip_status_code.PJSIP_SC_DECLINE;
            else code = pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED;
            if (set(leg, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code) && tellApp) deliver(leg, false);
        };
        if (tellApp) post(bye, 0);
        else bye.run();
    }

    static void hangupAll() {
        for (Leg leg : legs.values()) if (leg.live()) end(leg, null, true);
    }

    /** A re-INVITE or UPDATE: the media is negotiated again and reported to onCallMediaState. */
    static void renegotiate(final Leg leg) {
        post(() -> {
            Call c = leg.call;
            if (c != null && leg.live()) c.onCallMediaState(new OnCallMediaStateParam());
        }, 0);
    }

    /**
     * The server's answer to a REGISTER (and the challenge on an INVITE) for an account, sent to
     * requestUri: none from another host (the transaction times out, 408).
     */
    static pjsip_status_code registerAnswer(AccountConfig cfg, String requestUri) {
        if (!HOST.equals(requestUri.replaceFirst("^sip:([^@]*@)?", "").split("[:;>]")[0])) {
            return pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT;
        }
        for (AuthCredInfo cred : cfg.getSipConfig().getAuthCreds()) {
            if (!cred.getUsername().isEmpty() && !cred.getData().isEmpty()) return pjsip_status_code.PJSIP_SC_OK;
        }
        return pjsip_status_code.PJSIP_SC_UNAUTHORIZED;
    }

    /** The digits of a SIP URI's user part (sip:+6591234567@host: 6591234567). */
    private static String user(String uri) {
        return uri.replaceFirst("^sip:", "").split("@")[0].replaceAll("[^0-9]", "");
    }

    /** Whether the back end lets caller call callee: free to an activated user, else only with credit. */
    private static boolean mayCall(String caller, String callee) {
        RestBackEnd backEnd = RestBackEnd.running();
        if (backEnd == null) return true;
        RestBackEnd.User to = backEnd.user(callee), from = backEnd.user(caller);
        return to != null && to.activated || from != null && from.credits > 0;
    }

    /** Library shutdown: every call and account ends without callbacks. */
    static void shutdown() {
        for (Leg leg : legs.values()) if (leg.live()) end(leg, null, false);
        for (Account acc : accounts) acc.regActive = false;
        accounts.clear();
    }

    private static Account registeredAccount() {
        Account found = null;
        for (Account acc : accounts) if (acc.regActive) found = acc;
        return found;
    }

    // ---- control surface for tests and the start command ----

    /** Waits until no callback is waiting or running (delayed ones included); false on time-out. */
    public static boolean awaitIdle(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (pending.get() > 0) {
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Whether the far side answers an outgoing call by itself after the ring time (default true). */
    public static void setAutoAnswer(boolean value) {
        autoAnswer = value;
    }

    public static boolean isRegistered() {
        return registeredAccount() != null;
    }

    /**
     * A call from number to the registered account (remote URI "<sip:NUMBER@HOST>"), delivered to
     * its onIncomingCall. Returns the call id, or -1 if no account is registered.
     */
    public static int ring(String number) {
        final Account acc = registeredAccount();
        if (acc == null) return -1;
        String idUri = acc.config().getIdUri();
        final Leg leg = newLeg(true, "<sip:" + number + "@" + idUri.substring(idUri.indexOf('@') + 1) + ">");
        set(leg, pjsip_inv_state.PJSIP_INV_STATE_INCOMING, null);
        post(() -> acc.onIncomingCall(new OnIncomingCallParam(leg.id)), 0);
        return leg.id;
    }

    /** The far side answers an outgoing call that is still ringing. */
    public static boolean answer(int callId) {
        Leg leg = legs.get(callId);
        if (leg == null || leg.incoming || !leg.live() || leg.hasMedia()) return false;
        connect(leg, 0);
        return true;
    }

    /** The far side ends a call: BYE once connected; a caller who gives up ringing (487); 603 for a ringing outgoing call. */
    public static boolean hangup(int callId) {
        Leg leg = legs.get(callId);
        if (leg == null || !leg.live()) return false;
        pjsip_status_code code = leg.hasMedia() ? pjsip_status_code.PJSIP_SC_OK
                : leg.incoming ? pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED : pjsip_status_code.PJSIP_SC_DECLINE;
        advance(leg, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code, 0);
        return true;
    }

    /** The id of the newest call either way, or -1. */
    public static int lastCallId() {
        return nextCallId.get() - 1;
    }

    /** pjsip's state name of a call (CALLING, INCOMING, EARLY, CONNECTING, CONFIRMED, DISCONNCTD), or null. */
    public static String state(int callId) {
        Leg leg = legs.get(callId);
        return leg == null ? null : new CallInfo(leg).getStateText();
    }

    public static String remoteUri(int callId) {
        Leg leg = legs.get(callId);
        return leg == null ? null : leg.remoteUri;
    }

    /** The last SIP code of a call (e.g. 180, 200, 486, 487, 603), or 0. */
    public static int lastCode(int callId) {
        Leg leg = legs.get(callId);
        return leg == null || leg.lastCode == null ? 0 : leg.lastCode.swigValue();
    }

    /** The DTMF digits the app sent on a call, in order. */
    public static String dtmf(int callId) {
        Leg leg = legs.get(callId);
        if (leg == null) return "";
        synchronized (leg.dtmf) {
            return leg.dtmf.toString();
        }
    }

    /** The sound device's output route (e.g. PJMEDIA_AUD_DEV_ROUTE_LOUDSPEAKER), or null without an endpoint. */
    public static String outputRoute() {
        Endpoint ep = Endpoint.instance;
        return ep == null ? null : ep.audDevManager().outputRouteName();
    }

    /** Back to the start: waits for pending callbacks, forgets calls and accounts, default settings. */
    public static void reset() {
        awaitIdle(5000);
        shutdown();
        legs.clear();
        autoAnswer = true;
    }
}
