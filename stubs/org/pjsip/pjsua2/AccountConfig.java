// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri = "";
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountMediaConfig mediaConfig = new AccountMediaConfig();
    private final AccountNatConfig natConfig = new AccountNatConfig();

    public String getIdUri() { return idUri; }
    public void setIdUri(String v) { idUri = v; }
    public AccountRegConfig getRegConfig() { return regConfig; }
    public AccountSipConfig getSipConfig() { return sipConfig; }
    public AccountMediaConfig getMediaConfig() { return mediaConfig; }
    public AccountNatConfig getNatConfig() { return natConfig; }

    public void readObject(ContainerNode node) throws Exception {
        ContainerNode acc = node.readContainer("AccountConfig");
        idUri = acc.readString("idUri");
        regConfig.setRegistrarUri(acc.readString("registrarUri"));
    }
}
