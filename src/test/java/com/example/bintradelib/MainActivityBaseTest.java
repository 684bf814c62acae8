/*
 * Checks the start-up path through MainApplicationBase and MainActivityBase under Robolectric:
 * recording the first launch, WebView setup, the wait on tracking before the app URL loads,
 * environment and domain choice, and the back button that returns from outside pages. Expected
 * URLs are the app URL plus a locale query built from the default locale's country and, after "&",
 * AppConfig's extra URL data, which the @After method clears because it is static.
 */
package com.example.bintradelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.alnetec.binariummobile.MainActivity;
import com.alnetec.binariummobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBaseTest {
    private final String locale = "?locale=" + Locale.getDefault().getCountry();

    @After
    public void reset_static_state() {
        AppConfig.extra_url_data.clear();
    }

    private static String loaded_url(MainActivityBase activity) {
        return shadowOf(activity.wv_manager.webview).getLastLoadedUrl();
    }

    @Test
    public void start_records_first_launch_sets_up_webview_and_opens_app() {
        // Robolectric creates and starts the application before the test, against fresh
        // preferences, so its first onCreate has already recorded the first launch.
        MainApplicationBase app = (MainApplicationBase) RuntimeEnvironment.getApplication();
        assertTrue(app.is_launched_first_time);
        assertTrue(app.getSharedPreferences(AppConfig.getFullSharedPrefsName(), Context.MODE_PRIVATE)
                .contains(AppConfig.KEY_FIRST_LAUNCH));
        assertTrue(app.tracking.is_ready());
        // Added before the activity exists, so it shows up in the first loaded URL as "&ref=x".
        AppConfig.add_extra_url_data("ref", "x");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView webview = activity.findViewById(R.id.webView);
        assertTrue(shadowOf(webview).getJavascriptInterface("android") instanceof JSInterface);
        assertTrue(shadowOf(webview).getWebViewClient() != null);
        assertTrue(webview.getSettings().getUserAgentString().startsWith("Mozilla/5.0 (Linux; Android 15; Pixel)"));
        // Tracking is already ready, so the first check during setup loads the app with the extra
        // data attached.
        assertEquals("https://trading.example" + locale + "&ref=x", shadowOf(webview).getLastLoadedUrl());

        // The second onCreate finds the key stored by the first, so it is no longer a first
        // launch.
        app.onCreate();
        assertEquals(false, app.is_launched_first_time);
    }

    @Test
    public void start_waits_for_tracking_then_opens_app() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainApplicationBase app = (MainApplicationBase) RuntimeEnvironment.getApplication();
        // Swapped in before setup with an uninitialized Tracking, so is_ready is false; the
        // activity reads application.tracking at every check and so sees this instance.
        app.tracking = new Tracking(app);
        MainActivity activity = controller.setup().get();
        // Three seconds cover iterations 0 to 3, all still waiting; this relies on
        // max_check_iterations being above 3.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(loaded_url(activity));

        app.tracking.initialize();
        // After initialize, the next one-second check proceeds. The URL ends in "&" because no
        // extra data was added.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("https://trading.example" + locale + "&", loaded_url(activity));
    }

    @Test
    public void start_opens_app_after_max_checks_when_tracking_never_gets_ready() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainApplicationBase app = (MainApplicationBase) RuntimeEnvironment.getApplication();
        app.tracking = new Tracking(app);
        MainActivity activity = controller.setup().get();
        // One second short of the limit, the last waiting iteration has run; one more second
        // reaches iteration max_check_iterations, which loads regardless of readiness.
        ShadowLooper.idleMainLooper(app.tracking.max_check_iterations - 1, TimeUnit.SECONDS);
        assertNull(loaded_url(activity));

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("https://trading.example" + locale + "&", loaded_url(activity));
    }

    @Test
    public void environment_picks_url_and_detected_domain_opens_app() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // "test" selects the dev URL, and without detection the app loads directly.
        activity.start_application(false, "test");
        ShadowLooper.idleMainLooper();
        assertEquals("https://dev.trading.example" + locale + "&", loaded_url(activity));

        // With detection, the snippet is loaded as a javascript: URL wrapped in try/catch, and
        // app_url keeps the stage URL until the answer comes back.
        activity.start_application(true, "stage");
        ShadowLooper.idleMainLooper();
        assertEquals("https://stage.trading.example", activity.get_app_url());
        assertEquals("javascript:try {" + AppConfig.get_js_snippet(EJsSnippetType.GET_AVAIL_DOMAIN)
                + ";} catch (err){console.warn(err);}", loaded_url(activity));

        JSInterface bridge = (JSInterface) shadowOf(activity.wv_manager.webview).getJavascriptInterface("android");
        // commit_result reaches commit_javascript_result, whose domain replaces app_url before the
        // app loads; the looper is idled before the load is checked.
        bridge.commit_result("get_avail_domain", "https://other.example");
        ShadowLooper.idleMainLooper();
        assertEquals("https://other.example" + locale + "&", loaded_url(activity));
    }

    @Test
    public void back_button_shown_outside_app_opens_app_again() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View back_button = activity.findViewById(R.id.back_button);
        WebView webview = activity.wv_manager.webview;
        assertEquals(View.GONE, back_button.getVisibility());

        // Navigating to a foreign host through the client and then loading it shows the back
        // button and removes the bridge from the foreign page.
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "https://elsewhere.example/page");
        webview.loadUrl("https://elsewhere.example/page");
        assertEquals(View.VISIBLE, back_button.getVisibility());
        assertNull(shadowOf(webview).getJavascriptInterface("android"));

        // The click runs load_app, which hides the button, registers the bridge again and reloads
        // the app URL.
        back_button.performClick();
        assertEquals(View.GONE, back_button.getVisibility());
        assertNotNull(shadowOf(webview).getJavascriptInterface("android"));
        assertEquals("https://trading.example" + locale + "&", loaded_url(activity));
    }
}
