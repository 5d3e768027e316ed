// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public class BuddyConfig {
    private String uri = "";
    private boolean subscribe;

    public String getUri() { return uri; }
    public boolean getSubscribe() { return subscribe; }

    public void readObject(ContainerNode node) throws Exception {
        ContainerNode buddy = node.readContainer("BuddyConfig");
        uri = buddy.readString("uri");
        subscribe = buddy.readBool("subscribe");
    }
}
