/*
 * Password recovery screen that hosts a chain of fragments in the base container. It clears the
 * stored credentials and begins with a GetPinCodeFragment. Each onNextButtonClick replaces the
 * current step with the fragment passed in and adds it to the back stack, so Back returns to the
 * previous step. As on the login screen, a true registration broadcast received while resumed
 * opens MainActivity in a cleared task.
 */
package com.evrinix.biz.silkup.ui.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.ui.fragments.GetPinCodeFragment;

/**
 * A password recovery screen that starts with requesting a pin code.
 */
public class PasswordRecoveryActivity extends BaseActivity {

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean result = intent.getBooleanExtra("com.android.biz.silkup.sip_registration", false);
            if (result) {
                // close registration and login screens and go to main screen
                Intent mainActivityIntent = new Intent(PasswordRecoveryActivity.this,
                        MainActivity.class);
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainActivityIntent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();

        // Only a fresh start clears credentials and adds the first fragment. After recreation the
        // FragmentManager restores the existing steps, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            Credentials.getInstance().clear();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            GetPinCodeFragment getPinCodeFragment = GetPinCodeFragment.newInstance(true);
            fragmentTransaction.add(R.id.base_fragment_container, getPinCodeFragment, "").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed; onPause removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("com.android.biz.silkup.sip_registration"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    public void onNextButtonClick(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.base_fragment_container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        // Applies the replace at once rather than waiting for the queued transaction to run.
        getFragmentManager().executePendingTransactions();
    }

}
