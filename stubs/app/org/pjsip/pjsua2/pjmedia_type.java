// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): the media type of a call's stream.
package org.pjsip.pjsua2;

public enum pjmedia_type {
    PJMEDIA_TYPE_AUDIO(1);

    private final int value;

    pjmedia_type(int value) {
        this.value = value;
    }

    public final int swigValue() {
        return value;
    }
}
