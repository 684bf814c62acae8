/*
 * Hosts the web app in one WebView and decides how each navigation is handled. setup_webview finds
 * the view, installs a WebViewClient and settings, and registers the JSInterface bridge under the
 * name "android". Each intercepted URL updates in_app, shows or hides the activity's back button,
 * and adds or removes the bridge depending on whether it starts with the app URL. Page start
 * records current_url and hides the view; page finish injects CSS and a tracking snippet, then
 * shows it again. initialize must run before any other instance method, since webview stays null
 * until then.
 */
package com.example.bintradelib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Locale;

public class WebViewManager {
    MainActivityBase activity;
    public WebView webview;
    /**
     * Set on any failed resource load and cleared only by load_app; HTTP status errors never set
     * it.
     */
    protected boolean is_error = false;
    /**
     * Written in onPageStarted and read by is_in_app, which uses a substring test rather than the
     * prefix test in shouldOverrideUrlLoading.
     */
    protected String current_url = "";
    /**
     * True when the last intercepted URL started with the app URL; it decides the back button's
     * visibility and whether the bridge stays attached.
     */
    protected boolean in_app = true;
    JSInterface jsi;

    WebViewManager( MainActivityBase activity ) {
        this.activity = activity;
    }

    public void initialize() {
        setup_webview();
    }

    private void setup_webview() {
        jsi = new JSInterface( this.activity, this.activity.application );
        WebViewClient wvc = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Tools.printd( "wv_manager", "WebViewClient.onReceivedError: page error: "
                        + error.getErrorCode() + ", is app: " + (is_in_app() ? "1" : "0"));
                is_error = true;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Tools.printd( "wv_manager", "WebViewClient.onReceivedHttpError: http error: "
                        + String.format("HTTP-Error. Code: %d; Reason: %s", errorResponse.getStatusCode(), errorResponse.getReasonPhrase()));
                // HTTP errors such as 404 or 500 are only logged and passed on; they leave
                // is_error untouched.
                super.onReceivedHttpError(view, request, errorResponse);
            }

            public void onPageFinished(WebView view, String url) {
                // Both the CSS and the snippet go in as javascript: URLs after load, and only then
                // is the view made visible again, undoing the GONE set in onPageStarted.
                injectCSS();
                String js = AppConfig.get_js_snippet( EJsSnippetType.TRACKING_EVENT_PROXY );
                run_javascript( js );

                view.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }

            private void injectCSS() {
                try {
                    InputStream inputStream = activity.getAssets().open("style.css");
                    // Reads the whole asset in one call sized by available(), then base64-encodes
                    // it so quotes and newlines in the CSS cannot break the JavaScript string
                    // literal; atob decodes it in the page.
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    inputStream.close();
                    String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
                    webview.loadUrl("javascript:(function() {"+
                            "var parent = document.getElementsByTagName('head').item(0);"+
                            "var style = document.createElement('style');"+
                            "style.type = 'text/css';"+
                            "style.innerHTML = window.atob('" + encoded + "');"+
                            "parent.appendChild(style)"+
                            "})()");
                } catch (Exception e) {
                    // A missing or unreadable asset is only logged; the page is still shown, just
                    // without the extra style.
                    e.printStackTrace();
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                current_url  = url;
                Tools.printd( "wv_manager", "onPageStarted: " + url );
                // Hidden until onPageFinished so the page is not seen before its CSS is injected.
                view.setVisibility(View.GONE);
                super.onPageStarted(view, url, favicon);
            }

            public void composeEmail(String address, String subject) {
                Tools.printd( "wv_manager", "composeEmail: " + address );

                String[] addresses = new String[] {address};
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_EMAIL, addresses);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // With no mail app installed the intent is dropped silently instead of throwing
                // ActivityNotFoundException.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Tools.printd( "wv_manager", "shouldOverrideUrlLoading: " + url );

                if (url.startsWith("blob:")) {
                    Tools.printd( "wv_manager", "Blob URL detected: " + url );
                    // let the WebView handle blob URLs itself
                    return false;
                }
                if (url.startsWith("mailto:")) {
                    MailTo mail = MailTo.parse(url);
                    composeEmail(mail.getTo(), mail.getSubject());
                    Tools.printd( "wv_manager", "ignoring mailto: " + url );
                    return true;
                }

                // Any URL containing "main/home" returns true without loading anything, so the
                // WebView stays on the current page.
                if (url.contains("main/home")) {
                    Tools.printd("wv_manager", "url override");
                    return true;
                }

                Tools.printd( "wv_manager", "shouldOverrideUrlLoading: override" + (url.contains( activity.get_app_url() ) ? "1" : "0") );
                Tools.printd( "wv_manager", "shouldOverrideUrlLoading: checking in app: current url: " + url + ", app url: "+ activity.get_app_url());
                // Prefix match: a URL only counts as in-app when it begins with the app URL, and
                // the bridge is re-added on each such navigation.
                if (url.startsWith( activity.get_app_url() ) ) {
                    in_app = true;
                    activity.back_button.setVisibility(View.GONE);
                    view.addJavascriptInterface(jsi, "android");
                } else {
                    in_app = false;
                    activity.back_button.setVisibility(View.VISIBLE);
                }

                Tools.printd("wv_manager", "shouldOverrideUrlLoading: url: " + url );

                // These two hard-coded hosts always leave the WebView and open in an external app
                // through ACTION_VIEW.
                if (
                    url.startsWith("https://vk.me") || url.startsWith("https://m.facebook.com")
                    // resolve as external URL
                ) {
                    Tools.printd("wv_manager", "shouldOverrideUrlLoading: window.open('" + url + "');" );

                    open_url_in_browser( url );

                    // this tells webview it needs no further actions
                    return true;
                }

				// handle opening external apps

				//handling intent
				if (url.startsWith("intent://")) {
					try {
                        Context context = view.getContext();
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

						if (intent != null) {
							// Adding BROWSABLE and clearing component and selector means only
							// activities that accept browsable links can receive it, not a
							// specific component named in the URL.
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							intent.setSelector(null);

							view.stopLoading();

							PackageManager packageManager = context.getPackageManager();
							// resolveActivity returning null means no installed app can handle it,
							// so the fallback branch runs instead of startActivity.
							ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
							if (info != null) {
								context.startActivity(intent);
							} else {
								// get url from intent and load it in webview
								String fallbackUrl = intent.getStringExtra("browser_fallback_url");
								// The fallback page is treated as outside the app, so the bridge
								// is removed before it loads.
								view.removeJavascriptInterface("android");
								view.loadUrl(fallbackUrl);
							}

							return true;
						}
					} catch (URISyntaxException e) {
                        Tools.printd("wv_manager", "shouldOverrideUrlLoading: can't resolve intent://, error"+e.toString() );
					}
				}

				// the bridge is only for the app's own pages
				if (!in_app) {
					// Ensures pages that do not start with the app URL cannot reach the "android"
					// bridge.
					view.removeJavascriptInterface("android");
				}
				// False lets the WebView load the URL itself.
				return false;
            }
        };
        this.webview = activity.findViewById( activity.get_webview_id() );
        this.webview.setWebViewClient(wvc);

        // Registered before the first load so the initial page already has the bridge.
        this.webview.addJavascriptInterface( jsi, "android");

        WebSettings settings = this.webview.getSettings();

        settings.setJavaScriptEnabled(true);
        // Remote debugging follows the FLAG_DEBUGGABLE bit, so it is on only for debuggable
        // builds.
        WebView.setWebContentsDebuggingEnabled((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        this.webview.setBackgroundColor(Color.BLACK);



        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Pages loaded from file URLs cannot read other file URLs or other origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);

        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSaveFormData(true);
        settings.setMinimumFontSize(1);
        settings.setMinimumLogicalFontSize(1);
        settings.setLoadsImagesAutomatically(true);
        settings.setNeedInitialFocus(false);
        settings.setSupportZoom(false);
        settings.setDatabaseEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Looks up the version name by the device's API level, so the array needs an entry at that
        // index.
        String android_version = AppConfig.ANDROID_VERSION_NAMES[Build.VERSION.SDK_INT];

        // USER_AGENT_BASE is a format string that takes the version name as its one argument.
        String ua = String.format(AppConfig.USER_AGENT_BASE, android_version);
        Tools.printd( "wv_manager", "setup_webview: " + ua);
        settings.setUserAgentString(ua );

        DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();

        Tools.printd( "wv_manager", "setup_webview: screen, width pixels: " + displayMetrics.widthPixels);
        // scale relative to a 360 px wide layout
        Tools.printd( "wv_manager", "setup_webview: calculated webview scale is " + (int) Math.floor(displayMetrics.widthPixels / 360.0F) * 100);
    }

    public void run_javascript(String js) {
        // Runs in the currently loaded page; the try/catch turns an exception thrown by the
        // snippet into a console warning.
        this.webview.loadUrl( "javascript:try {"+ js +";} catch (err){console.warn(err);}");
    }

    public void open_url_in_browser(String url) {
        Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
        this.activity.startActivity( browserIntent );
    }

    public boolean is_in_app() {
        return this.current_url.contains( this.activity.get_app_url() );
    }

    public void dispatch_web_app_event_with_payload(String event_name, String payload) {
        // payload is spliced in raw as the detail expression, so it must be valid JavaScript such
        // as JSON text; the name sits inside a template literal.
        this.run_javascript( "window.dispatchEvent( new CustomEvent(`"+event_name + "`, { 'detail': " + payload + "}) )" );
    }

    public void dispatch_web_app_event(String event_name) {
        // Dispatches a plain Event with no detail, for listeners that need only the name.
        this.run_javascript( "var event = new Event('" + event_name + "');window.dispatchEvent(event);" );
    }


    public void load_app() {
        this.in_app = true;
        this.is_error = false;

//      hide "Back button"
        activity.back_button.setVisibility(View.GONE);
        this.webview.addJavascriptInterface(this.jsi, "android");
        this.webview.setVisibility(View.VISIBLE);

        // Example: with app URL U and country "US", the result is U?locale=US followed by the
        // extra data exactly as returned, with no separator added.
        String url = this.activity.get_app_url()+"?locale=" + Locale.getDefault().getCountry();

        String extra_url = AppConfig.build_extra_url_data();
        Tools.printd("wv_manager", "opening app with extra url data - " + extra_url);
        url += extra_url;

        Tools.printd( "wv_manager", "load_app: " + url );
        this.load_url( url );
    }

    public void reload_app() {
        // Rebuilds the entry URL and resets state rather than calling WebView.reload, so the
        // current page is never simply refreshed.
        this.load_app();
    }

    public void load_url(String url) {
        Tools.printd( "wv_manager", "load_url: " + url );
        this.webview.loadUrl( url );
    }


    public static void clear_cookies( Context context ) {
        Tools.printd("main_activity", "clear_cookies: using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1);
        CookieManager cookieManager = CookieManager.getInstance();
        // Works on the process-wide CookieManager with no completion callback; flush then writes
        // the cleared store to persistent storage.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();

    }


    public void save_state( Bundle outState )
    {
    }
}
