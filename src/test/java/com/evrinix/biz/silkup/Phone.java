package com.evrinix.biz.silkup;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrinix.biz.silkup.model.CountryCode;
import com.evrinix.biz.silkup.ui.activities.CountryCodesActivity;
import com.evrinix.biz.silkup.ui.activities.LoginActivity;
import com.evrinix.biz.silkup.ui.activities.MainActivity;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

import host.Host;

/** What a person does with the phone in the tests: waits, types, taps; runs the app through Host. */
public final class Phone {

    public static final String JOHN = "+12025550102";
    public static final String JOHN_PASSWORD = "secret1";

    private Phone() {
    }

    /** Runs the phone until the condition holds (fails after ten seconds). */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.run(100);
        }
    }

    /** Runs the phone until an activity of the class is on top, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T until(final Class<T> screen) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isInstance(Host.top());
            }
        });
        return (T) Host.top();
    }

    /** The app from its launcher, signed out: past the splash to Login. */
    public static LoginActivity startSignedOut() throws Exception {
        Host.launch();
        Host.advance(6000);
        return until(LoginActivity.class);
    }

    /** From the launcher through Login with the given account to Main, SIP registered. */
    public static MainActivity signIn(String mobile, String password) throws Exception {
        LoginActivity login = startSignedOut();
        type(login, R.id.login_user_name_edit_text, mobile);
        type(login, R.id.login_password_edit_text, password);
        tap(login, R.id.login_login_text_id);
        return until(MainActivity.class);
    }

    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    public static void tap(Activity screen, int id) throws Exception {
        tap(screen.findViewById(id));
    }

    public static void tap(View view) throws Exception {
        assertTrue(view.performClick());
        Host.run(500);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The texts of a list's rows from the given one on, once the list has laid them out. */
    public static String rows(ListView list, int first, int textId) throws Exception {
        Host.run(300);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        StringBuilder b = new StringBuilder("[");
        for (int i = first; i < list.getChildCount(); i++) {
            b.append(i > first ? ", " : "").append(((TextView) list.getChildAt(i).findViewById(textId)).getText());
        }
        return b.append("]").toString();
    }

    /** Opens the country list from the screen's chooser and picks the named country. */
    public static void pickCountry(Activity screen, int chooser, String name) throws Exception {
        tap(screen, chooser);
        ListView list = (ListView) until(CountryCodesActivity.class).findViewById(R.id.country_codes_list);
        int i = 0;
        while (!((CountryCode) list.getAdapter().getItem(i)).getName().equals(name)) {
            i++;
        }
        list.performItemClick(null, i, i);
        Host.run(500);
    }

    /** The dialog shown last, once it is there. */
    public static Dialog dialog() throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    public static String dialogText(int id) throws Exception {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }
}
