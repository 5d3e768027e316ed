// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

/** An audio port of the conference bridge: keeps its levels. */
public class AudioMedia extends Media {
    volatile float rxLevel = 1.0f, txLevel = 1.0f;

    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : null;
    }

    public void startTransmit(AudioMedia sink) throws Exception {
        if (sink == null) throw new Exception("No sink");
    }

    public void adjustRxLevel(float level) throws Exception { rxLevel = level; }

    public void adjustTxLevel(float level) throws Exception { txLevel = level; }
}
