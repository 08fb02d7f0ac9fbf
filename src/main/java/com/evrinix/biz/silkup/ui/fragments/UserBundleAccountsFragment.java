/*
 * Lists the user's bundle accounts during registration and lets them pick one or start a new
 * account. The list and its footer are built in onCreateView, and the adapter is attached in
 * onActivityCreated once the RegisterActivity that holds the accounts is known. Choosing a group
 * saves that account in Credentials, clears the back stack and opens the new-password step. The
 * footer link clears Credentials and goes to the PIN code step as a non-subscriber.
 */
package com.evrinix.biz.silkup.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TextView;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.ui.activities.RegisterActivity;
import com.evrinix.biz.silkup.ui.adapters.UserBundleAccountsAdapter;

/**
 * Choosing a bundle account fragment.
 */
public class UserBundleAccountsFragment extends RegisterBaseFragment {
	/** Parent activity. */
	RegisterActivity mActivity;
	/** Root view of this fragment. */
	View rootView;
	/** List of the user's bundle accounts. */
	ExpandableListView accountsListView;
	/** Adapter showing the bundle accounts. */
	UserBundleAccountsAdapter mAdapter;

	/**
	 * Takes no arguments; the accounts are read from the activity.
	 */
	public static UserBundleAccountsFragment newInstance() {
		return new UserBundleAccountsFragment();
	}

	/**
	 * Runs after onCreateView, so accountsListView already exists when the adapter is attached.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (RegisterActivity) getActivity();
		mActivity.setupRightStatusText(null);
		mAdapter = new UserBundleAccountsAdapter(mActivity,
				mActivity.getBundleAccounts());
		accountsListView.setAdapter(mAdapter);
		// Every group is expanded at the start, so each account's details show without a tap.
		for (int i = 0; i < mActivity.getBundleAccounts().size(); i++) {
			accountsListView.expandGroup(i);
		}
	}

	/**
	 * The footer and header are inflated without a parent, which the lint suppression allows.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_user_bundle_accounts,
				container, false);
		accountsListView = (ExpandableListView) rootView
				.findViewById(R.id.user_bundle_accounts_exp_list_view);
		// The footer reuses the account-row layout, with its label hidden and its text replaced by
		// a create-new-account link.
		View footerView = inflater.inflate(R.layout.bundle_account_number_item,
				null);
		TextView createNewAccount = (TextView) footerView
				.findViewById(R.id.bundle_account_number_text_view);
		createNewAccount.setText(R.string.create_new_account);
		footerView.findViewById(R.id.bundle_account_number_label).setVisibility(
				View.GONE);
		footerView.findViewById(R.id.bundle_account_number_text_view)
				.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						final Dialog dialog = new Dialog(mActivity);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.notice_dialog_layout);
						((TextView) dialog.findViewById(R.id.notice_dialog_title))
								.setText(R.string.new_account);
						((TextView) dialog.findViewById(R.id.notice_dialog_content_1))
								.setText(R.string.create_new_billing_account);
						dialog.findViewById(R.id.notice_dialog_horizontal_btn_1)
								.setVisibility(View.VISIBLE);
						((TextView) dialog.findViewById(R.id.notice_dialog_horizontal_btn_1))
								.setText(R.string.close);
						((TextView) dialog.findViewById(R.id.notice_dialog_horizontal_btn_2))
								.setText(R.string.create);
						// Button 1 reads "close" and only dismisses; button 2 reads "create".
						dialog.findViewById(R.id.notice_dialog_horizontal_btn_1)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
						dialog.findViewById(R.id.notice_dialog_horizontal_btn_2)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
										// Credentials is cleared and marked non-subscriber before
										// the PIN step.
										Credentials.getInstance().clear();
										Credentials.getInstance().setSubscriber(false);
										GetPinCodeFragment mGetPinCodeFragment = GetPinCodeFragment
												.newInstance(false);
										mActivity.onNextButtonClick(mGetPinCodeFragment);
									}
								});
						dialog.show();
					}
				});
		View emptyView = inflater.inflate(R.layout.empty_view, null);
		accountsListView.addFooterView(footerView);
		// An empty header view sits above the groups; group positions given to the click listener
		// still count from the first account.
		accountsListView.addHeaderView(emptyView);
		// A group click asks for confirmation before bundling with the tapped account.
		accountsListView.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					final int groupPosition, long id) {
				final Dialog dialog = new Dialog(mActivity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.notice_dialog_layout);
				((TextView) dialog.findViewById(R.id.notice_dialog_title))
						.setText(R.string.note);
				((TextView) dialog.findViewById(R.id.notice_dialog_content_1))
						.setText(R.string.you_have_chosen_to_bundle_your_silk_up_with_your_existing_silknet_account_text);
				dialog.findViewById(R.id.notice_dialog_horizontal_btn_1)
						.setVisibility(View.VISIBLE);
				((TextView) dialog.findViewById(R.id.notice_dialog_horizontal_btn_1))
						.setText(R.string.ok);
				((TextView) dialog.findViewById(R.id.notice_dialog_horizontal_btn_2))
						.setText(R.string.cancel);
				dialog.findViewById(R.id.notice_dialog_horizontal_btn_1)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// groupPosition indexes the same list the adapter was built from,
								// so position 0 picks the first account from getBundleAccounts().
								Credentials.getInstance().setAccount(
										mActivity.getBundleAccounts().get(
												groupPosition));
								NewPasswordFragment mNewPasswordFragment = NewPasswordFragment
										.newInstance(false);
								// Popping with a null name and the inclusive flag empties the
								// whole back stack before the new-password step is added.
								mActivity.getFragmentManager().popBackStack(null,
										FragmentManager.POP_BACK_STACK_INCLUSIVE);
								mListener.onNextButtonClick(mNewPasswordFragment);
								dialog.dismiss();
							}
						});
				dialog.findViewById(R.id.notice_dialog_horizontal_btn_2)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				dialog.show();

				// Returning true marks the click as handled, so a tap shows the dialog and does
				// not collapse the group.
				return true;
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void OnRightStatusTextClick() {
	}

	@Override
	public void OnBackPressed() {
	}
}
