/*
 * Application base that owns the shared preferences file, records whether this is the first
 * launch, prepares BrowserUtils, and then creates and initializes the Tracking instance the
 * activity waits on. Subclasses supply the SDK tokens, and the preference helpers store every
 * value as a string.
 */
package com.example.bintradelib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public abstract class MainApplicationBase extends Application {
    public Tracking tracking;
    public boolean is_launched_first_time = false;
    private SharedPreferences shared_prefs;

    protected abstract String get_appsflyer_token();

    protected abstract String get_facebook_app_id();

    protected abstract String get_facebook_client_token();

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before the preference helpers are used, since they read shared_prefs directly.
        shared_prefs = getSharedPreferences(AppConfig.getFullSharedPrefsName(), Context.MODE_PRIVATE);

        // The flag is stored at once, so only the very first start counts as a first launch.
        is_launched_first_time = !shared_pref_exists(AppConfig.KEY_FIRST_LAUNCH);
        if (is_launched_first_time) {
            set_shared_pref(AppConfig.KEY_FIRST_LAUNCH, "false");
        }
        Tools.printd("application", "launched first time: " + is_launched_first_time);

        BrowserUtils.init(this);

        tracking = new Tracking(this);
        tracking.initialize();
    }

    public boolean shared_pref_exists(String key) {
        return shared_prefs.contains(key);
    }

    public String get_shared_pref(String key) {
        // A missing key gives "", so callers that must tell an absent key from a stored empty
        // string use shared_pref_exists.
        return shared_prefs.getString(key, "");
    }

    public void set_shared_pref(String key, String value) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // following contains or getString already sees the value.
        shared_prefs.edit().putString(key, value).apply();
    }
}
