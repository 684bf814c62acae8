/*
 * Sets up attribution sources at application start and forwards app events to the analytics SDKs.
 * initialize configures Facebook, starts AppsFlyer, reads the Google Play install referrer and
 * subscribes to AppsFlyer deep links. Referrer and deep-link data are parsed into maps, handed to
 * AppConfig.put_extra_url_data, and stored in shared prefs under two keys so a later launch can
 * reuse them without contacting any service. Each source sets its own completion flag when it
 * finishes, whether it succeeded, was skipped or failed. Several flags are set in asynchronous SDK
 * callbacks, so callers check is_ready. send_tracking_event stamps each event and sends it to
 * whichever SDKs are enabled.
 */
package com.example.bintradelib;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;

import java.util.HashMap;
import java.util.Map;

public class Tracking {
    public int max_check_iterations = 10;

    /**
     * appsflyer_enabled becomes true only in the AppsFlyer start success callback, so events sent
     * before then skip AppsFlyer. facebook_enabled is set synchronously during
     * initialize_facebook.
     */
    public boolean appsflyer_enabled = false;
    public boolean facebook_enabled = false;

    private String GOOGLE_REFERRER_PREFS_KEY = "googlereferrer";
    private String APPSFLYER_REFERRER_PREFS_KEY = "appsflyerreferrer";
    /**
     * Completion flags read by is_ready. Each one means its step has finished, not that it
     * succeeded.
     */
    private boolean appsflyer_initied = false;
    private boolean appsflyer_referrer_inited = false;
    private boolean google_referrer_initied = false;
    private boolean facebook_initied = false;

    MainApplicationBase application;
    private AppsFlyerLib appsflyer;
    private AppEventsLogger facebook_logger;

    Tracking(MainApplicationBase application) {
        this.application = application;
    }

    /**
     * AppsFlyer tracking must run before deep linking, because initialize_appsflyer_deeplinking
     * uses the appsflyer instance assigned in initialize_appsflyer_tracking.
     */
    public void initialize() {
        initialize_facebook();
        initialize_appsflyer_tracking();
        initialize_google_referrer();
        initialize_appsflyer_deeplinking();
    }

    /**
     * facebook_initied becomes true even when the id or token is empty. In that case the SDK is
     * not configured, facebook_enabled stays false and is_ready is not held back.
     */
    protected void initialize_facebook() {
        Tools.printd("tracking (facebook)", "initializing...");
        String app_id = application.get_facebook_app_id();
        String client_token = application.get_facebook_client_token();

        // The application id and client token must be set before fullyInitialize, so both must be
        // non-empty.
        if (!app_id.isEmpty() && !client_token.isEmpty()) {
            FacebookSdk.setApplicationId(app_id);
            FacebookSdk.setClientToken(client_token);
            FacebookSdk.setAutoInitEnabled(true);
            // Automatic app-event logging and advertiser-ID collection are turned off, so Facebook
            // only receives events sent through send_tracking_event.
            FacebookSdk.setAutoLogAppEventsEnabled(false);
            FacebookSdk.setAdvertiserIDCollectionEnabled(false);
            FacebookSdk.fullyInitialize();
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

            // The logger is kept for send_tracking_event and exists only when facebook_enabled is
            // true.
            facebook_logger = AppEventsLogger.newLogger(application);
            facebook_enabled = true;
        }
        facebook_initied = true;
    }

    protected void initialize_google_referrer() {
        // A stored referrer takes precedence over asking Play. The saved string was written by
        // convert_hashmap_to_url_params, and parse_url_params hands its values on as undecoded
        // Strings.
        if (application.shared_pref_exists(GOOGLE_REFERRER_PREFS_KEY)) {
            String referrer_url = application.get_shared_pref(GOOGLE_REFERRER_PREFS_KEY);
            AppConfig.put_extra_url_data(Tools.parse_url_params(referrer_url));
            Tools.printd("tracking (google referrer", "referrer data extracted from shared prefs");
            google_referrer_initied = true;
            return;
        }

        // When nothing is stored, only a first launch queries the Install Referrer service. Later
        // launches just mark the step as done.
        if (application.is_launched_first_time) {
            Tools.printd("tracking (google referrer)", "starting...");

            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(application).build();
            // startConnection is asynchronous, so google_referrer_initied is set from this
            // callback and is_ready stays false until Play answers.
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established, and referrer details can be fetched
                            Tools.printd("tracking (google referrer)", "connection established");
                            ReferrerDetails response = null;
                            try {
                                // If the fetch throws RemoteException, the connection is closed
                                // and the step is marked done with no data.
                                response = referrerClient.getInstallReferrer();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                referrerClient.endConnection();
                                google_referrer_initied = true;
                                break;
                            }

                            // parse_url_params strips leading '&', so the prepended '&' adds no
                            // empty pair. A referrer such as "utm_source=x&utm_medium=y" gives
                            // {utm_source:"x", utm_medium:"y"}.
                            String referrer = "&" + response.getInstallReferrer();
                            long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            long appInstallTime = response.getInstallBeginTimestampSeconds();

                            Tools.printd("tracking (google referrer)", "referrer: " + referrer);
                            Tools.printd("tracking (google referrer)", "ref_installtime: " + appInstallTime);
                            Tools.printd("tracking (google referrer)", "ref_clicktime: " + referrerClickTime);

                            HashMap<String, Object> referrer_vars = Tools.parse_url_params(referrer);
                            // Both timestamps are stored as Strings holding seconds, as returned
                            // by the referrer API.
                            referrer_vars.put("ref_installtime", String.valueOf(appInstallTime));
                            referrer_vars.put("ref_clicktime", String.valueOf(referrerClickTime));

                            // The map is saved before it is published, so the next launch takes
                            // the shared-prefs branch above with the same data, including both
                            // timestamps.
                            application.set_shared_pref(GOOGLE_REFERRER_PREFS_KEY, Tools.convert_hashmap_to_url_params(referrer_vars));
                            AppConfig.put_extra_url_data(referrer_vars);
                            // Disconnect after obtaining the referrer
                            referrerClient.endConnection();
                            google_referrer_initied = true;
                            break;

                        // The failure codes below store nothing, so a later launch reaches the
                        // first-launch check again.
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            Tools.printd("tracking (google referrer)", "Feature not supported");
                            google_referrer_initied = true;
                            break;

                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established
                            Tools.printd("tracking (google referrer)", "Service unavailable");
                            google_referrer_initied = true;
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                            Tools.printd("tracking (google referrer)", "Service diconnected");
                            google_referrer_initied = true;
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // Connection to the Install Referrer service was lost
                    Tools.printd("tracking (google referrer)", "onInstallReferrerServiceDisconnected: disconnected");
                }
            });
        } else {
            Tools.printd("tracking (google referrer)", "skipped (not first launch)");
            google_referrer_initied = true;
        }
    }

    /**
     * init is followed by start. The success callback sets both flags. The error callback marks
     * AppsFlyer as initialized but disabled, so is_ready is not held back. With an empty key,
     * appsflyer stays null and the step completes at once.
     */
    private void initialize_appsflyer_tracking() {
        String appsFlyerKey = application.get_appsflyer_token();
        if (!appsFlyerKey.isEmpty()) {
            appsflyer = AppsFlyerLib.getInstance();
            Tools.printd("tracking (appsflyer)", "starting setup appsflyer tracking...");

            // A null conversion listener means no conversion-data callbacks are received.
            // Deep-link data arrives only through subscribeForDeepLink below.
            appsflyer.init(appsFlyerKey, null, application);
            appsflyer.start(application, appsFlyerKey, new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    Tools.printd("tracking (appsflyer)", "got 200 response code from server");
                    appsflyer_initied = true;
                    appsflyer_enabled = true;
                    Tools.printd("tracking (appsflyer)", "initialized");
                }

                @Override
                public void onError(int errorCode, String errorDescription) {
                    Tools.printd("tracking (appsflyer)", "Launch failed to be sent:\n" + "Error code: " + errorCode + "\n" + "Error description: " + errorDescription);
                    Tools.printd("tracking (appsflyer)", "not initialized: " + errorDescription);
                    appsflyer_enabled = false;
                    appsflyer_initied = true;
                }
            });
        } else {
            appsflyer_initied = true;
            Tools.printd("tracking (appsflyer)", "tracking (appsflyer) skipping - no token provided");
        }
    }

    /**
     * A stored deep-link value wins, and only a first launch subscribes. Every result of the
     * subscription, including NOT_FOUND, ERROR and the exception path, sets appsflyer_referrer_inited.
     */
    private void initialize_appsflyer_deeplinking() {
        String appsFlyerKey = application.get_appsflyer_token();

        // The stored value is checked before the key, so saved deep-link data is applied even if
        // the AppsFlyer key is now empty.
        if (application.shared_pref_exists(APPSFLYER_REFERRER_PREFS_KEY)) {
            String referrer_url = application.get_shared_pref(APPSFLYER_REFERRER_PREFS_KEY);
            AppConfig.put_extra_url_data(Tools.parse_url_params(referrer_url));
            Tools.printd("tracking (appsflyer referrer", "referrer data extracted from shared prefs");
            appsflyer_referrer_inited = true;
            return;
        }

        if (!appsFlyerKey.isEmpty()) {
            Tools.printd("tracking (appsflyer)", "starting deeplinking setup...");

            if (application.is_launched_first_time) {
                // This branch needs a non-empty key, just as initialize_appsflyer_tracking does
                // before assigning appsflyer. Since initialize runs that method first, appsflyer
                // is set here.
                appsflyer.subscribeForDeepLink(new DeepLinkListener() {
                    @Override
                    public void onDeepLinking(DeepLinkResult deepLinkResult) {
                        DeepLinkResult.Status dlStatus = deepLinkResult.getStatus();
                        if (dlStatus == DeepLinkResult.Status.FOUND) {
                            Tools.printd("tracking (appsflyer)", "Deep link found");
                            DeepLink deepLinkObj = deepLinkResult.getDeepLink();

                            try {
                                Tools.printd("tracking (appsflyer)", "The DeepLink data is: " + deepLinkObj.toString());
                                String referrer = "";

                                if (deepLinkObj.getDeepLinkValue() != null) {
                                    // The deep-link value is URL-decoded and then read as a query
                                    // string, so "utm_source%3Dx%26c%3Dy" becomes
                                    // "utm_source=x&c=y", which gives {utm_source:"x", c:"y"}.
                                    referrer = Tools.url_decode(deepLinkObj.getDeepLinkValue());
                                }

                                Tools.printd("tracking (appsflyer)", "The DeepLink value is: " + referrer);
                                // The decoded form is saved, so the shared-prefs branch above
                                // parses it the same way on later launches.
                                application.set_shared_pref(APPSFLYER_REFERRER_PREFS_KEY, referrer);
                                AppConfig.put_extra_url_data(Tools.parse_url_params(referrer));
                            } catch (Exception e) {
                                // Any exception in the block above, such as deepLinkObj being
                                // null, ends the step without setting enabled state or publishing
                                // data.
                                Tools.printd("tracking (appsflyer)", "DeepLink data came back null");
                                appsflyer_referrer_inited = true;
                                return;
                            }

                            if (deepLinkObj.isDeferred()) {
                                Tools.printd("tracking (appsflyer)", "This is a deferred deep link");
                            } else {
                                Tools.printd("tracking (appsflyer)", "This is a direct deep link");
                            }

                            Tools.printd("tracking (appsflyer)", "deep linking (appsflyer) initialized");
                            appsflyer_referrer_inited = true;
                        } else if (dlStatus == DeepLinkResult.Status.NOT_FOUND) {
                            Tools.printd("tracking (appsflyer)", "Deep link not found");
                            appsflyer_referrer_inited = true;
                        } else {
                            // dlStatus == DeepLinkResult.Status.ERROR
                            DeepLinkResult.Error deepLinkError = deepLinkResult.getError();
                            Tools.printd("tracking (appsflyer)", "There was an error getting Deep Link data: " + deepLinkError.toString());
                            appsflyer_referrer_inited = true;
                        }
                    }
                });
            } else {
                Tools.printd("tracking (appsflyer)", "deep linking (appsflyer) skipped (not first launch)");
                appsflyer_referrer_inited = true;
            }
        } else {
            appsflyer_referrer_inited = true;
            Tools.printd("tracking (appsflyer)", "tracking (appsflyer) skipping - no token provided");
        }
    }

    /**
     * Logs each flag and then ANDs all four. The result is true only when every step has reported
     * finishing, whatever its outcome.
     */
    public boolean is_ready() {
        Tools.printd("tracking", "is_ready?: google_referrer_initied: " + google_referrer_initied);
        Tools.printd("tracking", "is_ready?: appsflyer_initied: " + appsflyer_initied);
        Tools.printd("tracking", "is_ready?: appsflyer_deeplinking_initied: " + appsflyer_referrer_inited);
        Tools.printd("tracking", "is_ready?: facebook_initied: " + facebook_initied);

        return google_referrer_initied && appsflyer_initied && appsflyer_referrer_inited && facebook_initied;
    }

    public void send_tracking_event(String event_name, Map<String, Object> parameters) {
        // Copies the map into a HashMap, so the caller's Map does not receive the date and
        // timestamp added by the overload below. That overload changes the HashMap it is given.
        send_tracking_event(event_name, new HashMap<String, Object>(parameters));
    }

    public void send_tracking_event(String event_name, HashMap<String, Object> parameters) {
        Tools.printd("tracking", "prepare to send tracking event: " + event_name);
        // Both entries overwrite any caller values under the same keys. "date" is the ISO UTC
        // string and "timestamp" is a Long in milliseconds.
        parameters.put("date", Tools.get_iso_utc_datestring());
        parameters.put("timestamp", Tools.get_milliseconds_since_epoch());
        if (appsflyer_enabled) {
            try {
                // AppsFlyer gets its own copy, so anything the SDK does to that map cannot change
                // what Facebook is sent.
                HashMap<String, Object> appsflyer_parameters = new HashMap<>(parameters);
                AppsFlyerLib.getInstance().logEvent(application.getApplicationContext(), event_name, appsflyer_parameters);
                // The logged count includes the two stamped entries.
                Tools.printd("tracking", "(appsflyer) event_name - " + event_name + ", parameters count - " + parameters.size());
            } catch (Exception e) {
                Tools.printd("tracking", "[ERROR!] (appsflyer)" + e.getMessage());
            }
        }

        if (facebook_enabled) {
            try {
                // Each SDK has its own try block, so a failure sending to one does not stop the
                // other. The Bundle keeps only the scalar types handled by hashmap_to_bundle.
                facebook_logger.logEvent(event_name, Tools.hashmap_to_bundle(parameters));
                Tools.printd("tracking", "(facebook) event_name - " + event_name + ", parameters count - " + parameters.size());
            } catch (Exception e) {
                Tools.printd("tracking", "[ERROR!] (facebook)" + e.getMessage());
            }
        }
    }
}
