package com.evrinix.biz.silkup.ui.listener;

import com.evrinix.biz.silkup.sip.SipBuddy;
import com.evrinix.biz.silkup.sip.SipCall;

import org.pjsip.pjsua2.pjsip_status_code;

/**
 * An interface to communicate to the Activity or Service entity.
 */
public interface SipObserver {
    /**
     * code is a pjsua2 SIP status code; reason carries its accompanying text.
     */
    void notifyRegState(pjsip_status_code code, String reason, int expiration);
    void notifyIncomingCall(SipCall call);
    void notifyCallState(SipCall call);
    void notifyBuddyState(SipBuddy buddy);
}
