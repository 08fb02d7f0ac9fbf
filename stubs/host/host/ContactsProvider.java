// Stands in for Android's contacts provider (authority com.android.contacts), which Robolectric
// lacks: contacts with their phone and e-mail rows in an in-memory SQLite database, served under the
// ContactsContract URIs and column names (Contacts, Phone, Phone's filter by number, Email, delete by
// lookup URI), so the app's own selections and sort orders run as SQL; writes notify observers.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Keeps contacts and their phone and e-mail rows in an in-memory SQLite database and answers
 * ContactsContract URIs from two views: view_contacts adds has_phone_number, and view_data joins
 * each data row to its contact. The caller's selection is ANDed onto each URI's own clause.
 * addContact and delete notify the Contacts, Phone and Email URIs, which the query cursors watch.
 */
public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT_LOOKUP = 2;
    private static final int PHONES = 3;
    private static final int PHONES_FILTER = 4;
    private static final int EMAILS = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#", CONTACT_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
    }

    private SQLiteDatabase db;
    private long lastContactId;

    /** Registers a new, empty provider for com.android.contacts in the running Robolectric test. */
    public static ContactsProvider install() {
        return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                + " photo_uri TEXT, photo_thumb_uri TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
        // Contacts rows as the app reads them: the contact plus has_phone_number.
        db.execSQL("CREATE VIEW view_contacts AS SELECT c.*, EXISTS (SELECT 1 FROM data d"
                + " WHERE d.contact_id = c._id AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')"
                + " AS has_phone_number FROM contacts c");
        // Data rows (phones, e-mails) joined with their contact's columns.
        db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.contact_id AS contact_id, d.mimetype AS mimetype,"
                + " d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, c.lookup AS lookup,"
                + " c.display_name AS display_name, c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri,"
                + " c.has_phone_number AS has_phone_number FROM data d JOIN view_contacts c ON d.contact_id = c._id");
        return true;
    }

    /**
     * Adds a contact; each value containing '@' becomes a home e-mail, any other a mobile number,
     * stored as given (e.g. "+995 555 12 34 56"). Returns the contact's lookup key.
     */
    public String addContact(String name, String... numbersAndEmails) {
        long id = ++lastContactId;
        String lookup = "0r" + id;
        ContentValues contact = new ContentValues();
        contact.put(Contacts._ID, id);
        contact.put(Contacts.LOOKUP_KEY, lookup);
        contact.put(Contacts.DISPLAY_NAME, name);
        db.insert("contacts", null, contact);
        for (String value : numbersAndEmails) {
            boolean email = value.contains("@");
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.CONTACT_ID, id);
            row.put(ContactsContract.Data.MIMETYPE, email ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
            row.put(ContactsContract.Data.DATA1, value);
            row.put(ContactsContract.Data.DATA2, email ? Email.TYPE_HOME : Phone.TYPE_MOBILE);
            db.insert("data", null, row);
        }
        notifyChanged();
        return lookup;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = "view_data";
        String clause;
        List<String> args = new ArrayList<String>();
        Uri notifyUri;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = "view_contacts";
                clause = null;
                notifyUri = Contacts.CONTENT_URI;
                break;
            case PHONES:
                clause = "mimetype = ?";
                args.add(Phone.CONTENT_ITEM_TYPE);
                notifyUri = Phone.CONTENT_URI;
                break;
            case EMAILS:
                clause = "mimetype = ?";
                args.add(Email.CONTENT_ITEM_TYPE);
                notifyUri = Email.CONTENT_URI;
                break;
            case PHONES_FILTER:
                // Numbers match as a phone compares them: formatting, country code and trunk
                // prefix aside.
                String number = uri.getLastPathSegment();
                Cursor phones = db.query("data", new String[] { "_id", "data1" }, "mimetype = ?",
                        new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, null);
                while (phones.moveToNext()) {
                    if (PhoneNumberUtils.compare(number, phones.getString(1))) {
                        args.add(phones.getString(0));
                    }
                }
                phones.close();
                clause = "_id IN (" + TextUtils.join(",", Collections.nCopies(args.size(), "?")) + ")";
                notifyUri = Phone.CONTENT_URI;
                break;
            // Lookup URIs land here and throw, whereas Android's contacts provider also answers
            // queries on them.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (!TextUtils.isEmpty(selection)) {
            clause = clause == null ? selection : clause + " AND (" + selection + ")";
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        Cursor cursor = db.query(table, projection, clause, args.toArray(new String[args.size()]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
        return cursor;
    }

    /** Removes a whole contact given by Contacts.CONTENT_LOOKUP_URI/<lookup>[/<id>]. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != CONTACT_LOOKUP) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Only lookup URIs are deleted here and the selection is ignored; Android's provider also
        // deletes through Contacts.CONTENT_URI with a selection.
        String[] lookup = { uri.getPathSegments().get(2) };
        db.delete("data", "contact_id IN (SELECT _id FROM contacts WHERE lookup = ?)", lookup);
        int count = db.delete("contacts", "lookup = ?", lookup);
        notifyChanged();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return Contacts.CONTENT_TYPE;
            case CONTACT_LOOKUP:
                return Contacts.CONTENT_ITEM_TYPE;
            case PHONES:
            case PHONES_FILTER:
                return Phone.CONTENT_TYPE;
            case EMAILS:
                return Email.CONTENT_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every insert throws in this stub, while Android's contacts provider accepts inserts of
        // raw contacts and data.
        throw new UnsupportedOperationException("The app does not insert contacts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates throw too, unlike Android's provider.
        throw new UnsupportedOperationException("The app does not update contacts");
    }

    private void notifyChanged() {
        for (Uri uri : new Uri[] { Contacts.CONTENT_URI, Phone.CONTENT_URI, Email.CONTENT_URI }) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
