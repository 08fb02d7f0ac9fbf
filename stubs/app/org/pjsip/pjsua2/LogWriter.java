// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): the log writer the
// endpoint calls with each log entry.
package org.pjsip.pjsua2;

public class LogWriter {
    public void write(LogEntry entry) {
    }

    public void delete() {
    }
}
