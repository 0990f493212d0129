// Stands in for Umeng analytics' AnalyticsConfig (no served version has setChannel).
package com.umeng.analytics;

public class AnalyticsConfig {
    static volatile String channel;

    public static void setChannel(String name) {
        channel = name;
    }
}
