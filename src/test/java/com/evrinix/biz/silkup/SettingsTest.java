/*
 * Signs an account in through Phone, switches Main to its settings rows, then opens each row's
 * screen and checks three things: what the screen shows, which requests Host.api recorded, and
 * what was stored locally in Credentials and MyApplication. Most tests note the size of
 * Host.api.requests() before an action and compare only the part after it, so the requests made
 * during sign-in never matter. The open helper taps a row, waits for the expected activity and
 * lets 500 ms of work run. Host.run pauses after toggles do the same job, so server replies land
 * before assertions read them. Both deactivation tests first save one history row so they can show
 * the history is wiped.
 */
package com.evrinix.biz.silkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.model.RecentCall;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.activities.AboutUsActivity;
import com.evrinix.biz.silkup.ui.activities.CallDivertActivity;
import com.evrinix.biz.silkup.ui.activities.CallSettingsActivity;
import com.evrinix.biz.silkup.ui.activities.ChangePasswordActivity;
import com.evrinix.biz.silkup.ui.activities.CurrentBallanceActivity;
import com.evrinix.biz.silkup.ui.activities.LicenseAgreementActivity;
import com.evrinix.biz.silkup.ui.activities.LoginActivity;
import com.evrinix.biz.silkup.ui.activities.MainActivity;
import com.evrinix.biz.silkup.ui.activities.PrivacyActivity;
import com.evrinix.biz.silkup.ui.activities.UserDataActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import host.HostRunner;

/** Settings: the rows of Main's Settings tab, against the API and SIP server stand-ins. */
@RunWith(HostRunner.class)
public class SettingsTest {

    /**
     * Mobile of a second account, signed in with "secret3", used where deactivation is expected to
     * go through without the balance warning.
     */
    static final String EMMA = "+12025550103";

    @Test
    public void userDataIsRefreshedAndAnExpiredTokenRenewed() throws Exception {
        MainActivity main = settings(Phone.JOHN, Phone.JOHN_PASSWORD);
        // The token is expired at the server only, so the app still sends its old one and must
        // learn of the expiry from the reply.
        Host.api.expireTokens(Phone.JOHN);
        // Requests before this point belong to sign-in and are left out of the comparison below.
        int before = Host.api.requests().size();
        UserDataActivity data = open(main, R.id.settings_user_data, UserDataActivity.class);
        // Three new requests are the first fetch, the renewal and the retry; waiting on the count
        // instead of a fixed delay keeps the test independent of timing.
        Phone.until(() -> Host.api.requests().size() >= before + 3);
        // Extra time lets the retried reply reach the screen before its text views are read.
        Host.run(500);
        // renewed once, and the retry carries the new token (the old one stays expired)
        assertEquals(Arrays.asList("GET /GetUserData", "GET /GetToken", "GET /GetUserData"),
                Host.api.requests().subList(before, Host.api.requests().size()));
        // A successful renewal stays silent: no toast was shown at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(Phone.JOHN, Phone.text(data, R.id.user_data_user_name_text_view));
        assertEquals("10020001", Phone.text(data, R.id.user_data_subscriber_number_text_view));
        assertEquals("8100102", Phone.text(data, R.id.user_data_silkup_number_text_view));
        assertEquals("blue", Phone.text(data, R.id.user_data_security_word_text_view));
    }

    @Test
    public void anEndedSessionIsNotRenewedAndSaysSo() throws Exception {
        MainActivity main = settings(Phone.JOHN, Phone.JOHN_PASSWORD);
        // An ended session, unlike an expired token, cannot be renewed.
        Host.api.endSessions(Phone.JOHN);
        int before = Host.api.requests().size();
        open(main, R.id.settings_user_data, UserDataActivity.class);
        String expired = main.getString(R.string.session_expired_please_log_in_again);
        Phone.until(() -> expired.equals(ShadowToast.getTextOfLatestToast()));
        // The toast is cleared so the wait on the balance screen cannot be satisfied by the toast
        // the user-data screen already showed.
        ShadowToast.reset();
        Phone.until(UserDataActivity.class).onBackPressed();
        open(main, R.id.settings_current_ballance, CurrentBallanceActivity.class);
        Phone.until(() -> expired.equals(ShadowToast.getTextOfLatestToast()));
        // One request per screen and no GET /GetToken shows that neither screen tried to renew.
        assertEquals(Arrays.asList("GET /GetUserData", "GET /GetBalance"), Host.api.requests().subList(before, Host.api.requests().size()));
    }

    @Test
    public void balanceIsRefreshedGreenAboveZeroRedOtherwise() throws Exception {
        MainActivity main = settings(Phone.JOHN, Phone.JOHN_PASSWORD);
        CurrentBallanceActivity balance = open(main, R.id.settings_current_ballance, CurrentBallanceActivity.class);
        // A balance of 42.0 is above zero and is shown in the green_2 colour.
        assertBalance(balance, "42.0", R.drawable.green_2);
        balance.onBackPressed();
        // Zero counts as not above zero; the screen is opened anew so it fetches the changed
        // balance.
        Host.api.setBalance(Phone.JOHN, 0);
        balance = open(main, R.id.settings_current_ballance, CurrentBallanceActivity.class);
        assertBalance(balance, "0.0", R.drawable.red);
    }

    @Test
    public void callSettingsAreSavedAtTheServerAndKept() throws Exception {
        MainActivity main = settings(Phone.JOHN, Phone.JOHN_PASSWORD);
        CallSettingsActivity settings = open(main, R.id.settings_call_settings, CallSettingsActivity.class);
        // Turning caller ID off is sent to the server, which stores the flag as the text "false".
        toggle(settings.findViewById(R.id.call_settings_caller_id_switch));
        Phone.until(() -> "false".equals(Host.api.user(Phone.JOHN).get("CallerID")));
        toggle(settings.findViewById(R.id.call_settings_conference_call_switch));
        Phone.until(() -> "false".equals(Host.api.user(Phone.JOHN).get("ConferenceCall")));
        // Letting the replies finish means the local copy in Credentials has been updated as well.
        Host.run(500);
        assertFalse(Credentials.getInstance().isCallerID() || Credentials.getInstance().isConferenceCall());
        // Both switches must still be off after the server replied, so the reply does not flip
        // them back.
        assertFalse(checked(settings, R.id.call_settings_caller_id_switch) || checked(settings, R.id.call_settings_conference_call_switch));

        // Switching divert on opens the divert screen instead of saving at once.
        toggle(settings.findViewById(R.id.call_settings_call_divert_switch));
        CallDivertActivity divert = Phone.until(CallDivertActivity.class);
        View done = byText(divert, R.string.done);
        Phone.tap(done);
        // An empty number is caught on the device with a field error, before any request.
        assertEquals(divert.getString(R.string.error_field_required),
                ((TextView) divert.findViewById(R.id.call_divert_phone_edit_text)).getError().toString());
        Phone.type(divert, R.id.call_divert_phone_edit_text, "12");
        Phone.tap(done);
        // "12" passes the local check but is refused by the server, whose message is shown as a
        // toast while the stored number stays empty.
        Phone.until(() -> "PhoneNo is not a phone number".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", Host.api.user(Phone.JOHN).get("CallDivertPhoneNo"));
        // The spaces typed here are gone in the stored value below.
        Phone.type(divert, R.id.call_divert_phone_edit_text, "+995 599 112233");
        toggle(divert.findViewById(R.id.call_divert_unaswered_radion_button));
        Phone.tap(done);
        // The screen finishes only after a successful save, so waiting on it orders the reads of
        // the server data after the save.
        Phone.until(() -> divert.isFinishing());
        Map<String, String> user = Host.api.user(Phone.JOHN);
        assertEquals("Unanswered", user.get("CallDivertType"));
        assertEquals("+995599112233", user.get("CallDivertPhoneNo"));

        // shown so when the screen is opened again; divert off keeps the type, clears the number
        settings.onBackPressed();
        settings = open(main, R.id.settings_call_settings, CallSettingsActivity.class);
        assertTrue(checked(settings, R.id.call_settings_call_divert_switch));
        assertEquals("Unanswered", Phone.text(settings, R.id.call_settings_call_divert_label));
        assertEquals("+995599112233", Phone.text(settings, R.id.call_settings_phone_edit_text));
        // the divert screen again: the number apart from its country; another country takes the code's place
        Phone.tap(settings, R.id.call_settings_divert_layout);
        CallDivertActivity again = Phone.until(CallDivertActivity.class);
        // Example: the stored "+995599112233" comes back split into "+995" and "599112233".
        assertEquals("+995", Phone.text(again, R.id.call_divert_country_codes));
        assertEquals("599112233", Phone.text(again, R.id.call_divert_phone_edit_text));
        // Picking another country swaps only the code, so the same local digits are saved as
        // "+49599112233".
        Phone.pickCountry(again, R.id.call_divert_country_codes_chooser, "Germany");
        Phone.tap(byText(again, R.string.done));
        Phone.until(() -> again.isFinishing());
        assertEquals("+49599112233", Host.api.user(Phone.JOHN).get("CallDivertPhoneNo"));
        Phone.until(CallSettingsActivity.class);
        // Caller ID is still off after coming back from the divert screen.
        assertFalse(checked(settings, R.id.call_settings_caller_id_switch));
        toggle(settings.findViewById(R.id.call_settings_call_divert_switch));
        // Turning divert off sends an empty number to the server.
        Phone.until(() -> "".equals(Host.api.user(Phone.JOHN).get("CallDivertPhoneNo")));
        Host.run(500);
        assertEquals("Unanswered", Host.api.user(Phone.JOHN).get("CallDivertType"));
        assertEquals("", Credentials.getInstance().getCallDivertPhoneNumber());
        assertEquals(View.GONE, settings.findViewById(R.id.call_settings_divert_layout).getVisibility());
    }

    @Test
    public void changePasswordChecksTheOldOne() throws Exception {
        MainActivity main = settings(Phone.JOHN, Phone.JOHN_PASSWORD);
        ChangePasswordActivity change = open(main, R.id.settings_change_password, ChangePasswordActivity.class);
        // Reached from settings, the screen shows the old-password field.
        assertEquals(View.VISIBLE, change.findViewById(R.id.password_recovery_old_password_layout).getVisibility());
        Phone.type(change, R.id.password_recovery_old_password_edit_text, "wrong11");
        Phone.type(change, R.id.password_recovery_new_password_edit_text, "newpass1");
        Phone.type(change, R.id.password_recovery_reenter_password_edit_text, "newpass1");
        // right_text is the action that submits the form.
        Phone.tap(change, R.id.right_text);
        assertEquals(change.getString(R.string.warning), Phone.dialogText(R.id.notice_dialog_title));
        assertEquals(change.getString(R.string.the_entered_password_is_incorrect_text), Phone.dialogText(R.id.notice_dialog_content_1));
        // Dismissing the warning must leave the server's password unchanged, which the next line
        // checks.
        Phone.tap(Phone.dialog().findViewById(R.id.notice_dialog_horizontal_btn_2));
        assertTrue(Host.api.checkPassword(Phone.JOHN, Phone.JOHN_PASSWORD));

        Phone.type(change, R.id.password_recovery_old_password_edit_text, Phone.JOHN_PASSWORD);
        Phone.tap(change, R.id.right_text);
        // Waiting until the server accepts the new password proves the change went through before
        // the dialog is read.
        Phone.until(() -> Host.api.checkPassword(Phone.JOHN, "newpass1"));
        assertEquals(change.getString(R.string.your_password_has_been_changed_successfully),
                Phone.dialogText(R.id.notice_dialog_content_1));
        Phone.tap(Phone.dialog().findViewById(R.id.notice_dialog_horizontal_btn_2));
        // Confirming the success dialog returns to the same Main instance, not a new one.
        assertEquals(main, Phone.until(MainActivity.class));
    }

    @Test
    public void privacyTermsReadOnlyAndAbout() throws Exception {
        MainActivity main = settings(Phone.JOHN, Phone.JOHN_PASSWORD);
        open(main, R.id.settings_privacy, PrivacyActivity.class).onBackPressed();
        LicenseAgreementActivity terms = open(main, R.id.settings_terms_and_conditions, LicenseAgreementActivity.class);
        // Opened from settings, the terms are read-only: the agree and deny buttons are hidden.
        assertEquals(View.GONE, terms.findViewById(R.id.license_agree).getVisibility());
        assertEquals(View.GONE, terms.findViewById(R.id.license_deny).getVisibility());
        terms.onBackPressed();
        open(main, R.id.settings_about_silkup, AboutUsActivity.class).onBackPressed();
        assertEquals(main, Phone.until(MainActivity.class));
    }

    @Test
    public void signInAutomaticallyIsAStoredCheckBox() throws Exception {
        MainActivity main = settings(Phone.JOHN, Phone.JOHN_PASSWORD);
        CheckBox box = (CheckBox) main.findViewById(R.id.settings_automatically_signing_check_box);
        // The box starts checked right after sign-in.
        assertTrue(box.isChecked());
        // Tapping the row, not the box itself, flips the box too.
        Phone.tap(main, R.id.settings_automatically_signing);
        assertFalse(box.isChecked());
        // The default passed is the opposite of the expected value, so the check fails unless a
        // value was really stored.
        assertFalse(MyApplication.getInstance().getValue("automatically_signing", true));
        toggle(box);
        assertTrue(MyApplication.getInstance().getValue("automatically_signing", false));
    }

    @Test
    public void logOffSignsOutToLogin() throws Exception {
        MainActivity main = settings(Phone.JOHN, Phone.JOHN_PASSWORD);
        Phone.tap(main, R.id.settings_log_off);
        Phone.until(LoginActivity.class);
        assertTrue(main.isFinishing());
        // With true as the default, this passes only if false was stored.
        assertFalse(MyApplication.getInstance().getValue("is_signed", true));
        assertEquals("", Credentials.getInstance().getToken());
        // The SIP server must see 8100102 unregistered within 5 s.
        assertTrue(Host.sip.waitForRegistered("8100102", false, 5000));
    }

    @Test
    public void deactivateWithABalanceWarnsThenUnregisters() throws Exception {
        MainActivity main = settings(Phone.JOHN, Phone.JOHN_PASSWORD);
        // A history row is saved first so that assertDeactivated can show the history is wiped.
        saveCall(main);
        confirmDeactivation(main);
        assertEquals(main.getString(R.string.warning), Phone.dialogText(R.id.notice_dialog_title));
        // With a balance, a further warning appears whose text holds a day count in the form "(30
        // days)".
        assertTrue(Phone.dialogText(R.id.notice_dialog_content_1).matches(".*\\(\\d+ days\\).*"));
        // Nothing is deleted at the server until that warning is confirmed.
        assertTrue(Host.api.hasAccount(Phone.JOHN));
        Phone.tap(Phone.dialog().findViewById(R.id.notice_dialog_horizontal_btn_1));
        assertDeactivated(main, Phone.JOHN);
    }

    @Test
    public void deactivateWithoutABalanceGoesStraightThrough() throws Exception {
        MainActivity main = settings(EMMA, "secret3");
        saveCall(main);
        confirmDeactivation(main);
        assertDeactivated(main, EMMA);
        // Without the balance warning there is no extra step, and exactly one DELETE /Unregister
        // is sent.
        assertEquals(1, Collections.frequency(Host.api.requests(), "DELETE /Unregister"));
    }

    // ---- helpers ----

    private static MainActivity settings(String mobile, String password) throws Exception {
        MainActivity main = Phone.signIn(mobile, password);
        // Navigation item 3 holds the settings rows the tests tap; the short run lets the tab
        // switch settle.
        main.getActionBar().setSelectedNavigationItem(3);
        Host.run(300);
        return main;
    }

    /**
     * Taps a row on Main, waits for a screen of the given class and runs 500 ms so the screen's
     * first requests can complete before the caller reads it.
     */
    private static <T extends Activity> T open(MainActivity main, int row, Class<T> screen) throws Exception {
        Phone.tap(main, row);
        T shown = Phone.until(screen);
        Host.run(500);
        return shown;
    }

    private static void assertBalance(CurrentBallanceActivity balance, String text, int colour) throws Exception {
        // The wait is on the text first, because the colour is only set once the fetched balance
        // is shown.
        Phone.until(() -> text.equals(Phone.text(balance, R.id.current_ballance_ballance_text_view)));
        TextView view = (TextView) balance.findViewById(R.id.current_ballance_ballance_text_view);
        assertEquals(balance.getResources().getColor(colour), view.getCurrentTextColor());
    }

    /** A tap on a switch or check box (they have no click listener, only a change listener). */
    private static void toggle(View view) throws Exception {
        // performClick on a CompoundButton flips its checked state, and that fires the change
        // listener.
        view.performClick();
        Host.run(500);
    }

    private static boolean checked(Activity screen, int id) {
        // Works for both switches and check boxes, since both extend CompoundButton.
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    /**
     * Finds a view by its visible text instead of an id and returns the first match; with no
     * match, get(0) throws IndexOutOfBoundsException.
     */
    private static View byText(Activity screen, int text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** A call in the history of the signed-in user. */
    private static void saveCall(MainActivity main) {
        RecentCall call = new RecentCall();
        call.setNumber("0790123456");
        call.setDate(new Date());
        call.setUserName(Credentials.getInstance().getUserName());
        // Saved to the history through RecentCall's content provider.
        call.save(main);
        // The history must have been empty before, so this one row is the whole table.
        assertEquals(1, calls(main));
    }

    private static int calls(Activity screen) {
        // Counts every row of the history, whichever user it belongs to.
        Cursor c = screen.getContentResolver().query(RecentCall.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void confirmDeactivation(MainActivity main) throws Exception {
        // Deactivation asks twice; each dialog is checked by its text and confirmed with button 1.
        Phone.tap(main, R.id.settings_deactivate);
        assertEquals(main.getString(R.string.in_case_of_your_deactivation_text), Phone.dialogText(R.id.notice_dialog_content_2));
        Phone.tap(Phone.dialog().findViewById(R.id.notice_dialog_horizontal_btn_1));
        assertEquals(main.getString(R.string.you_are_about_to_deactivate_your_account_text), Phone.dialogText(R.id.notice_dialog_content_2));
        Phone.tap(Phone.dialog().findViewById(R.id.notice_dialog_horizontal_btn_1));
    }

    private static void assertDeactivated(MainActivity main, String mobile) throws Exception {
        // Deactivation must end on Login, with the account gone at the server, the history empty
        // and the signed flag stored as false.
        Phone.until(LoginActivity.class);
        assertFalse(Host.api.hasAccount(mobile));
        assertEquals(0, calls(main));
        assertFalse(MyApplication.getInstance().getValue("is_signed", true));
    }
}
