/*
 * Shows the signed-in user's name, subscriber account number, phone number and security word from
 * the Credentials singleton. Stored values appear first, and the fields are filled again after a
 * server refresh. Through ResponseFromServerInterface, sendToServer fetches user data with
 * JSONParser and renews an expired token once. responseInUiThread then refills the fields or shows
 * the error. A share button sends a fixed website text through the system chooser.
 */
package com.evrinix.biz.silkup.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.listener.ResponseFromServerInterface;
import com.evrinix.biz.silkup.utils.CustomException;
import com.evrinix.biz.silkup.utils.JSONParser;

import java.text.ParseException;

import org.json.JSONException;

public class UserDataActivity extends Activity implements ResponseFromServerInterface {

    TextView userNameTextView, subscriberNumberTextView, silkupNumberTextView, securityWordTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_data);
        userNameTextView = (TextView) findViewById(R.id.user_data_user_name_text_view);
        subscriberNumberTextView = (TextView) findViewById(R.id.user_data_subscriber_number_text_view);
        silkupNumberTextView = (TextView) findViewById(R.id.user_data_silkup_number_text_view);
        securityWordTextView = (TextView) findViewById(R.id.user_data_security_word_text_view);
        // Stored values show immediately. setupParams runs again on success to show the refreshed
        // data.
        setupParams();
        MyApplication.getInstance().getResponseFromServer(this);
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after the default handling, so the closing screen plays left_to_right_out while
        // the entering one uses R.anim.none.
        overridePendingTransition(R.anim.none, R.anim.left_to_right_out);
    }

    /**
     * Each field is set only when its value is present. A missing value leaves whatever text the
     * view already holds.
     */
    private void setupParams() {
        if (Credentials.getInstance().getAccount() != null) {
            subscriberNumberTextView.setText(Credentials.getInstance().getAccount().getAccountNumber());
        }

        if (!TextUtils.isEmpty(Credentials.getInstance().getUserName())) {
            userNameTextView.setText(Credentials.getInstance().getUserName());
        }

        if (!TextUtils.isEmpty(Credentials.getInstance().getPhoneNumber())) {
            silkupNumberTextView.setText(Credentials.getInstance().getPhoneNumber());
        }

        if (!TextUtils.isEmpty(Credentials.getInstance().getSecurityWord())) {
            securityWordTextView.setText(Credentials.getInstance().getSecurityWord());
        }
    }

    public void share(View view) {
        Intent in = new Intent();
        in.setAction(Intent.ACTION_SEND);
        in.setType("text/plain");
        in.putExtra(Intent.EXTRA_TEXT, "www.telecom.example");
        startActivity(Intent.createChooser(in, "Sharing..."));
    }

    @Override
    public boolean sendToServer() throws JSONException, ParseException, CustomException {
        try {
            JSONParser.getInstance().getUserData();
        } catch (CustomException e) {
            // type 4: the token has expired, so renew it and retry once
            if (e.getExceptionType() == CustomException.EXCEPTION_4) {
                // The token request text is "ExpiredToken||" followed by the current token. For
                // example, token "abc" gives "ExpiredToken||abc".
                StringBuilder params = new StringBuilder("");
                params.append("ExpiredToken").append("||").append(Credentials.getInstance().getToken());
                JSONParser.getInstance().getToken(params.toString());
                // The retry is not wrapped, so a second failure propagates to the caller.
                JSONParser.getInstance().getUserData();
            } else {
                throw e;
            }
        }
        // Returns true on success. Failures surface only as thrown exceptions.
        return true;
    }

    @Override
    public void responseInUiThread(boolean success, CustomException error) {
        if (success) {
            setupParams();
        } else {
            // On failure the error's message shows briefly, and the fields keep their current
            // values.
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
