// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public class OnInstantMessageParam {
    private String msgBody, fromUri, toUri, contentType, contactUri;

    public String getMsgBody() { return msgBody; }
    public void setMsgBody(String v) { msgBody = v; }
    public String getFromUri() { return fromUri; }
    public void setFromUri(String v) { fromUri = v; }
    public String getToUri() { return toUri; }
    public void setToUri(String v) { toUri = v; }
    public String getContentType() { return contentType; }
    public void setContentType(String v) { contentType = v; }
    public String getContactUri() { return contactUri; }
    public void setContactUri(String v) { contactUri = v; }
}
