/*
 * Shows the device contacts in a list with two tabs: "all" holds every contact that has a phone
 * number, and "silkup" holds phone rows whose number starts with one of the prefixes in a
 * string-array resource. Two CursorLoaders, one per tab, feed two adapters. Typing in the search
 * field restarts both loaders with a name filter, and the tabs only swap which adapter the list
 * shows. A header row shows the user's own number, and the sidebar shows the letter being touched.
 * Tapping a row opens ContactDetailsActivity; when hosted by AddContactToConferenceActivity, an OK
 * result from that screen closes the host.
 */
package com.evrinix.biz.silkup.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.ui.AlphabetSideBar;
import com.evrinix.biz.silkup.ui.SearchEditText;
import com.evrinix.biz.silkup.ui.activities.AddContactToConferenceActivity;
import com.evrinix.biz.silkup.ui.activities.ContactDetailsActivity;
import com.evrinix.biz.silkup.ui.activities.MainActivity;
import com.evrinix.biz.silkup.ui.adapters.ContactsListAdapter;

import java.util.ArrayList;

public class ContactsListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>{

    View rootView;
    private ListView contactsListView;
    Activity mActivity;
    TextView allTextView;
    TextView silkUpTextView;
    /**
     * Records which adapter is on the list, so a tap on the tab that is already active does
     * nothing.
     */
    boolean isAllContactsShown;
    SearchEditText searchEditText;
    ContactsListAdapter mCursorAllAdapter;
    ContactsListAdapter mCursorSilkupAdapter;
    /**
     * Raw search text; onCreateLoader wraps it in % wildcards.
     */
    private String mSearchString = "";
    /**
     * LOOKUP_KEY and _ID are read by the row click handler, so both projections must keep them.
     */
    private static final String[] PROJECTION = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME};
    /**
     * Queried from the phone table, so each row is one phone number and a contact with several
     * matching numbers appears more than once.
     */
    private static final String[] SILKUP_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.DATA3
    };
    /**
     * One shared argument array; onCreateLoader overwrites element 0 on every load of the
     * all-contacts loader.
     */
    private String[] mSelectionArgs = {mSearchString};
    private static final String SELECTION =
            ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? AND " +
            ContactsContract.Contacts.HAS_PHONE_NUMBER+ " = 1";
    /**
     * Ends in a dangling "AND " on purpose: onCreateLoader appends a bracketed OR group of number
     * prefixes after it.
     */
    private static final String SILKUP_SELECTION =
            ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1 AND " +
            ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? AND ";
    /**
     * UPPER makes the order ignore case, and the UNICODE collation sorts by locale-aware rules
     * rather than raw code points.
     */
    private static final String SORT_ORDER =
            "UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ") " +
                    "COLLATE UNICODE ASC";
    /**
     * These ids choose the query in onCreateLoader and the adapter in onLoadFinished and
     * onLoaderReset.
     */
    private static final int ALL_CONTACTS_ID = 0;
    private static final int SILKUP_CONTACTS_ID = 1;
    TextView wordTextView;
    AlphabetSideBar sideBar;

    public static ContactsListFragment newInstance() {
        return new ContactsListFragment();
    }
    
    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
 
        rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        // The tabs are found by tags equal to these string resources, and filterClickListener
        // compares against the same strings, so the layout tags and the strings must match.
        allTextView = (TextView) rootView.findViewWithTag(getString(R.string.all));
        silkUpTextView = (TextView) rootView.findViewWithTag(getString(R.string.silkup));
        allTextView.setOnClickListener(filterClickListener);
        allTextView.setBackgroundResource(R.drawable.transparent);
        allTextView.setTextColor(getResources().getColor(R.drawable.white));
        silkUpTextView.setOnClickListener(filterClickListener);
        silkUpTextView.setBackgroundResource(R.drawable.grey_1);
        silkUpTextView.setTextColor(getResources().getColor(R.drawable.blue));
        isAllContactsShown = true;
        wordTextView = (TextView) rootView.findViewById(R.id.contacts_visibled_word);
        contactsListView = (ListView) rootView.findViewById(R.id.conatcts_listview);

        // Reuses the list item layout for a header with its section label hidden. Adding it as not
        // selectable keeps it from being clicked, and getItemAtPosition goes through the
        // header-aware adapter, so click positions need no offset.
        View headerView = inflater.inflate(R.layout.contacts_list_item, null, false);
        String myNumber = getString(R.string.my_number) + " " +
                "<b>" +
                Credentials.getInstance().getPhoneNumber() +
                "</b>";
        ((TextView) headerView.findViewById(R.id.contact_list_item_fullname)).setText(Html.fromHtml(myNumber));
        headerView.findViewById(R.id.contact_list_item_section).setVisibility(View.GONE);
        contactsListView.addHeaderView(headerView, null, false);

        LinearLayout sideLayout = (LinearLayout) rootView.findViewById(R.id.contacts_alphabet_side_bar_layout);
        // The selection index maps into "#ABC...Z": 0 shows '#', 1 shows 'A' and 26 shows 'Z'. The
        // overlay letter shows only while a section is held.
        sideBar = new AlphabetSideBar(getActivity()) {
			@Override
			public void clickedSection(int selection, boolean selected) {
				if (selected) {
					wordTextView.setVisibility(View.VISIBLE);
					wordTextView.setText("" + "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(selection));
				} else {
					wordTextView.setVisibility(View.GONE);
				}
			}
		};
        sideBar.setListView(contactsListView);

        sideLayout.addView(sideBar);

        searchEditText = (SearchEditText) rootView.findViewById(R.id.contacts_search_edit_text);
        // Both loaders restart on each change, so the hidden tab is already filtered when the user
        // switches to it.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                mSearchString = s.toString();

                // Restarts the loader. This triggers onCreateLoader(), which builds
                // the necessary content Uri, and performs a query using the filter
                // string.
                getLoaderManager().restartLoader(ALL_CONTACTS_ID, null, ContactsListFragment.this);
                getLoaderManager().restartLoader(SILKUP_CONTACTS_ID, null, ContactsListFragment.this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        rootView.findViewById(R.id.contacts_new_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system new-contact screen with one phone row prefilled, using a custom
                // type and a label from resources.
                ArrayList<ContentValues> data = new ArrayList<>();

                ContentValues row1 = new ContentValues();
                row1.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                row1.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                row1.put(ContactsContract.CommonDataKinds.Phone.LABEL, getString(R.string.silk_up));
                row1.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "032");
                data.add(row1);

                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
                startActivity(intent);
            }
        });
        return rootView;
    }
    /**
     * Each branch runs only when the tapped tab is not the active one. Tapping "silkup" while
     * isAllContactsShown is true swaps the colours and shows mCursorSilkupAdapter; tapping it
     * again changes nothing.
     */
    View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String filter = (String) view.getTag();

            if (filter.equals(getString(R.string.all)) && !isAllContactsShown) {
                isAllContactsShown = true;
                allTextView.setBackgroundResource(R.drawable.blue);
                allTextView.setTextColor(getResources().getColor(R.drawable.white));
                silkUpTextView.setBackgroundResource(R.drawable.grey_1);
                silkUpTextView.setTextColor(getResources().getColor(R.drawable.blue));
                contactsListView.setAdapter(mCursorAllAdapter);
            }
            if (filter.equals(getString(R.string.silkup)) && isAllContactsShown) {
                isAllContactsShown = false;
                allTextView.setBackgroundResource(R.drawable.grey_1);
                allTextView.setTextColor(getResources().getColor(R.drawable.blue));
                silkUpTextView.setBackgroundResource(R.drawable.transparent);
                silkUpTextView.setTextColor(getResources().getColor(R.drawable.white));
                contactsListView.setAdapter(mCursorSilkupAdapter);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Hides the letter overlay so it is not left on screen if the fragment is paused mid-touch
        // on the sidebar.
        wordTextView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the search whenever the fragment returns, and the text watcher then reloads both
        // lists without a name filter.
        searchEditText.setText("");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only two hosts are expected: anything that is not MainActivity goes through the second
        // cast, and a different host throws ClassCastException.
        Activity activity = getActivity();
        mActivity = null;
        if (activity instanceof MainActivity) {
            mActivity = (MainActivity) activity;
        } else {
            mActivity = (AddContactToConferenceActivity) activity;
        }        

        // Both adapters start with no cursor and differ only in their last argument;
        // onLoadFinished fills them in.
        mCursorAllAdapter = new ContactsListAdapter(mActivity, R.layout.contacts_list_item, null, false, false);
        mCursorSilkupAdapter = new ContactsListAdapter(mActivity, R.layout.contacts_list_item, null, false, true);
        contactsListView.setAdapter(mCursorAllAdapter);

        // Both loaders run from the start, so either tab has data as soon as it is picked.
        getLoaderManager().initLoader(ALL_CONTACTS_ID, null, this);
        getLoaderManager().initLoader(SILKUP_CONTACTS_ID, null, this);

        // Sends the row's lookup key and _id as extras. Inside the conference-adding host it waits
        // for a result under request code 100, and otherwise it just opens the details screen.
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(mActivity, ContactDetailsActivity.class);
                Cursor cursor = (Cursor) contactsListView.getItemAtPosition(position);
                int index = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                String lookupKey = cursor.getString(index);
                intent.putExtra("lookup", lookupKey);

                int id_index = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                int lookupId = cursor.getInt(id_index);
                intent.putExtra(BaseColumns._ID, lookupId);

                if (mActivity instanceof AddContactToConferenceActivity) {
                    startActivityForResult(intent, 100);
                } else {
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 with RESULT_OK closes the host activity; other results fall
        // through to the default handling.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            mActivity.finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Example: typing "an" gives "%an%", which matches "an" anywhere in the display name. Any
        // % or _ the user types also acts as a LIKE wildcard.
        mSelectionArgs[0] = "%" + mSearchString + "%";
        CursorLoader cursorLoader = null;
        switch (loaderId) {
            case ALL_CONTACTS_ID:

                cursorLoader = new CursorLoader(
                        mActivity,
                        ContactsContract.Contacts.CONTENT_URI,
                        PROJECTION,
                        SELECTION,
                        mSelectionArgs,
                        SORT_ORDER);
                break;
            case SILKUP_CONTACTS_ID:
                // Example with two prefixes p1 and p2: the selection becomes "has_phone_number = 1
                // AND display_name LIKE ? AND (data1 LIKE ? OR data1 LIKE ?)". The loop starts at
                // 1 because the first LIKE clause is written before it.
                String[] silkupNumbers = getResources().getStringArray(R.array.silkup_number_array);
                String selection = SILKUP_SELECTION + "(" + ContactsContract.CommonDataKinds.Phone.DATA1 + " LIKE ?" ;
                for (int i = 1; i < silkupNumbers.length; i++) {
                    selection = selection + " OR " +
                    ContactsContract.CommonDataKinds.Phone.DATA1 + " LIKE ?";
                }
                selection = selection + ")";

                // One slot for the name filter plus one per prefix, in the same order as the
                // placeholders; each prefix gets a trailing % so the number only has to start with
                // it.
                String[] selectionArgs = new String[silkupNumbers.length + 1];
                selectionArgs[0] = "%" + mSearchString + "%";

                for (int i = 0; i < silkupNumbers.length; i++) {
                    selectionArgs[i + 1] = silkupNumbers[i] + "%";
                }
                cursorLoader = new CursorLoader(
                        mActivity,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        SILKUP_PROJECTION,
                        selection,
                        selectionArgs,
                        SORT_ORDER);
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader id picks the adapter, so the tab that is not showing still receives fresh
        // data.
        switch (loader.getId()) {
            case ALL_CONTACTS_ID:
                mCursorAllAdapter.swapCursor(cursor);
                break;
            case SILKUP_CONTACTS_ID:
                mCursorSilkupAdapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops each adapter's cursor so nothing keeps using a cursor the loader is releasing.
        switch (loader.getId()) {

            case ALL_CONTACTS_ID:
                mCursorAllAdapter.swapCursor(null);
                break;
            case SILKUP_CONTACTS_ID:
                mCursorSilkupAdapter.swapCursor(null);
                break;
        }
    }
}
