/*
 * Checks the screen shown for a second incoming call while one call is already answered.
 * `firstCall` sets up that answered outgoing call. The server then rings the app again, and each
 * choice on the second-call screen is checked at the server, in `CallManager` and on the call
 * screen that follows: back rejects, hold-and-accept holds the first, end-and-accept ends it. The
 * button helper matches views by their visible text.
 */
package com.evrinix.biz.silkup.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.evrinix.biz.silkup.Phone;
import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.sip.CallManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.Host;
import host.HostRunner;
import host.SipServer.FarCall;
import host.SipServer.State;

@RunWith(HostRunner.class)
public class SecondCallActivityTest {

    @Test
    public void backRejectsThenHoldAndAccept() throws Exception {
        FarCall first = firstCall("555401");
        // A second incoming call while one is answered brings up `SecondCallActivity` instead of
        // the call screen.
        FarCall second = Host.sip.call("555402", "8100102");
        SecondCallActivity screen = Phone.until(SecondCallActivity.class);
        assertEquals("555402", Phone.text(screen, R.id.second_call_display_name));
        // Back rejects the waiting call with 603, clears `CallManager`'s second call and closes
        // the screen, leaving the first call answered.
        screen.onBackPressed();
        assertTrue(second.waitForState(State.ENDED, 5000));
        assertEquals(603, second.getEndCode());
        Phone.until(() -> CallManager.getInstance().getSecondCall() == null);
        assertTrue(screen.isFinishing());
        assertEquals(State.ANSWERED, first.getState());

        FarCall third = Host.sip.call("555403", "8100102");
        screen = Phone.until(SecondCallActivity.class);
        // Hold and accept puts the first call on hold at the server, answers the new one and
        // switches the call screen to its two-call layout.
        Phone.tap(button(screen, R.string.hold_and_accept));
        assertTrue(first.waitForState(State.HELD, 5000));
        assertTrue(third.waitForState(State.ANSWERED, 5000));
        ActiveCallActivity calls = Phone.until(ActiveCallActivity.class);
        Phone.until(() -> calls.findViewById(R.id.active_call_two_call_layout).getVisibility() == View.VISIBLE);
        assertEquals("555403", Phone.text(calls, R.id.active_call_two_call_second_display_name));
        Phone.until(() -> CallManager.getInstance().isHold(true));
        // The held call stays as the first entry in `CallManager`'s first-call list.
        assertEquals("555401", CallManager.getInstance().getFirstCalls().get(0).getNumber());
        ActiveCallActivityTest.assertTicking(calls, R.id.active_call_two_call_second_timer);
        assertEquals(calls.getString(R.string.hold), Phone.text(calls, R.id.active_call_two_call_first_timer));

        // the active call ends: the held one is taken back and its time runs on
        Phone.tap(calls, R.id.active_call_end_call);
        assertTrue(third.waitForState(State.ENDED, 5000));
        assertTrue(first.waitForState(State.ANSWERED, 5000));
        Phone.until(() -> calls.findViewById(R.id.active_call_single_call_layout).getVisibility() == View.VISIBLE);
        ActiveCallActivityTest.assertTicking(calls, R.id.active_call_single_timer);
    }

    @Test
    public void endAndAccept() throws Exception {
        FarCall first = firstCall("555411");
        FarCall second = Host.sip.call("555412", "8100102");
        SecondCallActivity screen = Phone.until(SecondCallActivity.class);
        // End and accept hangs up the first call with app-bye and answers the waiting one.
        Phone.tap(button(screen, R.string.end_and_accept));
        assertTrue(first.waitForState(State.ENDED, 5000));
        assertEquals("app-bye", first.getEndReason());
        assertTrue(second.waitForState(State.ANSWERED, 5000));
        // The accepted call becomes the only first call, and the second-call slot is emptied.
        Phone.until(() -> CallManager.getInstance().getFirstCalls().size() == 1
                && "555412".equals(CallManager.getInstance().getFirstCalls().get(0).getNumber()));
        assertNull(CallManager.getInstance().getSecondCall());
        ActiveCallActivity calls = Phone.until(ActiveCallActivity.class);
        Phone.until(() -> Phone.text(calls, R.id.active_call_single_timer).matches("\\d\\d:\\d\\d"));
        assertEquals("555412", Phone.text(calls, R.id.active_call_single_display_name));
    }

    /**
     * Signs in, dials the number, has the far end answer and waits until the call screen's timer
     * is running, so each test starts with one answered call.
     */
    private static FarCall firstCall(String number) throws Exception {
        MainActivity main = Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        Phone.type(main, R.id.call_tab_number_text_view, number);
        Phone.tap(main, R.id.call_tab_call_text_view);
        FarCall far = Host.sip.waitForCall(number, 5000);
        far.answer();
        ActiveCallActivity screen = Phone.until(ActiveCallActivity.class);
        Phone.until(() -> Phone.text(screen, R.id.active_call_single_timer).matches("\\d\\d:\\d\\d"));
        return far;
    }

    private static View button(Activity a, int text) {
        // Returns the first view whose text contains the string, ignoring case; no match throws.
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
