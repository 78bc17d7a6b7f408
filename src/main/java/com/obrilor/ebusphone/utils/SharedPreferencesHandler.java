/*
 * Stores strings and longs by tag in the private "TOKEN_ER" preference file. Writes go through
 * apply, which updates memory at once and saves to disk in the background.
 */
package com.obrilor.ebusphone.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHandler {
    public static final String TOKEN_STRING = "TOKEN_ER";

    /**
     * This value is returned by getPreset when a tag has no string saved.
     */
    public static final String UNASIGNED_STRING = "not-defined";

    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    public SharedPreferencesHandler(Context context){
        settings = context.getSharedPreferences(TOKEN_STRING, Context.MODE_PRIVATE);
    }

    public void savePreset(String tag, String value){
        // A fresh editor is taken on each save, so the field only holds the latest one.
        this.editor = settings.edit();
        editor.putString(tag, value);
        editor.apply();
    }
    public void savePreset(String tag, Long value){
        this.editor = settings.edit();
        editor.putLong(tag, value);
        editor.apply();
    }

    public String getPreset(String tag){
        return settings.getString(tag, UNASIGNED_STRING);
    }

    public Long getLongPreset(String tag){
        // A missing tag gives 0. A tag saved as a string makes getLong throw ClassCastException.
        return settings.getLong(tag, Long.valueOf(0));
    }
}
