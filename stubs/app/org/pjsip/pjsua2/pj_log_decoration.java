// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): log line decoration flags.
package org.pjsip.pjsua2;

public enum pj_log_decoration {
    PJ_LOG_HAS_NEWLINE(64),
    PJ_LOG_HAS_CR(128);

    private final int value;

    pj_log_decoration(int value) {
        this.value = value;
    }

    public final int swigValue() {
        return value;
    }
}
