// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public class EpConfig {
    private final LogConfig logConfig = new LogConfig();
    private final MediaConfig medConfig = new MediaConfig();
    private final UaConfig uaConfig = new UaConfig();

    public LogConfig getLogConfig() { return logConfig; }
    public MediaConfig getMedConfig() { return medConfig; }
    public UaConfig getUaConfig() { return uaConfig; }

    public void readObject(ContainerNode node) throws Exception {
        ContainerNode log = node.readContainer("EpConfig").readContainer("LogConfig");
        logConfig.setLevel(log.readInt("level"));
        logConfig.setConsoleLevel(log.readInt("consoleLevel"));
    }
}
