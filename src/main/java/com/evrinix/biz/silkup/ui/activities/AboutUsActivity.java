package com.evrinix.biz.silkup.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.evrinix.biz.silkup.R;

/**
 * About screen: fixed texts and a back button.
 */
public class AboutUsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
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
