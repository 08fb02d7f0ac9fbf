/*
 * Login screen that checks that the user name and password fields are filled, puts the chosen
 * country phone code in front of the user name, and passes itself to
 * MyApplication.getResponseFromServer as the server callback. sendToServer makes the login
 * requests, and responseInUiThread takes the result. On success it saves the credentials and
 * starts SipService. The screen only moves on to MainActivity when a local registration broadcast
 * with a true extra arrives, and it can only arrive while the activity is resumed. On failure it
 * shows a dialog and counts attempts. Sign-up, recovery and the country picker open through
 * startActivityForResult, and their results come back in onActivityResult.
 */
package com.evrinix.biz.silkup.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.CountryCode;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.services.SipService;
import com.evrinix.biz.silkup.ui.CustomDialog;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.listener.ResponseFromServerInterface;
import com.evrinix.biz.silkup.utils.CustomException;
import com.evrinix.biz.silkup.utils.JSONParser;

import java.text.ParseException;

import org.json.JSONException;

/**
 * A login screen that offers login via user name/password.
 */
public class LoginActivity extends Activity implements ResponseFromServerInterface, View.OnClickListener {

    private EditText mUsernameTextView;
    private EditText mPasswordTextView;
    InputMethodManager mInputMethodManager;
    /**
     * After validation this holds the country code followed by the typed name. That value is what
     * sendToServer sends and what Credentials stores.
     */
    private String mUserName;
    private String mPassword;
    CustomDialog customDialog;
    RelativeLayout progressBarLayout;
    TextView recoveryTextView, countryCodesChooserTextView, countryCodesTextView;
    /**
     * Counts failed login responses. It goes back to 0 in onCreate and when the recovery link gets
     * highlighted.
     */
    private int errorTry;

    /**
     * Registered only between onResume and onPause, so a broadcast sent while this screen is
     * paused is never seen here. A missing extra reads as false and does nothing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean result = intent.getBooleanExtra("com.android.biz.silkup.sip_registration", false);
            if (result) {
                // close registration and login screens and go to main screen
                Intent mainActivityIntent = new Intent(LoginActivity.this,
                        MainActivity.class);
                // CLEAR_TASK with NEW_TASK clears the whole task, including this screen and any
                // registration screens under it, so Back from MainActivity does not come back
                // here.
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
        setContentView(R.layout.activity_login);

        recoveryTextView = (TextView) findViewById(R.id.login_recovery_text_id);
        countryCodesChooserTextView = (TextView) findViewById(R.id.login_country_codes_chooser);
        countryCodesTextView = (TextView) findViewById(R.id.login_code_country_codes);

        findViewById(R.id.login_signup_text_id).setOnClickListener(this);
        findViewById(R.id.login_login_text_id).setOnClickListener(this);
        countryCodesChooserTextView.setOnClickListener(this);
        recoveryTextView.setOnClickListener(this);

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Set up the login form.
        mUsernameTextView = (EditText) findViewById(R.id.login_user_name_edit_text);
        // mUserName has not been assigned yet in a fresh onCreate, so the field starts empty.
        mUsernameTextView.setText(mUserName);
        mPasswordTextView = (EditText) findViewById(R.id.login_password_edit_text);
        mPasswordTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The keyboard's Done action on the password field logs in just like the login
                // button. Returning true consumes the action; any other action returns false and
                // keeps the default handling.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        errorTry = 0;

        progressBarLayout = (RelativeLayout) findViewById(R.id.login_progress_bar_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.getInstance().setCurrentActivity(this);
        // This pairs with the unregister in onPause, so the receiver is registered exactly once
        // per resume.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("com.android.biz.silkup.sip_registration"));

    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onPause();
    }

    /**
     * Shows or hides the progress overlay. GONE removes it from layout entirely instead of only
     * hiding it.
     */
    private void setProgress(boolean status) {
        if (status) {
            progressBarLayout.setVisibility(View.VISIBLE);
        } else {
            progressBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (missing fields), the errors are presented
     * and no actual login attempt is made.
     */
    public void attemptLogin() {
        // Reset errors.
        mUsernameTextView.setError(null);
        mPasswordTextView.setError(null);

        // Store values
        mUserName = mUsernameTextView.getText().toString();
        // Both values are read again from the fields on every attempt, so a code prefix added by
        // an earlier attempt is never doubled.
        mPassword = mPasswordTextView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for empty password and user name.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordTextView.setError(getString(R.string.error_field_required));
            focusView = mPasswordTextView;
            cancel = true;
        }
        // This check runs after the password check, so when both fields are empty focusView ends
        // up on the user name field.
        if (TextUtils.isEmpty(mUserName)) {
            mUsernameTextView.setError(getString(R.string.error_field_required));
            focusView = mUsernameTextView;
            cancel = true;
        }
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // The code text holds whatever the layout gives it until a country is picked in
            // onActivityResult. For example, "+374" and "91234567" become "+37491234567".
            mUserName = countryCodesTextView.getText().toString() + mUserName;
            setProgress(true);
            // The progress overlay stays visible until responseInUiThread reports a failure, or
            // until the broadcast moves the app on.
            MyApplication.getInstance().getResponseFromServer(this);
        }

    }

    /**
     * Logs in with the entered credentials and loads the account data.
     */
    @Override
    public boolean sendToServer() throws JSONException, ParseException, CustomException {
        // Each parameter is a "key||value" string, for example
        // "LoginParameters.MobileNo||+37491234567". The token request runs first, then the other
        // three in order. Any exception stops the chain, so true is returned only when all four
        // calls finish.
        String phone = "LoginParameters.MobileNo||" + mUserName;
        String pass = "LoginParameters.Password||" + mPassword;
        JSONParser.getInstance().getToken(phone, pass);
        JSONParser.getInstance().getSIPParams();
        JSONParser.getInstance().getAdditionalServices();
        JSONParser.getInstance().getUserData();
        return true;
    }

    @Override
    public void responseInUiThread(boolean result, CustomException customException) {
        if (result) {
            // The stored user name includes the country code prefix. Starting SipService leads to
            // registration, whose broadcast reaches mReceiver.
            Credentials.getInstance().setUserName(mUserName);
            Credentials.getInstance().setPassword(mPassword);
            startService(new Intent(this, SipService.class));
        } else {
            setProgress(false);
            errorTry++;
            customDialog = new CustomDialog(this);

            // The exception's message becomes the dialog title.
            customDialog.setTitleText(customException.getMessage());
            customDialog.setTextForContent1(R.string.please_try_again, View.VISIBLE);
            // The first button is hidden; the second stays visible and only dismisses the dialog.
            customDialog.setHorizontalButton1(0, View.GONE, null);
            customDialog.setHorizontalButton2(0, View.VISIBLE, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    customDialog.dismiss();
                }
            });

            // after three failed attempts, highlight the password recovery link
            if (errorTry >= 3 && (customException.getExceptionType() == CustomException.EXCEPTION_104 || customException.getExceptionType() == CustomException.EXCEPTION_1)) {
                errorTry = 0;
                recoveryTextView.setTextColor(getResources().getColor(R.color.red_color_selector));
                recoveryTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_red_next, 0);
            }

            customDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        // Register and recovery use request code 0 and the country chooser uses 2;
        // onActivityResult tells them apart by these codes.
        switch (view.getId()) {
            case R.id.login_signup_text_id:
                // The keyboard is hidden before leaving the screen or starting a login.
                mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                startActivityForResult(new Intent(this, RegisterActivity.class), 0);
                break;
            case R.id.login_country_codes_chooser:
                startActivityForResult(new Intent(this, CountryCodesActivity.class), 2);
                break;
            case R.id.login_recovery_text_id:
                mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                startActivityForResult(new Intent(this, PasswordRecoveryActivity.class), 0);
                break;
            case R.id.login_login_text_id:
                mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                attemptLogin();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful register or recovery flow also closes this login screen.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            finish();
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // The chooser returns an index into MyApplication's country list. The chooser label
            // shows, for example, "Armenia (+374)", and the code text becomes "+374", which
            // attemptLogin then puts in front of the name.
            CountryCode country = MyApplication.getInstance().getCountryCodes().get(data.getExtras().getInt("position"));
            countryCodesChooserTextView.setText(country.getName() + " (+" + country.getPhoneCode() + ")");
            countryCodesTextView.setText("+" + country.getPhoneCode());
            mUsernameTextView.requestFocus();
        }
    }

}
