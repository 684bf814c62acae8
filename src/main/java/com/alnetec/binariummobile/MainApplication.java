/*
 * Gives the base application its tracking identifiers, all empty strings here, and sets the alias
 * that appears in log tags.
 */
package com.alnetec.binariummobile;

import com.example.bintradelib.AppConfig;
import com.example.bintradelib.MainApplicationBase;
import com.example.bintradelib.Tools;

public class MainApplication extends MainApplicationBase{
    @Override
    protected String get_appsflyer_token() {
        return "";
    }

    @Override
    protected String get_facebook_app_id() {
        return "";
    }

    @Override
    protected String get_facebook_client_token() {
        return "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only after super.onCreate, so any log tag built during the base setup still carries
        // the default alias "lib".
        AppConfig.APP_ALIAS = "alnetec";

        // If any App specific initializations are req
        // Write it here
        Tools.printd("app", "starting...");
    }
}
