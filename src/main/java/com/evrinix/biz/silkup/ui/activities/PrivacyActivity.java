package com.evrinix.biz.silkup.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.evrinix.biz.silkup.R;

/**
 * Privacy and confidentiality: fixed texts and a back button.
 */
public class PrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
    }

    /**
     * On back button click listener, works the same, as default back button.
     */
    public void onBackClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.none, R.anim.left_to_right_out);
    }
}
