/*
 * Checks how JSONParser's private checkErrorException turns a server reply holding an error key
 * into a CustomException, reaching that method by reflection. Each case builds a one-key JSON
 * body, and assertError compares the thrown exception's type and message with the app's own
 * strings. Those strings are read through MyApplication, so the expected and actual messages come
 * from the same resources. A body without an error key must throw nothing.
 */
package com.evrinix.biz.silkup.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.ui.MyApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** The server's error keys to the messages and types the screens show (getDatesFromString inside). */
@RunWith(HostRunner.class)
public class JSONParserTest {

    @Test
    public void errorKeysGiveTheirMessagesAndTypes() throws Exception {
        // Each row holds the key, the server text, the expected type and the expected message. For
        // ex-001 the text picks which field's message is shown, and text that matches no field is
        // shown as it came. An unknown key such as ex-999 gives type 501 with the server's text.
        Object[][] cases = {
                {"ex-000", "x", 0, s(R.string.an_error_occurred_please_try_again_later)},
                {"ex-001", "MobileNo is missing or malformed", 1, s(R.string.incorrect_mobile_number)},
                {"ex-001", "Password must have at least 6 letters or digits", 1, s(R.string.incorrect_password)},
                {"ex-001", "UserName does not match the session", 1, s(R.string.incorrect_username)},
                {"ex-001", "PersonalID must have 11 digits", 1, s(R.string.incorrect_personal_id)},
                {"ex-001", "Address is missing or malformed", 1, s(R.string.incorrect_address)},
                {"ex-001", "SecurityWord is missing or malformed", 1, s(R.string.incorrect_security_word)},
                {"ex-001", "No additional service given", 1, "No additional service given"},
                {"ex-002", "x", 2, s(R.string.account_is_deactivated)},
                {"ex-003", "x", 3, s(R.string.session_expired_please_log_in_again)},
                {"ex-004", "x", 4, s(R.string.session_expired_please_log_in_again)},
                {"ex-005", "x", 5, s(R.string.invalid_pin_code)},
                {"ex-006", "x", 6, s(R.string.pin_code_expired)},
                {"ex-101", "x", 101, s(R.string.personal_id_and_mobile_number_does_not_match)},
                {"ex-102", "x", 102, s(R.string.this_mobile_number_has_already_been_registered_please_enter_another_mobile_number)},
                {"ex-103", "x", 103, s(R.string.another_user_registered_with_this_personal_id)},
                {"ex-104", "x", 104, s(R.string.incorrect_password)},
                {"ex-105", "x", 105, s(R.string.incorrect_username)},
                {"ex-202", "x", 202, s(R.string.user_with_this_mobile_number_not_registered)},
                {"ex-203", "x", 203, s(R.string.the_entered_password_is_incorrect_text)},
                {"ex-204", "x", 204, s(R.string.active_devices_is_more_than_3)},
                {"ex-999", "Something new", 501, "Something new"},
        };
        for (Object[] c : cases) {
            // The label names the key and the text, so a failing case can be told apart from the
            // others.
            assertError(c[0] + ": " + c[1], (Integer) c[2], (String) c[3], c[0], c[1]);
        }
        // A body holding only a Token key passes, so check returns null.
        assertNull(check(new JSONObject().put("Token", "abc")));
    }

    @Test
    public void waitsAreReadFromTheServersText() throws Exception {
        String limit = s(R.string.you_have_exceeded_limit_text);
        // The wait is lowercased in the message: 24 Hours becomes 24 hours.
        assertError("hours", 201, String.format(limit, "24 hours"), "ex-201",
                "Limit of 5 PIN codes a day exceeded, try again after 24 Hours");
        // When both days and hours are given, only the hours reach the message: 2 Days and 3 Hours
        // gives 3 hours.
        assertError("hours before days", 201, String.format(limit, "3 hours"), "ex-201", "In 2 Days and 3 Hours");
        // With no number in the text, the last word is used as the wait.
        assertError("last word", 201, String.format(limit, "tomorrow"), "ex-201", "Try again tomorrow");
        assertError("registrations", 106, String.format(s(R.string.fourth_registered_with_this_personla_id_text), "5 hours"),
                "ex-106", "Already 3 registrations with this PersonalID today, try again after 5 Hours");
        // The ex-205 message also carries the balance, formatted as a float, so the balance is set
        // before the check.
        Credentials.getInstance().setBalance(42);
        assertError("days and the balance", 205, String.format(s(R.string.if_you_have_deactivate_your_account_text), "12 days", 42f),
                "ex-205", "Balance is positive, the paid period ends in 12 Days");
    }

    private static void assertError(String what, int type, String message, Object key, Object text) throws Exception {
        CustomException e = check(new JSONObject().put((String) key, text));
        assertEquals(what, type, e.getExceptionType());
        assertEquals(what, message, e.getMessage());
    }

    private static CustomException check(JSONObject body) throws Exception {
        // getDeclaredMethod finds the private method, and setAccessible lets invoke call it.
        Method m = JSONParser.class.getDeclaredMethod("checkErrorException", JSONObject.class);
        m.setAccessible(true);
        try {
            m.invoke(JSONParser.getInstance(), body);
            return null;
        } catch (InvocationTargetException e) {
            return (CustomException) e.getCause();
        }
    }

    private static String s(int id) {
        return MyApplication.getInstance().getString(id);
    }
}
