/*
 * Routes analytics calls to one of two backends, Umeng or Google Analytics, chosen by a static
 * flag that defaults to Umeng. The helper methods wrap a single key/value pair in a map and go
 * through onEvent or onEventWithValue, so they follow the same backend choice.
 */
package com.lib.statistic;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

public class StatisticsFacade {

    private static boolean umengEnabled = true;

    /**
     * Set this before initialize, because initialize only prepares the backend selected at that
     * moment.
     */
    public static void setUmengEnabled(boolean umengEnabled) {
        StatisticsFacade.umengEnabled = umengEnabled;
    }

    public static void initialize(Context context) {
        if (umengEnabled){
            UmengAnalytics.initialize(context);
        }else {
            GoogleAnalyticsTracker.initialize(context);
        }
    }

    public static void onEvent(Context context, String eventId, HashMap<String, String> map) {
        if (umengEnabled){
            UmengAnalytics.onEvent(context, eventId, map);
        }else{
            GoogleAnalyticsTracker.sendEvent(context, eventId, map);
        }
    }

    public static void onEventWithValue(Context context, String eventId, HashMap<String, String> map, int val) {
        if (umengEnabled){
            UmengAnalytics.onEventWithValue(context, eventId, map, val);
        }else{
            GoogleAnalyticsTracker.sendEventWithValue(context, eventId, map, val);
        }
    }


    public static void onResume(Activity activity) {
        if (umengEnabled) {
            UmengAnalytics.onResume(activity);
        }else {
            GoogleAnalyticsTracker.onResume(activity);
        }
    }

    public static void onPause(Activity activity) {
        if (umengEnabled) {
            UmengAnalytics.onPause(activity);
        } else {
            GoogleAnalyticsTracker.onPause(activity);
        }
    }

    public static void onResult(Context context, String eventId, String value){
        // Example: onResult(ctx, "login", "fail") builds {"result": "fail"}; on the Google path
        // this becomes action "fail" under category "login".
        onEventWithKey(context, eventId, "result", value);
    }

    public static void onEventWithKey(Context context, String eventId, String key, String value){
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        onEvent(context, eventId, map);
    }

    public static void onResultWithValue(Context context, String eventId, int value){
        HashMap<String, String> map = new HashMap<>();
        // The result is always recorded as "success", and value travels as the numeric event value
        // (and, on the Google path, also as a timing hit).
        map.put("result", "success");
        onEventWithValue(context, eventId, map, value);
    }

}
