/*
 * Sets a new password on the server. When hosted by ChangePasswordActivity it also asks for the
 * old one. The host activity's type decides whether the old-password field is shown, which field
 * takes focus and the title text. changePassword validates locally, saves the trimmed texts in
 * fields and passes this fragment to MyApplication.getResponseFromServer. sendToServer reads those
 * fields, and responseInUiThread handles the result. On success the password is stored in
 * Credentials and a dialog appears. When it closes, the app either starts SipService or goes back,
 * depending on the host.
 */
package com.evrinix.biz.silkup.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.services.SipService;
import com.evrinix.biz.silkup.ui.CustomDialog;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.activities.BaseActivity;
import com.evrinix.biz.silkup.ui.activities.ChangePasswordActivity;
import com.evrinix.biz.silkup.ui.listener.ResponseFromServerInterface;
import com.evrinix.biz.silkup.utils.CustomException;
import com.evrinix.biz.silkup.utils.JSONParser;

import java.text.ParseException;

import org.json.JSONException;

public class PasswordRecoveryFragment extends RegisterBaseFragment implements
	ResponseFromServerInterface {

    private View rootView;
    private BaseActivity mActivity;
    private EditText oldPasswordEditText;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;
    private String mNewPasswordText;
    private String mOldPasswordText;
    private String mConfirmPasswordText;
    private LinearLayout oldPasswordLayout;

    public static PasswordRecoveryFragment newInstance() {
	return new PasswordRecoveryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	rootView = inflater.inflate(R.layout.fragment_password_recovery,
		container, false);
	oldPasswordEditText = (EditText) rootView.findViewById(R.id.password_recovery_old_password_edit_text);
	newPasswordEditText = (EditText) rootView.findViewById(R.id.password_recovery_new_password_edit_text);
	confirmPasswordEditText = (EditText) rootView.findViewById(R.id.password_recovery_reenter_password_edit_text);
	oldPasswordLayout = (LinearLayout) rootView.findViewById(R.id.password_recovery_old_password_layout);
	// Pressing Done on the confirmation field submits, the same as the right status text.
	confirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

	    @Override
	    public boolean onEditorAction(TextView v, int actionId,
		    KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_DONE) {
		    changePassword();
		    handled = true;
		}
		return handled;
	    }
	});
	return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	mActivity = ((BaseActivity) getActivity());
	// The old-password layout is made visible only for ChangePasswordActivity. Otherwise it keeps
	// its visibility from the layout file, and changePassword checks that visibility.
	if (mActivity instanceof ChangePasswordActivity) {
	    oldPasswordLayout.setVisibility(View.VISIBLE);
	    oldPasswordEditText.requestFocus();
	} else {
	    newPasswordEditText.requestFocus();
	}

	mActivity.setupRightStatusText(getString(R.string.finish));

	if (mActivity instanceof ChangePasswordActivity) {
	    ((TextView) rootView.findViewById(R.id.password_recovery_title_label)).setText(R.string.change_password);
	}
    }

    private void changePassword() {
	oldPasswordEditText.setError(null);
	newPasswordEditText.setError(null);
	confirmPasswordEditText.setError(null);
	mNewPasswordText = newPasswordEditText.getText().toString().trim();
	mOldPasswordText = oldPasswordEditText.getText().toString().trim();
	mConfirmPasswordText = confirmPasswordEditText.getText().toString().trim();
	// The old password is length-checked only while its layout is visible.
	if (mOldPasswordText.length() < 6 && oldPasswordLayout.getVisibility() == View.VISIBLE) {
	    oldPasswordEditText.setError(getString(R.string.password_length_should_consist_of_at_least_6_characters));
	    oldPasswordEditText.requestFocus();
	}else if (mNewPasswordText.length() < 6) {
	    newPasswordEditText.setError(getString(R.string.password_length_should_consist_of_at_least_6_characters));
	    newPasswordEditText.requestFocus();
	} else {
	    boolean result = false;
	    // Any character that is not a letter or digit rejects the new password. "abc12!" fails.
	    for (int i = 0; i < mNewPasswordText.length(); i++) {
		if (!Character.isLetterOrDigit(mNewPasswordText.charAt(i))) {
		    result = true;
		}
	    }
	    if (mNewPasswordText.contains(" ") || result) {
		newPasswordEditText
			.setError(getString(R.string.password_should_not_contain_text));
		newPasswordEditText.requestFocus();
	    } else {
		// When the old field is empty the old text is "", which can never equal a new password
		// that passed the 6-character check.
		if (mOldPasswordText.equals(mNewPasswordText)){
	    	    newPasswordEditText.setError(getString(R.string.new_password_must_not_match_the_previous_password_));
	    	    newPasswordEditText.requestFocus();
	        } else if (!mNewPasswordText.equals(mConfirmPasswordText)) {
			confirmPasswordEditText.setError(getString(R.string.password_confirmation_does_not_match));
			confirmPasswordEditText.requestFocus();
		    } else {
			mActivity.setProgress(true);
			// The keyboard is hidden before the request so the progress indicator is not covered.
			mActivity.getInputMethod().hideSoftInputFromWindow(
				rootView.getWindowToken(), 0);
			MyApplication.getInstance().getResponseFromServer(this);
		    }
		}
	}
    }

    @Override
    public void OnRightStatusTextClick() {
	changePassword();
    }

    @Override
    public void OnBackPressed() {
	mActivity.getInputMethod().hideSoftInputFromWindow(
		rootView.getWindowToken(), 0);
    }

    @Override
    public boolean sendToServer() throws JSONException, ParseException,
	    CustomException {
        // Sends the texts saved by the last changePassword call that passed validation. The old
        // password is sent even when its field is hidden.
        return JSONParser.getInstance().SetPassword(mNewPasswordText, mOldPasswordText);
    }

    @Override
    public void responseInUiThread(final boolean success, CustomException ex) {
	mActivity.setProgress(false);
	if (success) {
	    // The local copy of the password changes only after the server reports success.
	    Credentials.getInstance().setPassword(mNewPasswordText);
	    final CustomDialog dialog = new CustomDialog(mActivity);
	    dialog.setHorizontalButton1(0, View.GONE, null);
	    dialog.setTitleText(R.string.note);
	    dialog.setTextForContent1(R.string.your_password_has_been_changed_successfully, View.VISIBLE);
	    dialog.setHorizontalButton1(0, View.GONE, null);
	    dialog.setHorizontalButton2(R.string.close, View.VISIBLE,
		    new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    dialog.dismiss();
			}
		    });
	    // The follow-up runs in the dismiss listener, so closing with the Close button triggers
	    // it.
	    dialog.setDismissListener(new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dismissedDialog) {
        		if (!(mActivity instanceof ChangePasswordActivity)) {
        		    // The progress indicator is turned back on while SipService starts and is not
        		    // cleared in this fragment.
        		    mActivity.setProgress(true);
        		    Intent sipIntent = new Intent(mActivity, SipService.class);
        		    mActivity.startService(sipIntent);
        		} else {
        		    mActivity.onBackPressed();
        		}
		    }
		});
	    dialog.show();
	} else {
	    // Error type 203 gets a warning dialog with the server message. Other errors get a short
	    // toast, and a null exception shows nothing.
	    if ((ex != null) && (ex.getExceptionType() == CustomException.EXCEPTION_203)){
		final CustomDialog dialog = new CustomDialog(mActivity);
		dialog.setHorizontalButton1(0, View.GONE, null);
		dialog.setTitleText(R.string.warning);
		dialog.setTextForContent1(ex.getMessage(), View.VISIBLE);
		dialog.setHorizontalButton1(0, View.GONE, null);
		dialog.setHorizontalButton2(R.string.close, View.VISIBLE,
							  new View.OnClickListener() {
								  @Override
								  public void onClick(View v) {
									  dialog.dismiss();
								  }
							  });
		dialog.show();
	    } else if (ex != null) {
		Toast.makeText(mActivity, ex.getMessage(), Toast.LENGTH_SHORT)
			.show();
	    }
	}
    }
}
