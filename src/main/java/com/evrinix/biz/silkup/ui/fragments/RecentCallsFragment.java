/*
 * Lists the current user's recent calls, grouped into runs of rows that share a group id, with All
 * and Missed tabs, swipe-to-delete and tap-to-call. A CursorLoader queries RecentCall.CONTENT_URI
 * for that user, newest first. onLoadFinished rebuilds the app-wide group list in MyApplication,
 * and both adapters refresh from it: refreshAdapter(false) for All and refreshAdapter(true) for
 * Missed. isAllRecentsShown records which adapter is on the list, and the tab listener swaps
 * adapters and tab styles.
 */
package com.evrinix.biz.silkup.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.model.RecentCall;
import com.evrinix.biz.silkup.sip.CallManager;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.activities.MainActivity;
import com.evrinix.biz.silkup.ui.adapters.RecentCallsAdapter;
import com.evrinix.biz.silkup.ui.swipelistview.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.List;

public class RecentCallsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private View rootView;
	private MainActivity mActivity;
	private ListView recentCallsListView;
	private RecentCallsAdapter mAllCallsAdapter;
	private RecentCallsAdapter mMissedCallsAdapter;
	/**
	 * Loader id; it is the only id the callbacks act on, and any other id is ignored.
	 */
	private static final int ALL_RECENT_CALL_ID = 0;
	TextView allTextView;
	TextView missedTextView;
	boolean isAllRecentsShown;
	
	/**
	 * Columns requested from the provider; group_id is the column onLoadFinished groups rows by.
	 */
	@SuppressLint("InlinedApi")
	private static final String[] PROJECTION = {
				"_id",
				"user_name",
				"contact_lookup",
				"number",
				"call_type",
				"date",
				"duration",
				"display_name",
				"photo_thumb_uri",
				"photo_uri",
				"group_id"
	};
	public static RecentCallsFragment newInstance() {
		return new RecentCallsFragment();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_recent_calls, container, false);
		recentCallsListView = (ListView)rootView.findViewById(R.id.recent_calls_listview);
		// The tabs are found by tags equal to the localized all and missed strings, and
		// filterClickListener compares against the same strings, so the layout tags must match
		// these resources.
		allTextView = (TextView) rootView.findViewWithTag(getString(R.string.all));
		missedTextView = (TextView) rootView.findViewWithTag(getString(R.string.missed));
		
		allTextView.setOnClickListener(filterClickListener);
		allTextView.setBackgroundResource(R.drawable.transparent);
		allTextView.setTextColor(getResources().getColor(R.drawable.white));
		missedTextView.setOnClickListener(filterClickListener);
		missedTextView.setBackgroundResource(R.drawable.grey_1);
		missedTextView.setTextColor(getResources().getColor(R.drawable.blue));
		// Starts with All selected: the selected tab is transparent with white text and the other
		// is grey with blue text.
		isAllRecentsShown = true;
		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (MainActivity)getActivity();	
		mAllCallsAdapter = new RecentCallsAdapter(mActivity);
		mMissedCallsAdapter = new RecentCallsAdapter(mActivity);
		recentCallsListView.setAdapter(mAllCallsAdapter);
		SwipeDismissListViewTouchListener touchListener =
	            new SwipeDismissListViewTouchListener(
	            		recentCallsListView,
	                    new SwipeDismissListViewTouchListener.DismissCallbacks() {
	                        @Override
	                        public boolean canDismiss(int position){
	                            return true;
	                        }

	                        @Override
	                        public void onDismiss(ListView listView, int[] reverseSortedPositions) {
	                            // Each list item is a whole group (List<RecentCall>): every call
	                            // in it is deleted through RecentCall.delete and the group is
	                            // removed from the app-wide list.
	                            for (int position: reverseSortedPositions) {
	                            	if((listView.getCount() >= position) &&
	                            			(position >= 0)){
	                            		List<RecentCall> calls = (List<RecentCall>) listView.getItemAtPosition(position);
	                            		for(int i = 0; i < calls.size(); i++){
	                            			calls.get(i).delete(mActivity);
	                            		}
	                            		MyApplication.getInstance().removeRecentCalls(calls);
	                            	}
	                            }
	                            // Both adapters are refreshed because a deleted group may appear
	                            // under either tab.
	                            mAllCallsAdapter.refreshAdapter(false);
	            				mMissedCallsAdapter.refreshAdapter(true);
	                        }
	                });
		recentCallsListView.setOnTouchListener(touchListener);
		recentCallsListView.setOnScrollListener(touchListener.makeScrollListener());
		recentCallsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View item, int position, long arg3) {
				List<RecentCall> recentCalls = (List<RecentCall>) recentCallsListView.getItemAtPosition(position);
				// Dials the number of the group's first entry, which under the date DESC order is
				// its most recent call.
				CallManager.getInstance().makeCall(recentCalls.get(0).getNumber());
			}
		});
		
		// initLoader reuses an existing loader and can hand back its previous cursor, which is why
		// onLoadFinished rewinds the cursor.
		getLoaderManager().initLoader(ALL_RECENT_CALL_ID, null, this);
	}
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Matches user_name with LIKE against the current user name, so % or _ in the name act as
		// wildcards; rows come newest first.
		return new CursorLoader(
				mActivity,
				RecentCall.CONTENT_URI,
				PROJECTION,
				"user_name like ?",
				new String[]{Credentials.getInstance().getUserName()},
				"date DESC");
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case ALL_RECENT_CALL_ID:
			// The shared list is rebuilt from scratch on every load, so deletions and new calls
			// replace the old contents.
			MyApplication.getInstance().getRecentCalls().clear();
			List<RecentCall> rc = new ArrayList<RecentCall>();
			RecentCall prevCall = null;
			// A cursor delivered again was already read to its end.
			cursor.moveToPosition(-1);
			while(cursor.moveToNext()){
				RecentCall call = RecentCall.getRecentCallFromCursor(cursor);
				// Only consecutive rows with equal group ids share a list; group ids A, A, B, A
				// give [A, A], [B], [A].
				if(prevCall != null){
					if(!prevCall.getGroupId().equals(call.getGroupId())){
						MyApplication.getInstance().getRecentCalls().add(rc);
						rc = new ArrayList<RecentCall>();
						rc.add(call);
					}
					else{
						rc.add(call);
					}
				}
				else{
					rc.add(call);
				}
				prevCall = call;		
			}
			// The last open group is added after the loop; an empty cursor adds nothing and leaves
			// the list empty.
			if(rc.size() > 0){
				MyApplication.getInstance().getRecentCalls().add(rc);
			}
			mAllCallsAdapter.refreshAdapter(false);
			mMissedCallsAdapter.refreshAdapter(true);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case ALL_RECENT_CALL_ID:
			// The cursor is no longer usable, so both adapters drop their contents.
			mAllCallsAdapter.clear();
			mMissedCallsAdapter.clear();
			break;

		default:
			break;
		}		
	}
	
	/**
	 * Switches tabs only when the tapped tab is not already shown, so tapping the active tab again
	 * does nothing; the style swap mirrors the initial setup in onCreateView.
	 */
	View.OnClickListener filterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String buttonTag = (String) view.getTag();
			if(buttonTag.equals(getString(R.string.all))&&
					(!isAllRecentsShown)){
				isAllRecentsShown = true;
				allTextView.setBackgroundResource(R.drawable.transparent);
				allTextView.setTextColor(getResources().getColor(R.drawable.white));
				missedTextView.setBackgroundResource(R.drawable.grey_1);
				missedTextView.setTextColor(getResources().getColor(R.drawable.blue));
				recentCallsListView.setAdapter(mAllCallsAdapter);
			}
			if(buttonTag.equals(getString(R.string.missed))&&
					(isAllRecentsShown)){
				isAllRecentsShown = false;
				allTextView.setBackgroundResource(R.drawable.grey_1);
				allTextView.setTextColor(getResources().getColor(R.drawable.blue));
				missedTextView.setBackgroundResource(R.drawable.transparent);
				missedTextView.setTextColor(getResources().getColor(R.drawable.white));
				recentCallsListView.setAdapter(mMissedCallsAdapter);
			}
		}
	};
}
