/*
 * Robolectric tests of sign-up through RegisterActivity, driven by Phone and checked against
 * Host.api and Host.sip. start() answers the customer question shown after the login's sign-up
 * link. The "no" answer hides the personal-number field and leads through a PIN to personal data,
 * a password with a security word, and the licence. The "yes" answer, for a known personal number,
 * leads to a list of existing accounts. error(), shown(), enterPin() and PIN are package-visible
 * and also used by PasswordRecoveryTest.
 */
package com.evrinix.biz.silkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.ui.activities.LicenseAgreementActivity;
import com.evrinix.biz.silkup.ui.activities.MainActivity;
import com.evrinix.biz.silkup.ui.activities.RegisterActivity;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import host.HostRunner;

/** Registration: sign up as a new or an existing customer; then the checks of the steps on the way. */
@RunWith(HostRunner.class)
public class RegisterTest {

    /**
     * A mobile number with no account yet.
     */
    private static final String NEW_MOBILE = "+12025550177";
    /**
     * The mobile of an existing customer, paired with MARIA_ID.
     */
    private static final String MARIA = "+12025550101";
    /**
     * An eleven-digit personal number. The ten-digit numbers typed below are refused as malformed.
     */
    private static final String MARIA_ID = "01001012345";
    /**
     * The PIN field ids in order; the fourth field's input sends the PIN.
     */
    static final int[] PIN = {R.id.pin_code_edit_text_1, R.id.pin_code_edit_text_2,
            R.id.pin_code_edit_text_3, R.id.pin_code_edit_text_4};
    /**
     * The personal-data fields, in the order fill() takes their texts.
     */
    private static final int[] DATA = {R.id.user_information_name_edit_text, R.id.user_information_surname_edit_text,
            R.id.user_information_personal_id_number_edit_text, R.id.user_information_country_edit_text,
            R.id.user_information_city_edit_text, R.id.user_information_street_edit_text};

    @Test
    public void newCustomerSignsUpAndLandsOnMain() throws Exception {
        RegisterActivity register = toPersonalData(NEW_MOBILE);
        // Country, city and street are typed separately; the last check below shows them stored as
        // one address.
        fill(register, DATA, "Lena", "Stone", "05005056789", "USA", "Springfield", "1 Main Street");
        Phone.tap(register, R.id.next_img_button);
        fill(register, new int[] {R.id.new_password_edit_text, R.id.new_password_retype_edit_text,
                R.id.new_password_security_word_edit_text}, "lena123", "lena123", "red");
        Phone.tap(register, R.id.right_text);
        agreeAndEnter();
        Map<String, String> user = Host.api.user(NEW_MOBILE);
        assertEquals("05005056789", user.get("PersonalID"));
        assertEquals("Lena", user.get("FirstName"));
        // The address is the three fields joined by single spaces.
        assertEquals("USA Springfield 1 Main Street", user.get("Address"));
        assertEquals("red", user.get("SecurityWord"));
        assertTrue(Host.api.checkPassword(NEW_MOBILE, "lena123"));
        // The SIP registration uses the PhoneNo the API gave the new user.
        assertTrue(Host.sip.isRegistered(user.get("PhoneNo")));
    }

    @Test
    public void existingCustomerBundlesAnAccountAndLandsOnMain() throws Exception {
        RegisterActivity register = toAccounts();
        ExpandableListView accounts = (ExpandableListView) register.findViewById(R.id.user_bundle_accounts_exp_list_view);
        // The customer has two accounts to choose from.
        assertEquals(2, accounts.getExpandableListAdapter().getGroupCount());
        // Clicks flat position 1 of the account list.
        accounts.performItemClick(null, 1, 0);
        // The first button of the bundle dialog accepts the choice.
        Phone.tap(shown(R.id.notice_dialog_content_1, register.getString(
                R.string.you_have_chosen_to_bundle_your_silk_up_with_your_existing_silknet_account_text))
                .findViewById(R.id.notice_dialog_horizontal_btn_1));
        // A bundled account asks for no security word, so only the two password fields are filled.
        assertEquals(View.GONE, register.findViewById(R.id.new_password_security_word_layout).getVisibility());
        fill(register, new int[] {R.id.new_password_edit_text, R.id.new_password_retype_edit_text}, "maria12", "maria12");
        Phone.tap(register, R.id.right_text);
        agreeAndEnter();
        // The account chosen above is now linked to MARIA.
        assertEquals("10010001", Host.api.user(MARIA).get("AccountNo"));
        assertTrue(Host.api.checkPassword(MARIA, "maria12"));
        assertTrue(Host.sip.isRegistered(Host.api.user(MARIA).get("PhoneNo")));
    }

    @Test
    public void existingCustomerMayOpenANewAccountInstead() throws Exception {
        RegisterActivity register = toAccounts();
        ExpandableListView accounts = (ExpandableListView) register.findViewById(R.id.user_bundle_accounts_exp_list_view);
        // The list has no child views until it is measured and laid out, and only then can
        // findViewsWithText find the footer.
        accounts.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        accounts.layout(0, 0, 320, 800);
        ArrayList<View> footer = new ArrayList<>();
        accounts.findViewsWithText(footer, register.getString(R.string.create_new_account), View.FIND_VIEWS_WITH_TEXT);
        Phone.tap(footer.get(0));
        Dialog create = shown(R.id.notice_dialog_content_1, register.getString(R.string.create_new_billing_account));
        // The second button of this dialog closes it.
        Phone.tap(create.findViewById(R.id.notice_dialog_horizontal_btn_2));
        assertFalse(create.isShowing());
        // The customer is now treated as a non-subscriber, and the personal-number field is hidden
        // as on the "no" path.
        assertFalse(Credentials.getInstance().isSubscriber());
        assertEquals(View.GONE, register.findViewById(R.id.get_pin_code_personal_number_layout).getVisibility());
    }

    @Test
    public void pinRequestChecksTheFormAnswersRefusalsAndTakesAChangedNumber() throws Exception {
        RegisterActivity register = start(R.id.silk_user_confirmation_yes_btn);
        // Request count before the form checks; the local checks below must send nothing.
        int requests = Host.api.requests().size();
        // The personal number is checked first, so with both fields empty only its error is
        // asserted.
        askPin(register, "", "");
        assertEquals("Incorrect Personal Number format", error(register, R.id.get_pin_code_personal_number_edit_text));
        // Ten digits, one short of a valid number, are refused even with a good mobile.
        askPin(register, "0100101234", MARIA);
        assertEquals("Incorrect Personal Number format", error(register, R.id.get_pin_code_personal_number_edit_text));
        askPin(register, MARIA_ID, "");
        // A valid number clears its error, and the empty mobile is marked next.
        assertNull(error(register, R.id.get_pin_code_personal_number_edit_text));
        assertEquals("Fill Mobile Number", error(register, R.id.get_pin_code_mobile_number_edit_text));
        assertEquals(requests, Host.api.requests().size());

        // A mobile that already belongs to an account is refused by the server with a note dialog.
        askPin(register, "02002023456", Phone.JOHN);
        Dialog taken = shown(R.id.notice_dialog_content_1,
                register.getString(R.string.the_entered_cell_phone_number_has_already_been_registered));
        assertEquals(register.getString(R.string.note), text(taken, R.id.notice_dialog_title));

        // A valid personal number with an unknown mobile gets "account not found" with a coloured
        // title.
        askPin(register, MARIA_ID, "+12025550175");
        Dialog notFound = shown(R.id.notice_dialog_title, register.getString(R.string.account_not_found));
        assertEquals(0xFFC62828, ((TextView) notFound.findViewById(R.id.notice_dialog_title)).getCurrentTextColor());
        // The second vertical button switches to the non-subscriber path and hides the
        // personal-number field.
        Phone.tap(notFound.findViewById(R.id.notice_dialog_vertival_btn_2));
        assertEquals(View.GONE, register.findViewById(R.id.get_pin_code_personal_number_layout).getVisibility());
        assertFalse(Credentials.getInstance().isSubscriber());
        askPin(register, "", "+12025550178");
        // A PIN is requested for one number, and back returns to the form before the PIN is
        // entered.
        Phone.until(() -> register.findViewById(PIN[0]) != null);
        Phone.tap(register, R.id.back_img_button);
        // A second request with a changed number; the PIN sent to that number opens personal data,
        // so the change was taken.
        askPin(register, "", "+12025550175");
        enterPin(register, "+12025550175");
        assertTrue(register.findViewById(R.id.user_information_name_edit_text).isShown());
    }

    @Test
    public void personalDataAndPasswordRulesThenAnotherUsersPersonalIdIsRefused() throws Exception {
        RegisterActivity register = toPersonalData("+12025550176");
        Phone.tap(register, R.id.next_img_button);
        // Tapping next with all fields empty marks every field as required, and focus goes to the
        // name.
        for (int id : DATA) {
            assertEquals("This field is required", error(register, id));
        }
        assertTrue(register.findViewById(R.id.user_information_name_edit_text).isFocused());
        fill(register, DATA, "Lena", "Stone", "0100101234", "USA", "Springfield", "1 Main Street");
        Phone.tap(register, R.id.next_img_button);
        // Only the malformed personal number is marked; the name, now filled, has no error.
        assertEquals("Incorrect format", error(register, R.id.user_information_personal_id_number_edit_text));
        assertNull(error(register, R.id.user_information_name_edit_text));
        // MARIA_ID passes the local check. The server refuses it only after the licence, because
        // it belongs to another user.
        Phone.type(register, R.id.user_information_personal_id_number_edit_text, MARIA_ID);
        Phone.tap(register, R.id.next_img_button);

        int[] password = {R.id.new_password_edit_text, R.id.new_password_retype_edit_text, R.id.new_password_security_word_edit_text};
        // Each row holds the password, its retyping, the security word and the error expected on
        // the password field. Five characters are too short, and a space or "!" gives the
        // contains-text message.
        String[][] refused = {
                {"abc12", "abc12", "red", register.getString(R.string.password_length_should_consist_of_at_least_6_characters)},
                {"abc 123", "abc 123", "red", register.getString(R.string.password_should_not_contain_text)},
                {"abc12!", "abc12!", "red", register.getString(R.string.password_should_not_contain_text)}};
        for (String[] c : refused) {
            fill(register, password, c[0], c[1], c[2]);
            Phone.tap(register, R.id.right_text);
            // The password is the assertion's message, so a failure names the case.
            assertEquals(c[0], c[3], error(register, R.id.new_password_edit_text));
        }
        fill(register, password, "abc123", "abc124", "red");
        Phone.tap(register, R.id.right_text);
        assertEquals(register.getString(R.string.password_confirmation_does_not_match), error(register, R.id.new_password_retype_edit_text));
        // A security word of one space counts as empty.
        fill(register, password, "abc123", "abc123", " ");
        Phone.tap(register, R.id.right_text);
        assertEquals("This field is required", error(register, R.id.new_password_security_word_edit_text));
        // The refused form stays on RegisterActivity.
        assertTrue(Host.top() instanceof RegisterActivity);
        fill(register, password, "abc123", "abc123", "red");
        Phone.tap(register, R.id.right_text);

        Phone.tap(Phone.until(LicenseAgreementActivity.class), R.id.license_agree);
        shown(R.id.notice_dialog_content_1, register.getString(R.string.another_user_registered_with_this_personal_id));
        // After the server refuses the personal number, the licence screen stays on top and no
        // account is created for the number.
        assertTrue(Host.top() instanceof LicenseAgreementActivity);
        assertFalse(Host.api.hasAccount("+12025550176"));
    }

    private static RegisterActivity start(int answer) throws Exception {
        // Starts signed out and opens sign-up; answer is the id of the yes or no button on the
        // customer question.
        Phone.tap(Phone.startSignedOut(), R.id.login_signup_text_id);
        RegisterActivity register = Phone.until(RegisterActivity.class);
        Phone.tap(register, answer);
        return register;
    }

    private static RegisterActivity toPersonalData(String mobile) throws Exception {
        RegisterActivity register = start(R.id.silk_user_confirmation_no_btn);
        // The "no" path hides the personal-number field, so askPin() is given an empty one.
        assertEquals(View.GONE, register.findViewById(R.id.get_pin_code_personal_number_layout).getVisibility());
        askPin(register, "", mobile);
        enterPin(register, mobile);
        return register;
    }

    /** An existing customer (Maria) past her PIN, at the choice of accounts. */
    private static RegisterActivity toAccounts() throws Exception {
        // Both MARIA values are passed so the "yes" path finds her accounts after the PIN.
        RegisterActivity register = start(R.id.silk_user_confirmation_yes_btn);
        askPin(register, MARIA_ID, MARIA);
        enterPin(register, MARIA);
        return register;
    }

    private static void askPin(Activity screen, String personalId, String mobile) throws Exception {
        // Both fields are always written, so an empty string clears any earlier text.
        fill(screen, new int[] {R.id.get_pin_code_personal_number_edit_text, R.id.get_pin_code_mobile_number_edit_text}, personalId, mobile);
        Phone.tap(screen, R.id.next_img_button);
    }

    /** Waits for the PIN step and types the PIN that the server sent, a digit a field (the last one sends it). */
    static void enterPin(Activity screen, String mobile) throws Exception {
        // Waits until the first PIN field is in the view hierarchy.
        Phone.until(() -> screen.findViewById(R.id.pin_code_edit_text_1) != null);
        // Expects the PIN that Host.api recorded last for the number, one character per field,
        // four in all.
        String pin = Host.api.lastPin(mobile);
        for (int i = 0; i < 4; i++) {
            Phone.type(screen, PIN[i], pin.substring(i, i + 1));
        }
        // The PIN step is left once its first field leaves the hierarchy, which also means the PIN
        // was accepted.
        Phone.until(() -> screen.findViewById(R.id.pin_code_edit_text_1) == null);
    }

    /** Licence agreed, the welcome note closed: SIP registers and Main opens. */
    private static void agreeAndEnter() throws Exception {
        LicenseAgreementActivity licence = Phone.until(LicenseAgreementActivity.class);
        Phone.tap(licence, R.id.license_agree);
        // The welcome dialog's second button closes it and continues.
        Phone.tap(shown(R.id.notice_dialog_content_1, licence.getString(R.string.welcome_to_silkup_text))
                .findViewById(R.id.notice_dialog_horizontal_btn_2));
        Phone.until(MainActivity.class);
        // The extra run gives time for any second Main to open; exactly one must exist among the
        // activities Host tracks.
        Host.run(500);
        assertEquals(1, Host.activities.stream().filter(c -> c.get() instanceof MainActivity).count());
    }

    /**
     * Pairs ids and texts by index, so texts must have at least as many items as ids.
     */
    private static void fill(Activity screen, int[] ids, String... texts) {
        for (int i = 0; i < ids.length; i++) {
            Phone.type(screen, ids[i], texts[i]);
        }
    }

    static String error(Activity screen, int id) {
        CharSequence error = ((TextView) screen.findViewById(id)).getError();
        // Null when the field shows no error.
        return error == null ? null : error.toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The dialog shown last, once it shows the text in the view. */
    static Dialog shown(int id, String text) throws Exception {
        // Matching the text, not only isShowing, keeps an earlier dialog that is still open from
        // being taken for the expected one.
        Phone.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && text.equals(text(d, id));
        });
        return ShadowDialog.getLatestDialog();
    }
}
