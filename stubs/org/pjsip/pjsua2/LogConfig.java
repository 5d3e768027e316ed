// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

public class LogConfig {
    private long level = 5, consoleLevel = 4;
    private LogWriter writer;
    private long decor = pj_log_decoration.PJ_LOG_HAS_SENDER.swigValue() | pj_log_decoration.PJ_LOG_HAS_TIME.swigValue()
            | pj_log_decoration.PJ_LOG_HAS_MICRO_SEC.swigValue() | pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()
            | pj_log_decoration.PJ_LOG_HAS_SPACE.swigValue();

    public long getLevel() { return level; }
    public void setLevel(long v) { level = v; }
    public void setConsoleLevel(long v) { consoleLevel = v; }
    public LogWriter getWriter() { return writer; }
    public void setWriter(LogWriter v) { writer = v; }
    public long getDecor() { return decor; }
    public void setDecor(long v) { decor = v; }
}
