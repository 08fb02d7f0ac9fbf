package com.evrinix.biz.silkup.ui.activities;

import android.os.Bundle;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.ui.fragments.PasswordRecoveryFragment;

/**
 * Change password from the settings. PasswordRecoveryFragment shows the old password field for
 * this host and comes back here when the password is changed.
 */
public class ChangePasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.base_fragment_container, PasswordRecoveryFragment.newInstance())
                    .commit();
        }
    }
}
