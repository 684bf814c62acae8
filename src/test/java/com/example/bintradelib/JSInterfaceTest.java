/*
 * Exercises the JavaScript bridge that the WebView exposes as "android", calling its methods
 * directly from Java as page scripts would. Each test builds a fresh MainActivity and takes the
 * bridge from the WebView shadow. The @After method resets static state in AppConfig and
 * BrowserUtils that would otherwise carry over between tests. The checks cover orientation and the
 * navigation bar, reload and the exit dialog, process exit, the link openers with Chrome
 * detection, and tracking events with extra URL data.
 */
package com.example.bintradelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;

import com.alnetec.binariummobile.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JSInterfaceTest {
    private MainActivity activity;
    private JSInterface bridge;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns the object the manager registered under "android"; the cast fails if anything
        // else is registered there.
        bridge = (JSInterface) shadowOf(activity.wv_manager.webview).getJavascriptInterface("android");
    }

    @After
    public void reset_static_state() {
        // extra_url_data and isChrome are static, so values set in one test would otherwise leak
        // into the next test's URLs and browser choice.
        AppConfig.extra_url_data.clear();
        BrowserUtils.isChrome = false;
    }

    private Intent next_started() {
        // Pops the oldest intent not yet read, so successive calls return started activities in
        // start order.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String loaded_url() {
        return shadowOf(activity.wv_manager.webview).getLastLoadedUrl();
    }

    @Test
    public void screen_orientation_follows_the_lock_and_navbar_turns_light() {
        // Locking from a fresh activity requests portrait, and with the lock held a landscape
        // request is applied.
        bridge.setScreenOrientationLocked("1");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        bridge.setScreenOrientation("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        bridge.setScreenOrientationLocked("0");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        bridge.setScreenOrientation("landscape");
        // After an unlock, a landscape request followed by locking again leaves the orientation
        // unspecified, so neither portrait nor the earlier request is reapplied.
        bridge.setScreenOrientationLocked("1");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        bridge.setNavbarVisibility("light");
        // The navigation bar change takes effect only after the main looper runs, so the flags are
        // read after idling.
        ShadowLooper.idleMainLooper();
        // Masking with the one bit under test keeps other system UI flags from affecting the
        // result.
        assertEquals(0x10, activity.getWindow().getDecorView().getSystemUiVisibility() & 0x10);
    }

    @Test
    public void reload_and_exit_dialog_buttons() throws InterruptedException {
        activity.wv_manager.load_url("https://news.example/");
        // Reload ignores the page currently shown and loads the app URL with its locale query.
        bridge.reload();
        assertTrue(loaded_url().startsWith("https://trading.example?locale="));

        // The call comes from a separate thread, as bridge calls do in a WebView. Joining and then
        // idling lets the dialog be built on the main looper.
        Thread bridge_thread = new Thread(() -> bridge.showExitDialog("Leave?", "Exit", "Stay", "Log out", true));
        bridge_thread.start();
        bridge_thread.join();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title comes from the app, not from the message passed in.
        assertEquals("alnetec", shadowOf(dialog).getTitle().toString());
        // The neutral button, labelled by the fourth argument, runs the logout script as a
        // javascript: URL and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:window.app.logout()", loaded_url());
        assertFalse(dialog.isShowing());

        // Called on the test thread, the dialog is available without idling; an empty neutral
        // label with false hides that button.
        bridge.showExitDialog("Leave?", "Exit", "Stay", "", false);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        // The negative button only closes the dialog and leaves the activity running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        bridge.showExitDialog("Leave?", "Exit", "Stay", "", false);
        // The positive button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("removal")
    public void exit_finishes_and_ends_the_process() {
        // Turning System.exit into an exception keeps the test JVM alive. The empty
        // checkPermission lets installing and removing the manager, and every other check, pass.
        // The security manager API is deprecated for removal, hence the suppression.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            bridge.exit();
            fail("the process was not ended");
        } catch (SecurityException e) {
            // The status carried in the message proves the exit code was 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removing the manager in finally keeps the exit block from outliving this test even
            // when an assertion fails.
            System.setSecurityManager(null);
        }
        // The activity is already finishing although exit threw, so finish is called before
        // System.exit.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void links_open_in_browser_custom_tab_and_auth_variants() {
        bridge.openUrlInBrowser("https://news.example/");
        Intent browser = next_started();
        assertEquals(Uri.parse("https://news.example/"), browser.getData());
        // CustomTabsIntent always puts EXTRA_SESSION, so its absence marks a plain browser intent
        // and its presence marks a custom tab.
        assertFalse(browser.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        bridge.openUrlInCustomTab("https://trading.example/kyc");
        Intent tab = next_started();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        bridge.openUrlInCustomTabAuth("https://trading.example/kyc", "T1");
        tab = next_started();
        // The auth variant appends auth-token and headless=true to the given URL.
        assertEquals(Uri.parse("https://trading.example/kyc?auth-token=T1&headless=true"), tab.getData());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // With isChrome false, the Chrome variant opens a plain browser intent but still carries
        // the same auth parameters.
        bridge.openUrlInChromeCustomTabAuth("https://trading.example/kyc", "T1");
        browser = next_started();
        assertEquals(Uri.parse("https://trading.example/kyc?auth-token=T1&headless=true"), browser.getData());
        assertFalse(browser.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void chrome_custom_tab_only_where_chrome_is_default_browser_with_custom_tabs() {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName chrome = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
        pm.addActivityIfNotPresent(chrome);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        pm.addIntentFilterForActivity(chrome, view);
        // Rerunning onCreate calls BrowserUtils.init again, which is why isChrome is read only
        // after it. A Chrome activity handling http views is not yet enough to count as Chrome.
        activity.application.onCreate();
        assertFalse(BrowserUtils.isChrome);
        // Without Chrome detected, the Chrome custom tab method opens a plain browser intent.
        bridge.openUrlInChromeCustomTab("https://trading.example/kyc");
        assertFalse(next_started().hasExtra(CustomTabsIntent.EXTRA_SESSION));

        ComponentName tabs = new ComponentName("com.android.chrome", "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService");
        pm.addServiceIfNotPresent(tabs);
        // Once Chrome also offers the custom tabs service action, the next init reports Chrome and
        // the same call opens a custom tab.
        pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        activity.application.onCreate();
        assertTrue(BrowserUtils.isChrome);
        bridge.openUrlInChromeCustomTab("https://trading.example/kyc");
        assertTrue(next_started().hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void tracking_event_gets_json_payload_date_and_timestamp_and_extra_url_data_is_read() {
        final Map<String, HashMap<String, Object>> sent = new HashMap<>();
        // The subclass passes the call on first and records the map afterwards, so the test sees
        // the parameters exactly as the real method left them.
        activity.application.tracking = new Tracking(activity.application) {
            @Override
            public void send_tracking_event(String event_name, HashMap<String, Object> parameters) {
                super.send_tracking_event(event_name, parameters);
                sent.put(event_name, parameters);
            }
        };
        long before = System.currentTimeMillis();
        // The JSON string is parsed into typed values, so the number 5 arrives as an Integer and
        // the currency as a String, with date and timestamp added.
        bridge.sendTrackingEvent("deposit", "{\"amount\":5,\"currency\":\"USD\"}");

        HashMap<String, Object> event = sent.get("deposit");
        assertEquals(5, event.get("amount"));
        assertEquals("USD", event.get("currency"));
        assertTrue(event.get("date").toString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        long timestamp = (Long) event.get("timestamp");
        // The timestamp must fall between clock readings taken before and after the call.
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());

        AppConfig.add_extra_url_data("utm_source", "google");
        // Extra URL data is returned as "&key=value" pairs, ready to append to a URL that already
        // has a query.
        assertEquals("&utm_source=google", bridge.getExtraUrlData());
    }
}
