/*
 * Shows groups of recent calls from MyApplication. The first call in each group supplies the row's
 * name, type icon, colour and date. refreshAdapter copies either all groups or only those whose
 * first call is missed into groupedCalls, and every other method reads that copy, so nothing shows
 * until it runs. The info icon opens RecentCallDetailsActivity with the first call's name and
 * photo and the group's index in the unfiltered list. A date shows as the time alone for today, a
 * yesterday label for the previous calendar day, and time with date otherwise.
 */
package com.evrinix.biz.silkup.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.RecentCall;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.activities.RecentCallDetailsActivity;
import com.evrinix.biz.silkup.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecentCallsAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    /**
     * mFormat adds a line break and the date after the time. Both formats use the device's
     * configured locale.
     */
    SimpleDateFormat mFormat, mTodayFormat;
    /**
     * Holds references to the same inner lists as MyApplication, not copies of them.
     */
    List<List<RecentCall>> groupedCalls;

    public RecentCallsAdapter(Context context) {
        mContext = context;
        mFormat = new SimpleDateFormat("hh:mma\n dd MMM, yyyy", context.getResources().getConfiguration().locale);
        mTodayFormat = new SimpleDateFormat("hh:mma", context.getResources().getConfiguration().locale);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        groupedCalls = new ArrayList<>();
    }

    public void refreshAdapter(boolean filter) {
        // Clearing before refilling keeps repeated refreshes from duplicating groups.
        groupedCalls.clear();
        if (!filter) {
            groupedCalls.addAll(MyApplication.getInstance().getRecentCalls());
        } else {
            // only groups whose latest call is missed
            for (int i = 0; i < MyApplication.getInstance().getRecentCalls().size(); i++) {
                // get(0) requires every group to hold at least one call.
                if (MyApplication.getInstance().getRecentCalls().get(i).get(0).getCallType() == Constants.CALL_MISSED_TYPE)
                    groupedCalls.add(MyApplication.getInstance().getRecentCalls().get(i));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Empties only the adapter's copy. MyApplication's list is untouched.
     */
    public void clear() {
        groupedCalls.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groupedCalls.size();
    }

    @Override
    public Object getItem(int position) {
        return groupedCalls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder v;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.recent_calls_item, parent, false);
            v = new ViewHolder();
            v.phoneNumberTextView = (TextView) convertView.findViewById(R.id.recent_calls_item_contact);
            v.callTypeImageView = (ImageView) convertView.findViewById(R.id.recent_calls_item_type_logo);
            v.dateTextView = (TextView) convertView.findViewById(R.id.recent_calls_item_date);

            // The listener is set once per inflated view. It reads the row position from the
            // icon's tag, which every bind updates, so a recycled view opens the row it currently
            // shows. Inside onClick, v is the clicked icon.
            convertView.findViewById(R.id.recent_calls_item_info_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    Intent intent = new Intent(mContext, RecentCallDetailsActivity.class);
                    List<RecentCall> list = groupedCalls.get(position);
                    intent.putExtra("display_name", list.get(0).getDisplayName());
                    intent.putExtra("photo_thumb_uri", list.get(0).getThumbnailPhotoUri());
                    // The details screen indexes the unfiltered list in MyApplication.
                    intent.putExtra("position", MyApplication.getInstance().getRecentCalls().indexOf(list));
                    mContext.startActivity(intent);
                }
            });
            convertView.setTag(v);
        } else {
            v = (ViewHolder) convertView.getTag();
        }
        String name = groupedCalls.get(position).get(0).getDisplayName();
        int type = groupedCalls.get(position).get(0).getCallType();
        String count = "";
        // For example, a group of three calls named "Anna" shows "Anna (3)", and a single call
        // shows just the name.
        if (groupedCalls.get(position).size() > 1) {
            count = " (" + groupedCalls.get(position).size() + ")";
        }

        v.phoneNumberTextView.setText(name + count);
        // Outgoing and canceled calls share the outgoing icon, and only missed calls are red.
        switch (type) {
            case Constants.CALL_INCOMING_TYPE: {
                v.phoneNumberTextView.setTextColor(mContext.getResources().getColor(R.drawable.black));
                v.callTypeImageView.setImageResource(R.drawable.icon_incoming);
                break;
            }
            case Constants.CALL_OUTGOING_TYPE: {
                v.phoneNumberTextView.setTextColor(mContext.getResources().getColor(R.drawable.black));
                v.callTypeImageView.setImageResource(R.drawable.icon_outgoing);
                break;
            }
            case Constants.CALL_CANCELED_TYPE: {
                v.phoneNumberTextView.setTextColor(mContext.getResources().getColor(R.drawable.black));
                v.callTypeImageView.setImageResource(R.drawable.icon_outgoing);
                break;
            }
            case Constants.CALL_MISSED_TYPE: {
                v.phoneNumberTextView.setTextColor(mContext.getResources().getColor(R.drawable.red));
                v.callTypeImageView.setImageResource(R.drawable.icon_missed);
                break;
            }
        }
        // Today is checked before yesterday. For example, a call at 21:05 today shows as "09:05PM"
        // in an English locale.
        if (isToday(groupedCalls.get(position).get(0).getDate())) {
            v.dateTextView.setText(mTodayFormat.format(groupedCalls.get(position).get(0).getDate()));
        } else if (isYesterday(groupedCalls.get(position).get(0).getDate())) {
            v.dateTextView.setText(R.string.yesturday);
        } else
            v.dateTextView.setText(mFormat.format(groupedCalls.get(position).get(0).getDate()));

        convertView.findViewById(R.id.recent_calls_item_info_icon).setTag(position);

        return convertView;
    }

    /**
     * Today is moved back one day before comparing, and Calendar.add carries across years. So on 1
     * January, a call on 31 December of the previous year counts as yesterday.
     */
    private boolean isYesterday(Date date) {
        Calendar c1 = Calendar.getInstance(); // today
        c1.add(Calendar.DAY_OF_YEAR, -1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date);
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * A call counts as today when its year and day of year match the current ones in the default
     * time zone. The same date one year earlier does not match.
     */
    private boolean isToday(Date date) {
        Calendar c1 = Calendar.getInstance(); // today
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date);
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR));
    }


    /**
     * Keeps the row's views so recycled rows skip findViewById. The info icon is looked up on each
     * bind instead.
     */
    private class ViewHolder {
        TextView phoneNumberTextView, dateTextView;
        ImageView callTypeImageView;
    }
}
