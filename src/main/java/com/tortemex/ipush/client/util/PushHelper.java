/*
 * Keeps the push client's settings and runtime flags as typed getters and setters over one private
 * SharedPreferences file, which sp opens on each call. Every setter uses commit, so a value is
 * written before the setter returns. Defaults live in the getters: debug off, notifications on, a
 * two-minute heartbeat, heartbeat flag 0, and null for state and tags. The two synchronized
 * methods make a read and its write one step, so a first run or a given message id is accepted
 * only once within the process.
 */
package com.tortemex.ipush.client.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tortemex.ipush.client.service.PushService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Push 的设置与运行状态，保存在 SharedPreferences 中。
 */
public class PushHelper {
    private static final String SP_NAME = "com.tortemex.ipush.client";
    private static final String KEY_DEBUG = "debugMode";
    private static final String KEY_NOTIFICATION = "notificationFlag";
    private static final String KEY_HEARTBEAT_TIME = "heartBeatTime";
    private static final String KEY_HEARTBEAT_FLAG = "heartBeatFlag";
    private static final String KEY_STATE = "serviceState";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_FIRST_RUN = "firstRun";
    /**
     * Only a prefix: the notify type number is appended, so type 1 is kept under "lastMsgId_1".
     */
    private static final String KEY_LAST_MSG_ID = "lastMsgId_";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isDebugMode(Context context) {
        return sp(context).getBoolean(KEY_DEBUG, false);
    }

    public static void setDebugMode(Context context, boolean debugMode) {
        sp(context).edit().putBoolean(KEY_DEBUG, debugMode).commit();
    }

    public static boolean getNotificationFlag(Context context) {
        return sp(context).getBoolean(KEY_NOTIFICATION, true);
    }

    public static void setNotificationFlag(Context context, boolean flag) {
        sp(context).edit().putBoolean(KEY_NOTIFICATION, flag).commit();
    }

    /** 心跳间隔，单位分钟 */
    public static int getHeartBeatTime(Context context) {
        return sp(context).getInt(KEY_HEARTBEAT_TIME, 2);
    }

    public static void setHeartBeatTime(Context context, int minutes) {
        sp(context).edit().putInt(KEY_HEARTBEAT_TIME, minutes).commit();
    }

    /** 1：心跳已发出尚未收到回应；0：已收到回应 */
    public static int getHeartBeatFlag(Context context) {
        return sp(context).getInt(KEY_HEARTBEAT_FLAG, 0);
    }

    public static void setHeartBeatFlag(Context context, int flag) {
        sp(context).edit().putInt(KEY_HEARTBEAT_FLAG, flag).commit();
    }

    /** 未保存过状态时返回 null */
    public static PushService.State getServiceStateFromSP(Context context) {
        String name = sp(context).getString(KEY_STATE, null);
        if (name == null) {
            return null;
        }
        try {
            // The state is stored by constant name, so a saved name that no longer matches any
            // constant is caught below and also gives null.
            return PushService.State.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void setServiceStateToSP(Context context, PushService.State state) {
        // state must not be null, since name() is called on it.
        sp(context).edit().putString(KEY_STATE, state.name()).commit();
    }

    /** 未设置过标签时返回 null；返回的是副本，可以修改 */
    public static Set<String> getTags(Context context) {
        Set<String> tags = sp(context).getStringSet(KEY_TAGS, null);
        // The copy lets callers change the result without touching the set held by
        // SharedPreferences.
        return tags == null ? null : new HashSet<String>(tags);
    }

    public static void setTags(Context context, String... tags) {
        // A null or empty argument stores an empty set, so getTags then returns an empty set
        // rather than null; duplicate tags collapse into one.
        Set<String> set = new HashSet<String>();
        if (tags != null) {
            set.addAll(Arrays.asList(tags));
        }
        sp(context).edit().putStringSet(KEY_TAGS, set).commit();
    }

    /** 首次调用返回 true，之后都返回 false */
    public static synchronized boolean checkFirstRun(Context context) {
        SharedPreferences sp = sp(context);
        // A missing key counts as true, so the very first call stores false and reports true.
        if (sp.getBoolean(KEY_FIRST_RUN, true)) {
            sp.edit().putBoolean(KEY_FIRST_RUN, false).commit();
            return true;
        }
        return false;
    }

    /**
     * 每种 notifyType 分别记录最后的消息 ID。msgId 大于记录值时记下并返回 true，否则返回 false（重复或过期消息）。
     */
    public static synchronized boolean checkAndSetLastMsgId(Context context, long msgId, int notifyType) {
        SharedPreferences sp = sp(context);
        String key = KEY_LAST_MSG_ID + notifyType;
        // A missing entry reads as 0, so any positive id passes first. With 5 stored, 5 and 3 are
        // rejected as repeated or older, and 7 is stored and accepted. Ids of different notify
        // types never block each other.
        if (msgId <= sp.getLong(key, 0L)) {
            return false;
        }
        sp.edit().putLong(key, msgId).commit();
        return true;
    }
}
