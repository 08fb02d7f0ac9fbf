package com.evrinix.biz.silkup.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.sip.CallManager;
import com.evrinix.biz.silkup.ui.MyApplication;

/**
 * Base of the main screen. It signs out on MyApplication.signOut's broadcast: SIP goes down, the
 * credentials are cleared and the login screen replaces the whole task.
 */
public class BaseMainActivity extends Activity {

    /**
     * Registered for the activity's whole life, so a sign-out arriving while another screen is on
     * top still closes the main screen.
     */
    private BroadcastReceiver signOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CallManager.getInstance().deinit();
            Credentials.getInstance().clear();
            MyApplication.getInstance().savePreference("is_signed", false);
            Intent loginIntent = new Intent(BaseMainActivity.this, LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(signOutReceiver,
                new IntentFilter("com.android.biz.silkup.signout"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signOutReceiver);
        super.onDestroy();
    }
}
