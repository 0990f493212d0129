/*
 * Wraps one private SharedPreferences file named "fm_dictionary" in a lazily created singleton
 * bound to the application context, with typed getters and setters. Every write uses apply(),
 * which returns at once, and later reads through the same preferences already see the new value.
 * Missing keys read as null, false or 0 unless a default is passed.
 */
package com.tortemex.fhdt.toolbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.tortemex.fhdt.FMApplication;

/**
 * 应用的键值存储，基于默认的 SharedPreferences。
 */
public class DictionaryUtils {

    private static final String PREFS_NAME = "fm_dictionary";
    private static DictionaryUtils instance;
    private final SharedPreferences mPrefs;

    private DictionaryUtils(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     * FMApplication.getAppContext() must already be available at the first call.
     */
    public static synchronized DictionaryUtils getInstance() {
        if (instance == null) {
            instance = new DictionaryUtils(FMApplication.getAppContext());
        }
        return instance;
    }

    public String getString(String key) {
        return mPrefs.getString(key, null);
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return mPrefs.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        return mPrefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key) {
        return mPrefs.getLong(key, 0);
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }

    public boolean contains(String key) {
        return mPrefs.contains(key);
    }
}
