// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public class CallOpParam {
    private pjsip_status_code statusCode;
    private CallSetting opt = new CallSetting();
    private long options;
    private String reason = "";
    private SipTxOption txOption = new SipTxOption();

    public CallOpParam() {
    }

    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public pjsip_status_code getStatusCode() { return statusCode; }
    public void setStatusCode(pjsip_status_code v) { statusCode = v; }
    public CallSetting getOpt() { return opt; }
    public void setOpt(CallSetting v) { opt = v; }
    public long getOptions() { return options; }
    public void setOptions(long v) { options = v; }
    public String getReason() { return reason; }
    public void setReason(String v) { reason = v; }
    public SipTxOption getTxOption() { return txOption; }
    public void setTxOption(SipTxOption v) { txOption = v; }
}
