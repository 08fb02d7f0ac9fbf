/*
 * Binds a contacts cursor to list rows. Each row shows the display name, an app logo when the
 * lookup key is flagged true in MyApplication's contact map, and a letter header on the first row
 * of each section. swapCursor rebuilds an AlphabetIndexer over "#" and A to Z and caches each
 * section's first position in sectionToPosition. bindView and getPositionForSection read that
 * cache, and the indexer answers the other SectionIndexer calls. A non-null cursor must therefore
 * be swapped in before section lookups.
 */
package com.evrinix.biz.silkup.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.ui.MyApplication;

import java.util.HashMap;

public class ContactsListAdapter extends ResourceCursorAdapter implements SectionIndexer {
    /**
     * Maps a section letter to the position of its first row. It is rebuilt on every swapCursor.
     */
    HashMap<String, Integer>    sectionToPosition = new HashMap<String, Integer>();

    /**
     * Null until a non-null cursor is swapped in.
     */
    AlphabetIndexer             alphaIndexer;

    public ContactsListAdapter(Context context, int layout, Cursor c, boolean autoRequery, boolean isSilk) {
        super(context, layout, c, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return li.inflate(R.layout.contacts_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView contactName = (TextView) view.findViewById(R.id.contact_list_item_fullname);

        String fullName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        String lookup = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

        // containsKey is checked first, so a lookup key missing from the map shows no logo. A key
        // mapped to false also shows none.
        if (MyApplication.getInstance().getSilkupContacts().containsKey(lookup) && MyApplication.getInstance().getSilkupContacts().get(lookup)) {
            contactName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_logo, 0);
        } else {
            contactName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // An empty name gets a single space as its section, which is never a key, so such rows
        // never show a header. A name starting with a digit, such as "1", also has no key. A
        // lowercase initial is uppercased to match the keys.
        String section = "";
        if (TextUtils.isEmpty(fullName)) {
            section = " ";
        } else {
            section += Character.toUpperCase(fullName.charAt(0));
        }

        // A header shows only on the row the indexer gave as its section's first position. For
        // example, if "B" maps to 4, row 4 "Bob" shows "B" while row 5 "Ben" shows none.
        if (sectionToPosition.get(section) != null && sectionToPosition.get(section) == cursor.getPosition()) {
            view.findViewById(R.id.contact_list_item_section).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.contact_list_item_section)).setText(section);
        } else {
            view.findViewById(R.id.contact_list_item_section).setVisibility(View.GONE);
        }

        contactName.setText(fullName);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Section index i maps to the i-th character of the alphabet string, so 0 is "#", 1 is "A"
        // and 26 is "Z".
        return sectionToPosition.get("" + "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(sectionIndex));
    }

    @Override
    public int getSectionForPosition(int position) {
        return alphaIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return alphaIndexer.getSections();
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (cursor != null) {
            alphaIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME), "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        sectionToPosition.clear();
        // A letter with no names maps to the next letter's first row. Example: with no "C" names,
        // "C" and "D" share a row, and only a D-named row can match it. Without a cursor it stays
        // empty.
        for (int i = 0; cursor != null && i < "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".length(); i++) {
            sectionToPosition.put("" + "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(i), alphaIndexer.getPositionForSection(i));
        }
        // The caches are built from the new cursor before the base class swaps it in.
        return super.swapCursor(cursor);
    }
}
