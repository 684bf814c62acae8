/*
 * Robolectric tests that drive the WebViewManager's WebViewClient callbacks directly on a freshly
 * set-up MainActivity and check what results: WebView visibility, the scripts loaded after a page
 * finishes, URL routing decisions, intents started for other apps, and whether the "android"
 * JavaScript interface is attached. A custom shadow keeps every loadUrl call and the last
 * debugging flag in static state, which launch clears before each test. Started intents are popped
 * from the activity shadow's queue, and the shadow package manager registers fake apps so intent
 * resolution can succeed.
 */
package com.example.bintradelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnetec.binariummobile.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Config shadow replaces ShadowWebView for every WebView created during these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewManagerTest.RecordingWebView.class)
public class WebViewManagerTest {
    /** Keeps every URL the WebView is asked to load, not only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it is shared by all WebViews and outlives each test; launch clears it after
         * setup, which drops the loads made while the activity starts.
         */
        static final List<String> loaded = new ArrayList<>();
        /**
         * Starts true, so reading false shows that the code under test passed false to
         * setWebContentsDebuggingEnabled.
         */
        static boolean debugging = true;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Calling super keeps ShadowWebView's own tracking working, which the tests read
            // through getLastLoadedUrl.
            super.loadUrl(url);
        }

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            // Replaces the static framework method and only records the value it was given.
            debugging = enabled;
        }
    }

    private MainActivity activity;
    private WebView webview;
    private WebViewClient client;

    @Before
    public void launch() {
        // setup runs the activity through create, start and resume, so wv_manager and its client
        // already exist here.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webview = activity.wv_manager.webview;
        client = shadowOf(webview).getWebViewClient();
        // Cleared after setup so that later size and index checks count only loads caused by the
        // test body.
        RecordingWebView.loaded.clear();
    }

    private Intent next_started() {
        // Each call removes one intent from the queue and returns null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void page_lifecycle_hides_webview_injects_css_and_proxy_then_shows() throws Exception {
        client.onPageStarted(webview, "https://trading.example/trade", null);
        assertEquals(View.GONE, webview.getVisibility());
        assertTrue(activity.wv_manager.is_in_app());

        client.onPageFinished(webview, "https://trading.example/trade");
        InputStream css = activity.getAssets().open("style.css");
        // Built the same way the injected script must be: NO_WRAP keeps the Base64 text on one
        // line so it fits inside the single-quoted atob argument.
        String encoded = Base64.encodeToString(css.readAllBytes(), Base64.NO_WRAP);
        // Exactly two loads in a fixed order: the CSS injection at index 0, then the tracking
        // proxy snippet at index 1.
        assertEquals(2, RecordingWebView.loaded.size());
        assertTrue(RecordingWebView.loaded.get(0).contains("window.atob('" + encoded + "')"));
        assertTrue(RecordingWebView.loaded.get(1).contains(AppConfig.get_js_snippet(EJsSnippetType.TRACKING_EVENT_PROXY)));
        assertEquals(View.VISIBLE, webview.getVisibility());

        // A host outside the app makes is_in_app false, and the error flag is still clear before
        // any error arrives.
        client.onPageStarted(webview, "https://elsewhere.example/", null);
        assertFalse(activity.wv_manager.is_in_app());
        assertFalse(activity.wv_manager.is_error);
        // The anonymous WebResourceError overrides only the code and description, and the request
        // is passed as null.
        client.onReceivedError(webview, null, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host lookup"; }
        });
        assertTrue(activity.wv_manager.is_error);
    }

    @Test
    public void routing_keeps_blob_and_app_urls_blocks_home_and_flags_outside_urls_without_bridge() {
        assertFalse(RecordingWebView.debugging);
        // False means the WebView loads the URL itself, so blob URLs stay inside it.
        assertFalse(client.shouldOverrideUrlLoading(webview, "blob:https://trading.example/1"));
        // True means the load is consumed, and because no intent is started the home URL is simply
        // not loaded.
        assertTrue(client.shouldOverrideUrlLoading(webview, "https://trading.example/main/home"));
        assertNull(next_started());

        // An outside URL still loads in the WebView but shows the back button, clears in_app and
        // removes the bridge, and a later app URL reverses all three.
        assertFalse(client.shouldOverrideUrlLoading(webview, "https://news.example/a"));
        assertEquals(View.VISIBLE, activity.back_button.getVisibility());
        assertFalse(activity.wv_manager.in_app);
        assertNull(shadowOf(webview).getJavascriptInterface("android"));
        assertFalse(client.shouldOverrideUrlLoading(webview, "https://trading.example/deposit"));
        assertEquals(View.GONE, activity.back_button.getVisibility());
        assertTrue(activity.wv_manager.in_app);
        assertNotNull(shadowOf(webview).getJavascriptInterface("android"));
    }

    @Test
    public void routing_hands_mail_and_social_links_to_other_apps() {
        // Without a registered mailto handler the mail intent would resolve to nothing.
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName mail = new ComponentName("com.mail", "com.mail.Compose");
        pm.addActivityIfNotPresent(mail);
        IntentFilter sendto = new IntentFilter(Intent.ACTION_SENDTO);
        sendto.addCategory(Intent.CATEGORY_DEFAULT);
        sendto.addDataScheme("mailto");
        pm.addIntentFilterForActivity(mail, sendto);

        // The address after mailto: becomes a one-element EXTRA_EMAIL array on an ACTION_SENDTO
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(webview, "mailto:help@trading.example"));
        Intent email = next_started();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertArrayEquals(new String[]{"help@trading.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // These social links are started as ACTION_VIEW intents that carry the original URI, even
        // though no handler was registered for them.
        assertTrue(client.shouldOverrideUrlLoading(webview, "https://vk.me/club"));
        assertEquals(Uri.parse("https://vk.me/club"), next_started().getData());
        assertTrue(client.shouldOverrideUrlLoading(webview, "https://m.facebook.com/page"));
        assertEquals(Intent.ACTION_VIEW, next_started().getAction());
    }

    @Test
    public void routing_opens_intent_urls_in_their_app_or_the_fallback_url() {
        String url = "intent://scan/#Intent;scheme=zxing;package=com.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end";
        assertTrue(client.shouldOverrideUrlLoading(webview, url));
        // With no app for the zxing scheme, nothing is started and the fallback is loaded instead,
        // without the bridge attached.
        assertNull(next_started());
        assertEquals("https://fallback.example/", shadowOf(webview).getLastLoadedUrl());
        assertNull(shadowOf(webview).getJavascriptInterface("android"));

        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName scanner = new ComponentName("com.scanner", "com.scanner.Scan");
        pm.addActivityIfNotPresent(scanner);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("zxing");
        pm.addIntentFilterForActivity(scanner, view);

        assertTrue(client.shouldOverrideUrlLoading(webview, url));
        Intent started = next_started();
        assertEquals(Uri.parse("zxing://scan/"), started.getData());
        assertEquals("com.scanner", started.getPackage());
    }

    @Test
    public void calls_for_app_code_run_scripts_load_urls_and_clear_cookies() {
        WebViewManager manager = activity.wv_manager;
        // The event name is placed inside a javascript: URL that wraps the dispatch in try/catch
        // and logs failures with console.warn.
        manager.dispatch_web_app_event("app.resume");
        assertEquals("javascript:try {var event = new Event('app.resume');window.dispatchEvent(event);;} catch (err){console.warn(err);}",
                shadowOf(webview).getLastLoadedUrl());
        // The payload goes into detail as raw script text, while the event name sits in a template
        // literal.
        manager.dispatch_web_app_event_with_payload("app.push", "{\"id\":1}");
        assertTrue(shadowOf(webview).getLastLoadedUrl().contains("new CustomEvent(`app.push`, { 'detail': {\"id\":1}})"));
        manager.load_url("https://trading.example/faq");
        assertEquals("https://trading.example/faq", shadowOf(webview).getLastLoadedUrl());

        manager.open_url_in_browser("https://news.example/");
        Intent browser = next_started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://news.example/"), browser.getData());

        CookieManager.getInstance().setCookie("https://trading.example", "session=1");
        // A static call that takes only the activity, so no WebViewManager instance is needed to
        // clear cookies.
        WebViewManager.clear_cookies(activity);
        assertNull(CookieManager.getInstance().getCookie("https://trading.example"));
    }
}
