// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public class TransportConfig {
    private long port;

    public long getPort() { return port; }
    public void setPort(long v) { port = v; }

    public void readObject(ContainerNode node) throws Exception {
        port = node.readContainer("TransportConfig").readInt("port");
    }
}
