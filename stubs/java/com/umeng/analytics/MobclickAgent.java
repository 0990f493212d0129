// Stands in for Umeng analytics' MobclickAgent: records page visits and events in memory.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    /** What was reported, one line each ("resume <page>", "event <id> <value>", ...), tagged with the channel. */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static void onResume(Context context) {
        record("resume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        record("pause " + context.getClass().getName());
    }

    public static void onEvent(Context context, String eventId) {
        record("event " + eventId);
    }

    public static void onEvent(Context context, String eventId, String value) {
        record("event " + eventId + " " + value);
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> attributes, int value) {
        record("event " + eventId + " " + (attributes == null ? "{}" : attributes) + " " + value);
    }

    private static void record(String line) {
        // The tag reads null until AnalyticsConfig.setChannel is called, where the library falls
        // back to the UMENG_CHANNEL manifest entry.
        EVENTS.add("[" + AnalyticsConfig.channel + "] " + line);
    }
}
