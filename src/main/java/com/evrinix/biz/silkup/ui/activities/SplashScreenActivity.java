/*
 * Routes the user at launch from the stored "is_signed" flag. A signed-in user goes straight to
 * the main screen, with the task cleared, when CallManager holds no first calls, and to the active
 * call screen otherwise. A user who is not signed in sees the splash layout for five seconds. The
 * runnable then opens login unless back was pressed, and finishes the activity either way.
 */
package com.evrinix.biz.silkup.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.sip.CallManager;
import com.evrinix.biz.silkup.ui.MyApplication;

public class SplashScreenActivity extends Activity {

    /**
     * Delay in milliseconds, passed to postDelayed.
     */
    private static final int SPLASH_DURATION = 5000;
    /**
     * Set on back press and read by the delayed runnable, so it does not open login after the user
     * has left.
     */
    private boolean mIsBackButtonPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        boolean isSigned = MyApplication.getInstance().getValue("is_signed", false);
        if (isSigned) {
            Intent intent;
            if (CallManager.getInstance().getFirstCalls().size() == 0) {
                intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                // This intent has no clear-task flags, so the active call screen opens on top of
                // the existing task.
                intent = new Intent(SplashScreenActivity.this, ActiveCallActivity.class);
            }
            startActivity(intent);
            finish();
        }
        else {
            Handler handler = new Handler();
            handler.postDelayed(runnable, SPLASH_DURATION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.getInstance().setCurrentActivity(this);
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsBackButtonPressed) {
                Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The default handling finishes the activity, but the posted runnable still runs later.
        // This flag reduces that run to a bare finish.
        mIsBackButtonPressed = true;
    }

}
