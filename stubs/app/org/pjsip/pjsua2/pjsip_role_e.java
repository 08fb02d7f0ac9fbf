// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): the call's role, caller (UAC) or callee (UAS).
package org.pjsip.pjsua2;

public enum pjsip_role_e {
    PJSIP_ROLE_UAC(0),
    PJSIP_ROLE_UAS(1);

    private final int value;

    pjsip_role_e(int value) {
        this.value = value;
    }

    public final int swigValue() {
        return value;
    }
}
