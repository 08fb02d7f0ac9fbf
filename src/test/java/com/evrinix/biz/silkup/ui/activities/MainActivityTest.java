/*
 * Checks the main screen's pager and its tel link handling. One test confirms there are four tabs,
 * each holding the expected fragment attached to the pager, and that swipes and tab taps keep the
 * pager and the action bar in step. The other confirms that tel links resolve to this app only
 * once it is signed in, and that they open the keypad page with the number typed, both for a fresh
 * start and for a new intent to an already running screen. `swipe` makes the finger gesture and
 * then settles the scroll.
 */
package com.evrinix.biz.silkup.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Browser;
import android.view.MotionEvent;
import android.view.View;

import com.evrinix.biz.silkup.Phone;
import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.ui.fragments.CallFragment;
import com.evrinix.biz.silkup.ui.fragments.ContactsListFragment;
import com.evrinix.biz.silkup.ui.fragments.RecentCallsFragment;
import com.evrinix.biz.silkup.ui.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import host.Host;
import host.HostRunner;

@RunWith(HostRunner.class)
public class MainActivityTest {

    @Test
    public void showsFourTabsAndSwipesBetweenThem() throws Exception {
        MainActivity main = Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        assertEquals(4, main.getActionBar().getTabCount());
        Class<?>[] pages = {RecentCallsFragment.class, ContactsListFragment.class, CallFragment.class, SettingsFragment.class};
        for (int i = 0; i < 4; i++) {
            // Every page's fragment must be added and have its view placed directly in the pager.
            Fragment f = main.mSectionsPagerAdapter.getFragment(i);
            assertTrue(pages[i].isInstance(f));
            assertTrue(f.isAdded() && f.getView().getParent() == main.mViewPager);
        }
        // A right-to-left swipe moves forward one page and a left-to-right one moves back, so the
        // second pair of swipes lands back on page 1; the action bar's selected tab follows the
        // pager.
        swipe(main.mViewPager, -1);
        assertEquals(1, main.mViewPager.getCurrentItem());
        assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
        swipe(main.mViewPager, -1);
        swipe(main.mViewPager, 1);
        assertEquals(1, main.mViewPager.getCurrentItem());
        main.getActionBar().selectTab(main.getActionBar().getTabAt(3));
        Host.run(300);
        assertEquals(3, main.mViewPager.getCurrentItem());
    }

    @Test
    public void telLinkFromAnotherAppOpensTheKeypadWithTheNumber() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0790123456"));
        PackageManager pm = Host.app().getPackageManager();
        // Before sign-in nothing resolves tel links; sign-in enables the alias component, which
        // targets `MainActivity`.
        assertEquals(0, pm.queryIntentActivities(link, 0).size());
        MainActivity running = Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(
                new ComponentName(Host.app(), "com.evrinix.biz.silkup.MainActivityAlias")));
        ResolveInfo info = pm.resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.targetActivity);
        MainActivity main = (MainActivity) Host.start(link.setClassName(Host.app(), info.activityInfo.targetActivity));
        Host.run(500);
        // The link opens page 2, the keypad, with the number filled in and the delete key shown.
        assertEquals(2, main.mViewPager.getCurrentItem());
        assertEquals("0790123456", Phone.text(main, R.id.call_tab_number_text_view));
        assertEquals(View.VISIBLE, main.findViewById(R.id.call_tab_delete_img).getVisibility());
        // Back to the main screen that was running: being singleTop, it takes a later link as a new
        // intent (here one with an extra, as a browser adds).
        main.finish();
        Host.run(300);
        // Finds the controller of the screen that was already running and delivers the second link
        // through pause, new intent and resume, as the platform does for a singleTop activity.
        for (ActivityController<? extends Activity> c : Host.activities) {
            if (c.get() == running) {
                c.pause().newIntent(new Intent(link).setData(Uri.parse("tel:0599112233"))
                        .putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser")).resume();
            }
        }
        assertEquals(2, running.mViewPager.getCurrentItem());
        assertEquals("0599112233", Phone.text(running, R.id.call_tab_number_text_view));
    }

    /** A finger drawn across the pager, right to left (-1) or left to right (1). */
    private static void swipe(View pager, int direction) throws Exception {
        // The finger starts at 90% or 10% of the width and makes ten moves of 7% each, 70% in all;
        // on a 1000-pixel pager a right-to-left swipe goes from 900 to 200. Events are 10 ms
        // apart, with the up at 110 ms.
        int w = pager.getWidth();
        float y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        float x = direction < 0 ? w * 0.9f : w * 0.1f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x += direction * w * 0.07f;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the host clock lets the settle animation run out, and the two `computeScroll`
        // calls apply its final position so the current item is updated.
        Host.advance(1000);
        pager.computeScroll();
        pager.computeScroll();
    }
}
