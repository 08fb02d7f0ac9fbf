/*
 * Adapts a list of BundleAccount objects to an ExpandableListView. Group positions index the list,
 * and child positions index each account's base services. Rows are recycled through convertView,
 * and only their text is set on each bind.
 */
package com.evrinix.biz.silkup.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.BundleAccount;
import com.evrinix.biz.silkup.ui.activities.RegisterActivity;

import java.util.List;

/**
 * One group per bundle account, showing its number; the children are the account's base
 * services. Choosing an account is the group click, handled by UserBundleAccountsFragment.
 */
public class UserBundleAccountsAdapter extends BaseExpandableListAdapter {

    LayoutInflater mInflater;
    /**
     * The list is kept as given, not copied, and every count and row reads it at call time.
     */
    List<BundleAccount> mAccounts;

    public UserBundleAccountsAdapter(RegisterActivity activity, List<BundleAccount> accounts) {
        // The activity serves only to reach the layout inflater.
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAccounts = accounts;
    }

    @Override
    public int getGroupCount() {
        return mAccounts.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // For example, an account with three base services shows three child rows when expanded.
        return mAccounts.get(groupPosition).getBaseServices().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mAccounts.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // getChildView casts this to String, so base services must be strings.
        return mAccounts.get(groupPosition).getBaseServices().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions and hasStableIds returns false, so ids identify nothing once the list
        // changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A row is inflated only when there is no recycled one; the number is set on every call.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.bundle_account_number_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.bundle_account_number_text_view))
                .setText(mAccounts.get(groupPosition).getAccountNumber());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.bundle_account_content_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.bundle_account_content_text_view))
                .setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    /**
     * Services are only listed; the account is chosen by its group row.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
