/*
 * Drives the recent-calls list of MainActivity end to end against the host's SIP server.
 * makeHistory signs in, makes a missed incoming call from +995790555111 and two outgoing calls to
 * 0790123456, and fills the main and list fields. The helpers rows, tab, info and swipeAway read
 * those fields, so makeHistory must run first in each test. The first test checks grouping, the
 * missed filter, recreation, swipe-to-delete and calling back from a row; the second opens the
 * details screen from a row's info icon and dials from there.
 */
package com.evrinix.biz.silkup.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evrinix.biz.silkup.Phone;
import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.RecentCall;
import com.evrinix.biz.silkup.sip.CallManager;
import com.evrinix.biz.silkup.ui.activities.MainActivity;
import com.evrinix.biz.silkup.ui.activities.RecentCallDetailsActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import host.Host;
import host.HostRunner;
import host.SipServer;

@RunWith(HostRunner.class)
public class RecentCallsFragmentTest {

    private MainActivity main;
    private ListView list;

    @Test
    public void groupsFiltersSwipesAwayAndCallsBack() throws Exception {
        makeHistory();
        // The two later calls to 0790123456 form one row that shows their count, and that row
        // comes before the missed call from Nino.
        assertEquals("[David Smith (2), Nino Clark]", rows());
        // Turned (made again): the page is filled from the loader's cursor that was kept.
        for (ActivityController<? extends Activity> c : Host.activities) {
            if (c.get() == main) {
                main = (MainActivity) c.recreate().get();
            }
        }
        // The old list belongs to the discarded activity, so it is looked up again; a count of 2
        // means two groups, not three calls.
        list = (ListView) main.findViewById(R.id.recent_calls_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("[David Smith (2), Nino Clark]", rows());
        tab(R.string.missed);
        assertEquals("[Nino Clark]", rows());
        tab(R.string.all);
        swipeAway(0);
        assertEquals("[Nino Clark]", rows());
        // The swipe removes every stored call with David's number from the provider, not just the
        // row on screen.
        Cursor c = main.getContentResolver().query(RecentCall.CONTENT_URI, null, "number = ?", new String[] {"0790123456"}, null);
        assertEquals(0, c.getCount());
        c.close();
        // Row 0 is now Nino's, so the click must dial his number, and the server must see that
        // call within 5000 ms.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(Host.sip.waitForCall("+995790555111", 5000).isFromApp());
    }

    @Test
    public void infoIconShowsEveryCallOfTheGroupAndCallsANumber() throws Exception {
        makeHistory();
        tab(R.string.missed);
        // Called for its wait: the rows must be laid out before info() reads getChildAt(0).
        rows();
        RecentCallDetailsActivity details = info();
        assertEquals("Nino Clark", Phone.text(details, R.id.recent_call_details_display_name));
        assertEquals("[+995790555111 Missed call]", calls(details));
        details.onFinished(null);
        tab(R.string.all);
        rows();
        details = info();
        assertEquals("David Smith", Phone.text(details, R.id.recent_call_details_display_name));
        // Both calls of David's group are listed, with the refused one shown first as canceled.
        assertEquals("[0790123456 Canceled call, 0790123456 Outgoing call]", calls(details));
        Phone.tap(details.findViewById(R.id.recent_call_item_phone));
        assertTrue(Host.sip.waitForCall("0790123456", 5000).isFromApp());
    }

    /** A missed call from Nino, then an answered and a busy call to David (contacts of the host). */
    private void makeHistory() throws Exception {
        main = Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        list = (ListView) main.findViewById(R.id.recent_calls_listview);
        // The far side calls in and then hangs up before the app answers, which leaves a missed
        // call.
        SipServer.FarCall in = Host.sip.call("+995790555111", "8100102");
        // Waits until the app has taken the incoming call, so that the hangup reaches a call that
        // is still ringing.
        Phone.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !CallManager.getInstance().getFirstCalls().isEmpty();
            }
        });
        in.hangup();
        callEnded();
        CallManager.getInstance().makeCall("0790123456");
        SipServer.FarCall out = Host.sip.waitForCall("0790123456", 5000);
        out.answer();
        Host.run(1000);
        out.hangup();
        callEnded();
        CallManager.getInstance().makeCall("0790123456");
        // 486 is SIP's Busy Here, so the far side refuses this call.
        Host.sip.waitForCall("0790123456", 5000).reject(486);
        callEnded();
    }

    /** Waits for the app to let the call go; calls a second apart get groups of their own. */
    private void callEnded() throws Exception {
        // Waits until the app holds no call, and then until MainActivity is found again.
        Phone.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CallManager.getInstance().getFirstCalls().isEmpty();
            }
        });
        Phone.until(MainActivity.class);
        // Sleeps just over a second, so the next call's start time differs from this one's by at
        // least a second.
        Thread.sleep(1100);
        Host.run(300);
    }

    /** The rows' texts, once the list has laid them out. */
    private String rows() throws Exception {
        return Phone.rows(list, 0, R.id.recent_calls_item_contact);
    }

    private void tab(int name) throws Exception {
        // Tabs are found among the views under the list's parent, by a tag equal to their
        // localized label.
        Phone.tap(((ViewGroup) list.getParent()).findViewWithTag(main.getString(name)));
    }

    private RecentCallDetailsActivity info() throws Exception {
        Phone.tap(list.getChildAt(0).findViewById(R.id.recent_calls_item_info_icon));
        return Phone.until(RecentCallDetailsActivity.class);
    }

    private static String calls(RecentCallDetailsActivity details) {
        ViewGroup items = (ViewGroup) details.findViewById(R.id.recent_call_details_phone_items_layout);
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < items.getChildCount(); i++) {
            b.append(i > 0 ? ", " : "").append(((TextView) items.getChildAt(i).findViewById(R.id.recent_call_item_phone)).getText())
                    .append(' ').append(((TextView) items.getChildAt(i).findViewById(R.id.recent_call_item_type)).getText());
        }
        return b.append("]").toString();
    }

    /** A finger drawn from the row's left edge most of the way to the right. */
    private void swipeAway(int row) throws Exception {
        View v = list.getChildAt(row);
        float y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Ten moves of 25 px, one every 20 ms, carry the finger from x 10 to 260 in 200 ms; the
        // lift comes 20 ms later at 260.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 25, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 260, y, 0));
        Host.advance(1000);
    }
}
