/*
 * Shows the account settings screen and reacts to taps on its rows. Each row sends its click to
 * onClick, which opens another screen with a slide-in animation, toggles the stored auto sign-in
 * choice, signs out, or runs two confirmation dialogs before deactivating the account.
 * Deactivation hands the unregisterService callback to MyApplication.getResponseFromServer:
 * sendToServer makes the unregister request and responseInUiThread handles the result. mActivity
 * is set in onActivityCreated and used by every click handler and by the callback. isDeactivated
 * is set by the deactivation flow and later passed to the sign-out.
 */
package com.evrinix.biz.silkup.ui.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.RecentCall;
import com.evrinix.biz.silkup.ui.CustomDialog;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.activities.AboutUsActivity;
import com.evrinix.biz.silkup.ui.activities.CallSettingsActivity;
import com.evrinix.biz.silkup.ui.activities.ChangePasswordActivity;
import com.evrinix.biz.silkup.ui.activities.CurrentBallanceActivity;
import com.evrinix.biz.silkup.ui.activities.LicenseAgreementActivity;
import com.evrinix.biz.silkup.ui.activities.MainActivity;
import com.evrinix.biz.silkup.ui.activities.PrivacyActivity;
import com.evrinix.biz.silkup.ui.activities.UserDataActivity;
import com.evrinix.biz.silkup.ui.listener.ResponseFromServerInterface;
import com.evrinix.biz.silkup.utils.CustomException;
import com.evrinix.biz.silkup.utils.JSONParser;

import java.text.ParseException;

import org.json.JSONException;

public class SettingsFragment extends Fragment implements OnClickListener {
	/**
	 * Root of the inflated layout, kept so the rows and check box can be looked up in
	 * onCreateView.
	 */
	View rootView;
	MainActivity mActivity;
	/**
	 * Starts false and becomes true only once the second deactivation dialog is confirmed; both
	 * sign-out paths pass it to MyApplication.signOut.
	 */
	private boolean isDeactivated;
	CheckBox automaticallySigningCheckBox;
	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_settings, container,
				false);
		// Pressing on "User Data".
		rootView.findViewById(R.id.settings_user_data).setOnClickListener(this);
		// Pressing on "Current Balance".
		rootView.findViewById(R.id.settings_current_ballance).setOnClickListener(this);
		// Pressing on "Call Settings".
		rootView.findViewById(R.id.settings_call_settings).setOnClickListener(this);
		// Pressing on "Log off".
		rootView.findViewById(R.id.settings_log_off).setOnClickListener(this);
		// Pressing on "deactivate".
		rootView.findViewById(R.id.settings_deactivate).setOnClickListener(this);
		// Pressing on "About SilkUp".
		rootView.findViewById(R.id.settings_about_silkup).setOnClickListener(this);
		// Pressing on "Privacy & Confidentiality".
		rootView.findViewById(R.id.settings_privacy).setOnClickListener(this);
		// Pressing on "Terms and Conditions".
		rootView.findViewById(R.id.settings_terms_and_conditions).setOnClickListener(this);
		// Pressing on "Automatically Signing".
		rootView.findViewById(R.id.settings_automatically_signing).setOnClickListener(this);
		// Pressing on "Change Password".
		rootView.findViewById(R.id.settings_change_password).setOnClickListener(this);
		
		// The check box shows the saved "automatically_signing" preference and writes back every
		// change the user makes.
		automaticallySigningCheckBox = (CheckBox)rootView.findViewById(R.id.settings_automatically_signing_check_box);
		// When nothing has been saved yet, the box starts checked because the default passed is
		// true.
		automaticallySigningCheckBox.setChecked(MyApplication.getInstance().getValue("automatically_signing", true));
		// The listener is attached after setChecked, so loading the saved value does not save it
		// again.
		automaticallySigningCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MyApplication.getInstance().savePreference("automatically_signing", isChecked);
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cast here, after the activity exists, so every handler below can use MainActivity
		// methods such as setProgress; a click arriving before this would find mActivity null.
		mActivity = (MainActivity) getActivity();
	}

	/**
	 * Dispatches on the id of the tapped row; an id not listed is ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_user_data:
			startActivity(new Intent(mActivity, UserDataActivity.class));
			mActivity.overridePendingTransition(R.anim.right_to_left_in,
					R.anim.none);
			break;
		case R.id.settings_current_ballance:
			startActivity(new Intent(mActivity, CurrentBallanceActivity.class));
			mActivity.overridePendingTransition(R.anim.right_to_left_in,
					R.anim.none);
			break;
		case R.id.settings_call_settings:
			startActivity(new Intent(mActivity, CallSettingsActivity.class));
			mActivity.overridePendingTransition(R.anim.right_to_left_in,
					R.anim.none);
			break;
		case R.id.settings_change_password:
			Intent changePasswordIntent = new Intent(mActivity, ChangePasswordActivity.class);
			startActivity(changePasswordIntent);
			mActivity.overridePendingTransition(R.anim.right_to_left_in,
					R.anim.none);
			break;
		case R.id.settings_privacy:
			startActivity(new Intent(mActivity, PrivacyActivity.class));
			mActivity.overridePendingTransition(R.anim.right_to_left_in,
					R.anim.none);
			break;
		case R.id.settings_terms_and_conditions:
			Intent intent = new Intent(mActivity, LicenseAgreementActivity.class);
			// The license screen gets a "buttons" extra set to false, unlike the other screens,
			// which get no extras.
			intent.putExtra("buttons", false);
			startActivity(intent);
			mActivity.overridePendingTransition(R.anim.right_to_left_in,
					R.anim.none);
			break;
		case R.id.settings_about_silkup:
			Intent about = new Intent(mActivity, AboutUsActivity.class);
			startActivity(about);
			mActivity.overridePendingTransition(R.anim.right_to_left_in,
					R.anim.none);
			break;
		case R.id.settings_automatically_signing:
			// Tapping the row toggles the box, which fires its change listener and so saves the
			// new value.
			automaticallySigningCheckBox.toggle();
			break;
		case R.id.settings_log_off:
			// The progress indicator is shown before the sign-out call; the flag passed is false
			// unless deactivation was confirmed earlier on this fragment.
			mActivity.setProgress(true);
			signOut(isDeactivated);
			break;
		case R.id.settings_deactivate:
			// Deactivation needs two confirmations: OK here opens a second notice dialog, and only
			// OK there sends the request. Cancel in either dialog just closes it.
			final Dialog dialog = new Dialog(mActivity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.notice_dialog_layout);
			dialog.findViewById(R.id.notice_dialog_title).setVisibility(View.GONE);
			((TextView) dialog.findViewById(R.id.notice_dialog_content_2)).setText(R.string.in_case_of_your_deactivation_text);
			dialog.findViewById(R.id.notice_dialog_content_2).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.notice_dialog_content_1).setVisibility(View.GONE);
			((TextView) dialog.findViewById(R.id.notice_dialog_horizontal_btn_1))
			.setText(R.string.ok);
			((TextView) dialog.findViewById(R.id.notice_dialog_horizontal_btn_2))
			.setText(R.string.cancel);
			dialog.findViewById(R.id.notice_dialog_horizontal_btn_1).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.notice_dialog_horizontal_btn_1).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final Dialog dialog2 = new Dialog(mActivity);
					dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog2.setContentView(R.layout.notice_dialog_layout);
					dialog2.findViewById(R.id.notice_dialog_title).setVisibility(View.GONE);
					((TextView) dialog2.findViewById(R.id.notice_dialog_content_2)).setText(R.string.you_are_about_to_deactivate_your_account_text);
					dialog2.findViewById(R.id.notice_dialog_content_2).setVisibility(View.VISIBLE);
					dialog2.findViewById(R.id.notice_dialog_content_1).setVisibility(View.GONE);
					((TextView) dialog2.findViewById(R.id.notice_dialog_horizontal_btn_1))
					.setText(R.string.ok);
					((TextView) dialog2.findViewById(R.id.notice_dialog_horizontal_btn_2))
					.setText(R.string.cancel);
					dialog2.findViewById(R.id.notice_dialog_horizontal_btn_1).setVisibility(View.VISIBLE);
					dialog2.findViewById(R.id.notice_dialog_horizontal_btn_1).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Set before the request so that, on success, responseInUiThread signs
							// out with the deactivated flag set to true.
							isDeactivated = true;
							mActivity.setProgress(true);
							// Runs unregisterService, whose responseInUiThread later hides the
							// progress shown just above.
							MyApplication.getInstance().getResponseFromServer(unregisterService);
							dialog2.dismiss();
						}
					});
					dialog2.findViewById(R.id.notice_dialog_horizontal_btn_2).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog2.dismiss();
						}
					});
					dialog2.show();
					// The first dialog closes only after the second is shown, so the user always
					// sees one of them.
					dialog.dismiss();
				}
			});
			dialog.findViewById(R.id.notice_dialog_horizontal_btn_2).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			break;
		}
	}

	/**
	 * Passes the flag straight to MyApplication's sign-out; the log-off row and a successful
	 * deactivation are the only callers.
	 */
	private void signOut(boolean isFree) {
		MyApplication.getInstance().signOut(isFree);
	}
	
	/**
	 * Request-and-response callback for deactivation, reused unchanged for the retry offered after
	 * error 205.
	 */
	private ResponseFromServerInterface unregisterService = new ResponseFromServerInterface() {
		// Starts true and goes false after the user answers yes to the 205 prompt. It is never set
		// back to true, so any later unregister from this fragment sends false.
		public boolean checkStatus = true;
		
		@Override
		public boolean sendToServer() throws JSONException, ParseException,
				CustomException {
			return 	JSONParser.getInstance().unregister(checkStatus);
		}
		
		@Override
		public void responseInUiThread(boolean success, CustomException error) {
			// The progress is hidden first, for success and failure alike.
			mActivity.setProgress(false);
			if (success) {
				MyApplication.getInstance().sendAnalyticsDeactivateEvent();
				//After deactivation all calls history must be deleted
				RecentCall.deleteAll(mActivity);
				signOut(isDeactivated);
			} else {
				// For error type 205 the server's message is shown with a yes/no choice. Yes
				// repeats the unregister with checkStatus false. Any other failure only shows its
				// message, if it has one, as a toast.
				if (error!=null && error.getExceptionType() == CustomException.EXCEPTION_205) {
					// Yes sends the same unregisterService again, so its answer comes back into
					// this method and may show this prompt or a toast again.
					final CustomDialog customDialog = new CustomDialog(mActivity);
					customDialog.setTitleText(R.string.warning);
					customDialog.setTextForContent1(error.getMessage(), View.VISIBLE);
					customDialog.setHorizontalButton1(R.string.yes, View.VISIBLE, new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							checkStatus = false;
							mActivity.setProgress(true);
							MyApplication.getInstance().getResponseFromServer(unregisterService);
							customDialog.dismiss();
						}
					});
					customDialog.setHorizontalButton2(R.string.no, View.VISIBLE, new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							customDialog.dismiss();
						}
					});
					customDialog.show();
				} else if (error != null) {
					Toast.makeText(mActivity, error.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
