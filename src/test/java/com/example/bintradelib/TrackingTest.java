/*
 * Tests how Tracking gathers referrers into AppConfig.extra_url_data and starts its SDKs.
 * Application subclasses chosen per test with @Config prepare the host before
 * MainApplication.onCreate runs. One registers a Play Store package whose install referrer service
 * answers with fixed data and counts requests; the other supplies AppsFlyer and Facebook tokens
 * and starts the Facebook init provider. Tests cover a referrer request only on first launch with
 * later reads from preferences, stored referrers taking precedence, failing or unbindable services
 * not blocking readiness, and SDK event logging.
 */
package com.example.bintradelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.alnetec.binariummobile.MainActivity;
import com.alnetec.binariummobile.MainApplication;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private static final ComponentName REFERRER_SERVICE = new ComponentName(
            "com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    static int referrer_requests = 0;

    /** Play Store is not on this host: the test puts its install referrer service in place before the app starts. */
    public static class PlayStoreApplication extends MainApplication {
        @Override
        public void onCreate() {
            // The store must be present before super.onCreate, which creates and initializes
            // Tracking, the code that binds the referrer service.
            install_play_store(this);
            shadowOf(this).setComponentNameAndServiceForBindService(REFERRER_SERVICE, new IGetInstallReferrerService.Stub() {
                @Override
                public Bundle c(Bundle request) {
                    referrer_requests++;
                    Bundle details = new Bundle();
                    // The referrer pairs and both timestamps are expected back in extra_url_data,
                    // the timestamps as strings under ref_clicktime and ref_installtime.
                    details.putString("install_referrer", "utm_source=google&utm_campaign=spring");
                    details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                    details.putLong("install_begin_timestamp_seconds", 1700000100L);
                    return details;
                }
            });
            super.onCreate();
        }
    }

    /** An app that gives AppsFlyer and Facebook tokens; Android would start the SDK's init provider first. */
    public static class TokenApplication extends MainApplication {
        @Override
        protected String get_appsflyer_token() {
            return "af-dev-key";
        }

        @Override
        protected String get_facebook_app_id() {
            return "1234567890";
        }

        @Override
        protected String get_facebook_client_token() {
            return "fb-client-token";
        }

        @Override
        public void onCreate() {
            FacebookSdk.setApplicationId(get_facebook_app_id());
            FacebookSdk.setClientToken(get_facebook_client_token());
            // Runs the SDK's init provider before Application.onCreate, the order Android uses for
            // content providers.
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.alnetec.binariummobile.FacebookInitProvider");
            super.onCreate();
        }
    }

    static void install_play_store(Application app) {
        PackageInfo store = new PackageInfo();
        store.packageName = REFERRER_SERVICE.getPackageName();
        store.setLongVersionCode(80837300);
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        // The store package, its service and a filter for the bind action are all registered so
        // the service can be resolved and bound.
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(REFERRER_SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(REFERRER_SERVICE,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
    }

    @After
    public void reset_static_state() {
        AppConfig.extra_url_data.clear();
        referrer_requests = 0;
    }

    private static void forget_referrer(MainApplicationBase app) {
        // commit writes synchronously, so the removal is in place before the next onCreate reads
        // preferences.
        app.getSharedPreferences(AppConfig.getFullSharedPrefsName(), 0).edit().remove("googlereferrer").commit();
    }

    private static MainApplicationBase app() {
        return (MainApplicationBase) RuntimeEnvironment.getApplication();
    }

    @Test
    @Config(application = PlayStoreApplication.class)
    public void first_launch_reads_install_referrer_and_later_launch_takes_it_from_prefs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // One idle is enough for exactly one referrer request during the first launch.
        assertEquals(1, referrer_requests);
        String stored = app().get_shared_pref("googlereferrer");
        // The stored preference, once parsed, equals the whole extra data map, so the timestamp
        // entries are saved along with the referrer's own pairs.
        assertEquals(Tools.parse_url_params(stored), AppConfig.extra_url_data);
        assertEquals("google", AppConfig.extra_url_data.get("utm_source"));
        assertEquals("1700000100", AppConfig.extra_url_data.get("ref_installtime"));
        assertEquals("1700000000", AppConfig.extra_url_data.get("ref_clicktime"));
        assertTrue(shadowOf(activity.wv_manager.webview).getLastLoadedUrl().contains("utm_campaign=spring"));

        AppConfig.extra_url_data.clear();
        // A later launch is not a first launch: it makes no new request and restores the referrer
        // pairs from preferences.
        app().onCreate();
        ShadowLooper.idleMainLooper();
        assertFalse(app().is_launched_first_time);
        assertEquals(1, referrer_requests);
        assertEquals("spring", AppConfig.extra_url_data.get("utm_campaign"));

        // Even with the stored referrer removed, a non-first launch does not query the service
        // again.
        forget_referrer(app());
        app().onCreate();
        ShadowLooper.idleMainLooper();
        assertEquals(1, referrer_requests);
    }

    @Test
    public void stored_referrers_win_and_failing_or_unavailable_service_still_lets_app_start() {
        MainApplicationBase app = app();
        app.set_shared_pref("googlereferrer", "utm_source=stored");
        app.set_shared_pref("appsflyerreferrer", "af_sub1=x");
        Tracking tracking = new Tracking(app);
        // Both stored referrers are applied during initialize, and tracking is ready without
        // idling.
        tracking.initialize();
        assertTrue(tracking.is_ready());
        assertEquals("stored", AppConfig.extra_url_data.get("utm_source"));
        assertEquals("x", AppConfig.extra_url_data.get("af_sub1"));

        forget_referrer(app);
        AppConfig.extra_url_data.clear();
        install_play_store(app);
        shadowOf(app).setComponentNameAndServiceForBindService(REFERRER_SERVICE, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) throws RemoteException {
                // The service call fails remotely; tracking must still become ready and store
                // nothing.
                throw new RemoteException("store died");
            }
        });
        tracking = new Tracking(app);
        tracking.initialize();
        ShadowLooper.idleMainLooper();
        assertTrue(tracking.is_ready());
        assertFalse(app.shared_pref_exists("googlereferrer"));

        // If binding fails, initialize leaves tracking ready at once.
        shadowOf(app).declareComponentUnbindable(REFERRER_SERVICE);
        tracking = new Tracking(app);
        tracking.initialize();
        assertTrue(tracking.is_ready());
        // Only PlayStoreApplication's service counts requests, so 0 here confirms nothing was
        // counted in this test.
        assertEquals(0, referrer_requests);
    }

    @Test
    public void sdks_are_skipped_without_tokens() {
        // The plain MainApplication gives no tokens, so both SDKs stay off and tracking is ready
        // immediately.
        assertFalse(app().tracking.appsflyer_enabled);
        assertFalse(app().tracking.facebook_enabled);
        assertTrue(app().tracking.is_ready());
    }

    @Test
    @Config(application = TokenApplication.class)
    public void sdks_with_tokens_start_get_past_deep_link_error_store_deep_link_and_log_events() throws InterruptedException {
        MainApplicationBase app = app();
        assertTrue(app.tracking.facebook_enabled);
        assertEquals("1234567890", FacebookSdk.getApplicationId());
        // With tokens, tracking is not ready until AppsFlyer has finished its deep link lookup.
        assertFalse(app.tracking.is_ready());

        // With the activity up, AppsFlyer looks for a deferred deep link, which fails here without a server.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The loop waits up to 100 passes of 50 ms, about 5 seconds. Each pass calls is_ready and
        // idles the main looper while AppsFlyer works on its own threads.
        for (int i = 0; i < 100 && !ShadowLog.getLogs().toString().contains("appsflyer_deeplinking_initied: true"); i++) {
            app.tracking.is_ready();
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The failed lookup is logged and deep linking is still marked as done, which is what lets
        // the app start.
        assertTrue(ShadowLog.getLogs().toString().contains("error getting Deep Link data"));
        assertTrue(ShadowLog.getLogs().toString().contains("appsflyer_deeplinking_initied: true"));

        AppsFlyerLib.getInstance().performOnDeepLinking(
                new Intent(Intent.ACTION_VIEW, Uri.parse("binarium://open?deep_link_value=utm_source%3Dpartner%26sub%3D7")), app);
        // Waits up to about 5 seconds until both pairs from the deep link have been merged.
        for (int i = 0; i < 100 && !(AppConfig.extra_url_data.containsKey("utm_source") && AppConfig.extra_url_data.containsKey("sub")); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("utm_source=partner&sub=7", app.get_shared_pref("appsflyerreferrer"));
        assertEquals("partner", AppConfig.extra_url_data.get("utm_source"));

        // AppsFlyer turns event sending on when its server answers, and no server answers here.
        app.tracking.appsflyer_enabled = true;
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("amount", 5);
        app.tracking.send_tracking_event("deposit", parameters);
        String logs = ShadowLog.getLogs().toString();
        // One given parameter is logged as a count of 3, so send_tracking_event adds two entries
        // of its own before handing the event to each SDK.
        assertTrue(logs.contains("(appsflyer) event_name - deposit, parameters count - 3"));
        assertTrue(logs.contains("Created app event '{\"_eventName\":\"deposit\""));
        assertTrue(logs.contains("(facebook) event_name - deposit, parameters count - 3"));
    }
}
