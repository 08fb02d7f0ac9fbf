// Stands in for Google Analytics' com.google.android.gms.analytics.Tracker (not served): keeps the
// screen name and writes each hit to the log instead of sending it anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final int configResId;
    private String screenName;

    Tracker(GoogleAnalytics analytics, int configResId) {
        this.analytics = analytics;
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.i("Analytics", (analytics.isDryRun() ? "dry run " : "") + "tracker " + configResId + ": " + hit);
    }
}
