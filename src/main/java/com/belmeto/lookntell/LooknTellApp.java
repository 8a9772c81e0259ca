/*
 * Application.onCreate builds the PrefStore over the private "lookntell" file before any screen is
 * created, and every screen reaches it through the static getPrefStore without a Context.
 */
package com.belmeto.lookntell;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The application. It holds the one preference store that every screen reads and writes.
 */
public class LooknTellApp extends Application {

    private static PrefStore prefStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // getPrefStore returns null until this line has run.
        prefStore = new PrefStore(getSharedPreferences("lookntell", Context.MODE_PRIVATE));
    }

    public static PrefStore getPrefStore() {
        return prefStore;
    }

    // An absent key reads as "", 0 or false, so callers can switch on the value directly.
    public static class PrefStore {
        private final SharedPreferences prefs;

        PrefStore(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        public String getString(String key) {
            return prefs.getString(key, "");
        }

        public void putString(String key, String value) {
            // apply writes to disk in the background, but later reads in this process already see
            // the new value.
            prefs.edit().putString(key, value).apply();
        }

        public int getInt(String key) {
            return prefs.getInt(key, 0);
        }

        public void putInt(String key, int value) {
            prefs.edit().putInt(key, value).apply();
        }

        public boolean getBoolean(String key) {
            return getBoolean(key, false);
        }

        public boolean getBoolean(String key, boolean defValue) {
            return prefs.getBoolean(key, defValue);
        }

        public void putBoolean(String key, boolean value) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }
}
