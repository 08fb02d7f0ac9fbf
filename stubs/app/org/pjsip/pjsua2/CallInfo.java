// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): a snapshot of a call.
package org.pjsip.pjsua2;

/**
 * Built only inside this package and read-only here, while pjsua2's CallInfo has a public
 * constructor and setters.
 */
public class CallInfo {
    private final int id;
    private final pjsip_role_e role;
    private final pjsip_inv_state state;
    private final String remoteUri;
    private final String lastReason;
    private final CallMediaInfoVector media;

    CallInfo(int id, pjsip_role_e role, pjsip_inv_state state, String remoteUri, String lastReason,
             CallMediaInfoVector media) {
        this.id = id;
        this.role = role;
        this.state = state;
        this.remoteUri = remoteUri;
        this.lastReason = lastReason;
        this.media = media;
    }

    public int getId() {
        return id;
    }

    public pjsip_role_e getRole() {
        return role;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getLastReason() {
        return lastReason;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
