/*
 * Edits the call divert setting in one round trip. onCreate splits the stored number into a
 * country prefix and a local part, the chooser sends the user to CountryCodesActivity with request
 * code 2, and onSaveClick joins prefix and local part again. The joined number and the type name
 * are kept in mPhoneNumber and mDivertType, so sendToServer and responseInUiThread work on the
 * values captured at the click. countryCodesTextView holds the shown prefix with its "+" and is
 * the state that both the split and the join read.
 */
package com.evrinix.biz.silkup.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.CallDivertType;
import com.evrinix.biz.silkup.model.CountryCode;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.listener.ResponseFromServerInterface;
import com.evrinix.biz.silkup.utils.CustomException;
import com.evrinix.biz.silkup.utils.JSONParser;

import org.json.JSONException;

/**
 * Call divert, opened from CallSettingsActivity: the divert type and the number (with a country
 * code picked in CountryCodesActivity) are sent to the server and kept in Credentials when the
 * server takes them.
 */
public class CallDivertActivity extends Activity implements ResponseFromServerInterface {

    /**
     * Radio buttons in the order of CallDivertType.values().
     */
    private static final int[] TYPE_RADIO_BUTTONS = {R.id.call_divert_busy_radion_button,
            R.id.call_divert_unaswered_radion_button, R.id.call_divert_unreachable_radion_button,
            R.id.call_divert_always_radion_button};

    RadioGroup typeRadioGroup;
    EditText phoneEditText;
    TextView countryCodesTextView;
    TextView countryCodesChooserTextView;
    RelativeLayout progressLayout;
    /**
     * Set by onSaveClick before the request; these are the values that are sent and, on success,
     * stored.
     */
    String mPhoneNumber;
    String mDivertType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_divert);
        typeRadioGroup = (RadioGroup) findViewById(R.id.call_divert_radio_group);
        phoneEditText = (EditText) findViewById(R.id.call_divert_phone_edit_text);
        countryCodesTextView = (TextView) findViewById(R.id.call_divert_country_codes);
        countryCodesChooserTextView = (TextView) findViewById(R.id.call_divert_country_codes_chooser);
        progressLayout = (RelativeLayout) findViewById(R.id.call_divert_progress_bar_layout);

        CallDivertType type = Credentials.getInstance().getCallDivertType();
        // A missing type checks the first button; otherwise the type's ordinal picks the button.
        typeRadioGroup.check(TYPE_RADIO_BUTTONS[type == null ? 0 : type.ordinal()]);
        // The stored number already carries its country code: the longest code it begins with is
        // shown as the chosen country, the rest in the number field.
        String number = Credentials.getInstance().getCallDivertPhoneNumber();
        for (CountryCode country : MyApplication.getInstance().getCountryCodes()) {
            if (number.startsWith("+" + country.getPhoneCode())
                    && country.getPhoneCode().length() >= countryCodesTextView.getText().length()) {
                showCountry(country);
            }
        }
        // The local part is whatever follows the shown prefix: +37120000000 with +371 shown leaves
        // 20000000.
        phoneEditText.setText(number.substring(countryCodesTextView.getText().length()));

        countryCodesChooserTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CallDivertActivity.this, CountryCodesActivity.class), 2);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the one the chooser starts with. A cancelled pick leaves the current
        // country in place.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // position indexes the same list that CountryCodesActivity's rows come from.
            showCountry(MyApplication.getInstance().getCountryCodes().get(data.getExtras().getInt("position")));
            phoneEditText.requestFocus();
        }
    }

    private void showCountry(CountryCode country) {
        countryCodesChooserTextView.setText(country.getName() + " (+" + country.getPhoneCode() + ")");
        countryCodesTextView.setText("+" + country.getPhoneCode());
    }

    /**
     * On save click listener: the chosen country code and the number, spaces removed.
     */
    public void onSaveClick(View v) {
        phoneEditText.setError(null);
        if (TextUtils.isEmpty(phoneEditText.getText().toString().trim())) {
            phoneEditText.setError(getString(R.string.error_field_required));
            phoneEditText.requestFocus();
            return;
        }
        // Example: prefix +44 and input 7700 900 123 give +447700900123.
        mPhoneNumber = (countryCodesTextView.getText().toString() + phoneEditText.getText().toString()).replace(" ", "");
        int typeIndex = 0;
        // Finds the index of the checked button; with none checked it stays 0, the first type.
        for (int i = 0; i < TYPE_RADIO_BUTTONS.length; i++) {
            if (TYPE_RADIO_BUTTONS[i] == typeRadioGroup.getCheckedRadioButtonId()) {
                typeIndex = i;
            }
        }
        mDivertType = CallDivertType.values()[typeIndex].toString();
        // The progress overlay stays until responseInUiThread hides it.
        progressLayout.setVisibility(View.VISIBLE);
        MyApplication.getInstance().getResponseFromServer(this);
    }

    @Override
    public boolean sendToServer() throws JSONException, CustomException {
        return JSONParser.getInstance().SetAdditionalService(mPhoneNumber, mDivertType);
    }

    @Override
    public void responseInUiThread(boolean success, CustomException error) {
        progressLayout.setVisibility(View.GONE);
        if (success) {
            // These are stored only after the server accepts them, so CallSettingsActivity shows
            // the new divert when it resumes.
            Credentials.getInstance().setCallDivertPhoneNumber(mPhoneNumber);
            Credentials.getInstance().setCallDivertType(mDivertType);
            onBackPressed();
        } else {
            // A missing error falls back to the generic retry text, and the screen stays open for
            // another try.
            Toast.makeText(this, error != null ? error.getMessage() : getString(R.string.please_try_again),
                    Toast.LENGTH_SHORT).show();
        }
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
