// Stand-in for Google Analytics (Play services, not served by a registry). Plain stand-in: it
// hands out trackers that keep no connection to any analytics host.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** The configuration resource is not read: the tracker gets no tracking id. */
    public Tracker newTracker(int configResId) {
        return new Tracker(null);
    }
}
