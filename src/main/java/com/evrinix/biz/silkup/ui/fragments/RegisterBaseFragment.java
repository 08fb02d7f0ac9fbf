/*
 * Base for registration-flow steps. The host activity must implement OnNextButtonClickListener,
 * captured as mListener for subclasses, and each subclass supplies back and right-status-text
 * handlers.
 */
package com.evrinix.biz.silkup.ui.fragments;

import android.app.Activity;
import android.app.Fragment;

import com.evrinix.biz.silkup.ui.listener.OnNextButtonClickListener;

public abstract class RegisterBaseFragment extends Fragment{
	
	OnNextButtonClickListener mListener;
	public abstract void OnBackPressed();
	public abstract void OnRightStatusTextClick();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// A host that does not implement the listener fails at attach, with the activity's
			// description in the message.
			mListener = (OnNextButtonClickListener)activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() +
                    " must implement NoticeDialogListener");
		}
	}
	
}
