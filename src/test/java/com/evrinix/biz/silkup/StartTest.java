/*
 * Launches the app's entry screen through Host in three states and checks where it leads. Signed
 * out, the splash waits before opening Login. Signed in, it finishes at once and a new Main opens.
 * During a call, it brings back the existing call screen instead.
 */
package com.evrinix.biz.silkup;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evrinix.biz.silkup.sip.CallManager;
import com.evrinix.biz.silkup.ui.activities.ActiveCallActivity;
import com.evrinix.biz.silkup.ui.activities.LoginActivity;
import com.evrinix.biz.silkup.ui.activities.MainActivity;
import com.evrinix.biz.silkup.ui.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.Host;
import host.HostRunner;

@RunWith(HostRunner.class)
public class StartTest {

    @Test
    public void signedOutTheSplashOpensLoginAfterItsDelay() throws Exception {
        Activity splash = Host.launch();
        // After 4.5 s the splash is still shown, and 0.5 s more opens Login, so the delay lies
        // between the two.
        assertTrue(Host.advance(4500) instanceof SplashScreenActivity);
        Host.advance(500);
        Phone.until(LoginActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signedInTheSplashOpensMainOrTheCallScreenWhileCallsAreListed() throws Exception {
        MainActivity first = Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        // Signed in, the launched splash finishes right away.
        assertTrue(Host.launch().isFinishing());
        Host.run(1000);
        assertNotSame(first, Phone.until(MainActivity.class));

        CallManager.getInstance().makeCall("8100103");
        ActiveCallActivity call = Phone.until(ActiveCallActivity.class);
        assertTrue(Host.launch().isFinishing());
        Host.run(1000);
        // the call screen, one instance through the calls, comes back
        assertSame(call, Phone.until(ActiveCallActivity.class));
    }
}
