/*
 * Main four-tab screen: Recents, Contacts, Keypad and Settings are shown both as ActionBar tabs
 * and as ViewPager pages, and each side keeps the other in step. Selecting a tab moves the pager
 * and sends an analytics screen view. Swiping selects the matching tab, which runs that same
 * listener. onCreate also starts SipService and enables the launcher alias component. onResume
 * marks the user as signed in and jumps to a page named by the current intent, and onNewIntent
 * swaps in newer intents for it to read. The adapter keeps a map of its live fragments so that
 * others can fetch a page's fragment through getFragment.
 */
package com.evrinix.biz.silkup.ui.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.services.SipService;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.fragments.CallFragment;
import com.evrinix.biz.silkup.ui.fragments.ContactsListFragment;
import com.evrinix.biz.silkup.ui.fragments.RecentCallsFragment;
import com.evrinix.biz.silkup.ui.fragments.SettingsFragment;

public class MainActivity extends BaseMainActivity {

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Index of the shown page, 0 to 3. Both the pager listener and the tab listener write it.
     */
    int currentTabItem;
    /**
     * Assigned at the end of onCreate, after the page listener that uses it has been attached.
     */
    private InputMethodManager imm;
    RelativeLayout progressLayout;

    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.main_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A limit of 3 with only 4 pages keeps every page alive once it is created, so the
        // fragment map normally keeps all of them.
        mViewPager.setOffscreenPageLimit(3);

        currentTabItem = 0;
        mViewPager.setCurrentItem(currentTabItem);

        // Page 0 is shown first, so its screen view is sent here.
        MyApplication.getInstance().sendAnalyticScreenView("Recents");

        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between pages, select the
                // corresponding tab.
                currentTabItem = position;
                // Selecting the tab runs the tab listener, so swipes also reach its analytics
                // call.
                actionBar.setSelectedNavigationItem(position);

                // The keyboard opened on one page, such as the keypad, is hidden whenever the page
                // changes.
                imm.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
            }
        });

        startService(new Intent(this, SipService.class));

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

            }

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                currentTabItem = tab.getPosition();
                mViewPager.setCurrentItem(tab.getPosition());
                // These names follow the order in which the tabs are added below and the order of
                // pages in getItem; all three must stay in line.
                switch (currentTabItem) {
                    case 0:
                        MyApplication.getInstance().sendAnalyticScreenView("Recents");
                        break;
                    case 1:
                        MyApplication.getInstance().sendAnalyticScreenView("Contacts");
                        break;
                    case 2:
                        MyApplication.getInstance().sendAnalyticScreenView("Keypad");
                        break;
                    case 3:
                        MyApplication.getInstance().sendAnalyticScreenView("Settings");
                        break;
                }
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

            }
        };

        actionBar.addTab(
                actionBar.newTab().setIcon(getResources().getDrawable(R.drawable.tab_recents))
                        .setTabListener(tabListener));
        actionBar.addTab(
                actionBar.newTab().setIcon(getResources().getDrawable(R.drawable.tab_contacts))
                        .setTabListener(tabListener));

        actionBar.addTab(
                actionBar.newTab().setIcon(getResources().getDrawable(R.drawable.tab_keypad))
                        .setTabListener(tabListener));

        actionBar.addTab(
                actionBar.newTab().setIcon(getResources().getDrawable(R.drawable.tab_settings))
                        .setTabListener(tabListener));

        // Turns on the alias component. DONT_KILL_APP keeps the running process alive through the
        // change.
        getPackageManager().setComponentEnabledSetting(
                new ComponentName("com.evrinix.biz.silkup",
                        "com.evrinix.biz.silkup.MainActivityAlias"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        progressLayout = (RelativeLayout) findViewById(R.id.main_progress_bar_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MyApplication.getInstance().setCurrentActivity(this);

        // The flag is written only once, the first time this screen resumes.
        if (!MyApplication.getInstance().getValue("is_signed", false)) {
            MyApplication.getInstance().savePreference("is_signed", true);
        }
        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            // "position" is -1 when absent. It and the data URI (by the keypad) are removed once
            // used, so a later onResume does not jump again.
            int pos = (intent.getExtras() == null) ? -1 : intent.getExtras().getInt("position",
                    -1);
            if (pos != -1) {
                mViewPager.setCurrentItem(pos, false);
                intent.removeExtra("position");
            }
            // A data URI always opens page 2, the keypad, even after a position jump.
            if (data != null) {
                mViewPager.setCurrentItem(2, false);
            }

        }

        // Once the first block has removed "position", this falls back to the current item, so it
        // keeps the page. For example, position 3 with a data URI ends on page 2.
        if (getIntent() != null && getIntent().getExtras() != null) {
            mViewPager.setCurrentItem(getIntent().getExtras().getInt("position", mViewPager.getCurrentItem()));
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // onResume runs after onNewIntent, so it reads the new intent and not the one that started
        // the activity.
        super.onNewIntent(intent);
        // Remember this intent for later, see onResume().
        setIntent(intent);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps page position to its live fragment. instantiateItem fills it and destroyItem
         * removes entries, so getFragment returns null for a page that was never instantiated.
         */
        SparseArray<Fragment> fragments = new SparseArray<Fragment>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may hand back a fragment already held by the FragmentManager without
            // calling getItem. Storing the fragment here covers both cases.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0, 1 and 2 get Recents, Contacts and Keypad; any other position gets
            // Settings.
            return position == 0 ? RecentCallsFragment.newInstance()
                    : position == 1 ? ContactsListFragment.newInstance()
                    : position == 2 ? CallFragment.newInstance() : SettingsFragment
                    .newInstance();
        }

        public Fragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Must equal the number of tabs added in onCreate.
            return 4;
        }

    }

    public InputMethodManager getInputMethod() {
        return imm;
    }

    /**
     * Lets the hosted fragments show or hide the screen-wide progress overlay.
     */
    public void setProgress(boolean status) {
        if (status) {
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            progressLayout.setVisibility(View.GONE);
        }
    }
}
