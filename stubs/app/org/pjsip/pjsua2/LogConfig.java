// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): logging settings;
// the endpoint hands its log lines of level up to getLevel() to the writer.
package org.pjsip.pjsua2;

public class LogConfig {
    private long level = 5;
    private long consoleLevel = 4;
    private long decor = pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue();
    private LogWriter writer;

    public void setLevel(long level) {
        this.level = level;
    }

    long getLevel() {
        return level;
    }

    public void setConsoleLevel(long consoleLevel) {
        this.consoleLevel = consoleLevel;
    }

    public void setWriter(LogWriter writer) {
        this.writer = writer;
    }

    LogWriter getWriter() {
        return writer;
    }

    public long getDecor() {
        return decor;
    }

    public void setDecor(long decor) {
        this.decor = decor;
    }
}
