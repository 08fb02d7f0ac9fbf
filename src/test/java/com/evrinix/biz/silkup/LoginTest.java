/*
 * Robolectric tests of the login screen, run by HostRunner and driven through Phone. They cover a
 * good sign-in, a wrong password, the country prefix, the local checks on empty fields, and the
 * recovery link after failed tries. Host holds the API and SIP sides the app talks to, so a test
 * can read back what was registered and how many requests were sent.
 */
package com.evrinix.biz.silkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.activities.LoginActivity;
import com.evrinix.biz.silkup.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import host.HostRunner;

@RunWith(HostRunner.class)
public class LoginTest {

    @Test
    public void signInRegistersSipAndOpensMain() throws Exception {
        Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        // The same SIP number is checked after the country-prefixed sign-in below, so it belongs
        // to the Phone.JOHN account.
        assertTrue(Host.sip.isRegistered("8100102"));
        assertEquals(1, MyApplication.getInstance().getSipConnectedStatus());
        // The app's stored signed-in flag must be set as well as the SIP status.
        assertTrue(MyApplication.getInstance().getValue("is_signed", false));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = Phone.startSignedOut();
        Phone.type(login, R.id.login_user_name_edit_text, Phone.JOHN);
        Phone.type(login, R.id.login_password_edit_text, "wrong1");
        Phone.tap(login, R.id.login_login_text_id);
        // The failure is shown as the title of the notice dialog, whose text is read once the
        // dialog is showing.
        assertEquals(login.getString(R.string.incorrect_password), Phone.dialogText(R.id.notice_dialog_title));
    }

    @Test
    public void theCountryPickedIsPrefixedToTheUserName() throws Exception {
        LoginActivity login = Phone.startSignedOut();
        Phone.pickCountry(login, R.id.login_country_codes_chooser, "United States");
        // The chooser shows the country's name with its dial code.
        assertEquals("United States (+1)", Phone.text(login, R.id.login_country_codes_chooser));
        // Typed without the prefix. Reaching the Phone.JOHN account below shows that "+1" was put
        // in front of it.
        Phone.type(login, R.id.login_user_name_edit_text, "2025550102");
        Phone.type(login, R.id.login_password_edit_text, Phone.JOHN_PASSWORD);
        Phone.tap(login, R.id.login_login_text_id);
        Phone.until(MainActivity.class);
        assertTrue(Host.sip.isRegistered("8100102"));
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsSent() throws Exception {
        LoginActivity login = Phone.startSignedOut();
        EditText user = (EditText) login.findViewById(R.id.login_user_name_edit_text);
        EditText password = (EditText) login.findViewById(R.id.login_password_edit_text);
        String required = login.getString(R.string.error_field_required);
        // Request count taken before any tap; it must be unchanged at the end, so empty fields
        // never reach the API.
        int requests = Host.api.requests().size();
        Phone.tap(login, R.id.login_login_text_id);
        assertEquals(required, user.getError().toString());
        assertEquals(required, password.getError().toString());
        // With both fields empty, focus goes to the user name, the first field marked.
        assertTrue(user.isFocused());
        Phone.type(login, R.id.login_user_name_edit_text, Phone.JOHN);
        Phone.tap(login, R.id.login_login_text_id);
        assertNull(user.getError());
        assertEquals(required, password.getError().toString());
        // Once the user name is filled, its error clears and focus moves on to the still-empty
        // password.
        assertTrue(password.isFocused());
        assertEquals(requests, Host.api.requests().size());
    }

    @Test
    public void threeWrongTriesMarkTheRecoveryLink() throws Exception {
        LoginActivity login = Phone.startSignedOut();
        TextView link = (TextView) login.findViewById(R.id.login_recovery_text_id);
        int red = login.getResources().getColor(R.color.red_color_selector);
        Phone.type(login, R.id.login_user_name_edit_text, Phone.JOHN);
        Phone.type(login, R.id.login_password_edit_text, "wrong1");
        // Before each try the link is not yet red, so the colour changes only after the third
        // failure.
        for (int i = 1; i <= 3; i++) {
            assertNotEquals(red, link.getCurrentTextColor());
            Phone.tap(login, R.id.login_login_text_id);
            // A final copy of i for the lambda.
            final int tries = i;
            // getShownDialogs counts every dialog shown in the test, so waiting for i of them
            // waits for this try's refusal.
            Phone.until(() -> ShadowDialog.getShownDialogs().size() == tries);
        }
        assertEquals(red, link.getCurrentTextColor());
        // Index 2 of getCompoundDrawables is the right-hand drawable.
        assertNotNull(link.getCompoundDrawables()[2]);
    }
}
