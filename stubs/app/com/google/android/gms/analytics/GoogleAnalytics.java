// Stands in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (not served):
// the members the app calls; hands out trackers that log their hits, no network.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    boolean isDryRun() {
        return dryRun;
    }

    /** The app passes its tracker configuration resource; it is kept as the tracker's id. */
    public Tracker newTracker(int configResId) {
        return new Tracker(this, configResId);
    }
}
