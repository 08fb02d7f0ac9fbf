/*
 * Hosts the registration flow. On a fresh start it clears the shared Credentials singleton and
 * places the user-confirmation fragment in the base container. It also keeps a lazily created list
 * of bundle accounts that callers can fill and reset. A local broadcast carrying a true
 * registration flag sends the user to the main screen with a cleared task, and this screen ends
 * with RESULT_OK. The receiver is registered in onResume and removed in onPause only when the
 * activity is finishing or changing configuration.
 */
package com.evrinix.biz.silkup.ui.activities;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.BundleAccount;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.fragments.SilkUserConfirmationFragment;

import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends BaseActivity {

    private List<BundleAccount> bundleAccounts;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra has the same name as the action. A missing extra counts as false, so the
            // screen stays open unless registration succeeded.
            boolean result = intent.getBooleanExtra("com.android.biz.silkup.sip_registration", false);
            if (result) {
                Intent mIntent = new Intent(RegisterActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK drops every activity in the task, including
                // this one, so back from the main screen does not return to registration.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mIntent);
                RegisterActivity.this.setResult(RESULT_OK);
                finish();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // existing fragment, and Credentials is left as it was.
        if (savedInstanceState == null) {
            Credentials.getInstance().clear();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            SilkUserConfirmationFragment fragment = SilkUserConfirmationFragment.newInstance();
            transaction.add(R.id.base_fragment_container, fragment, "SilkUserConfirmation").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.getInstance().setCurrentActivity(this);
        // The receiver stays registered while paused and is removed only when finishing or
        // recreated. A result arriving under another screen still closes this one. It is
        // registered once, however often the screen resumes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("com.android.biz.silkup.sip_registration"));
    }

    @Override
    protected void onPause() {
        // A configuration change also unregisters, because the recreated instance registers its
        // own receiver object in onResume. Without this, the old instance's receiver would stay
        // behind.
        if (isFinishing() || isChangingConfigurations()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
        super.onPause();
    }

    /**
     * The list is created on first access, so callers always get a non-null list. Every call
     * returns the same instance, so changes made through it are shared.
     */
    public List<BundleAccount> getBundleAccounts() {
        if (bundleAccounts == null) {
            bundleAccounts = new ArrayList<>();
        }
        return bundleAccounts;
    }

    /**
     * Empties the list in place and keeps the instance, so references obtained earlier from
     * getBundleAccounts see the empty list. It does nothing when the list was never created.
     */
    public void clearOldAccounts() {
        if (bundleAccounts != null && bundleAccounts.size() > 0) {
            bundleAccounts.clear();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setProgress(boolean progress) {
        if (progress) {
            progressLayout.setVisibility(View.VISIBLE);
            backImageButton.setClickable(false);
            nextImageButton.setClickable(false);
        } else {
            progressLayout.setVisibility(View.GONE);
            backImageButton.setClickable(true);
            nextImageButton.setClickable(true);
        }
    }
}
