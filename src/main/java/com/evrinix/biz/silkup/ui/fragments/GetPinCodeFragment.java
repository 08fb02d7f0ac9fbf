/*
 * Collects the mobile number, and in some cases a personal number, that the server needs to send a
 * PIN code, then moves to PinCodeFragment when the request succeeds. The recovery flag travels
 * from newInstance through the argument bundle into onCreate and picks one of two layouts in
 * onCreateView. A Next key press or the right status text runs mobileIdMatch. If the input passes,
 * mobileIdMatch saves the full number and personal id in fields and passes this fragment to
 * MyApplication.getResponseFromServer. sendToServer reads those same fields for the request, and
 * responseInUiThread reads them to handle the result. mActivity is set in onActivityCreated, and
 * the later handlers depend on it.
 */
package com.evrinix.biz.silkup.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.CountryCode;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.ui.CustomDialog;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.activities.BaseActivity;
import com.evrinix.biz.silkup.ui.activities.CountryCodesActivity;
import com.evrinix.biz.silkup.ui.listener.ResponseFromServerInterface;
import com.evrinix.biz.silkup.utils.CustomException;
import com.evrinix.biz.silkup.utils.JSONParser;

import org.json.JSONException;

/**
 * Implements the focus listener only to put the cursor at the end of a field, and the
 * server-response interface to run the PIN request.
 */
public class GetPinCodeFragment extends RegisterBaseFragment implements View.OnFocusChangeListener, ResponseFromServerInterface {
    View rootView;
    EditText mobileNumberEditText;
    TextView mobileNumberLabel;
    EditText personalNumberEditText;
    LinearLayout mobilePhoneLayout;
    LinearLayout personalNumberLayout;
    BaseActivity mActivity;
    String mMobileNumberText;
    String mPersonalIdText;
    TextView countryCodesTextView;
    TextView countryCodesChooserTextView;
    /**
     * False unless newInstance set it. It picks the layout and is also sent in the PIN request.
     */
    private boolean isPasswordRecovery;
    private static final String ARGUMENT_KEY = "is_password_recovery";

    /**
     * The flag goes into the argument bundle rather than a field, so it survives when the system
     * recreates the fragment.
     */
    public static GetPinCodeFragment newInstance(final boolean isPasswordRecovery) {
        GetPinCodeFragment fragment = new GetPinCodeFragment();
        Bundle argument = new Bundle();
        argument.putBoolean(ARGUMENT_KEY, isPasswordRecovery);
        fragment.setArguments(argument);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Arguments are null when the fragment was built without newInstance, which leaves
        // registration mode (false).
        if (arguments != null){
            isPasswordRecovery = arguments.getBoolean(ARGUMENT_KEY, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_get_pin_code, container, false);
        mobileNumberLabel = ((TextView) rootView.findViewById(R.id.get_pin_code_mobile_number_label));
        countryCodesChooserTextView = ((TextView) rootView.findViewById(R.id.get_pin_code_country_codes_chooser));
        countryCodesTextView = ((TextView) rootView.findViewById(R.id.get_pin_code_country_codes));
        personalNumberEditText = ((EditText) rootView.findViewById(R.id.get_pin_code_personal_number_edit_text));
        personalNumberLayout = ((LinearLayout) rootView.findViewById(R.id.get_pin_code_personal_number_layout));
        mobilePhoneLayout = ((LinearLayout) rootView.findViewById(R.id.get_pin_code_mobile_phone_layout));
        mobileNumberEditText = ((EditText) rootView.findViewById(R.id.get_pin_code_mobile_number_edit_text));
        mobileNumberEditText.setOnFocusChangeListener(this);
        mobileNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Next action submits. Other actions return false so the keyboard's
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mobileIdMatch();
                    handled = true;
                }
                return handled;
            }
        });
        // The layout is chosen once, when the view is created. In registration mode it also
        // depends on the subscriber flag in Credentials.
        if (!isPasswordRecovery){
            setSubscriberVisibility();
        } else {
            setupPasswordRecoveryLayout();
        }
        countryCodesChooserTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 must match the check in onActivityResult.
                startActivityForResult(new Intent(mActivity, CountryCodesActivity.class), 2);
            }
        });
        return rootView;
    }

    /**
     * Recovery mode hides the personal number layout, so mobileIdMatch skips the 11-character
     * check and asks only for the mobile number.
     */
    private void setupPasswordRecoveryLayout() {
        mobilePhoneLayout.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.get_pin_code_personal_id_label).setVisibility(View.VISIBLE);
        personalNumberLayout.setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.get_pin_code_title_label)).setText(R.string.password_recovery);
        rootView.findViewById(R.id.get_pin_code_mobile_number_label_1).setVisibility(View.VISIBLE);
        mobileNumberLabel.setText(R.string.please_choose_your_country_and_enter_mobile_text);
    }

    /**
     * Non-subscribers lose the personal number field, so only the mobile number is validated. This
     * method runs again from the account-not-found dialog after the subscriber flag is cleared.
     */
    private void setSubscriberVisibility() {
        if (!Credentials.getInstance().isSubscriber()) {
            personalNumberLayout.setVisibility(View.GONE);
            mobileNumberLabel.setText(R.string.please_enter_your_mobile_phone_number);
        } else {
            personalNumberEditText.setOnFocusChangeListener(this);
            mobileNumberLabel.setText(R.string.please_enter_mobile_phone_text);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mActivity is first assigned here. mobileIdMatch, the country picker click and the
        // response handler all use it.
        mActivity = ((BaseActivity) getActivity());
        mActivity.setupRightStatusText("");
        // Brings up the keyboard for whichever field already holds focus, for example after the
        // fragment is recreated.
        if (mobileNumberEditText.hasFocus()) {
            mActivity.getInputMethod().showSoftInput(mobileNumberEditText, InputMethodManager.SHOW_IMPLICIT);
        } else if (personalNumberEditText.hasFocus()) {
            mActivity.getInputMethod().showSoftInput(personalNumberEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void mobileIdMatch() {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(mobileNumberEditText.getWindowToken(), 0);
        // Errors are cleared first so that only the current failure is flagged.
        personalNumberEditText.setError(null);
        mobileNumberEditText.setError(null);
        String personal = personalNumberEditText.getText().toString().trim();
        mMobileNumberText = mobileNumberEditText.getText().toString().trim();
        // The personal number is checked only while its layout is visible. It must be exactly 11
        // characters after trimming, so a 10-character entry is rejected.
        if (personalNumberLayout.getVisibility() == View.VISIBLE && (TextUtils.isEmpty(personal) || personal.length() != 11)) {
            personalNumberEditText.setError("Incorrect Personal Number format");
            personalNumberEditText.requestFocus();
        } else if (TextUtils.isEmpty(mMobileNumberText) && mobilePhoneLayout.getVisibility() == View.VISIBLE) {
            mobileNumberEditText.setError("Fill Mobile Number");
            mobileNumberEditText.requestFocus();
        } else {
            mMobileNumberText = mobileNumberEditText.getText().toString().trim();
            mPersonalIdText = personalNumberEditText.getText().toString().trim();
            // The full number is the selected country prefix plus the typed number, with all
            // spaces removed. For example "+1" and "555 0100" give "+15550100".
            mMobileNumberText = (countryCodesTextView.getText().toString() + mobileNumberEditText.getText().toString().trim()).replace(" ", "");
            // The progress indicator stays on until responseInUiThread turns it off.
            mActivity.setProgress(true);
            MyApplication.getInstance().getResponseFromServer(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the previous prefix in place. The returned position indexes
        // MyApplication's country code list, so the picker must report positions in that same
        // list.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            int position = data.getExtras().getInt("position");
            CountryCode countryCode = MyApplication.getInstance().getCountryCodes().get(position);
            // The chooser shows "Name (+code)". countryCodesTextView keeps only "+code", which
            // mobileIdMatch uses as the prefix.
            countryCodesChooserTextView.setText(countryCode.getName() + " (+" + countryCode.getPhoneCode() + ")");
            countryCodesTextView.setText("+" + countryCode.getPhoneCode());
            mobileNumberEditText.requestFocus();
            mActivity.getInputMethod().toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When a field gains focus, the cursor moves to the end of its existing text.
        if (hasFocus) {
            if (v instanceof EditText) {
                ((EditText) v).setSelection(((EditText) v).length());
            }
        }
    }

    @Override
    public boolean sendToServer() throws JSONException, CustomException {
        // Sends the values saved by the last mobileIdMatch call that passed validation, along with
        // the mode flag.
        return JSONParser.getInstance().getPinCode(mMobileNumberText, mPersonalIdText, isPasswordRecovery);
    }

    @Override
    public void responseInUiThread(boolean success, CustomException ex) {
        mActivity.setProgress(false);
        if (success) {
            // On success the full number becomes the user name in Credentials, then the listener
            // inherited from the base class moves on to the PIN code screen.
            PinCodeFragment mFragment = PinCodeFragment.newInstance();
            Credentials.getInstance().setUserName(mMobileNumberText);
            Credentials.getInstance().setPersonalId(mPersonalIdText);
            mListener.onNextButtonClick(mFragment);
        } else {
            final CustomDialog dialog = new CustomDialog(mActivity);
            // The first horizontal button is hidden, so every error dialog offers only the close
            // button added below.
            dialog.setHorizontalButton1(0, View.GONE, null);
            // Error type 102 shows the already-registered message with no extra actions.
            if (ex.getExceptionType() == CustomException.EXCEPTION_102) {
                dialog.setTitleText(R.string.note);
                dialog.setTextForContent1(R.string.the_entered_cell_phone_number_has_already_been_registered, View.VISIBLE);
                dialog.setTextForContent2(R.string.please_enter_different_cell_phone_number, View.VISIBLE);
            } else if (ex.getExceptionType() == CustomException.EXCEPTION_101) {
                dialog.setTitleText(R.string.account_not_found, getResources().getColor(R.drawable.red));
                dialog.setTextForContent1(R.string.the_phone_number_you_entered_dont_match_text, View.VISIBLE);
                dialog.setTextForContent2(R.string.please_update_your_phone_number_at_silknet_hot_line, View.VISIBLE);
                dialog.setVerticalButtonsVisibility(View.VISIBLE);
                dialog.setVerticalButton1(0, View.VISIBLE, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still has to place the call.
                        intent.setData(Uri.parse(getString(R.string.spec_number)));
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                dialog.setVerticalButton2(0, View.VISIBLE, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the personal number and the subscriber state, then redraws the
                        // layout, so the next submission needs only the mobile number.
                        personalNumberEditText.setText("");
                        Credentials.getInstance().setSubscriber(false);
                        Credentials.getInstance().setUserName("");
                        setSubscriberVisibility();
                        dialog.dismiss();
                    }
                });
            } else {
                // Any other error shows the exception's own message.
                dialog.setTitleText(R.string.note);
                dialog.setTextForContent1(ex.getMessage(), View.VISIBLE);
            }
            dialog.setHorizontalButton2(0, View.VISIBLE, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void OnRightStatusTextClick() {
        // The right status text submits the same way as the keyboard's Next key.
        mobileIdMatch();
    }

    @Override
    public void OnBackPressed() {
        // Back only hides the keyboard; navigation is left to the activity.
        mActivity.getInputMethod().hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }
}
