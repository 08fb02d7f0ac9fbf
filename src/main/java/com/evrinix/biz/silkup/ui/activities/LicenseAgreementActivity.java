/*
 * Shows the license text and, on agreement, runs the sign-in sequence against the server before
 * returning a result to the caller. The "buttons" extra decides whether the agree and deny buttons
 * appear at all. Agree sets isProgress, shows the progress overlay and hands this activity to
 * MyApplication as a ResponseFromServerInterface. sendToServer then makes the JSONParser requests
 * in a fixed order. responseInUiThread shows either a welcome note, whose dismissal starts
 * SipService and finishes with RESULT_OK, or the error, after which the user may try again.
 */
package com.evrinix.biz.silkup.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.services.SipService;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.listener.ResponseFromServerInterface;
import com.evrinix.biz.silkup.utils.CustomException;
import com.evrinix.biz.silkup.utils.JSONParser;

import java.text.ParseException;

import org.json.JSONException;

public class LicenseAgreementActivity extends Activity implements OnClickListener, ResponseFromServerInterface {

	LinearLayout agree;
	LinearLayout disagree;
	RelativeLayout progressLayout;
	/**
	 * True while the server request runs; it blocks back navigation and further button clicks
	 * until responseInUiThread clears it on failure.
	 */
	boolean isProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license_agreement);
		
		// Without extras, or without "buttons", both buttons are shown; false turns the screen
		// into read-only license text.
		boolean threeButtons = true;
		if(getIntent() != null && getIntent().getExtras() != null){
			threeButtons = getIntent().getExtras().getBoolean("buttons", true);
		}
		
		agree = (LinearLayout) findViewById(R.id.license_agree);
		disagree = (LinearLayout) findViewById(R.id.license_deny);
		
		// When hidden, the buttons also get no click listener.
		if(!threeButtons){
			agree.setVisibility(View.GONE);
			disagree.setVisibility(View.GONE);
		}else{
			agree.setOnClickListener(this);
			disagree.setOnClickListener(this);
			agree.setVisibility(View.VISIBLE);
			disagree.setVisibility(View.VISIBLE);
		}
		
		progressLayout = (RelativeLayout) findViewById(R.id.license_progress_bar_layout);
		
		isProgress = false;
	}
	
	@Override
	public void onBackPressed() {
		if(!isProgress){
			super.onBackPressed();
			overridePendingTransition(R.anim.none, R.anim.left_to_right_out);
		}
	}
	
	/**
	 * On back button click listener, works the same, as default back button.
	 */
	public void onBackClick(View v){
		onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if(!isProgress){
			switch (v.getId()) {
			case R.id.license_agree:
				setProgress(true);
				// Set right after the overlay is shown and before the request starts, so a second
				// tap on agree is ignored.
				isProgress = true;
				MyApplication.getInstance().getResponseFromServer(this);
				break;
				
			case R.id.license_deny:
				// Deny finishes with RESULT_CANCELED and an empty intent, so the caller sees no
				// "result" extra.
				Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED, returnIntent);
				finish();
				overridePendingTransition(R.anim.none, R.anim.left_to_right_out);
				break;

			default:
				break;
			}
		}
	}
	
	
	/**
	 * Toggles the full-screen progress overlay.
	 */
	public void setProgress(boolean show){
		if(show){
			progressLayout.setVisibility(View.VISIBLE);
		}else{
			progressLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean sendToServer() throws JSONException, ParseException, CustomException {
		// initialization request to server by JSONParser
		JSONParser.getInstance().setUserData();
		// Each attribute is a "name||value" pair; the mobile number and password come from
		// Credentials.
		String firstAttribute = "LoginParameters.MobileNo||" + Credentials.getInstance().getUserName();
		String secondAttribute = "LoginParameters.Password||" + Credentials.getInstance().getPassword();
		JSONParser.getInstance().getToken(firstAttribute, secondAttribute);
		
		// These requests run only after getToken above; any exception stops the chain and reaches
		// the caller of sendToServer.
		JSONParser.getInstance().getSIPParams();
		JSONParser.getInstance().getUserData();
		JSONParser.getInstance().getAdditionalServices();
		
		return true;
	}

	@Override
	public void responseInUiThread(boolean success, CustomException ce) {
		
		if(success){
			// The welcome note has only button 2, which closes the dialog; every way of closing it
			// runs the dismiss listener below.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.notice_dialog_layout);
	
			TextView noticeTitle = (TextView) dialog.findViewById(R.id.notice_dialog_title);
			noticeTitle.setText(R.string.note);
	
			TextView noticeContent = (TextView) dialog.findViewById(R.id.notice_dialog_content_1);
			noticeContent.setText(R.string.welcome_to_silkup_text);
	
			dialog.findViewById(R.id.notice_dialog_horizontal_btn_1).setVisibility(View.GONE);
	
			dialog.findViewById(R.id.notice_dialog_horizontal_btn_2).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			dialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// SipService is started only after a successful sign-in, just before returning
					// RESULT_OK with "result" set to true.
					startService(new Intent(LicenseAgreementActivity.this, SipService.class));

					Intent returnIntent = new Intent();
					returnIntent.putExtra("result", true);
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			});
			
			dialog.show();

		}else{
			// Clearing isProgress re-enables the buttons and back navigation so the user can retry
			// or leave.
			isProgress = false;
			setProgress(isProgress);
			
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.notice_dialog_layout);
	
			TextView noticeTitle = (TextView) dialog.findViewById(R.id.notice_dialog_title);
			noticeTitle.setText(R.string.note);
	
			TextView noticeContent = (TextView) dialog.findViewById(R.id.notice_dialog_content_1);
			// Shows the server or parser error message that was passed in.
			noticeContent.setText(ce.getMessage());
	
			dialog.findViewById(R.id.notice_dialog_horizontal_btn_1).setVisibility(View.GONE);
			dialog.findViewById(R.id.notice_dialog_horizontal_btn_2).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
	
			dialog.show();
		}
		
		
	}
}
