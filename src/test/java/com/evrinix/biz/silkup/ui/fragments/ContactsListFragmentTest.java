/*
 * Runs one walk through the contacts tab. It checks the listed names under the SilkUp and All
 * filters and with a search string. It then touches the alphabet side bar, which jumps the list
 * and shows a floating letter only for letters that have a name. The new-contact button and
 * opening a row are checked last, along with an adapter swapped to a null cursor. `rows` reads the
 * visible names, skipping the header row, and `touch` sends a single event to the bar.
 */
package com.evrinix.biz.silkup.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evrinix.biz.silkup.Phone;
import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.ui.activities.ContactDetailsActivity;
import com.evrinix.biz.silkup.ui.activities.MainActivity;
import com.evrinix.biz.silkup.ui.adapters.ContactsListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.Host;
import host.HostRunner;

@RunWith(HostRunner.class)
public class ContactsListFragmentTest {

    private ListView list;

    @Test
    public void listsFiltersSearchesIndexesAddsAndOpensContacts() throws Exception {
        MainActivity main = Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        list = (ListView) main.findViewById(R.id.conatcts_listview);
        // The row's grandparent holds the filter buttons, which are found by their label string as
        // tag.
        ViewGroup page = (ViewGroup) list.getParent().getParent();
        assertEquals("[Anna Brown, David Smith, Nino Clark]", rows());
        // The SilkUp filter drops Anna Brown, leaving the two other contacts.
        Phone.tap(page.findViewWithTag(main.getString(R.string.silkup)));
        assertEquals("[David Smith, Nino Clark]", rows());
        // The side bar, on this list and then on All: "N" has a name, "C" none.
        View bar = ((ViewGroup) main.findViewById(R.id.contacts_alphabet_side_bar_layout)).getChildAt(0);
        // The bar is measured at exactly 24 by 540 pixels, so touches are placed in 20-pixel
        // bands: 14 * 20 + 10 = 290 is the middle of band 14, which maps to N.
        bar.measure(View.MeasureSpec.makeMeasureSpec(24, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        TextView word = (TextView) main.findViewById(R.id.contacts_visibled_word);
        touch(bar, MotionEvent.ACTION_DOWN, 14 * 20 + 10);
        // Column 2 of the list's cursor holds the contact's name.
        assertEquals("Nino Clark", ((Cursor) list.getSelectedItem()).getString(2));
        touch(bar, MotionEvent.ACTION_UP, 14 * 20 + 10);
        // The search keeps the current filter: "an" finds nothing among SilkUp contacts, and Anna
        // Brown appears under All.
        Phone.type(main, R.id.contacts_search_edit_text, "an");
        assertEquals("[]", rows());
        Phone.tap(page.findViewWithTag(main.getString(R.string.all)));
        assertEquals("[Anna Brown]", rows());
        Phone.type(main, R.id.contacts_search_edit_text, "");
        // The result is not checked; the call only waits for the list to lay out again with the
        // search cleared.
        rows();

        // Band 3 is C, which has no name, so no letter pops up; moving to N shows it and jumps the
        // list there, and lifting hides it.
        touch(bar, MotionEvent.ACTION_DOWN, 3 * 20 + 10);
        assertEquals(View.GONE, word.getVisibility());
        touch(bar, MotionEvent.ACTION_MOVE, 14 * 20 + 10);
        assertEquals(View.VISIBLE, word.getVisibility());
        assertEquals("N", word.getText().toString());
        assertEquals("Nino Clark", ((Cursor) list.getSelectedItem()).getString(2));
        touch(bar, MotionEvent.ACTION_UP, 14 * 20 + 10);
        assertEquals(View.GONE, word.getVisibility());

        main.findViewById(R.id.contacts_new_contact).performClick();
        Intent insert = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        // The new-contact intent carries a phone data row labelled with the app's label string.
        ContentValues row = (ContentValues) insert.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA).get(0);
        assertEquals(main.getString(R.string.silk_up), row.get(ContactsContract.CommonDataKinds.Phone.LABEL));

        // With the header at 0, position 3 is the third contact, Nino Clark.
        list.performItemClick(list.getChildAt(3), 3, 0);
        ContactDetailsActivity details = Phone.until(ContactDetailsActivity.class);
        assertEquals("Nino Clark", Phone.text(details, R.id.contact_details_display_name));
        // A list whose loader is reset before it had a cursor.
        new ContactsListAdapter(main, R.layout.contacts_list_item, null, false, false).swapCursor(null);
    }

    /** The names in the list, once it has laid its rows out (the header row, the user's number, aside). */
    private String rows() throws Exception {
        return Phone.rows(list, 1, R.id.contact_list_item_fullname);
    }

    private static void touch(View bar, int action, float y) {
        long t = SystemClock.uptimeMillis();
        // x = 12 is the middle of the 24-pixel-wide bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 12, y, 0));
    }
}
