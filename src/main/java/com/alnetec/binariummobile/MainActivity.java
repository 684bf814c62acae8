/*
 * Binds the shared MainActivityBase to this app's resources. Each override hands the base class a
 * layout, a view id, a string resource id or the version name, and onCreate starts the app once
 * the base setup has run.
 */
package com.alnetec.binariummobile;

import android.os.Bundle;

import com.example.bintradelib.MainActivityBase;

public class MainActivity extends MainActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the base activity is set up before the application starts.
        start_application(false, "");
    }

    @Override
    public int get_main_layout_resource() {
        return R.layout.activity_main;
    }

    @Override
    public int get_webview_id() {
        return R.id.webView;
    }

    @Override
    public int get_stage_url_resource() {
        return R.string.js_app_url_stage;
    }

    @Override
    public int get_prod_url_resource() {
        return R.string.js_app_url_prod;
    }

    @Override
    public int get_test_url_resource() {
        return R.string.js_app_url_dev;
    }

    @Override
    public int get_back_button_resource() {
        return R.id.back_button;
    }

    @Override
    public String get_version_name() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public int get_app_name() {
        return R.string.app_name;
    }
}
