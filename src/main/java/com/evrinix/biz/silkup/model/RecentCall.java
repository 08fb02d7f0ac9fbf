/*
 * Models one entry of the recent-calls log and moves it between memory, the content provider rows
 * at CONTENT_URI, and the device contacts. A call is filled in while it runs, stored with save,
 * which resolves the contact, inserts the row and takes the new id, and can then be regrouped and
 * rewritten with update. getRecentCallFromCursor rebuilds entries from query results. Rows are
 * tagged with the signed-in user name from Credentials, and consecutive calls can share a group
 * id.
 */
package com.evrinix.biz.silkup.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.contentprovider.RecentCallsContentProvider;
import com.evrinix.biz.silkup.sip.SipCall;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.utils.Constants;

import java.util.Date;

public class RecentCall {

    /**
     * Content URI for the recent-calls rows, formed by appending RecentCalls to the provider's
     * base URI.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(RecentCallsContentProvider.CONTENT_URI, "RecentCalls");
    public static final String CALLS_TABLE = "RecentCalls";

    /**
     * Column names; they must match the RecentCalls table created by RecentCallsSQLiteHelper.
     */
    public static final String _ID = "_id";
    public static final String NUMBER = "number";
    public static final String USER_NAME = "user_name";
    public static final String CALL_TYPE = "call_type";
    public static final String DATE = "date";
    public static final String DURATION = "duration";
    public static final String DISPLAY_NAME = "display_name";
    public static final String PHOTO_THUMBNAIL_URI = "photo_thumb_uri";
    public static final String PHOTO_URI = "photo_uri";
    public static final String GROUP_ID = "group_id";
    public static final String CONTACT_LOOKUP = "contact_lookup";

    private int callType;
    private Date date;
    private int duration;

    private long id;
    private String number;
    private String displayName ;
    private String thumbnailPhotoUri;
    private String photoUri;
    private String contactLookup = "";
    /**
     * Captured from Credentials when the object is built, so a call keeps the user who was signed
     * in at that moment.
     */
    private String userName = Credentials.getInstance().getUserName();
    /**
     * Each new call starts in its own group, keyed by its creation time text; update may replace
     * it with an earlier row's group.
     */
    private String groupId = new Date().toString();

    /**
     * A System.nanoTime reading, not a wall-clock time; zero is treated as not started.
     */
    private long startCallingTimestamp;
    private SipCall currentCall;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDate(long timestamp) {
        this.date = new Date(timestamp);
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setDuration() {
        // Elapsed nanoseconds are divided by one billion and truncated to whole seconds, e.g.
        // 2.7e9 ns gives 2.
        if(startCallingTimestamp != 0) {
            this.duration = (int)((System.nanoTime() - startCallingTimestamp) / 1E9);
        } else {
            this.duration = 0;
        }
    }

    public String getContactLookup() {
        return contactLookup;
    }

    public void setContactLookup(String contactLookup) {
        this.contactLookup = contactLookup;
    }

    public String getThumbnailPhotoUri() {
        return thumbnailPhotoUri;
    }

    public void setThumbnailPhotoUri(String thumbnailPhotoUri) {
        this.thumbnailPhotoUri = thumbnailPhotoUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public SipCall getCurrentCall() {
        return currentCall;
    }

    public void setCurrentCall(SipCall currentCall) {
        this.currentCall = currentCall;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public long getStartCallingTimestamp() {
        return startCallingTimestamp;
    }

    public void setStartCallingTimestamp(long startCallingTimestamp) {
        this.startCallingTimestamp = startCallingTimestamp;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put(NUMBER, number);
        values.put(CALL_TYPE, callType);
        // date must be set before saving, as its getTime is called unconditionally.
        values.put(DATE, this.date.getTime());
        values.put(DURATION, duration);
        values.put(USER_NAME, userName);

        // Without a lookup key the number is matched against device contacts; the display name
        // falls back to the number, and the first match in display-name order supplies name,
        // photos and key.
        if(TextUtils.isEmpty(contactLookup)) {
            displayName = number;
            Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(number));
            String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
                    ContactsContract.PhoneLookup.PHOTO_URI, ContactsContract.PhoneLookup.LOOKUP_KEY};
            Cursor c = context.getContentResolver().query(uri, projection, null, null, ContactsContract.PhoneLookup.DISPLAY_NAME + " ASC");
            if(c.moveToNext()) {
                displayName = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                thumbnailPhotoUri = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                photoUri = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                contactLookup = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
            }
            c.close();
        }
        values.put(GROUP_ID, groupId);
        values.put(DISPLAY_NAME, displayName);
        values.put(PHOTO_THUMBNAIL_URI, thumbnailPhotoUri);
        values.put(PHOTO_URI, photoUri);
        values.put(CONTACT_LOOKUP, contactLookup);
        // The provider returns the new row's URI, whose last segment becomes this object's id for
        // later update and delete.
        Uri newUri = context.getContentResolver().insert(CONTENT_URI, values);
        id = ContentUris.parseId(newUri);
    }

    public void delete(Context context) {
        // Removes only the row with this id; an object that was never saved has id 0.
        context.getContentResolver().delete(CONTENT_URI, _ID + " = ?", new String[] { "" + id });
    }

    public static void deleteAll(Context context) {
        // Deletes every row tagged with the user currently signed in, as Credentials reports it at
        // call time.
        context.getContentResolver().delete(CONTENT_URI, USER_NAME + " = ?", new String[] { Credentials.getInstance().getUserName() });
    }

    /**
     * Must follow save, since the row is found by id; display name, photos and lookup key are not
     * rewritten here.
     */
    public void update(Context context) {
        ContentValues values = new ContentValues();
        values.put(NUMBER, number);
        values.put(CALL_TYPE, callType);
        values.put(DATE, this.date.getTime());
        values.put(DURATION, duration);
        values.put(USER_NAME, userName);

        // Fetches the newest other row of the same user; the LIMIT clause rides on the sort order
        // string.
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[] { _ID, GROUP_ID, NUMBER, CONTACT_LOOKUP, CALL_TYPE },
                USER_NAME + "= ? AND " + _ID + " <> ?", new String[] { userName, "" + id } , DATE + " DESC LIMIT 1");
        // Values from the previous row are held in locals that shadow the fields, so the
        // comparison below uses this. for the current call.
        if(cursor.moveToNext()) {
            String number = cursor.getString(cursor.getColumnIndex(NUMBER));
            int callType = cursor.getInt(cursor.getColumnIndex(CALL_TYPE));
            String contactLookup = cursor.getString(cursor.getColumnIndex(CONTACT_LOOKUP));

            // Joins the previous row's group when it is the same contact (non-empty lookup key) or
            // the same number, and both calls are missed, or both are below CALL_MISSED_TYPE
            // (incoming or outgoing). An incoming call followed by an outgoing call to one number
            // share a group. A missed call after an incoming one does not.
            if((this.contactLookup.equals(contactLookup) && this.contactLookup.isEmpty() == false || number.equals(this.number))
                    && ((callType == Constants.CALL_MISSED_TYPE && this.callType == Constants.CALL_MISSED_TYPE)
                    || (callType < Constants.CALL_MISSED_TYPE && this.callType < Constants.CALL_MISSED_TYPE))) {
                this.groupId = cursor.getString(cursor.getColumnIndex(GROUP_ID));
            }
        }
        cursor.close();
        // When no earlier row exists or the rule fails, the call keeps the group id it already
        // had.
        values.put(GROUP_ID, groupId);
        context.getContentResolver().update(CONTENT_URI, values, _ID + " = ?", new String[] { "" + id });
    }

    public static void update(Context context, String contact_lookup, String... updateParam) {
        // Each parameter has the form column:value, split at the first colon, so
        // "display_name:A:B" sets display_name to "A:B"; a parameter with no colon throws
        // StringIndexOutOfBoundsException.
        ContentValues values = new ContentValues();
        for(int i = 0; i < updateParam.length; i++) {
            int index = updateParam[i].indexOf(":");
            values.put(updateParam[i].substring(0, index), updateParam[i].substring(index + 1, updateParam[i].length()));
        }
        // Every value goes in as a string, and the selection uses LIKE, so % and _ in the key act
        // as wildcards.
        context.getContentResolver().update(CONTENT_URI, values, CONTACT_LOOKUP + " like ?", new String[] { contact_lookup });
    }

    public static RecentCall getRecentCallFromCursor(Cursor cursor) {
        // The cursor must be positioned on a row and carry every column read below, or
        // getColumnIndex gives -1 and the read fails.
        RecentCall call = new RecentCall();
        call.setId(cursor.getInt(cursor.getColumnIndex(_ID)));
        call.setGroupId(cursor.getString(cursor.getColumnIndex(GROUP_ID)));
        call.setNumber(cursor.getString(cursor.getColumnIndex(NUMBER)));
        call.setUserName(cursor.getString(cursor.getColumnIndex(USER_NAME)));
        call.setCallType(cursor.getInt(cursor.getColumnIndex(CALL_TYPE)));
        call.setDuration(cursor.getInt(cursor.getColumnIndex(DURATION)));
        call.setDate(cursor.getLong(cursor.getColumnIndex(DATE)));
        call.setContactLookup(cursor.getString(cursor.getColumnIndex(CONTACT_LOOKUP)));
        call.setDisplayName(cursor.getString(cursor.getColumnIndex(DISPLAY_NAME)));

        // A null or literal "null" thumbnail becomes an empty string; the photo URI below is
        // copied as is.
        if(cursor.isNull(cursor.getColumnIndex(PHOTO_THUMBNAIL_URI)) == false
                && cursor.getString(cursor.getColumnIndex(PHOTO_THUMBNAIL_URI)).equals("null") == false) {
            call.setThumbnailPhotoUri(cursor.getString(cursor.getColumnIndex(PHOTO_THUMBNAIL_URI)));
        } else {
            call.setThumbnailPhotoUri("");
        }
        call.setPhotoUri(cursor.getString(cursor.getColumnIndex(PHOTO_URI)));
        return call;
    }

    public boolean isSilkup() {
        // With a lookup key, the answer comes only from the app's contact map: true only when the
        // key maps to true.
        if(TextUtils.isEmpty(contactLookup) == false
                && MyApplication.getInstance().getSilkupContacts().containsKey(contactLookup)
                && MyApplication.getInstance().getSilkupContacts().get(contactLookup)) {
            return true;
        } else if(TextUtils.isEmpty(contactLookup)) {
            // Without a key, the number is normalized by parsePhoneNumber and matched by prefix
            // against the silkup_number_array resource; an empty result means false.
            String[] numbers = MyApplication.getInstance().getResources().getStringArray(R.array.silkup_number_array);
            String number = MyApplication.getInstance().parsePhoneNumber(this.number);
            if(TextUtils.isEmpty(number)) {
                return false;
            }
            for(int i = 0; i < numbers.length; i++) {
                if(number.startsWith(numbers[i])) {
                    return true;
                }
            }
        }
        return false;
    }

}
