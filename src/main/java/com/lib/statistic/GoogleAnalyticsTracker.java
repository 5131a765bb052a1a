/*
 * Sends analytics hits to Google Analytics through trackers kept per type in a static map.
 * sendEvent and sendEventWithValue turn a map of strings into event hits: a single-entry map
 * becomes one hit whose action is the entry's value, and a larger map becomes one hit per entry
 * with the key as label. Each hit goes through HitSender, which always uses the global tracker,
 * and getTracker creates that tracker the first time it is needed.
 */
package com.lib.statistic;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briralin.camera.R;

import java.util.HashMap;
import java.util.Iterator;

public class GoogleAnalyticsTracker {
    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    private enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    /**
     * Cache of created trackers, keyed by type; it is only read or written inside the synchronized
     * getTracker.
     */
    private static HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

    public static void initialize(Context context) {
        getTracker(context, TrackerType.GLOBAL_TRACKER);
    }

    /**
     * Gets the tracker of the given type, creating it if necessary.
     */
    private static synchronized Tracker getTracker(Context context, TrackerType trackerId) {
        // Synchronization ensures concurrent first callers still create one tracker per type.
        // APP_TRACKER is built from an ID string, while GLOBAL_TRACKER and ECOMMERCE_TRACKER both
        // come from the global_tracker XML configuration.
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            Tracker tracker;
            if (trackerId == TrackerType.APP_TRACKER) {
                tracker = analytics.newTracker("UA-00000000-0");
            } else {
                tracker = analytics.newTracker(R.xml.global_tracker);
            }
            trackers.put(trackerId, tracker);
        }
        return trackers.get(trackerId);
    }

    public static synchronized Tracker getGlobalTracker(Context context) {
        return getTracker(context, TrackerType.GLOBAL_TRACKER);
    }


    public static void sendEvent(Context context, String eventId, HashMap<String, String> map) {
        // A null or empty map sends nothing at all.
        if (map == null || map.size() == 0) {
            return;
        }
        // With one entry the key is dropped: {"result": "fail"} under eventId "login" sends
        // category "login", action "fail" and no label.
        if (map.size() == 1) {
            Iterator<String> iterator = map.values().iterator();
            if (iterator.hasNext()) {
                HitSender.sendEvent(context, eventId, iterator.next());
            }
        } else {
            // With several entries each becomes its own hit, for example {"a": "x", "b": "y"}
            // sends action "x" label "a" and action "y" label "b", in the HashMap's iteration
            // order.
            for (String key : map.keySet()) {
                String value = map.get(key);
                HitSender.sendLabeledEvent(context, eventId, value, key);
            }
        }
    }

    public static void sendEventWithValue(Context context, String eventId, HashMap<String, String> map, int val) {
        // The timing hit is sent first and unconditionally, with variable "time" and val as its
        // value.
        HitSender.sendTiming(context, eventId, "time", val);
        // There is no null check here, so map must be non-null; an empty map falls through to the
        // loop and sends only the timing hit.
        if (map.size() == 1) {
            Iterator<String> iterator = map.values().iterator();
            if (iterator.hasNext()) {
                HitSender.sendValueEvent(context, eventId, iterator.next(), val);
            }
        } else {
            for (String key : map.keySet()) {
                String value = map.get(key);
                HitSender.sendLabeledValueEvent(context, eventId, value, key, val);
            }
        }
    }

    /**
     * Thin builders for each hit shape; category, action, label and value map directly onto the
     * Google Analytics event or timing fields.
     */
    private static class HitSender {
        private static void sendEvent(Context context, String category, String action) {
            getGlobalTracker(context).send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .build());
        }

        private static void sendLabeledEvent(Context context, String category, String action, String label) {
            getGlobalTracker(context).send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }

        private static void sendTiming(Context context, String category, String variable, long value) {
            getGlobalTracker(context).send(new HitBuilders.TimingBuilder()
                    .setCategory(category)
                    .setVariable(variable)
                    .setValue(value)
                    .build());
        }

        private static void sendValueEvent(Context context, String category, String action, long value) {
            getGlobalTracker(context).send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setValue(value)
                    .build());
        }

        private static void sendLabeledValueEvent(Context context, String category, String action, String label, long value) {
            getGlobalTracker(context).send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
        }
    }

    public static void onResume(Activity activity) {

    }

    public static void onPause(Activity activity) {

    }

}
