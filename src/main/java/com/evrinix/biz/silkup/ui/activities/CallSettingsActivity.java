/*
 * Keeps three switches in step with Credentials. setupParams copies the stored values in, and each
 * user toggle goes through onCheckedChanged to a request built in setAdditionalService. The
 * response handler writes Credentials only on success and then calls setupParams again, so the
 * switch ends on whatever is stored, whether that is the new value or the old one. Divert works
 * differently: turning it on only opens CallDivertActivity, and turning it off sends an empty
 * number. Either way, onResume or the response redraws the row.
 */
package com.evrinix.biz.silkup.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.CallDivertType;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.listener.ResponseFromServerInterface;
import com.evrinix.biz.silkup.utils.CustomException;
import com.evrinix.biz.silkup.utils.JSONParser;

import org.json.JSONException;

/**
 * Caller ID, conference call and call divert switches as Credentials holds them. A change is sent
 * to the server and kept in Credentials only when the server takes it; otherwise the switch goes
 * back. Call divert is on while a divert number is set; it is chosen on CallDivertActivity.
 */
public class CallSettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    CompoundButton callerIdSwitch;
    CompoundButton conferenceCallSwitch;
    CompoundButton callDivertSwitch;
    /**
     * This row is shown only while divert is on; tapping it opens CallDivertActivity to change the
     * number or type.
     */
    View divertLayout;
    TextView callDivertLabel;
    TextView divertPhoneTextView;
    RelativeLayout progressLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_settings);
        callerIdSwitch = (CompoundButton) findViewById(R.id.call_settings_caller_id_switch);
        conferenceCallSwitch = (CompoundButton) findViewById(R.id.call_settings_conference_call_switch);
        callDivertSwitch = (CompoundButton) findViewById(R.id.call_settings_call_divert_switch);
        divertLayout = findViewById(R.id.call_settings_divert_layout);
        callDivertLabel = (TextView) findViewById(R.id.call_settings_call_divert_label);
        divertPhoneTextView = (TextView) findViewById(R.id.call_settings_phone_edit_text);
        progressLayout = (RelativeLayout) findViewById(R.id.call_settings_progress_bar_layout);
        divertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCallDivert();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on return from CallDivertActivity, which may have changed the divert.
        setupParams();
    }

    /**
     * Shows the stored values. Listeners are detached meanwhile so nothing is sent.
     */
    private void setupParams() {
        callerIdSwitch.setOnCheckedChangeListener(null);
        conferenceCallSwitch.setOnCheckedChangeListener(null);
        callDivertSwitch.setOnCheckedChangeListener(null);

        callerIdSwitch.setChecked(Credentials.getInstance().isCallerID());
        conferenceCallSwitch.setChecked(Credentials.getInstance().isConferenceCall());
        String divertNumber = Credentials.getInstance().getCallDivertPhoneNumber();
        // Null and empty both count as no divert.
        boolean isDivert = !TextUtils.isEmpty(divertNumber);
        callDivertSwitch.setChecked(isDivert);
        divertLayout.setVisibility(isDivert ? View.VISIBLE : View.GONE);
        CallDivertType type = Credentials.getInstance().getCallDivertType();
        // With no stored type, the label is left blank.
        callDivertLabel.setText(type == null ? "" : type.toString());
        divertPhoneTextView.setText(divertNumber);

        // The listeners are attached again only after every switch holds its stored value.
        callerIdSwitch.setOnCheckedChangeListener(this);
        conferenceCallSwitch.setOnCheckedChangeListener(this);
        callDivertSwitch.setOnCheckedChangeListener(this);
    }

    private void openCallDivert() {
        startActivity(new Intent(this, CallDivertActivity.class));
        // Slides in from the right; CallDivertActivity leaves with left_to_right_out in its own
        // onBackPressed.
        overridePendingTransition(R.anim.right_to_left_in, R.anim.none);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switches are told apart by identity: caller ID, then conference, and anything else is
        // the divert switch.
        if (buttonView == callerIdSwitch) {
            setAdditionalService("CallerID", isChecked);
        } else if (buttonView == conferenceCallSwitch) {
            setAdditionalService("ConferenceCall", isChecked);
        } else if (isChecked) {
            // Divert goes on only once a number is saved there; onResume shows the outcome.
            openCallDivert();
        } else {
            // Turning divert off needs no number, so the request is sent directly.
            setAdditionalService("CallDivert", false);
        }
    }

    private void setAdditionalService(final String serviceType, final boolean value) {
        // The overlay stays until responseInUiThread hides it.
        progressLayout.setVisibility(View.VISIBLE);
        MyApplication.getInstance().getResponseFromServer(new ResponseFromServerInterface() {

            @Override
            public boolean sendToServer() throws JSONException, CustomException {
                // serviceType selects the call: divert uses the number-and-type overload, and the
                // other two use the name-and-flag overload with value.
                if (serviceType.equals("CallDivert")) {
                    // Divert off: an empty divert number with the type kept.
                    return JSONParser.getInstance().SetAdditionalService("",
                            String.valueOf(Credentials.getInstance().getCallDivertType()));
                }
                // value is the switch's new state, for example ("ConferenceCall", true) when that
                // switch was turned on.
                return JSONParser.getInstance().SetAdditionalService(serviceType, value);
            }

            @Override
            public void responseInUiThread(boolean success, CustomException error) {
                progressLayout.setVisibility(View.GONE);
                if (success) {
                    if (serviceType.equals("CallerID")) {
                        Credentials.getInstance().setCallerID(value);
                    } else if (serviceType.equals("ConferenceCall")) {
                        Credentials.getInstance().setConferenceCall(value);
                    } else {
                        // Clearing the stored number is what turns divert off here; setupParams
                        // then hides the divert row.
                        Credentials.getInstance().setCallDivertPhoneNumber("");
                    }
                } else {
                    Toast.makeText(CallSettingsActivity.this, error != null ? error.getMessage()
                            : getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                }
                // This also runs on failure, when Credentials still holds the old value. The
                // switch then flips back without sending again, because setupParams detaches the
                // listeners first.
                setupParams();
            }
        });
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
        // Reached from both the system back key and onBackClick, so both use the same exit
        // animation.
        overridePendingTransition(R.anim.none, R.anim.left_to_right_out);
    }
}
