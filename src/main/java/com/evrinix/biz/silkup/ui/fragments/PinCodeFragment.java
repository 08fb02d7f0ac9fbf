/*
 * Collects a four-digit PIN through four one-character fields that move focus forward as each
 * digit is typed, validates it, and submits it with the user name from Credentials to
 * JSONParser.getToken. The fragment passes itself to MyApplication.getResponseFromServer, so
 * sendToServer builds the request and responseInUiThread handles the outcome. On success it clears
 * the fields and asks mListener for the next step, chosen by host activity and subscriber status.
 * On failure it shows a warning dialog; for an expired PIN, dismissing that dialog requests a new
 * PIN. A notice dialog with a dial option opens when the host activity is created.
 */
package com.evrinix.biz.silkup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.ui.CustomDialog;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.activities.BaseActivity;
import com.evrinix.biz.silkup.ui.activities.PasswordRecoveryActivity;
import com.evrinix.biz.silkup.ui.activities.RegisterActivity;
import com.evrinix.biz.silkup.ui.listener.ResponseFromServerInterface;
import com.evrinix.biz.silkup.utils.CustomException;
import com.evrinix.biz.silkup.utils.JSONParser;

import java.text.ParseException;
import java.util.Formatter;

import org.json.JSONException;

/**
 * Acts as its own server callback, so OnRightStatusTextClick can hand this instance to
 * MyApplication.getResponseFromServer.
 */
public class PinCodeFragment extends RegisterBaseFragment implements ResponseFromServerInterface {
	private View rootView;
	EditText pinCodeEditTextFirst;
	EditText pinCodeEditTextSecond;
	EditText pinCodeEditTextThird;
	EditText pinCodeEditTextFourth;
	TextView changeNumberTextView;
	CustomDialog customDialog;
	BaseActivity mActivity;
	/**
	 * Filled in onCreateView and reused by the notice dialog in onActivityCreated, which the
	 * fragment lifecycle runs afterwards.
	 */
	String smsText = "";
	public static PinCodeFragment newInstance() {
		return new PinCodeFragment();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_pin_code, container, false);

		
		pinCodeEditTextFirst = (EditText)rootView.findViewById(R.id.pin_code_edit_text_1);
		pinCodeEditTextSecond = (EditText)rootView.findViewById(R.id.pin_code_edit_text_2);
		pinCodeEditTextThird = (EditText)rootView.findViewById(R.id.pin_code_edit_text_3);
		pinCodeEditTextFourth = (EditText)rootView.findViewById(R.id.pin_code_edit_text_4);
		changeNumberTextView = (TextView)rootView.findViewById(R.id.pin_code_change_number_text_id);
		
		/* pin code edit texts */
		pinCodeEditTextFirst.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// count is the number of characters inserted by this edit, so typing one digit
				// advances focus, while deleting (count 0) or pasting two or more characters
				// leaves focus where it is.
				if(count == 1){
					pinCodeEditTextSecond.requestFocus();
				}				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		pinCodeEditTextSecond.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(count == 1){
					pinCodeEditTextThird.requestFocus();
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		pinCodeEditTextThird.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(count == 1){
					pinCodeEditTextFourth.requestFocus();
				}				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		pinCodeEditTextFourth.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The keyboard's Next action on the last field submits the PIN instead of moving
				// focus.
				if (id == EditorInfo.IME_ACTION_NEXT) {
					OnRightStatusTextClick();
					return true;
				}
				return false;
			}
		});
		pinCodeEditTextFourth.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing the fourth digit submits at once; if an earlier field is still empty,
				// validation flags it and moves focus there instead of sending.
				if(count == 1){
					OnRightStatusTextClick();
				}				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		/*pin code sms text id*/
		String text = getString(R.string.sms_with_pin_was_sent_to_number_text);
		Formatter formatter = new Formatter();
		// The string resource is a format pattern whose placeholder receives the user name; the
		// formatter is closed once the text has been taken from it.
		smsText = formatter.format(text, Credentials.getInstance().getUserName()).toString();
		TextView textView = (TextView)rootView.findViewById(R.id.pin_code_sms_text_id);
		textView.setText(smsText);
		formatter.close();
		// The change-number link is shown only to subscribers.
		if(!Credentials.getInstance().isSubscriber()){
			changeNumberTextView.setVisibility(View.GONE);
		}
		else{
			changeNumberTextView.findViewById(R.id.pin_code_change_number_text_id).setVisibility(View.VISIBLE);
		}
		
		changeNumberTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The analytics event is sent only when the text view reports a selection start or
				// end other than -1.
				if(changeNumberTextView.getSelectionStart() != -1 ||
						changeNumberTextView.getSelectionEnd() != -1){
					MyApplication.getInstance().sendAnalyticsHotLineEvent();
				}
			}
		});
		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mActivity stays as it was if the host is neither of these two activities, and the calls
		// below depend on it.
		if(getActivity() instanceof RegisterActivity){
			mActivity = (RegisterActivity)getActivity();
		}
		else if(getActivity() instanceof PasswordRecoveryActivity){
			mActivity = (PasswordRecoveryActivity)getActivity();
		}		
		mActivity.setupRightStatusText("");
		
		// A new notice dialog is built and shown each time onActivityCreated runs, so it reappears
		// whenever the activity is recreated.
		final Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.notice_dialog_layout);
		TextView mTextDialogTitle = (TextView) dialog.findViewById(R.id.notice_dialog_title);
		mTextDialogTitle.setText(R.string.note);
		TextView mTextDialogContent1 = (TextView) dialog.findViewById(R.id.notice_dialog_content_1);
		mTextDialogContent1.setText(smsText);
		TextView mTextDialogContent2 = (TextView) dialog.findViewById(R.id.notice_dialog_content_2);
		mTextDialogContent2.setText(R.string.to_change_number_please_call_text);
		dialog.findViewById(R.id.notice_dialog_content_2).setVisibility(View.VISIBLE);
					
		dialog.findViewById(R.id.notice_dialog_horizontal_btn_1).setVisibility(View.VISIBLE);
		dialog.findViewById(R.id.notice_dialog_horizontal_btn_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				// The spec_number string is parsed as the dial intent's data, so the dialer opens
				// with that number filled in and the user still has to place the call.
				intent.setData(Uri.parse(getString(R.string.spec_number)));
				startActivity(intent);
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.notice_dialog_horizontal_btn_2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// Brings the keyboard back after the dialog closes, but only when the first field
				// holds focus.
				if (pinCodeEditTextFirst.hasFocus()) {
					mActivity.getInputMethod().toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			}
		});
		dialog.show();
	}
	@Override
	public boolean sendToServer() throws JSONException, ParseException, CustomException {
		StringBuilder pinCodeParam = new StringBuilder("");
		
		// Each field is trimmed and the four are joined in order, so "1", "2", "3", "4" become
		// "1234".
		String pinCode = pinCodeEditTextFirst.getText().toString().trim() +
				pinCodeEditTextSecond.getText().toString().trim() +
				pinCodeEditTextThird.getText().toString().trim() +
				pinCodeEditTextFourth.getText().toString().trim();
		
		// Parameters are written as name||value, giving for example "PinCode||1234".
		pinCodeParam.append("PinCode").append("||").append(pinCode);
		
		StringBuilder mobileNumberParam = new StringBuilder("");
		mobileNumberParam.append("MobileNo").append("||").append(Credentials.getInstance().getUserName());
		
		JSONParser.getInstance().getToken(pinCodeParam.toString(), mobileNumberParam.toString());
		
		// For subscribers in the registration flow, the activity's account list is cleared and
		// then refilled with the accounts parsed from the getToken response. The order matters:
		// adding first would leave the old accounts in the list.
		if(Credentials.getInstance().isSubscriber()){
			if(mActivity instanceof RegisterActivity){
				((RegisterActivity)mActivity).clearOldAccounts();
				((RegisterActivity)mActivity).getBundleAccounts().addAll(JSONParser.getInstance().getAccounts());
			}
		}
		
		// Returns true whenever getToken returns; failures reach the caller as the declared
		// exceptions.
		return true;
	}
	@Override
	public void responseInUiThread(boolean isResponseSucceed, CustomException exception) {
		// Turns off the progress indicator that OnRightStatusTextClick turned on before
		// submitting.
		mActivity.setProgress(false);
		if(isResponseSucceed){
			/*clear edit text fields*/
			pinCodeEditTextFirst.setText("");
			pinCodeEditTextSecond.setText("");
			pinCodeEditTextThird.setText("");
			pinCodeEditTextFourth.setText("");
			// Next step: RegisterActivity with a non-subscriber goes to UserInformationFragment,
			// RegisterActivity with a subscriber goes to UserBundleAccountsFragment, and any other
			// host goes to PasswordRecoveryFragment.
			RegisterBaseFragment fragment = null;
			if(mActivity instanceof RegisterActivity){
				if(!Credentials.getInstance().isSubscriber()){
					fragment = UserInformationFragment.newInstance();
				}
				else{
					fragment = UserBundleAccountsFragment.newInstance();
				}
			}
			else{
				fragment = PasswordRecoveryFragment.newInstance();
			}
			// mListener is the host activity, captured in RegisterBaseFragment.onAttach.
			mListener.onNextButtonClick(fragment);
		}
		else{
			// A failure without an exception ends here with no dialog.
			if(exception == null){
				return;
			}
			// Default failure dialog: a warning title, the exception message, the first button
			// hidden, and the second button dismissing it.
			customDialog = new CustomDialog(mActivity);
			customDialog.setTitleText(R.string.warning);
			customDialog.setTextForContent1(exception.getMessage(),View.VISIBLE);
			customDialog.setHorizontalButton1(0, View.GONE, null);
			customDialog.setHorizontalButton2(0, View.VISIBLE, new View.OnClickListener() {
				public void onClick(View v) {
					customDialog.dismiss();
				}
			});
			
			// For this exception type the message becomes the title and the body asks for the PIN
			// again.
			if(exception.getExceptionType() == CustomException.EXCEPTION_5){
				customDialog.setTitleText(exception.getMessage());
				customDialog.setTextForContent1(R.string.please_enter_the_pin_code_again, View.VISIBLE);
			}
			if(exception.getExceptionType() == CustomException.EXCEPTION_6){
				customDialog.setTitleText(R.string.pin_code_has_expired);
				customDialog.setTextForContent1(String.format(getString(R.string.new_pin_sent_text), Credentials.getInstance().getUserName()),View.VISIBLE);
				// Runs on every dismissal, including the second button, so closing the expired-PIN
				// dialog always requests a new PIN.
				customDialog.setDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						mActivity.setProgress(true);
						MyApplication.getInstance().getResponseFromServer(new ResponseFromServerInterface() {
							
							@Override
							public boolean sendToServer() throws JSONException, ParseException, CustomException {
								// The final getPinCode argument is true only when the host is
								// PasswordRecoveryActivity.
								if(mActivity instanceof PasswordRecoveryActivity){
									return JSONParser.getInstance().getPinCode(Credentials.getInstance().getUserName(),
											Credentials.getInstance().getPersonalId(), true);
								}
								else{
									return JSONParser.getInstance().getPinCode(Credentials.getInstance().getUserName(),
											Credentials.getInstance().getPersonalId(), false);
								}	
							}
							
							@Override
							public void responseInUiThread(boolean isResponseSucceed, CustomException exception) {	
								mActivity.setProgress(false);
								// A failure with an exception shows its message, a success
								// confirms that a new PIN was sent, and a failure without an
								// exception shows nothing.
								if((!isResponseSucceed == true) && (exception != null)){
									Toast.makeText(mActivity, exception.getMessage(), Toast.LENGTH_SHORT).show();
								}
								else if(isResponseSucceed){
									Toast.makeText(mActivity, R.string.new_pin_was_sent, Toast.LENGTH_SHORT).show();
								}		
							}
						});
					}
				});
			}
			customDialog.show();
		}
	}
	@Override
	public void OnRightStatusTextClick() {
		/*Validate pin code and sending it to the server
		 * for response*/
		boolean cancel = false;
		View focusView = null;
		
		/*reset errors*/
		pinCodeEditTextFirst.setError(null);
		pinCodeEditTextFourth.setError(null);
		pinCodeEditTextSecond.setError(null);
		pinCodeEditTextThird.setError(null);
		
		//Check for valid pinCode
		if(TextUtils.isEmpty(pinCodeEditTextFourth.getText().toString())){
			pinCodeEditTextFourth.setError(getString(R.string.error_field_required));
			focusView = pinCodeEditTextFourth;
			cancel = true;
		}
		if(TextUtils.isEmpty(pinCodeEditTextThird.getText().toString())){
			pinCodeEditTextThird.setError(getString(R.string.error_field_required));
			focusView = pinCodeEditTextThird;
			cancel = true;
		}
		if(TextUtils.isEmpty(pinCodeEditTextSecond.getText().toString())){
			pinCodeEditTextSecond.setError(getString(R.string.error_field_required));
			focusView = pinCodeEditTextSecond;
			cancel = true;
		}
		if(TextUtils.isEmpty(pinCodeEditTextFirst.getText().toString())){
			pinCodeEditTextFirst.setError(getString(R.string.error_field_required));
			focusView = pinCodeEditTextFirst;
			cancel = true;
		}
		if(cancel){
			focusView.requestFocus();
		}
		else{	
			// Hides the keyboard and shows progress before submitting; responseInUiThread turns
			// the progress off again.
			mActivity.getInputMethod().hideSoftInputFromWindow(rootView.getWindowToken(), 0);
			mActivity.setProgress(true);
			MyApplication.getInstance().getResponseFromServer(this);
		}
	}
	@Override
	public void OnBackPressed() {
	
		// Back only hides the keyboard; the fragment does nothing else here.
		mActivity.getInputMethod().hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		
	}
}
