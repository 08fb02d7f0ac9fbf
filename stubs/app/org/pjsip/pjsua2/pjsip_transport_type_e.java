// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): SIP transport types.
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
    PJSIP_TRANSPORT_UDP(1);

    private final int value;

    pjsip_transport_type_e(int value) {
        this.value = value;
    }

    public final int swigValue() {
        return value;
    }
}
