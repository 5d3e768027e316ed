// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The library: start and stop, transports (ids count up from 0 for each endpoint), thread
 * registration, codec priorities, the sound device and hang-up of every call. A new Endpoint
 * may be made once the previous one is destroyed.
 */
public class Endpoint {
    static volatile Endpoint instance;
    private static final String[] CODECS = {"opus/16000/1", "opus2g/8000/1", "opus3g/16000/1", "opus4g/24000/1", "PCMU/8000/1", "PCMA/8000/1"};

    private final AudDevManager audDevManager = new AudDevManager();
    private final Set<Integer> transports = ConcurrentHashMap.newKeySet();
    private final Set<Thread> threads = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Thread, Boolean>()));
    private final Map<String, Short> priorities = Collections.synchronizedMap(new LinkedHashMap<String, Short>());
    private final Map<String, String> quality = new ConcurrentHashMap<>();
    private volatile boolean created;
    private volatile EpConfig config;
    private int nextTransportId;

    public Endpoint() {
        instance = this;
        for (String codec : CODECS) priorities.put(codec, (short) 128);
    }

    private void check() throws Exception {
        if (!created) throw new Exception("pjsua not created (libCreate)");
    }

    public void libCreate() throws Exception {
        created = true;
        threads.add(Thread.currentThread());
    }

    public void libInit(EpConfig cfg) throws Exception {
        check();
        config = cfg;
        log(4, "pjsua initialized, user agent " + cfg.getUaConfig().getUserAgent());
    }

    public void libStart() throws Exception {
        check();
        log(4, "pjsua started");
    }

    /** Ends every call and account without callbacks, as the library's shutdown does. */
    public void libDestroy() throws Exception {
        if (!created) return;
        created = false;
        SipServerStandIn.shutdown();
        transports.clear();
        log(4, "pjsua destroyed");
    }

    public void libRegisterThread(String name) throws Exception {
        check();
        threads.add(Thread.currentThread());
    }

    public boolean libIsThreadRegistered() {
        return threads.contains(Thread.currentThread()) || SipServerStandIn.isWorker(Thread.currentThread());
    }

    public synchronized int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        check();
        int id = nextTransportId++;
        transports.add(id);
        log(4, "SIP " + type + " transport " + id + " started on port " + cfg.getPort());
        return id;
    }

    public void transportClose(int transportId) throws Exception {
        if (!transports.remove(transportId)) throw new Exception("Invalid transport id " + transportId);
        log(4, "SIP transport " + transportId + " closed");
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    public CodecInfoVector codecEnum() throws Exception {
        CodecInfoVector codecs = new CodecInfoVector();
        synchronized (priorities) {
            for (int i = 0; i < priorities.size(); i++) codecs.add(new CodecInfo());
        }
        return codecs;
    }

    public CodecParam codecGetParam(String codecId) throws Exception {
        if (!priorities.containsKey(codecId)) throw new Exception("Codec not found: " + codecId);
        return new CodecParam();
    }

    public void codecSetPriority(String codecId, short priority) throws Exception {
        if (!priorities.containsKey(codecId)) throw new Exception("Codec not found: " + codecId);
        priorities.put(codecId, priority);
    }

    // This app's own build of the library adds these three: they set a codec's quality step
    // (an empty id means the codec in use); the parameter is unused by the callers.
    public void codecModifyHigh(String codecId, CodecParam param) throws Exception { modify(codecId, "high"); }

    public void codecModifyMed(String codecId, CodecParam param) throws Exception { modify(codecId, "medium"); }

    public void codecModifyLow(String codecId, CodecParam param) throws Exception { modify(codecId, "low"); }

    private void modify(String codecId, String step) throws Exception {
        String codec = codecId.isEmpty() ? activeCodec() : codecId;
        if (!priorities.containsKey(codec)) throw new Exception("Codec not found: " + codecId);
        quality.put(codec, step);
    }

    /** The codec a call would use: the one with the highest priority above 0. */
    String activeCodec() {
        String best = "";
        short top = 0;
        synchronized (priorities) {
            for (Map.Entry<String, Short> e : priorities.entrySet()) if (e.getValue() > top) { top = e.getValue(); best = e.getKey(); }
        }
        return best;
    }

    String codecQuality(String codec) {
        String step = quality.get(codec);
        return step == null ? "default" : step;
    }

    public void hangupAllCalls() {
        SipServerStandIn.hangupAll();
    }

    public void onTransportState(OnTransportStateParam prm) {
    }

    public void delete() {
        if (instance == this) instance = null;
    }

    public void deleteOwnEndpoint() {
        delete();
    }

    /** Hands a log line to the configured LogWriter if its level is within the configured level. */
    static void log(int level, String msg) {
        Endpoint ep = instance;
        EpConfig cfg = ep == null ? null : ep.config;
        if (cfg == null || cfg.getLogConfig().getWriter() == null || level > cfg.getLogConfig().getLevel()) return;
        long decor = cfg.getLogConfig().getDecor();
        String end = ((decor & pj_log_decoration.PJ_LOG_HAS_CR.swigValue()) != 0 ? "\r" : "")
                + ((decor & pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()) != 0 ? "\n" : "");
        cfg.getLogConfig().getWriter().write(new LogEntry(msg + end));
    }
}
