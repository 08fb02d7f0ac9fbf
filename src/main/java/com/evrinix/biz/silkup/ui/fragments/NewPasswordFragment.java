/*
 * Collects a new password, its confirmation and, when the flag is set, a security word. After
 * local checks it stores them in Credentials and opens the license agreement screen. The flag is
 * read from the arguments in onCreate. It decides which fields onCreateView shows and which label
 * onActivityCreated puts on the right status text. Input is submitted either from the right status
 * text or with the Done key on the security word field. Nothing is sent to a server here.
 */
package com.evrinix.biz.silkup.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.ui.activities.LicenseAgreementActivity;
import com.evrinix.biz.silkup.ui.activities.RegisterActivity;

public class NewPasswordFragment extends RegisterBaseFragment{

    private View rootView;
    private EditText newPasswordEditText;
    private EditText newPasswordRetypeEditText;
    private EditText securityWordEditText;
    RegisterActivity mActivity;
    /**
     * False by default. True shows the security word field and the "Register" label.
     */
    boolean flag;
    private LinearLayout securityWordLayout;

    public static NewPasswordFragment newInstance(final boolean flag) {
	NewPasswordFragment fragment = new NewPasswordFragment();
	Bundle b = new Bundle();
	b.putBoolean("flag", flag);
	fragment.setArguments(b);
	return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset before reading, so missing arguments mean no security word is asked for.
        flag = false;
        if(getArguments() != null){
            flag = getArguments().getBoolean("flag");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
	rootView = inflater.inflate(R.layout.fragment_new_password, container, false);
        newPasswordEditText = ((EditText) rootView.findViewById(R.id.new_password_edit_text));
        newPasswordRetypeEditText = ((EditText) rootView.findViewById(R.id.new_password_retype_edit_text));
        securityWordEditText = ((EditText) rootView.findViewById(R.id.new_password_security_word_edit_text));
        securityWordLayout = ((LinearLayout) rootView.findViewById(R.id.new_password_security_word_layout));
        // Without the flag the title is only made invisible, so it still takes space. The security
        // word layout is gone, so validation skips it.
        if (!flag){
            rootView.findViewById(R.id.new_password_title_label).setVisibility(View.INVISIBLE);
            securityWordLayout.setVisibility(View.GONE);
        }else{
            rootView.findViewById(R.id.new_password_confirm_label).setVisibility(View.GONE);
        }
	return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be RegisterActivity; any other host throws
        // ClassCastException here.
        mActivity = (RegisterActivity) getActivity();
        if (!flag){
            mActivity.setupRightStatusText("Finish");
        } else {
            mActivity.setupRightStatusText("Register");
        }
        securityWordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    OnRightStatusTextClick();
                }
                // Returns true for every action, so this field consumes all editor actions, but
                // only Done submits.
                return true;
            }
        });
    }

    @Override
    public void OnRightStatusTextClick() {
	newPasswordRetypeEditText.setError(null);
	newPasswordEditText.setError(null);
        String newPasswordText = newPasswordEditText.getText().toString().trim();
        // The length is measured after trimming, so at least 6 characters must remain.
        if (newPasswordText.length() < 6) {
            newPasswordEditText.setError(getString(R.string.password_length_should_consist_of_at_least_6_characters));
            newPasswordEditText.requestFocus();
        } else {
            boolean result = false;
            // Any character that is not a letter or digit rejects the password. "abc12!" fails,
            // while Unicode letters such as "é" pass.
            for (int i = 0; i < newPasswordText.length(); i++) {
                if (!Character.isLetterOrDigit(newPasswordText.charAt(i))) {
                    result = true;
                }
            }
            if (newPasswordText.contains(" ") || result) {
                newPasswordEditText
                        .setError(getString(R.string.password_should_not_contain_text));
                newPasswordEditText.requestFocus();
	} else {
        // Both entries are trimmed before comparing, so "secret1 " matches "secret1".
        if (!newPasswordEditText.getText().toString().trim().equals(newPasswordRetypeEditText.getText().toString().trim())){
            newPasswordRetypeEditText.setError(getString(R.string.password_confirmation_does_not_match));
            newPasswordRetypeEditText.requestFocus();
        } else {
            // The security word is required only while its layout is visible.
            if (securityWordLayout.getVisibility() == View.VISIBLE && TextUtils.isEmpty(securityWordEditText.getText().toString().trim())) {
                securityWordEditText.setError("This field is required");
                securityWordEditText.requestFocus();
            } else {
            Credentials.getInstance().setPassword(newPasswordEditText.getText().toString().trim());
            // The security word is stored whether or not its field is shown.
            Credentials.getInstance().setSecurityWord(securityWordEditText.getText().toString().trim());
            Intent intent = new Intent(mActivity, LicenseAgreementActivity.class);
            // Started from the activity, so the result for code 400 goes to RegisterActivity's
            // onActivityResult, not to this fragment.
            mActivity.startActivityForResult(intent, 400);
            mActivity.overridePendingTransition(R.anim.right_to_left_in,
                    R.anim.none);
            }
	    }
	}
        }
    }

    /**
     * Back needs no cleanup here.
     */
    @Override
    public void OnBackPressed() {
    }
}
