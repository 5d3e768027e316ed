// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

/** The sound device: its output route, latencies, and the playback and capture ports. */
public class AudDevManager {
    private volatile pjmedia_aud_dev_route outputRoute = pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_DEFAULT;
    private long inputLatency, outputLatency;
    final AudioMedia playback = new AudioMedia(), capture = new AudioMedia();

    public void setInputLatency(long latencyMsec, boolean keep) throws Exception { inputLatency = latencyMsec; }

    public void setOutputLatency(long latencyMsec, boolean keep) throws Exception { outputLatency = latencyMsec; }

    public void setOutputRoute(pjmedia_aud_dev_route route) throws Exception { setOutputRoute(route, false); }

    public void setOutputRoute(pjmedia_aud_dev_route route, boolean keep) throws Exception {
        if (route == null) throw new Exception("No route");
        outputRoute = route;
        Endpoint.log(4, "Audio output route set to " + route);
    }

    String outputRouteName() { return outputRoute.name(); }

    public AudioMedia getPlaybackDevMedia() throws Exception { return playback; }

    public AudioMedia getCaptureDevMedia() throws Exception { return capture; }
}
