/*
 * Lets the user pick a country and hands back only the row index; the caller maps that index to a
 * CountryCode itself.
 */
package com.evrinix.biz.silkup.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.ui.adapters.CountryCodeAdapter;

/**
 * Country list. A tap returns RESULT_OK with "position", the index into
 * MyApplication.getCountryCodes().
 */
public class CountryCodesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_codes);
        ListView listView = (ListView) findViewById(R.id.country_codes_list);
        listView.setAdapter(new CountryCodeAdapter(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // This is the adapter's row index, and it is valid only while the caller's list
                // has the same order.
                intent.putExtra("position", position);
                setResult(RESULT_OK, intent);
                // Leaving with back instead sets no result, so the caller receives RESULT_CANCELED
                // and keeps its current choice.
                finish();
            }
        });
    }
}
