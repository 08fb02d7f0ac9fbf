/*
 * Robolectric tests of password recovery, reached through the login's recovery link. One test
 * requests a PIN for the EMMA account, types the PIN Host.api sent, and sets a new password, which
 * must open Main and work at the API. The other checks the mobile field, an unregistered number,
 * missing PIN digits and a wrong PIN. PIN ids, PIN entry, field errors and dialog waiting come
 * from RegisterTest.
 */
package com.evrinix.biz.silkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.evrinix.biz.silkup.ui.activities.MainActivity;
import com.evrinix.biz.silkup.ui.activities.PasswordRecoveryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.Host;
import host.HostRunner;

/** Password recovery: a new password through a PIN from the login's recovery link; the PIN step's checks. */
@RunWith(HostRunner.class)
public class PasswordRecoveryTest {

    /**
     * A registered mobile number whose old password is "secret3", as the check after the change
     * shows.
     */
    private static final String EMMA = "+12025550103";
    /**
     * The four PIN field ids, in typing order.
     */
    private static final int[] PIN = RegisterTest.PIN;

    @Test
    public void newPasswordThroughPinOpensMainAndWorksAtTheApi() throws Exception {
        PasswordRecoveryActivity recovery = start();
        askPin(recovery, EMMA);
        RegisterTest.enterPin(recovery, EMMA);
        Phone.type(recovery, R.id.password_recovery_new_password_edit_text, "emma1234");
        Phone.type(recovery, R.id.password_recovery_reenter_password_edit_text, "emma1234");
        // right_text submits the new password; the success dialog's second button continues to
        // Main.
        Phone.tap(recovery, R.id.right_text);
        Phone.tap(RegisterTest.shown(R.id.notice_dialog_content_1,
                recovery.getString(R.string.your_password_has_been_changed_successfully))
                .findViewById(R.id.notice_dialog_horizontal_btn_2));
        Phone.until(MainActivity.class);
        assertTrue(Host.api.checkPassword(EMMA, "emma1234"));
        // The old password must stop working.
        assertFalse(Host.api.checkPassword(EMMA, "secret3"));
        assertTrue(Host.sip.isRegistered("8100103"));
    }

    @Test
    public void unknownNumberEmptyAndWrongPinAreRefused() throws Exception {
        PasswordRecoveryActivity recovery = start();
        askPin(recovery, "");
        // An empty mobile is refused locally, before any dialog.
        assertEquals("Fill Mobile Number", RegisterTest.error(recovery, R.id.get_pin_code_mobile_number_edit_text));
        askPin(recovery, "+12025550188");
        Dialog unknown = RegisterTest.shown(R.id.notice_dialog_content_1,
                recovery.getString(R.string.user_with_this_mobile_number_not_registered));
        // An unregistered number gets a dialog titled with the note string.
        assertEquals(recovery.getString(R.string.note), ((TextView) unknown.findViewById(R.id.notice_dialog_title)).getText().toString());

        askPin(recovery, EMMA);
        // The PIN step has appeared once its first field exists.
        Phone.until(() -> recovery.findViewById(PIN[0]) != null);
        Phone.tap(recovery, R.id.next_img_button);
        String required = recovery.getString(R.string.error_field_required);
        for (int id : PIN) {
            // Tapping next with no digits marks all four fields, and focus goes to the first.
            assertEquals(required, RegisterTest.error(recovery, id));
        }
        assertTrue(recovery.findViewById(PIN[0]).isFocused());
        String pin = Host.api.lastPin(EMMA);
        // A PIN that surely differs from the real one: one more, wrapped and zero-padded to four
        // digits, so "0420" becomes "0421" and "9999" becomes "0000".
        String wrong = String.format("%04d", (Integer.parseInt(pin) + 1) % 10000);
        for (int i = 0; i < 3; i++) {
            // Only the first three digits are typed, so the PIN is still incomplete.
            Phone.type(recovery, PIN[i], wrong.substring(i, i + 1));
        }
        Phone.tap(recovery, R.id.next_img_button);
        // The third field is now filled and loses its error, while the empty fourth keeps
        // "required".
        assertNull(RegisterTest.error(recovery, PIN[2]));
        assertEquals(required, RegisterTest.error(recovery, PIN[3]));
        // Typing the last digit sends the PIN without a tap.
        Phone.type(recovery, PIN[3], wrong.substring(3));
        Dialog refused = RegisterTest.shown(R.id.notice_dialog_title, recovery.getString(R.string.invalid_pin_code));
        assertEquals(recovery.getString(R.string.please_enter_the_pin_code_again),
                ((TextView) refused.findViewById(R.id.notice_dialog_content_1)).getText().toString());
        // After the refusal the PIN fields are still shown, ready for another try.
        assertTrue(recovery.findViewById(PIN[0]).isShown());
    }

    private static PasswordRecoveryActivity start() throws Exception {
        Phone.tap(Phone.startSignedOut(), R.id.login_recovery_text_id);
        PasswordRecoveryActivity recovery = Phone.until(PasswordRecoveryActivity.class);
        // Recovery asks only for the mobile number; its personal-number field is hidden.
        assertFalse(recovery.findViewById(R.id.get_pin_code_personal_number_layout).isShown());
        return recovery;
    }

    private static void askPin(PasswordRecoveryActivity recovery, String mobile) throws Exception {
        // Typing replaces the field's text, so an empty string clears it.
        Phone.type(recovery, R.id.get_pin_code_mobile_number_edit_text, mobile);
        Phone.tap(recovery, R.id.next_img_button);
    }
}
