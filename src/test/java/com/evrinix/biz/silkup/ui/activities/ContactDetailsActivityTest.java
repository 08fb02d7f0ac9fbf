/*
 * Opens a contact from the contacts tab and checks what the details screen shows and what each
 * action does. The mail row starts a send intent, the popup's edit item starts an edit of the
 * contact, and the number row dials the server. The popup's remove item deletes the contact only
 * after confirmation. A nameless contact is then added to check its letter label. `item` reads the
 * first row of a number or mail layout, and `anna` counts the matching provider rows.
 */
package com.evrinix.biz.silkup.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evrinix.biz.silkup.Phone;
import com.evrinix.biz.silkup.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.Host;
import host.HostRunner;
import host.SipServer.FarCall;

@RunWith(HostRunner.class)
public class ContactDetailsActivityTest {

    @Test
    public void showsNumbersAndMailsCallsSendsEditsAndRemoves() throws Exception {
        MainActivity main = Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        // Tab 1 is the contacts list; position 0 is a header row, so position 1 is the first
        // contact.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        ListView list = (ListView) main.findViewById(R.id.conatcts_listview);
        list.performItemClick(null, 1, 0);
        ContactDetailsActivity details = Phone.until(ContactDetailsActivity.class);
        Host.run(300);
        assertEquals("Anna Brown", Phone.text(details, R.id.contact_details_display_name));
        // The image label shows the first letter of the name.
        assertEquals("A", Phone.text(details, R.id.contact_details_image_label_text));
        TextView number = item(details, R.id.contact_details_phone_items_layout);
        TextView mail = item(details, R.id.contact_details_mail_items_layout);
        assertEquals("+995 32 2 123456", number.getText().toString());
        assertEquals("anna@example.com", mail.getText().toString());

        mail.performClick();
        // The started intent wraps the actual send intent in EXTRA_INTENT.
        Intent send = shadowOf(Host.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {"anna@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The popup opens from the edit button's parent view, not from the button itself.
        Phone.tap((View) details.findViewById(R.id.contact_details_edit_img_button).getParent());
        assertTrue(details.popupWindow.isShowing());
        details.popupWindow.getContentView().findViewById(R.id.contact_details_popup_edit).performClick();
        Intent edit = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(Contacts.getLookupUri(1, "0r1"), edit.getData());

        Phone.tap(number);
        // The number is dialled without its spaces, and the server marks the call as coming from
        // the app.
        FarCall call = Host.sip.waitForCall("+995322123456", 5000);
        assertTrue(call.isFromApp());

        View remove = details.popupWindow.getContentView().findViewById(R.id.contact_details_popup_remove);
        Phone.tap(remove);
        // Button 2 of the confirm dialog keeps the contact, so one row remains; button 1 deletes
        // it and closes the details screen.
        Phone.tap(Phone.dialog().findViewById(R.id.notice_dialog_horizontal_btn_2));
        assertEquals(1, anna(details));
        Phone.tap(remove);
        Phone.tap(Phone.dialog().findViewById(R.id.notice_dialog_horizontal_btn_1));
        assertEquals(0, anna(details));
        assertTrue(details.isFinishing());

        // A contact without a name (sorted first) and without a photo shows no letter.
        call.hangup();
        Phone.until(MainActivity.class);
        // An empty name sorts ahead of the others, so the new contact takes list position 1.
        Host.contacts.addContact("", "555 000 111");
        Phone.until(() -> Phone.rows(list, 1, R.id.contact_list_item_fullname).equals("[, David Smith, Nino Clark]"));
        list.performItemClick(null, 1, 0);
        ContactDetailsActivity nameless = Phone.until(ContactDetailsActivity.class);
        Host.run(300);
        // With no name there is no letter to show, so the label is empty.
        assertEquals("", Phone.text(nameless, R.id.contact_details_image_label_text));
        assertEquals("555 000 111", item(nameless, R.id.contact_details_phone_items_layout).getText().toString());
    }

    private static TextView item(ContactDetailsActivity details, int layout) {
        // Takes the first child row of the given items layout and returns its text view.
        return (TextView) ((ViewGroup) details.findViewById(layout)).getChildAt(0).findViewById(R.id.number_with_label_text);
    }

    private static int anna(ContactDetailsActivity details) {
        // Counts contacts whose display name is exactly Anna Brown.
        Cursor c = details.getContentResolver().query(Contacts.CONTENT_URI, null, "display_name = ?", new String[] {"Anna Brown"}, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
