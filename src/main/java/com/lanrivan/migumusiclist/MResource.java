/*
 * Maps a resource type and name to the generated resource id in the app's own package. Android
 * returns 0 when no such resource exists.
 */
package com.lanrivan.migumusiclist;

import android.content.Context;

/**
 * 按名字在应用自己的资源里查 id，如 getIdByName(context, "layout", "migu_item")。找不到时为 0。
 */
public class MResource {

    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
