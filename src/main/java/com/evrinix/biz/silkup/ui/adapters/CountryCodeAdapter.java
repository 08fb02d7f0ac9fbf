/*
 * Lists country names with their phone codes, reading MyApplication's country code list afresh on
 * every call. A row shows a letter header when its name's uppercased first letter differs from the
 * previous row's. Each letter therefore gets one header only if names sharing a letter sit next to
 * each other. Rows reuse recycled views through a ViewHolder stored in the view's tag.
 */
package com.evrinix.biz.silkup.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.ui.MyApplication;

public class CountryCodeAdapter extends BaseAdapter {

    LayoutInflater mInflater;

    public CountryCodeAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return MyApplication.getInstance().getCountryCodes().size();
    }

    @Override
    public Object getItem(int position) {
        return MyApplication.getInstance().getCountryCodes().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Views are inflated and looked up only for a new row. A recycled row takes its holder
        // from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.country_codes_list_item, parent, false);
            viewHolder.countryTextView = (TextView) convertView.findViewById(R.id.country_codes_list_item_country);
            viewHolder.phoneCodeTextView = (TextView) convertView.findViewById(R.id.country_codes_list_item_phone_code);
            viewHolder.sectionTextView = (TextView) convertView.findViewById(R.id.country_codes_list_item_section);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.countryTextView.setText(MyApplication.getInstance().getCountryCodes().get(position).getName());
        // For example, phone code 44 shows as "(+44)".
        viewHolder.phoneCodeTextView.setText("(+" + MyApplication.getInstance().getCountryCodes().get(position).getPhoneCode() + ")");
        // Every name needs at least one character for charAt(0).
        String section = "" + Character.toUpperCase(MyApplication.getInstance().getCountryCodes().get(position).getName().charAt(0));
        String prevSection;
        // Row 0 compares against an empty string, so it always shows a header. For example,
        // "Albania", "Algeria" and "Belgium" give headers on rows 0 and 2 only.
        if (position == 0) {
            prevSection = "";
        } else {
            prevSection = "" + Character.toUpperCase(MyApplication.getInstance().getCountryCodes().get(position - 1).getName().charAt(0));
        }
        if (!section.equals(prevSection)) {
            viewHolder.sectionTextView.setVisibility(View.VISIBLE);
            viewHolder.sectionTextView.setText(section);
        } else {
            viewHolder.sectionTextView.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView countryTextView, phoneCodeTextView, sectionTextView;
    }
}
