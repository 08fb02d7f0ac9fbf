/*
 * Drives CallManager against the SIP server held by Host. A second line is allowed only while the
 * first call is answered, and any call beyond two lines is refused in both directions. The second
 * call moves up when the first ends. An incoming call whose info cannot be read is dropped, and
 * dialling is refused once registration has failed. Refusals show up as a toast on the app's side
 * and, for calls from the far end, as a 486 reply.
 */
package com.evrinix.biz.silkup.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrinix.biz.silkup.Phone;
import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.activities.ActiveCallActivity;
import com.evrinix.biz.silkup.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import host.HostRunner;
import host.SipServer.FarCall;
import host.SipServer.State;

@RunWith(HostRunner.class)
public class CallManagerTest {

    @After
    public void grantWhatTheAppAsks() {
        // Restores the SIP server's registration expiry after each test, undoing the 2 set in the
        // registration-failure test.
        Host.sip.setExpires(0);
    }

    @Test
    public void secondLineOnlyBesideAnAnsweredCallAndTheSecondMovesUpWhenTheFirstEnds() throws Exception {
        Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        CallManager calls = CallManager.getInstance();
        calls.makeCall("555501");
        FarCall first = Host.sip.waitForCall("555501", 5000);
        // Not answered yet: no second call either way.
        FarCall early = Host.sip.call("555502", "8100102");
        assertTrue(early.waitForState(State.ENDED, 5000));
        // 486 is SIP's Busy Here, sent because the first call is not answered yet.
        assertEquals(486, early.getEndCode());
        calls.makeCall("555503");
        assertEquals("Can not call", ShadowToast.getTextOfLatestToast());
        // The dial never reaches the server; 300 ms is how long the test looks for it.
        assertNull(Host.sip.waitForCall("555503", 300));

        first.answer();
        // The test waits until pjsua2 reports the first call confirmed, that is answered, before
        // dialling again.
        Phone.until(() -> calls.getFirstCalls().get(0).getCurrentCall().getInfo().getState()
                == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        calls.makeCall("555504");
        FarCall second = Host.sip.waitForCall("555504", 5000);
        // Placing the second call puts the answered first call on hold.
        assertTrue(first.waitForState(State.HELD, 5000));
        second.answer();
        // A start timestamp above zero marks the second call as answered.
        Phone.until(() -> calls.getSecondCall().getStartCallingTimestamp() > 0);

        // Two lines up: a third call is refused both ways.
        ShadowToast.reset();
        calls.makeCall("555505");
        assertEquals("Can not call", ShadowToast.getTextOfLatestToast());
        assertNull(Host.sip.waitForCall("555505", 300));
        FarCall third = Host.sip.call("555506", "8100102");
        assertTrue(third.waitForState(State.ENDED, 5000));
        assertEquals(486, third.getEndCode());

        first.hangup();
        // When the first call hangs up, the second leaves its slot and becomes the only first
        // call, and the call screen switches to its number.
        Phone.until(() -> calls.getSecondCall() == null);
        assertEquals(1, calls.getFirstCalls().size());
        assertEquals("555504", calls.getFirstCalls().get(0).getNumber());
        ActiveCallActivity screen = Phone.until(ActiveCallActivity.class);
        Phone.until(() -> "555504".equals(Phone.text(screen, R.id.active_call_single_display_name)));
    }

    @Test
    public void anIncomingCallWhoseInfoCantBeReadIsNotListed() throws Exception {
        Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        CallManager calls = CallManager.getInstance();
        // A SipCall made directly for id 999 on the first account, not from an invite the server
        // sent.
        calls.notifyIncomingCall(new SipCall(calls.getSipManager().getAccount(0), 999));
        Host.run(500);
        assertTrue(calls.getFirstCalls().isEmpty());
        // No call screen opens; Main stays on top.
        assertTrue(Host.top() instanceof MainActivity);
    }

    @Test
    public void failedRegistrationWithCurrentParametersLeavesNoCalling() throws Exception {
        // Short registrations make the refused refresh come soon after sign-in, while the token
        // and SIP parameters stay current.
        Host.sip.setExpires(2);
        Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        Host.sip.addAccount("8100102", "renewed");
        Phone.until(() -> MyApplication.getInstance().getSipConnectedStatus() == 2);
        // Status 2 is still 2 after a further 1.5 s, so nothing brings the registration back on
        // its own.
        Host.run(1500);
        assertEquals(2, MyApplication.getInstance().getSipConnectedStatus());
        CallManager.getInstance().makeCall("555510");
        // Dialling now shows the network error toast instead of placing the call.
        assertEquals(Host.app().getString(R.string.network_error_text), ShadowToast.getTextOfLatestToast());
        assertNull(Host.sip.waitForCall("555510", 300));
        assertTrue(CallManager.getInstance().getFirstCalls().isEmpty());
    }
}
