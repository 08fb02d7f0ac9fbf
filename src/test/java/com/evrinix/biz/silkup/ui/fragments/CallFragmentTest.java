/*
 * Exercises the keypad page: typing digits, long presses that enter symbols, deleting and calling.
 * The `keypad` root view is set first in the test and then used by the `type` and `longPress`
 * helpers, which find keys by their tag.
 */
package com.evrinix.biz.silkup.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.evrinix.biz.silkup.Phone;
import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.ui.activities.ActiveCallActivity;
import com.evrinix.biz.silkup.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import host.HostRunner;

@RunWith(HostRunner.class)
public class CallFragmentTest {

    /**
     * The keypad's root view, which must be set before `type` or `longPress` is called.
     */
    private View keypad;

    @Test
    public void typesDeletesLongPressesAndCalls() throws Exception {
        MainActivity main = Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        main.getActionBar().selectTab(main.getActionBar().getTabAt(2));
        keypad = main.findViewById(R.id.call_tab_number_text_view).getRootView();
        TextView number = (TextView) keypad.findViewById(R.id.call_tab_number_text_view);
        View delete = keypad.findViewById(R.id.call_tab_delete_img);

        // Calling with an empty number shows a toast and dials nothing.
        Phone.tap(keypad.findViewById(R.id.call_tab_call_text_view));
        assertEquals("Enter number", ShadowToast.getTextOfLatestToast());
        // Long pressing 0, star and hash enters +, comma and semicolon: 0 then 995 then star then
        // hash gives +995,;.
        longPress("0");
        type("995");
        longPress("*");
        longPress("#");
        assertEquals("+995,;", number.getText().toString());
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Other keys do not handle a long press, so `performLongClick` returns false.
        assertFalse(keypad.findViewWithTag("1").performLongClick());
        // Each delete click removes one character, taking off ; and then ,; a long press clears
        // the field, which hides the delete key.
        delete.performClick();
        delete.performClick();
        assertEquals("+995", number.getText().toString());
        delete.performLongClick();
        assertEquals("", number.getText().toString());
        assertEquals(View.GONE, delete.getVisibility());

        type("0790123456");
        Phone.tap(keypad.findViewById(R.id.call_tab_call_text_view));
        assertNotNull(Host.sip.waitForCall("0790123456", 5000));
        Phone.until(ActiveCallActivity.class);
    }

    private void type(String keys) {
        for (char c : keys.toCharArray()) {
            keypad.findViewWithTag("" + c).performClick();
        }
    }

    private void longPress(String key) {
        keypad.findViewWithTag(key).performLongClick();
    }
}
