/*
 * Shows the account balance and fetches a fresh value from the server. onCreate shows the cached
 * Credentials balance right away and hands this activity to MyApplication as a
 * ResponseFromServerInterface. sendToServer asks JSONParser for the balance and retries once after
 * refreshing the token. responseInUiThread then redraws the balance on success or shows the error
 * in a toast.
 */
package com.evrinix.biz.silkup.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

public class CurrentBallanceActivity extends Activity implements ResponseFromServerInterface {
	
	TextView currentBallanceTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_current_ballance);
		currentBallanceTextView = (TextView) findViewById(R.id.current_ballance_ballance_text_view);
		
		// The format string is filled with the phone number first and the account number second;
		// the account number stays empty when Credentials holds no account.
		String label2 = getString(R.string.for_payment_please_enter_your_phone_number_text);
		String accountNumber = "";
		if(Credentials.getInstance().getAccount() != null){
			accountNumber = Credentials.getInstance().getAccount().getAccountNumber();
		}
		((TextView)findViewById(R.id.current_balance_label_2_text)).setText(String.format(label2, Credentials.getInstance().getPhoneNumber(), accountNumber));
		
		setupParams();
		
		// This activity is the callback, so sendToServer and responseInUiThread below run for this
		// request.
		MyApplication.getInstance().getResponseFromServer(this);
	}
	
	/**
	 * Sets ballance params to UI
	 */
	private void setupParams(){
		currentBallanceTextView.setText("" + Credentials.getInstance().getBalance());
		// Only a strictly positive balance is green; zero or any negative value is red.
		if(Credentials.getInstance().getBalance() > 0){
			currentBallanceTextView.setTextColor(getResources().getColor(R.drawable.green_2));
		}else{
			currentBallanceTextView.setTextColor(getResources().getColor(R.drawable.red));
		}
	}
	
	/**
	 * on back button click listener, works the same, as default back button
	 */
	public void onBackClick(View v){
		onBackPressed();
	}
	
	/**
	 * on share button click listener
	 */
	public void share(View v){
		Intent in = new Intent();
		in.setAction(Intent.ACTION_SEND);
		in.setType("text/plain");
		in.putExtra(Intent.EXTRA_TEXT, "www.provider.example");
		startActivity(Intent.createChooser(in, "Sharing..."));
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the slide-out animation in place of the default back transition.
		overridePendingTransition(R.anim.none, R.anim.left_to_right_out);
	}

	@Override
	public boolean sendToServer() throws JSONException, ParseException,
			CustomException {
		// initialization request to server by JSONParser
	try {
		
		JSONParser.getInstance().getBalance();
		
	} catch (CustomException e) {
		// Only these two exception types trigger one token refresh, sent as
		// "ExpiredToken||<current token>", and a single repeat of getBalance; a failure on the
		// repeat propagates, and other types are rethrown unchanged.
		if(e.getExceptionType() == CustomException.EXCEPTION_4 || 
				e.getExceptionType() == CustomException.EXCEPTION_1){
			
			// refresh token and try again
			StringBuilder attributes = new StringBuilder("");
			attributes.append("ExpiredToken").append("||")
			.append(Credentials.getInstance().getToken());
			
			JSONParser.getInstance().getToken(attributes.toString());

			// try to get ballance again
			JSONParser.getInstance().getBalance();
		}else{
			throw e;
		}
	}
		
		// Reached only when no exception escaped, so true means the balance request went through.
		return true;
	}

	@Override
	public void responseInUiThread(boolean success, CustomException ce) {
		// On success setupParams reads the balance again from Credentials; on failure only the
		// exception message is shown.
		if(success){
			setupParams();
		}else{
			Toast.makeText(this, ce.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

}
