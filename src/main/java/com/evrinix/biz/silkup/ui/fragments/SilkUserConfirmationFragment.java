/*
 * Asks during registration whether the user is already a subscriber, records the answer in the
 * shared Credentials and then moves on to the PIN code step. Both buttons share one listener,
 * which compares each button's tag with the yes and no strings.
 */
package com.evrinix.biz.silkup.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.ui.activities.RegisterActivity;

public class SilkUserConfirmationFragment extends RegisterBaseFragment {
	View rootView;
	RegisterActivity mActivity;
	
	public static SilkUserConfirmationFragment newInstance() {
		return new SilkUserConfirmationFragment();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_silk_user_confirmation, container, false);
		
		rootView.findViewById(R.id.silk_user_confirmation_yes_btn).setOnClickListener(clickListener);
		rootView.findViewById(R.id.silk_user_confirmation_no_btn).setOnClickListener(clickListener);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (RegisterActivity) getActivity();
		// Passing null to setupRightStatusText here matches the bundle-accounts step, while the
		// user-information step passes "".
		mActivity.setupRightStatusText(null);
	}
	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			//is already a Silk user
			GetPinCodeFragment mGetPinCodeFragment = GetPinCodeFragment.newInstance(false);
			// A tag equal to neither string leaves the subscriber flag unchanged, but the fragment
			// still moves to the PIN step.
			String text = (String) v.getTag();
			if (text.equals(getString(R.string.yes))) {
				Credentials.getInstance().setSubscriber(true);
			} else if (text.equals(getString(R.string.no))) {
				Credentials.getInstance().setSubscriber(false);
			}
			mListener.onNextButtonClick(mGetPinCodeFragment);
		}
	};
	@Override
	public void OnRightStatusTextClick() {
	}
	
	@Override
	public void OnBackPressed() {
	}
}
