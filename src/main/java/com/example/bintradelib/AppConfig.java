/*
 * Holds process-wide static settings for the web app: preference and log names, a user-agent
 * template, extra URL parameters and JavaScript snippets. Extra URL data lives in one shared
 * mutable map, which the put methods change and build_extra_url_data turns into a query fragment.
 * Log and preference names are rebuilt on every call from the version and APP_ALIAS, so each one
 * reflects the alias at the moment it is built.
 */
package com.example.bintradelib;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {
    // Shared preference file name
    public static final String PREFS_NAME = "bintradelib";

    // Logger tag
    public static final String LOG_TAG = "bintradelib";
    // First launch flag
    public static final String KEY_FIRST_LAUNCH = "is_first_launch";

    public static HashMap<String, Object> extra_url_data = new HashMap<>();

    public static String getFullSharedPrefsName() {
        // Yields "bintradelib.1.0" and leaves APP_ALIAS out, so the name does not depend on the
        // alias.
        return String.join(".", LOG_TAG, get_lib_version_name());
    }

    public static String getFullLogTag() {
        // With the default alias this yields "bintradelib.1.0.lib.RELEASE". Once the alias has
        // been reassigned, its third part changes to the new alias.
        return String.join(".", LOG_TAG, get_lib_version_name(), APP_ALIAS, is_debug() ? "DEBUG" : "RELEASE");
    }



    public static String APP_ALIAS = "lib";
    public static boolean is_debug() { return false; }
    public static String get_lib_version_name() { return "1.0"; }
    /**
     * A format template with one %s slot that must be filled before use.
     */
    public static String USER_AGENT_BASE = "Mozilla/5.0 (Linux; Android %s; Pixel) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/103.0.0.0 Mobile Safari/537.36";

    public static String app_link_path = "";
    public static String[] ANDROID_VERSION_NAMES = {"0", "1", "1", "1", "1", "2", "2", "2", "2", "2", "2", "3", "3", "3", "4", "4", "4", "4", "4", "4", "4", "5", "5", "6", "7", "7", "8", "8", "9", "10", "11", "12", "12", "13", "14", "15", "16", "13", "13"};

    static public HashMap<String, Object> put_extra_url_data(HashMap<String, Object> new_data) {
        // Copies every entry into the shared map, overwriting existing keys, and returns that same
        // live map rather than a copy. A null argument makes HashMap.putAll throw.
        extra_url_data.putAll(new_data);
        return extra_url_data;
    }

    static public HashMap<String, Object> add_extra_url_data(String key, String value) {
        extra_url_data.put(key, value);
        return extra_url_data;
    }

    static public String build_extra_url_data() {
        // The result always starts with "&", so it can be appended to a URL that already has a
        // query string. Entries come out in HashMap iteration order.
        return "&" + Tools.convert_hashmap_to_url_params(extra_url_data);
    }

    public static HashMap<EJsSnippetType, String> JS_SNIPPETS = new HashMap<>(
        Map.of(
            EJsSnippetType.GET_AVAIL_DOMAIN, "var result=\"trading.example\";document.body.innerHTML=\"kekes\",document.body.style.color=\"#ffffff\";var xhr=new XMLHttpRequest;xhr.open(\"get\",\"https://domains.example/api/v1/domains\",!1),xhr.send();var status=xhr.status;if(200==status)try{var data=JSON.parse(xhr.responseText);console.log(data);for(var a=0;a<data.length;a++)try{var domainTestXHR=new XMLHttpRequest;if(domainTestXHR.open(\"get\",\"https://\"+data[a].domain+\"/api/v1/health-check\",!1),domainTestXHR.send(),200===domainTestXHR.status){result=data[a].domain,console.log(data[a].domain+\": \"+domainTestXHR.status);break}}catch(t){console.warn(t)}}catch(t){console.warn(t)}console.log(result),result=\"https://\"+result,android.commit_result(\"get_avail_domain\",result);",
            EJsSnippetType.TRACKING_EVENT_PROXY, "window.addEventListener('app.tracking.event', function (evt) { android.sendTrackingEvent(evt.detail.name, JSON.stringify(evt.detail.payload)); console.log(\"app.tracking.event\", evt.detail.name, JSON.stringify(evt.detail.payload)); });"
        )
    );

    public static String get_js_snippet(EJsSnippetType snippetType) {
        // Returns null for a type that has no entry in the table.
        return JS_SNIPPETS.get(snippetType);
    }
}
