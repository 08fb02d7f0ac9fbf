/*
 * Signs in and checks what SipService does around SIP registration. It registers the number, runs
 * in the foreground with a notification and marks the contacts that are on the service. It also
 * refreshes history names when contacts change, and recovers from a refused registration. The two
 * failure tests share one setup that shortens registrations to 2 s, backdates the local expiry
 * dates and changes the password at the SIP server. They then differ only in what Host.api does
 * next: an expired token leads to renewal and a new registration, an ended session to sign-out.
 */
package com.evrinix.biz.silkup.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.database.Cursor;

import com.evrinix.biz.silkup.Phone;
import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.model.RecentCall;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.activities.LoginActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import host.HostRunner;

@RunWith(HostRunner.class)
public class SipServiceTest {

    @After
    public void grantWhatTheAppAsks() {
        // Puts the SIP server's registration expiry back to 0 after each test, undoing the 2 that
        // the failure setup sets.
        Host.sip.setExpires(0);
    }

    @Test
    public void registersNotifiesAndMarksTheServicesContacts() throws Exception {
        Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        assertTrue(Host.sip.isRegistered("8100102"));
        // The first service Host recorded is the app's SipService.
        SipService service = (SipService) Host.services.get(0);
        // shadowOf exposes the notification last passed to startForeground.
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertEquals("SilkUp is running", running.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // David Smith (0790...) and Nino Clark (+995790...) are on the service, Anna Brown is not.
        Phone.until(() -> MyApplication.getInstance().getSilkupContacts().size() == 2);
        assertTrue(MyApplication.getInstance().getSilkupContacts().containsKey("0r2"));
        assertTrue(MyApplication.getInstance().getSilkupContacts().containsKey("0r3"));

        // A call with David kept his old name; a change in the contacts scans them again.
        ContentValues row = new ContentValues();
        // A history row saved under an outdated display name for the contact with lookup "0r2".
        row.put(RecentCall.NUMBER, "0790123456");
        row.put(RecentCall.USER_NAME, Credentials.getInstance().getUserName());
        row.put(RecentCall.DATE, System.currentTimeMillis());
        row.put(RecentCall.DISPLAY_NAME, "Dave");
        row.put(RecentCall.CONTACT_LOOKUP, "0r2");
        Host.app().getContentResolver().insert(RecentCall.CONTENT_URI, row);
        String eka = Host.contacts.addContact("Eka Beridze", "790 11 22 33");
        // Once the new contact is marked, the rescan has run, and by then the history row carries
        // the contact's current name again.
        Phone.until(() -> MyApplication.getInstance().getSilkupContacts().containsKey(eka));
        Cursor c = Host.app().getContentResolver().query(RecentCall.CONTENT_URI, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("David Smith", RecentCall.getRecentCallFromCursor(c).getDisplayName());
        c.close();
    }

    @Test
    public void failedRegistrationRenewsTokenAndSipParamsAndRegistersAgain() throws Exception {
        // The count is taken once the credentials are backdated, so only the recovery's requests
        // follow it.
        int before = failRegistrationWithExpiredCredentials();
        // The token is also expired at the server, so the app cannot keep using it.
        Host.api.expireTokens(Phone.JOHN);
        Phone.until(() -> Host.api.requests().size() > before + 1 && MyApplication.getInstance().getSipConnectedStatus() == 1);
        // The token is renewed first, then the SIP parameters are fetched with it.
        assertEquals(Arrays.asList("GET /GetToken", "GET /GetSIPParams"), Host.api.requests().subList(before, before + 2));
        // Both stored expiry dates now lie in the future, replacing the backdated ones.
        assertTrue(Credentials.getInstance().getTokenExpiredDate().getTime() > System.currentTimeMillis());
        assertTrue(Credentials.getInstance().getSipExpiredDate().getTime() > System.currentTimeMillis());
        // Registration succeeds again within 5 s, which needs the password from the new
        // parameters.
        assertTrue(Host.sip.waitForRegistered("8100102", true, 5000));
    }

    @Test
    public void endedSessionSignsOut() throws Exception {
        failRegistrationWithExpiredCredentials();
        // An ended session makes renewal impossible, so the service signs out instead.
        Host.api.endSessions(Phone.JOHN);
        Phone.until(LoginActivity.class);
        // With true as the default, this passes only if false was stored.
        assertFalse(MyApplication.getInstance().getValue("is_signed", true));
        assertEquals(Host.app().getString(R.string.session_expired_please_log_in_again), ShadowToast.getTextOfLatestToast());
    }

    /** Signed in with short registrations; then the token and SIP parameters expire and the SIP server refuses the old password. */
    private static int failRegistrationWithExpiredCredentials() throws Exception {
        // Two-second registrations make the refresh, and so the refusal, come soon after sign-in.
        Host.sip.setExpires(2);
        Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        // Past dates make the app treat its token and SIP parameters as expired.
        Credentials.getInstance().setTokenExpiredDate("2000-01-01 10:00:00");
        Credentials.getInstance().setSipExpiredDate("2000-01-01 10:00:00");
        // A new password at the SIP server means the next registration with the old one is
        // refused.
        Host.sip.addAccount("8100102", "renewed");
        // The request count at this point lets callers compare only later requests.
        return Host.api.requests().size();
    }
}
