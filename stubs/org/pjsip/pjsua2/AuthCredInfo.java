// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public class AuthCredInfo {
    private String scheme = "", realm = "", username = "", data = "";
    private int dataType;

    public AuthCredInfo() {
    }

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.scheme = scheme; this.realm = realm; this.username = username; this.dataType = dataType; this.data = data;
    }

    public String getUsername() { return username; }

    public String getData() { return data; }
}
