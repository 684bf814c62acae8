/*
 * Builds MainActivity under Robolectric, lets start_application's wait run to its end, then prints
 * the captured log and the last URL loaded into the WebView. It asserts nothing.
 */
package com.alnetec.binariummobile;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way Android does, with Robolectric as the host: MainApplication from the
 * manifest, then MainActivity. Prints the app's log and the URL the WebView opened. Not a test:
 * its name keeps it out of the default test run (README: start the app).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second past max_check_iterations covers the slowest case, where tracking never
        // reports ready and the app opens at the final check.
        ShadowLooper.idleMainLooper(activity.application.tracking.max_check_iterations + 1, TimeUnit.SECONDS);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        WebView webview = activity.findViewById(R.id.webView);
        System.out.println("opened: " + shadowOf(webview).getLastLoadedUrl());
    }
}
