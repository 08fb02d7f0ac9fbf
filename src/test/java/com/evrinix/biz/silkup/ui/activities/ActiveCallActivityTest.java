/*
 * Drives the call screens end to end: each test signs in, then places or receives calls through
 * the simulated SIP server in `Host.sip`, whose `FarCall` objects stand for the remote end and can
 * be answered, hung up or waited on for a state. Assertions cover the screen's text and layouts,
 * the call notification, `AudioManager` mute and speaker state, and the row written to the
 * recent-calls provider. The private helpers are shared across tests. `dial` types a number and
 * taps call. `lastCall` waits until `CallManager` holds no calls before reading the newest saved
 * call. `ringing` reads the ringtone through reflection. `tagged` and `button` find views by tag
 * or by visible text.
 */
package com.evrinix.biz.silkup.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.evrinix.biz.silkup.Phone;
import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.RecentCall;
import com.evrinix.biz.silkup.sip.CallManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.Host;
import host.HostRunner;
import host.SipServer.FarCall;
import host.SipServer.State;

@RunWith(HostRunner.class)
public class ActiveCallActivityTest {

    @Test
    public void outgoingCallShowsOutgoingThenTimerAndIsSavedWhenEnded() throws Exception {
        // The scenario runs with the default zone swapped for one offset by five and a half hours,
        // a fractional offset that would show up in the 00-minute timer check. The finally block
        // puts the old default back even when an assertion fails, so later tests see the original
        // zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            outgoingCall();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static void outgoingCall() throws Exception {
        MainActivity main = Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        ActiveCallActivity screen = dial(main, "0790123456");
        assertEquals("David Smith", Phone.text(screen, R.id.active_call_single_display_name));
        // Before the far end answers, the timer slot shows the outgoing-call string instead of a
        // time.
        assertEquals(screen.getString(R.string.outgoing_call), Phone.text(screen, R.id.active_call_single_timer));
        // Blocks for up to 5000 ms until the server sees a call to this number; the call must
        // still be ringing when it is found.
        FarCall far = Host.sip.waitForCall("0790123456", 5000);
        assertEquals(State.RINGING, far.getState());
        far.answer();
        // The timer must first read 00:ss; the sleep of just over a second then guarantees the
        // saved duration is at least 1.
        Phone.until(() -> Phone.text(screen, R.id.active_call_single_timer).matches("00:\\d\\d"));
        Thread.sleep(1100);
        Phone.tap(screen, R.id.active_call_end_call);
        assertTrue(far.waitForState(State.ENDED, 5000));
        // When the end-call button hangs up, the server records the end reason as app-bye.
        assertEquals("app-bye", far.getEndReason());
        Phone.until(MainActivity.class);
        RecentCall saved = lastCall();
        assertEquals("0790123456", saved.getNumber());
        // The outgoing call is stored with type 1, the answered incoming one below with 0, and the
        // rejected and cancelled ones with 3.
        assertEquals(1, saved.getCallType());
        assertTrue(saved.getDuration() >= 1);
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The call notification's tap intent must open its screen with NEW_TASK and CLEAR_TASK
        // set.
        Notification running = shadowOf(nm).getNotification(CallManager.FIRST_CALL_NOTIFICATION_ID);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                shadowOf(running.contentIntent).getSavedIntent().getFlags());
    }

    @Test
    public void incomingCallRingsAndIsAccepted() throws Exception {
        Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        // The server rings the app from 555123 to 8100102, which should bring up the call screen
        // by itself.
        FarCall far = Host.sip.call("555123", "8100102");
        ActiveCallActivity screen = Phone.until(ActiveCallActivity.class);
        // Waits for both ends: the far call in RINGING and the app's ringtone playing; the 300 ms
        // run then lets the layout settle before its views are read.
        Phone.until(() -> far.getState() == State.RINGING && ringing());
        Host.run(300);
        assertEquals("555123", Phone.text(screen, R.id.active_call_display_name));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.active_call_incoming_layout).getVisibility());
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(CallManager.FIRST_CALL_NOTIFICATION_ID);
        // While ringing, the notification's text is the incoming-call string.
        assertEquals(screen.getString(R.string.incoming_call), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Phone.tap(button(screen, R.string.accept));
        assertTrue(far.waitForState(State.ANSWERED, 5000));
        // Accepting must stop the ringtone as well as answer the call at the server.
        assertFalse(ringing());
        Phone.until(() -> Phone.text(screen, R.id.active_call_single_timer).matches("\\d\\d:\\d\\d"));
        assertEquals(View.GONE, screen.findViewById(R.id.active_call_incoming_layout).getVisibility());
        far.hangup();
        // The far side hangs up; `lastCall` waits for the app to drop the call before reading what
        // it saved.
        assertEquals(0, lastCall().getCallType());
    }

    @Test
    public void rejectedAndCancelledIncomingCallsAreMissed() throws Exception {
        Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        FarCall far = Host.sip.call("555123", "8100102");
        ActiveCallActivity screen = Phone.until(ActiveCallActivity.class);
        Phone.until(() -> ringing());
        Phone.tap(button(screen, R.string.reject));
        assertTrue(far.waitForState(State.ENDED, 5000));
        // Rejecting ends the call with the SIP decline code 603.
        assertEquals(603, far.getEndCode());
        assertEquals(3, lastCall().getCallType());
        assertFalse(ringing());

        FarCall cancelled = Host.sip.call("555777", "8100102");
        // The hangup waits until `CallManager` has registered the second incoming call, so the
        // server's cancel reaches a call the app knows about and is saved as missed.
        Phone.until(() -> ringing() && !CallManager.getInstance().getFirstCalls().isEmpty());
        cancelled.hangup();
        assertTrue(cancelled.waitForState(State.ENDED, 5000));
        assertEquals("server-cancel", cancelled.getEndReason());
        RecentCall missed = lastCall();
        assertFalse(ringing());
        assertEquals("555777", missed.getNumber());
        assertEquals(3, missed.getCallType());
    }

    @Test
    public void muteSpeakerHoldResumeAndKeypadDigits() throws Exception {
        ActiveCallActivity screen = dial(Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD), "555123");
        FarCall far = Host.sip.waitForCall("555123", 5000);
        far.answer();
        Phone.until(() -> Phone.text(screen, R.id.active_call_single_timer).matches("\\d\\d:\\d\\d"));
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        // Mute and speaker are toggled from the screen and checked on the platform `AudioManager`;
        // a second mute tap turns the microphone back on.
        Phone.tap(tagged(screen, R.string.mute));
        Phone.tap(tagged(screen, R.string.speaker));
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());
        Phone.tap(tagged(screen, R.string.mute));
        assertFalse(audio.isMicrophoneMute());

        // Each hold tap is checked twice: at the server, where the call goes HELD and then back to
        // ANSWERED, and in `CallManager`, through `isHold(true)`.
        Phone.tap(tagged(screen, R.string.hold));
        assertTrue(far.waitForState(State.HELD, 5000));
        Phone.until(() -> CallManager.getInstance().isHold(true));
        Phone.tap(tagged(screen, R.string.hold));
        assertTrue(far.waitForState(State.ANSWERED, 5000));
        Phone.until(() -> !CallManager.getInstance().isHold(true));

        Phone.tap(tagged(screen, R.string.keypad));
        for (String key : new String[] {"1", "2", "#"}) {
            // Keypad keys carry their symbol as their view tag.
            Phone.tap(screen.getWindow().getDecorView().findViewWithTag(key));
        }
        // The digits must reach the far end as 12# and also show in the call screen's number
        // field.
        assertTrue(far.waitForDigits("12#", 5000));
        assertEquals("12#", Phone.text(screen, R.id.active_call_number_text_view));
        Phone.tap(screen, R.id.active_call_end_call);
        assertTrue(far.waitForState(State.ENDED, 5000));
        // Ending the call turns the speaker off again.
        Phone.until(() -> !audio.isSpeakerphoneOn());
    }

    @Test
    public void addCallFromKeypadSwapMergeAndEnd() throws Exception {
        ActiveCallActivity screen = dial(Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD), "555123");
        FarCall first = Host.sip.waitForCall("555123", 5000);
        first.answer();
        Phone.until(() -> Phone.text(screen, R.id.active_call_single_timer).matches("\\d\\d:\\d\\d"));
        Phone.tap(tagged(screen, R.string.add_call));
        MainActivity keypad = Phone.until(MainActivity.class);
        // Add call returns to the main screen on page 2, the keypad, to dial the second number.
        assertEquals(2, ((ViewPager) keypad.findViewById(R.id.main_pager)).getCurrentItem());
        ActiveCallActivity two = dial(keypad, "555000");
        FarCall second = Host.sip.waitForCall("555000", 5000);
        // Dialing a second number puts the first call on hold at the server.
        assertTrue(first.waitForState(State.HELD, 5000));
        second.answer();
        // Waits until the second call has a start time; the 500 ms run then lets the two-call
        // layout be drawn.
        Phone.until(() -> CallManager.getInstance().getSecondCall() != null
                && CallManager.getInstance().getSecondCall().getStartCallingTimestamp() > 0);
        Host.run(500);
        assertEquals(View.VISIBLE, two.findViewById(R.id.active_call_two_call_layout).getVisibility());
        assertEquals("555000", Phone.text(two, R.id.active_call_two_call_second_display_name));
        assertTicking(two, R.id.active_call_two_call_second_timer);
        // While held, the first call's timer slot shows the hold string instead of a time.
        assertEquals(two.getString(R.string.hold), Phone.text(two, R.id.active_call_two_call_first_timer));

        // Swap reverses the roles: the first call is taken off hold and the second is held.
        Phone.tap(tagged(two, R.string.swap));
        assertTrue(first.waitForState(State.ANSWERED, 5000));
        assertTrue(second.waitForState(State.HELD, 5000));
        Phone.until(() -> CallManager.getInstance().isHold(false));

        // Merge takes the held call back, so both calls are answered, `CallManager` lists both as
        // first calls and the single-call name joins the two numbers with an ampersand.
        Phone.tap(tagged(two, R.string.merge));
        assertTrue(second.waitForState(State.ANSWERED, 5000));
        assertEquals(State.ANSWERED, first.getState());
        assertEquals(2, CallManager.getInstance().getFirstCalls().size());
        assertEquals("555123 & 555000", Phone.text(two, R.id.active_call_single_display_name));
        assertTicking(two, R.id.active_call_single_timer);

        // A single end tap ends both merged calls.
        Phone.tap(two, R.id.active_call_end_call);
        assertTrue(first.waitForState(State.ENDED, 5000));
        assertTrue(second.waitForState(State.ENDED, 5000));
    }

    @Test
    public void addCallFromContacts() throws Exception {
        ActiveCallActivity screen = dial(Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD), "555123");
        FarCall first = Host.sip.waitForCall("555123", 5000);
        first.answer();
        Phone.until(() -> Phone.text(screen, R.id.active_call_single_timer).matches("\\d\\d:\\d\\d"));
        Phone.tap(tagged(screen, R.string.contacts));
        AddContactToConferenceActivity picker = Phone.until(AddContactToConferenceActivity.class);
        ListView list = (ListView) picker.findViewById(R.id.conatcts_listview);
        // Waits for more than three rows before clicking position 2, which is expected to open the
        // contact with 0790123456.
        Phone.until(() -> list.getCount() > 3);
        list.performItemClick(null, 2, 0);
        ContactDetailsActivity details = Phone.until(ContactDetailsActivity.class);
        // Each number on the details screen is tagged tel: followed by the number; tapping it
        // dials.
        Phone.until(() -> details.getWindow().getDecorView().findViewWithTag("tel:0790123456") != null);
        Phone.tap(details.getWindow().getDecorView().findViewWithTag("tel:0790123456"));
        FarCall second = Host.sip.waitForCall("0790123456", 5000);
        assertTrue(first.waitForState(State.HELD, 5000));
        Phone.until(() -> CallManager.getInstance().getSecondCall() != null);
        assertEquals("David Smith", CallManager.getInstance().getSecondCall().getDisplayName());
        // Dialing closes the details screen at once; the contact picker only finishes after the
        // loop has run.
        assertTrue(details.isFinishing());
        Host.run(300);
        assertTrue(picker.isFinishing());
        second.answer();
        ActiveCallActivity two = Phone.until(ActiveCallActivity.class);
        Phone.until(() -> "David Smith".equals(Phone.text(two, R.id.active_call_two_call_second_display_name)));
    }

    /**
     * Types the number on the keypad, taps call and waits for the call screen to come up.
     */
    private static ActiveCallActivity dial(MainActivity main, String number) throws Exception {
        Phone.type(main, R.id.call_tab_number_text_view, number);
        Phone.tap(main, R.id.call_tab_call_text_view);
        return Phone.until(ActiveCallActivity.class);
    }

    /** The timer shows an elapsed time that moves on with the clock. */
    static void assertTicking(Activity screen, int timer) throws Exception {
        // The host clock is moved 600 ms before reading and again after a real one-second sleep,
        // so the timer redraws with a later elapsed time; the first reading must be mm:ss and the
        // second must differ.
        Host.advance(600);
        String before = Phone.text(screen, timer);
        Thread.sleep(1000);
        Host.advance(600);
        assertTrue(before, before.matches("\\d\\d:\\d\\d") && !before.equals(Phone.text(screen, timer)));
    }

    private static RecentCall lastCall() throws Exception {
        // Waiting for an empty call list lets the app finish saving the ended call; rows are
        // sorted by _id, so the last row is the newest.
        Phone.until(() -> CallManager.getInstance().getFirstCalls().isEmpty());
        Cursor c = Host.app().getContentResolver().query(RecentCall.CONTENT_URI, null, null, null, "_id");
        assertTrue(c.moveToLast());
        RecentCall call = RecentCall.getRecentCallFromCursor(c);
        c.close();
        return call;
    }

    private static boolean ringing() throws Exception {
        // Reads `CallManager`'s private `mRingtone` field by reflection and asks whether it is
        // playing.
        Field f = CallManager.class.getDeclaredField("mRingtone");
        f.setAccessible(true);
        return ((Ringtone) f.get(CallManager.getInstance())).isPlaying();
    }

    private static View tagged(Activity a, int tag) {
        // Looks the view up by a tag equal to the localised string for the given id.
        return a.getWindow().getDecorView().findViewWithTag(a.getString(tag));
    }

    private static View button(Activity a, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects the views whose text contains the string, ignoring case, and returns the first;
        // an empty result throws.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
