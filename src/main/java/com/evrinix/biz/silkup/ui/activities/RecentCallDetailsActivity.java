/*
 * Shows one entry of the recent calls list: the contact's name, photo or fallback label, and one
 * row per call in the group at the position passed in the intent. Each row shows the number, a
 * call-type icon and label, the date, and the duration in minutes and seconds. Tapping a number
 * row calls that number through CallManager, reading the number stored in the row's tag.
 */
package com.evrinix.biz.silkup.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.RecentCall;
import com.evrinix.biz.silkup.sip.CallManager;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.List;

public class RecentCallDetailsActivity extends Activity {

    String displayName;
    String photo_thumb_uri;
    TextView displayNameTextView;
    private TextView imageLabelTextView;
    private ImageView pictureImageView;
    /**
     * Index into MyApplication's recent-calls list, taken from the intent. It must refer to the
     * same list order as the screen that started this one.
     */
    int position;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_call_details);

        displayNameTextView = (TextView) findViewById(R.id.recent_call_details_display_name);
        imageLabelTextView = (TextView) findViewById(R.id.recent_call_details_image_label_text);
        pictureImageView = (ImageView) findViewById(R.id.recent_call_details_picture_img);

        // All three values come from the starting intent's extras; a missing "position" reads as
        // 0.
        displayName = getIntent().getExtras().getString("display_name");
        photo_thumb_uri = getIntent().getExtras().getString("photo_thumb_uri");
        position = getIntent().getExtras().getInt("position");

        // A null or empty thumbnail URI shows the text label in place of the picture.
        if (TextUtils.isEmpty(photo_thumb_uri)) {
            pictureImageView.setVisibility(View.GONE);
            imageLabelTextView.setVisibility(View.VISIBLE);
        } else {
            pictureImageView.setVisibility(View.VISIBLE);
            imageLabelTextView.setVisibility(View.GONE);
            pictureImageView.setImageURI(Uri.parse(photo_thumb_uri));
        }
        displayNameTextView.setText(displayName);
        LinearLayout phoneItemsLayout = (LinearLayout) findViewById(R.id.recent_call_details_phone_items_layout);
        // One entry of the recent-calls list is itself a list of calls, and each call becomes one
        // row below.
        List<RecentCall> recentCalls = MyApplication.getInstance()
                .getRecentCalls().get(position);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < recentCalls.size(); i++) {
            // With no parent given, the row's root layout parameters from XML are not applied;
            // addView gives it default ones.
            View mView = mInflater.inflate(R.layout.recent_call_item_layout, null, false);
            ((TextView) mView.findViewById(R.id.recent_call_item_phone)).setText(recentCalls.get(i)
                    .getNumber());
            // The tag carries the number to onClickListener.
            mView.findViewById(R.id.recent_call_item_phone).setTag(recentCalls.get(i).getNumber());
            mView.findViewById(R.id.recent_call_item_phone).setOnClickListener(onClickListener);
            // The four call types set the icon and label; the canceled type reuses the outgoing
            // icon. Any other value leaves the row's default icon and text.
            switch (recentCalls.get(i).getCallType()) {
                case Constants.CALL_INCOMING_TYPE:
                    ((TextView) mView.findViewById(R.id.recent_call_item_phone))
                            .setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_incoming, 0, 0, 0);
                    ((TextView) mView.findViewById(R.id.recent_call_item_type))
                            .setText(R.string.incoming_call);
                    break;
                case Constants.CALL_OUTGOING_TYPE:
                    ((TextView) mView.findViewById(R.id.recent_call_item_phone))
                            .setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_outgoing, 0, 0, 0);
                    ((TextView) mView.findViewById(R.id.recent_call_item_type))
                            .setText(R.string.outgoing_call);
                    break;
                case Constants.CALL_CANCELED_TYPE:
                    ((TextView) mView.findViewById(R.id.recent_call_item_phone))
                            .setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_outgoing, 0, 0, 0);
                    ((TextView) mView.findViewById(R.id.recent_call_item_type))
                            .setText(R.string.canceled_call);
                    break;
                case Constants.CALL_MISSED_TYPE:
                    ((TextView) mView.findViewById(R.id.recent_call_item_phone))
                            .setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_missed, 0, 0, 0);
                    ((TextView) mView.findViewById(R.id.recent_call_item_type))
                            .setText(R.string.missed_call);
                    break;

            }
            // The pattern gives weekday, month, day, year, and 12-hour time with an AM/PM marker,
            // in the device's current locale.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM d, yyyy, hh:mma",
                    getResources().getConfiguration().locale);
            ((TextView) mView.findViewById(R.id.recent_call_item_date)).setText(formatter
                    .format(recentCalls.get(i).getDate()));
            // The duration is treated as seconds: 125 gives "2 mins 5 sec".
            String duration = recentCalls.get(i).getDuration() / 60 + " mins "
                    + (recentCalls.get(i).getDuration()) % 60 + " sec";
            ((TextView) mView.findViewById(R.id.recent_call_item_duration)).setText(duration);
            // Rows are added in list order.
            phoneItemsLayout.addView(mView);
        }

    }

    // calls the number stored in the tag of the clicked view
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Only number rows carry this listener, so the tag is always the String set above.
            String number = (String) view.getTag();
            CallManager.getInstance().makeCall(number);
        }
    };

    /**
     * Takes a View so it can act as a click handler, and behaves like the back key.
     */
    public void onFinished(View v) {
        onBackPressed();
    }
}
