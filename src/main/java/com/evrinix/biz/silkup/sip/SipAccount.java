package com.evrinix.biz.silkup.sip;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * Account subclass that hands registration results and incoming calls to the SIP observer.
 */
public class SipAccount extends Account
{
    /**
     * The config takes effect through create(config), which SipManager calls next.
     */
    public SipAccount(AccountConfig config)
    {
        super();
    }

    @Override
    public void onRegState(OnRegStateParam prm)
    {
        CallManager.getInstance().getSipManager().getObserver()
                .notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm)
    {
        System.out.println("======== Incoming call ======== ");
        // The new call is bound to this account; the observer answers, rejects or drops it.
        SipCall call = new SipCall(this, prm.getCallId());
        CallManager.getInstance().getSipManager().getObserver().notifyIncomingCall(call);
    }
}
