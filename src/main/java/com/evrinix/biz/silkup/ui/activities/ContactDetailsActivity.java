/*
 * Shows one contact, chosen by the lookup key in the launching intent, and lets the user call,
 * email, edit or delete it. Three CursorLoaders query the contact row, its phones and its emails
 * by that key, and onLoadFinished fills the header, phone list and email list from their cursors.
 * List rows carry "tel:" or "mail:" tags that the row click handler turns into a CallManager call
 * or an email chooser. The edit icon toggles a popup whose two buttons reach onClick: edit opens
 * the system contact editor, and remove asks for confirmation and then deletes the contact.
 * onNewIntent swaps in a new id and key and restarts all three loaders.
 */
package com.evrinix.biz.silkup.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.sip.CallManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactDetailsActivity extends Activity implements LoaderCallbacks<Cursor>, OnClickListener {

	/**
	 * Columns are later found by name through getColumnIndex, so the order inside these arrays
	 * does not matter.
	 */
	private static final String[] PHONE_PROJECTION = new String[] { Phone._ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL };
	private static final String[] EMAIL_PROJECTION = new String[] { Email._ID, Email.DATA, Email.TYPE, Email.LABEL };
	private static final String[] CONTACTS_PROJECTION = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI, Contacts.PHOTO_THUMBNAIL_URI };
	
	/**
	 * The same ids pick the query in onCreateLoader and the branch in onLoadFinished.
	 */
	private static final int PHONE_LOADER_ID = 1;
	private static final int EMAIL_LOADER_ID = 2;
	private static final int CONTACTS_LOADER_ID = 3;
	
	private TextView displayNameTextView;
	private TextView imageLabelTextView;
	private ImageView pictureImageView;
	private LinearLayout phoneItemsLayout;
	private TextView mailItemsLabel;
	private LinearLayout mailItemsLayout;
	
	/**
	 * Both come from the intent extras: lookup filters every loader query, and together with _id
	 * it builds the contact URI used by the edit action.
	 */
	int _id;
	String lookup;
	
	LayoutInflater mInflater = null;
	
	
	
	@Override
	@SuppressLint("InflateParams")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_details);
		
		displayNameTextView = (TextView) findViewById(R.id.contact_details_display_name);
		imageLabelTextView = (TextView) findViewById(R.id.contact_details_image_label_text);
		pictureImageView = (ImageView) findViewById(R.id.contact_details_picture_img);
		phoneItemsLayout = (LinearLayout) findViewById(R.id.contact_details_phone_items_layout);
		mailItemsLayout = (LinearLayout) findViewById(R.id.contact_details_mail_items_layout);
		mailItemsLabel = (TextView) findViewById(R.id.contact_details_mail_items_label);
		
		
		// The intent must carry extras with an int "_id" and a string "lookup"; they are read
		// before the loaders start because onCreateLoader uses lookup.
		_id = getIntent().getExtras().getInt("_id");
		lookup = getIntent().getExtras().getString("lookup");
		
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// initLoader reuses a loader that already exists for an id, such as after a configuration
		// change, and delivers its last cursor again instead of re-querying.
		getLoaderManager().initLoader(CONTACTS_LOADER_ID, null, this);
		getLoaderManager().initLoader(PHONE_LOADER_ID, null, this);
		getLoaderManager().initLoader(EMAIL_LOADER_ID, null, this);
		
		// Popup with edit and remove actions for the contact
		View popupLayout = mInflater.inflate(R.layout.contact_details_popup, null, false);
		// The popup is built once here and reused by onEditContact; editImageView comes from the
		// activity layout and only serves as the popup's anchor.
		popupWindow = new PopupWindow(popupLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		editImageView = (ImageView) findViewById(R.id.contact_details_edit_img_button);
		// Outside touches together with a background drawable let a tap elsewhere close the popup.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_1));
		// Popup buttons go to the activity's own onClick, while list rows use the separate
		// onClickListener field.
		popupLayout.findViewById(R.id.contact_details_popup_edit).setOnClickListener(this);
		popupLayout.findViewById(R.id.contact_details_popup_remove).setOnClickListener(this);
	}
	
	
	/**
	 * Row tags are "tel:<number>" or "mail:<address>", and the value is everything after the first
	 * colon, e.g. "tel:+15551234" gives "+15551234".
	 */
	OnClickListener onClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final String tag = (String) v.getTag();
			if(tag.contains("mail:")){
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{tag.substring(tag.indexOf(":") + 1)});
				startActivity(Intent.createChooser(emailIntent, ""));
			}
			if(tag.contains("tel:")){
				String phonesNumber = tag.substring(tag.indexOf(":") + 1);
				
				// When CallManager already holds first calls, this screen closes with RESULT_OK
				// before makeCall runs.
				if(CallManager.getInstance().getFirstCalls().size() > 0){
					setResult(RESULT_OK);
					finish();
				}
				
				CallManager.getInstance().makeCall(phonesNumber);
			}
		}
	};
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused instance gets the new contact here; restartLoader drops the old cursors and
		// queries again with the new lookup, and setIntent makes later getIntent calls return this
		// intent.
		_id = intent.getExtras().getInt("_id");
		lookup = intent.getExtras().getString("lookup");
		getLoaderManager().restartLoader(CONTACTS_LOADER_ID, null, this);
		getLoaderManager().restartLoader(PHONE_LOADER_ID, null, this);
		getLoaderManager().restartLoader(EMAIL_LOADER_ID, null, this);
		
		setIntent(intent);
	}
	
	/**
	 * Click handler with the View signature, behaving like the back key.
	 */
	public void onFinished(View v){
		onBackPressed();
	}
	
	
	PopupWindow popupWindow;
	ImageView editImageView;
	/**
	 * Each tap toggles the popup, showing it just below the edit icon or hiding it.
	 */
	public void onEditContact(View v){
		if(popupWindow.isShowing()){
			popupWindow.dismiss();
		}else{
			popupWindow.showAsDropDown(editImageView, 0, 0);
		}
	}


	/**
	 * Each query binds lookup as a selection argument against LOOKUP_KEY; phones and emails are
	 * sorted by TYPE ascending so entries of the same type sit together. An unknown id returns
	 * null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		
		switch (id) {
		case PHONE_LOADER_ID:
			 cursorLoader = new CursorLoader(this,
					Phone.CONTENT_URI,
			        PHONE_PROJECTION,
			        Phone.LOOKUP_KEY + "= ?",
			        new String[] { String.valueOf(lookup) },
			        Phone.TYPE + " ASC");
			 break;
		case EMAIL_LOADER_ID:
			 cursorLoader = new CursorLoader(this,
					 Email.CONTENT_URI,
			        EMAIL_PROJECTION,
			        Email.LOOKUP_KEY + "= ?",
			        new String[] { String.valueOf(lookup) },
			        Email.TYPE + " ASC");
			break;
		case CONTACTS_LOADER_ID:
			 cursorLoader = new CursorLoader(this,
			 		Contacts.CONTENT_URI,
			        CONTACTS_PROJECTION,
			        Contacts.LOOKUP_KEY + "= ?",
			        new String[] { String.valueOf(lookup) },
			        null);
			break;
		default:
			break;
		}
		
	    return cursorLoader;
	}

	

	@Override
	@SuppressLint("InflateParams")
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case PHONE_LOADER_ID:
			
			// onLoadFinished runs again after a restart or a data change, so old rows are cleared
			// first or they would pile up.
			phoneItemsLayout.removeAllViews();
			
			// Numbers are deduplicated by exact string, so "555 1234" and "5551234" both appear
			// but a repeated "5551234" shows once.
			HashMap<String, Boolean> phonesHashMap = new HashMap<>();
			while(cursor.moveToNext()) {
				String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
				
				if(!phonesHashMap.containsKey(number) || !phonesHashMap.get(number)){
					LinearLayout item = (LinearLayout) mInflater.inflate(R.layout.number_with_label_layout, null, false);
					((TextView) item.findViewById(R.id.number_with_label_text)).setText(number);
					item.findViewById(R.id.number_with_label_text).setTag("tel:" + number);
					item.findViewById(R.id.number_with_label_text).setOnClickListener(onClickListener);
					int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
					// For TYPE_CUSTOM this returns the passed "Custom" text, which the check below
					// replaces with the row's own LABEL when that is non-empty; other types get
					// the platform's localized name.
					String labelName = Phone.getTypeLabel(getResources(), type, "Custom").toString();
					
					if(labelName.equals("Custom") && !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(Phone.LABEL)))){
						labelName = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
					}
					
					((TextView) item.findViewById(R.id.number_with_label_id)).setText(labelName);
					phonesHashMap.put(number, true);
					phoneItemsLayout.addView(item);
				}
			}

			
			break;
			
		case EMAIL_LOADER_ID:

			// The label starts hidden so that an empty cursor leaves no email heading on screen.
			mailItemsLayout.removeAllViews();
			mailItemsLabel.setVisibility(View.GONE);
			
			HashMap<String, Boolean> emailsHashMap = new HashMap<>();
			while(cursor.moveToNext()) {
				// The label is shown only once at least one email row exists.
				mailItemsLabel.setVisibility(View.VISIBLE);
				String email = cursor.getString(cursor.getColumnIndex(Email.DATA));
				
				// Addresses are deduplicated by exact string, the same way as phone numbers.
				if(!emailsHashMap.containsKey(email) || !emailsHashMap.get(email)){
					LinearLayout item = (LinearLayout) mInflater.inflate(R.layout.number_with_label_layout, null, false);
					((TextView) item.findViewById(R.id.number_with_label_text)).setText(email);
					item.findViewById(R.id.number_with_label_text).setTag("mail:" + email);
					item.findViewById(R.id.number_with_label_text).setOnClickListener(onClickListener);
					
					
					int type = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
					String labelName = Email.getTypeLabel(getResources(), type, "Custom").toString();
					if(labelName.equals("Custom") && !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(Email.LABEL)))){
						labelName = cursor.getString(cursor.getColumnIndex(Email.LABEL));
					}
					((TextView) item.findViewById(R.id.number_with_label_id)).setText(labelName);
					emailsHashMap.put(email, true);
					mailItemsLayout.addView(item);
				}
			}
			break;
			
		case CONTACTS_LOADER_ID:
			
			// Only the first matching row is read; an empty cursor leaves the name and picture as
			// they were.
			if(cursor.moveToFirst()) {
				String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
				displayNameTextView.setText(displayName);
				if(cursor.isNull(cursor.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI))){
					pictureImageView.setVisibility(View.GONE);
					imageLabelTextView.setVisibility(View.VISIBLE);
					// With no thumbnail, the upper-cased first letter of the name stands in for
					// the photo, e.g. "anna" shows "A"; an empty name shows none.
					imageLabelTextView.setText(TextUtils.isEmpty(displayName) ? "" : "" + Character.toUpperCase(displayName.charAt(0)));
				}else{
					pictureImageView.setVisibility(View.VISIBLE);
					imageLabelTextView.setVisibility(View.GONE);
					// The thumbnail URI string is parsed and handed to the ImageView, which loads
					// the image itself.
					Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI)));
					pictureImageView.setImageURI(uri);
				}
			}
			break;

		default:
			break;
		}
		
	}

	/**
	 * No cursor is kept past onLoadFinished, so nothing needs releasing; the views keep what was
	 * last shown.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	@Override
	public void onClick(View v) {
		// Only the two popup buttons are registered to this handler.
		switch (v.getId()) {
		case R.id.contact_details_popup_edit:
			// The one ContentValues row goes under the "data" extra, the key the contacts editor
			// reads for rows to prefill.
			Intent editIntent = new Intent(Intent.ACTION_EDIT);
			
			// The custom phone type lets this row carry the silk_up label. The number " " leaves
			// the field blank for the user to fill.
			ContentValues row1 = new ContentValues();
			row1.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			row1.put(Phone.TYPE, Phone.TYPE_CUSTOM);
			row1.put(Phone.LABEL, getString(R.string.silk_up)); 
			row1.put(Phone.NUMBER, " ");
			
			ArrayList<ContentValues> contact_data = new ArrayList<>();
			contact_data.add(row1);
			
			// getLookupUri combines _id and lookup into the URI of the contact being edited.
			editIntent.setDataAndType(Contacts.getLookupUri(_id, lookup),Contacts.CONTENT_ITEM_TYPE);
			editIntent.putParcelableArrayListExtra("data", contact_data);
			startActivity(editIntent);
			// The popup is closed after the editor starts so it is gone when the user returns.
			popupWindow.dismiss();
			break;
			
		case R.id.contact_details_popup_remove:
			// The shared notice layout is reused as a Yes/No confirmation, with button 1 made
			// visible to serve as Yes.
			final Dialog noticeDialog = new Dialog(this);
			noticeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			noticeDialog.setContentView(R.layout.notice_dialog_layout);
			
			TextView noticeTitle = (TextView) noticeDialog.findViewById(R.id.notice_dialog_title);
			noticeTitle.setText(R.string.remove_contact);
			
			TextView noticeContent = (TextView) noticeDialog.findViewById(R.id.notice_dialog_content_1);
			noticeContent.setText(R.string.are_you_sure_to_remove_contact);
			
			noticeDialog.findViewById(R.id.notice_dialog_horizontal_btn_1).setVisibility(View.VISIBLE);
			
			((TextView) noticeDialog.findViewById(R.id.notice_dialog_horizontal_btn_1)).setText(R.string.yes);
			((TextView) noticeDialog.findViewById(R.id.notice_dialog_horizontal_btn_2)).setText(R.string.no);
			
			noticeDialog.findViewById(R.id.notice_dialog_horizontal_btn_1).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					noticeDialog.dismiss();
					// Deletion goes through the lookup URI, then onBackPressed leaves a screen
					// whose contact no longer exists.
					Uri contactUri  = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookup);
					getContentResolver().delete(contactUri, null, null);
					onBackPressed();
				}
			});
			
			noticeDialog.findViewById(R.id.notice_dialog_horizontal_btn_2).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// No only closes the dialog and changes nothing.
					noticeDialog.dismiss();
				}
			});
			
			noticeDialog.show();
			
			break;
			
		default:
			break;
		}
		
	}
}
