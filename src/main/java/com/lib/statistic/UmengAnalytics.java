/*
 * Forwards analytics calls directly to the Umeng MobclickAgent with no extra logic. The map and
 * value pass through unchanged.
 */
package com.lib.statistic;

import android.app.Activity;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UmengAnalytics {

    public static void initialize(Context context) {
        // Selects Umeng's normal (non-game) scenario type for this context.
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
    }

    public static void onEvent(Context context, String eventId, HashMap<String, String> map) {
        MobclickAgent.onEvent(context, eventId, map);
    }

    public static void onEventWithValue(Context context, String eventId, HashMap<String, String> map, int value) {
        MobclickAgent.onEventValue(context, eventId, map, value);
    }

    public static void onResume(Activity activity) {
        // Umeng uses onResume/onPause pairs from each activity to measure session and page
        // durations, so both must be called.
        MobclickAgent.onResume(activity);
    }

    public static void onPause(Activity activity) {
        MobclickAgent.onPause(activity);
    }
}
