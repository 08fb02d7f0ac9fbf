/*
 * Collects the user's name, surname, personal ID number and address during registration.
 * OnRightStatusTextClick checks all six fields, marks every failing field and focuses one of them.
 * If all pass, it stores the trimmed values in Credentials and moves to the new-password step.
 * Pressing the keyboard's next action in the country field runs the same check.
 */
package com.evrinix.biz.silkup.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.ui.activities.RegisterActivity;

public class UserInformationFragment extends RegisterBaseFragment {
	private View rootView;
	RegisterActivity mActivity;
	EditText nameEditText;
	EditText surnameEditText;
	EditText personalIdNumber;
	EditText countryEditText;
	EditText cityEditText;
	EditText streetEditText;

	public static UserInformationFragment newInstance() {
		return new UserInformationFragment();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_user_information, container, false);
		nameEditText = (EditText)rootView.findViewById(R.id.user_information_name_edit_text);
		surnameEditText = (EditText)rootView.findViewById(R.id.user_information_surname_edit_text);
		personalIdNumber = (EditText)rootView.findViewById(R.id.user_information_personal_id_number_edit_text);
		countryEditText = (EditText)rootView.findViewById(R.id.user_information_country_edit_text);
		cityEditText = (EditText)rootView.findViewById(R.id.user_information_city_edit_text);
		streetEditText = (EditText)rootView.findViewById(R.id.user_information_street_edit_text);
		countryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the next action starts the check, but returning true consumes every editor
				// action from this field.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					OnRightStatusTextClick();
				}
				return true;
			}
		});
		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (RegisterActivity) getActivity();
		// Unlike the other registration steps, this one passes an empty string rather than null.
		mActivity.setupRightStatusText("");
		//Automatically show input method.
		if (nameEditText.hasFocus()) {
			mActivity.getInputMethod().showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	@Override
	public void OnRightStatusTextClick() {
		//Remove previous errors.
		nameEditText.setError(null);
		surnameEditText.setError(null);
		personalIdNumber.setError(null);
		countryEditText.setError(null);
		cityEditText.setError(null);
		streetEditText.setError(null);
		// Each failing check below overwrites this, so focus lands on the failing field checked
		// last, in this order: country, city, street, ID, surname, name. Example: with city and
		// surname empty, both show errors and surname gets focus.
		EditText errorEditText = null;
		//Checking country.
		if (TextUtils.isEmpty(countryEditText.getText().toString().trim())) {
			countryEditText.setError("This field is required");
			errorEditText = countryEditText;
		}
		//Checking city.
		if (TextUtils.isEmpty(cityEditText.getText().toString().trim())) {
			cityEditText.setError("This field is required");
			errorEditText = cityEditText;
		}
		//Checking street.
		if (TextUtils.isEmpty(streetEditText.getText().toString().trim())) {
			streetEditText.setError("This field is required");
			errorEditText = streetEditText;
		}
		//Checking personal id number.
		if (TextUtils.isEmpty(personalIdNumber.getText().toString().trim())) {
			personalIdNumber.setError("This field is required");
			errorEditText = personalIdNumber;
		} else if (personalIdNumber.getText().toString().trim().length() != 11) {
			personalIdNumber.setError("Incorrect format");
			errorEditText = personalIdNumber;
		}
		//Checking surname.
		if (TextUtils.isEmpty(surnameEditText.getText().toString().trim())) {
			surnameEditText.setError("This field is required");
			errorEditText = surnameEditText;
		}
		//Checking name.
		if (TextUtils.isEmpty(nameEditText.getText().toString().trim())) {
			nameEditText.setError("This field is required");
			errorEditText = nameEditText;
		}
		if (errorEditText != null) {
			errorEditText.requestFocus();
		} else {
			Credentials.getInstance().setName(nameEditText.getText().toString().trim());
			Credentials.getInstance().setSurname(surnameEditText.getText().toString().trim());
			Credentials.getInstance().setPersonalId(personalIdNumber.getText().toString().trim());
			// The address is stored as one string, with single spaces between the trimmed country,
			// city and street, for example "A B C".
			String address = countryEditText.getText().toString().trim()+" "+cityEditText.getText().toString().trim()+" "+streetEditText.getText().toString().trim();
			Credentials.getInstance().setAddress(address);
			NewPasswordFragment mNewPasswordFragment = NewPasswordFragment.newInstance(true);
			mListener.onNextButtonClick(mNewPasswordFragment);
		}
	}
	@Override
	public void OnBackPressed() {
		// Hides the keyboard using the fragment's window token; nothing else is done on back.
		mActivity.getInputMethod().hideSoftInputFromWindow(rootView.getWindowToken(), 0);
	}
}
