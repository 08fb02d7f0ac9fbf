package com.evrinix.biz.silkup.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.ui.fragments.ContactsListFragment;

/**
 * Contacts list opened from a call. ContactsListFragment opens the contact's details, where a
 * tapped number is called into the conference and this screen closes.
 */
public class AddContactToConferenceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact_to_conference);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.add_contact_to_conference_main, ContactsListFragment.newInstance())
                    .commit();
        }
    }
}
