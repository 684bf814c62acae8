/*
 * Exposes native actions to the page loaded in the activity's WebView: orientation, navigation
 * bar, exit and reload, dialogs, opening links, returning script results and tracking events.
 * Methods marked @JavascriptInterface are called on a WebView background thread, so work that
 * touches views or the activity is posted with runOnUiThread. Orientation state is kept in two
 * fields across calls, so the effect of one call depends on the calls before it. The snippets in
 * AppConfig call commit_result and sendTrackingEvent by name on a page object called android.
 */
package com.example.bintradelib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.Map;

/**
 * JS Interface that invokes methods between Android native and the javascript.
 * We can use this class to perform any native operations that we need to execute
 * when a javascript runs.
 */

public class JSInterface {
    public MainActivityBase activity;
    public MainApplicationBase application;

    /**
     * The orientation to reapply when locking. It starts as portrait and is overwritten by every
     * setScreenOrientation call.
     */
    int last_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    boolean orientation_locked = false;

    /**
     * Getting the MainActivity instance
     *
     * @param mainActivity main activity
     */
    public JSInterface(MainActivityBase mainActivity, MainApplicationBase mainApplication) {
        activity = mainActivity;
        application = mainApplication;
    }

    /**
     * Set the screen orientation
     *
     * @param orientation Either portrait or landscape
     */
    @JavascriptInterface
    public void setScreenOrientation(final String orientation) {
        // Only a locked screen honours the argument: "landscape" maps to landscape and any other
        // value maps to portrait. When unlocked, the argument is ignored and last_orientation
        // becomes UNSPECIFIED. A later lock then reapplies UNSPECIFIED until another orientation
        // call arrives.
        if (orientation_locked) {
            last_orientation = orientation.equals("landscape") ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            last_orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        activity.setRequestedOrientation(last_orientation);
    }

    /**
     * Lock or unlock the screen orientation
     *
     * @param orientationLocked "1" to lock, anything else to unlock
     */
    @JavascriptInterface
    public void setScreenOrientationLocked(final String orientationLocked) {
        // The argument must not be null, since equals is called on it.
        if (orientationLocked.equals("1")) {
            orientation_locked = true;
            // Locking reapplies whatever last_orientation holds. Unlocking leaves that field
            // unchanged, so the next lock can reuse it.
            activity.setRequestedOrientation(last_orientation);
        } else {
            orientation_locked = false;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Requests a light navigation bar on API 26 and above
     */
    @JavascriptInterface
    public void setNavbarVisibility(String navbarVisibility) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                View decorView = activity.getWindow().getDecorView();
                // The light navigation bar flag exists only from API 26, so older versions see no
                // change. On newer versions the call replaces any system UI flags already set with
                // this single flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        });
    }

    /**
     * This function will terminate the application
     */
    @JavascriptInterface
    public void exit() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
                // finish closes the activity, and System.exit(0) ends the whole process right
                // after, so later callbacks of the activity may not run.
                System.exit(0);
            }
        });
    }

    /**
     * This function will reload the application
     */
    @JavascriptInterface
    public void reload() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reload is delegated to the activity's WebView manager on the UI thread.
                activity.wv_manager.reload_app();
            }
        });
    }

    /**
     * Shows an exit dialog titled with the application name. Confirming finishes
     * the activity, cancelling closes the dialog, and an optional third button
     * logs the user out.
     *
     * @param exitMsg      Message of the dialog
     * @param exitYesBtn   Exit button yes
     * @param exitCancel   Exit button cancel
     * @param logoutMsg    Text of the logout button
     * @param enableLogout Whether the logout button is shown
     */
    @JavascriptInterface
    public void showExitDialog(String exitMsg, String exitYesBtn, String exitCancel, String logoutMsg, boolean enableLogout) {

        // The themed wrapper gives the dialog the AppCompat light alert style, and the title comes
        // from the string resource id returned by get_app_name.
        AlertDialog.Builder exitBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light_Dialog_Alert));
        exitBuilder.setTitle(activity.get_app_name());

        // The dialog is not cancelable, so back presses and outside taps do not dismiss it; only a
        // button closes it.
        exitBuilder.setMessage(exitMsg).setCancelable(false).setPositiveButton(exitYesBtn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                })
                .setNegativeButton(exitCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        if (enableLogout) {
            exitBuilder.setNeutralButton(logoutMsg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // onClick already runs on the UI thread, so runOnUiThread runs the logout
                    // script at once, before the dialog is cancelled.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Loading a javascript: URL runs window.app.logout() inside the
                            // current page.
                            activity.wv_manager.load_url("javascript:window.app.logout()");
                        }
                    });
                    dialog.cancel();
                }
            });
        }

        // bridge calls come on a background thread, and dialogs are made on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert = exitBuilder.create();
                alert.show();
            }
        });
    }

    /**
     * Open given URL in default browser
     *
     * @param url URL to open in the browser.
     */
    @JavascriptInterface
    public void openUrlInBrowser(String url) {
        Intent openLinkInBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(openLinkInBrowser);
    }

    @JavascriptInterface
    public void openUrlInCustomTab(String url) {
        // the query may carry an auth token, so it is not logged
        Tools.print("jsinterface", "opening url in custom:" + String.valueOf(url).split("\\?", 2)[0]);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                // The default builder sets no colours or options, and the tab is launched from the
                // UI thread.
                customTabsIntent.launchUrl(activity, Uri.parse(url));
            }
        });
    }

    @JavascriptInterface
    public void openUrlInCustomTabAuth(String url, String token) {
        // The token is added as a new query, so url "u" with token "t" becomes
        // "u?auth-token=t&headless=true".
        this.openUrlInCustomTab(url + "?auth-token=" + token + "&headless=true");
    }

    @JavascriptInterface
    public void openUrlInChromeCustomTab(String url) {
        // isChrome is set only by BrowserUtils.init. Before that call it is false, so the link
        // goes to the default browser.
        if (BrowserUtils.isChrome) {
            this.openUrlInCustomTab(url);
        } else {
            this.openUrlInBrowser(url);
        }
    }

    @JavascriptInterface
    public void openUrlInChromeCustomTabAuth(String url, String token) {
        if (BrowserUtils.isChrome) {
            this.openUrlInCustomTab(url + "?auth-token=" + token + "&headless=true");
        } else {
            // Builds the same URL as the Custom Tab path, so the token reaches the page either
            // way.
            this.openUrlInBrowser(url + "?auth-token=" + token + "&headless=true");
        }
    }

    @JavascriptInterface
    public void commit_result(String action, String result) {
        // Only the action name is logged, never the result value.
        Tools.print("jsinterface", "commiting result for " + action);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.commit_javascript_result(action, result);
            }
        });
    }

    @JavascriptInterface
    public void sendTrackingEvent(String trackingEvent, String rawData) {
        // Runs on the bridge thread, not the UI thread. rawData is the JSON-stringified payload
        // from the tracking snippet, turned into a map before it reaches the application's
        // tracking object.
        Map<String, Object> data = Tools.json_to_map(rawData);
        application.tracking.send_tracking_event(trackingEvent, data);
    }

    @JavascriptInterface
    public String getExtraUrlData() {
        // Builds the string from the shared extra URL map at call time. It starts with "&", so the
        // page can append it to its own query.
        return AppConfig.build_extra_url_data();
    }

}
