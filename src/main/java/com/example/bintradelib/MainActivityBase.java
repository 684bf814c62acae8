/*
 * Base activity for the WebView host. On creation it inflates the subclass's layout, wires the
 * back button to reload the app, and builds and initializes a WebViewManager bound to this
 * activity. start_application picks the app URL from the subclass's URL resources. It then checks
 * once a second until the application's tracking is ready or the check limit passes, and either
 * loads the app or runs the domain-detection snippet. The snippet's answer returns through
 * commit_javascript_result, which replaces app_url before loading. get_app_url exposes whichever
 * URL is current.
 */
package com.example.bintradelib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public abstract class MainActivityBase extends Activity {
    public MainApplicationBase application;
    public WebViewManager wv_manager;
    public View back_button;
    /**
     * Starts empty and later holds either the environment URL or a detected domain, and is what
     * get_app_url returns.
     */
    protected String app_url = "";

    public abstract int get_main_layout_resource();

    public abstract int get_webview_id();

    public abstract int get_stage_url_resource();

    public abstract int get_prod_url_resource();

    public abstract int get_test_url_resource();

    public abstract int get_back_button_resource();

    public abstract int get_app_name();

    public abstract String get_version_name();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the manifest's application subclasses
        // MainApplicationBase.
        application = (MainApplicationBase) getApplication();
        setContentView(get_main_layout_resource());

        // WebViewManager shows the button only outside the app; it leads back into the app.
        back_button = findViewById(get_back_button_resource());
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // wv_manager is assigned only after this listener is set, but a click can only
                // arrive after onCreate returns, so by then it is set.
                wv_manager.load_app();
            }
        });

        wv_manager = new WebViewManager(this);
        wv_manager.initialize();
    }

    /**
     * Picks the app URL for the environment ("stage", "test", anything else is prod) and opens it
     * once tracking is ready, or after max_check_iterations one-second checks. With domain detection
     * the GET_AVAIL_DOMAIN snippet runs first and its commit_result opens the app.
     */
    public void start_application(final boolean detect_domain, String environment) {
        // Any environment other than exactly "stage" or "test", including a differently cased one,
        // falls through to prod; a null environment throws NullPointerException at equals.
        int url_resource = get_prod_url_resource();
        if (environment.equals("stage")) {
            url_resource = get_stage_url_resource();
        } else if (environment.equals("test")) {
            url_resource = get_test_url_resource();
        }
        app_url = getString(url_resource);
        Tools.printd("main_activity", "start_application: " + app_url);

        Tools.run_repeatedly_on_main_thread(new Tools.RunnableWithStopCondition() {
            @Override
            public boolean run(int iteration) {
                // Iterations count from 0, one second apart. With a limit of N and tracking never
                // ready, iterations 0 to N-1 wait and iteration N proceeds anyway, about N seconds
                // after the call.
                if (!application.tracking.is_ready() && iteration < application.tracking.max_check_iterations) {
                    return false;
                }

                if (detect_domain) {
                    wv_manager.run_javascript(AppConfig.get_js_snippet(EJsSnippetType.GET_AVAIL_DOMAIN));
                } else {
                    wv_manager.load_app();
                }
                // Returning true stops the repetition, so each call loads the app or runs the
                // snippet once.
                return true;
            }
        }, 1);
    }

    public void commit_javascript_result(String action, String result) {
        Tools.printd("main_activity", "commit_javascript_result: " + action + " - " + result);
        // Any other action is only logged and leaves app_url unchanged; the domain result is taken
        // as given.
        if (action.equals("get_avail_domain")) {
            app_url = result;
            wv_manager.load_app();
        }
    }

    public String get_app_url() {
        return app_url;
    }
}
