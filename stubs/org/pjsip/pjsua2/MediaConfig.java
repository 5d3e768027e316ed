// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

/** Media settings; the stand-in keeps them. */
public class MediaConfig {
    private long quality = 8, threadCnt = 1, ptime, ecOptions, ecTailLen = 200, sndPlayLatency, sndRecLatency, clockRate = 16000;
    private boolean noVad, hasIoqueue = true;
    private int jbInit = -1, jbMinPre = -1, jbMaxPre = -1, jbMax = -1;

    public void setQuality(long v) { quality = v; }
    public void setThreadCnt(long v) { threadCnt = v; }
    public void setPtime(long v) { ptime = v; }
    public void setEcOptions(long v) { ecOptions = v; }
    public void setEcTailLen(long v) { ecTailLen = v; }
    public void setSndPlayLatency(long v) { sndPlayLatency = v; }
    public void setSndRecLatency(long v) { sndRecLatency = v; }
    public void setClockRate(long v) { clockRate = v; }
    public void setNoVad(boolean v) { noVad = v; }
    public void setHasIoqueue(boolean v) { hasIoqueue = v; }
    public void setJbInit(int v) { jbInit = v; }
    public void setJbMinPre(int v) { jbMinPre = v; }
    public void setJbMaxPre(int v) { jbMaxPre = v; }
    public void setJbMax(int v) { jbMax = v; }
}
