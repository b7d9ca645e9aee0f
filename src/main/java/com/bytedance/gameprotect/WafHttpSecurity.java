/*
 * Adds web-application-firewall headers to a host's requests and answers challenge response
 * headers by loading a challenge page in a WebView. Callers send getRequestHeaders(host) with each
 * request and pass each response's headers to handleResponseHeaders, which moves the work to the
 * main thread. A "dytoken" type starts a hidden background page, and a missing type shows a
 * verification page over the activity. Both pages call back through a JavaScript bridge named
 * ReactNativeWebView. Its JSON "setheaders" entries are merged into the shared HostHeaders map, so
 * the next getRequestHeaders call for that host carries them. HostHeaders and TokenWebViews are
 * guarded by locking on themselves, and ResponseSuccessTime spaces verification pages at least 5
 * seconds apart.
 */
package com.bytedance.gameprotect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WafHttpSecurity {
    /**
     * Sent on every request with the value "app", so the server can tell this client apart.
     */
    private static final String HEADER_FLAG = "X-Waf-Client-Type";
    private static final String TYPE_KEY = "X-Waf-Sdk-Type";
    private static final String TOKEN_KEY = "X-Waf-Sdk-Token";
    private static final String DISPLAY_KEY = "X-Waf-Sdk-Displaymode";
    private static final String DYN_URI = "/waf/sdk/v1/dytoken?token=";
    private static final String DY_TOKEN = "dytoken";
    private static final String WAF_URI = "/waf/sdk/v1/verification?token=";
    /**
     * Keyed by the host string exactly as callers pass it; inner maps hold header name to value,
     * and a later value for the same name replaces the earlier one.
     */
    private static final Map<String, Map<String, String>> HostHeaders = new HashMap<>();
    /**
     * One background token view per host; nothing in this class removes entries, so once a host
     * has a view, later dytoken responses for it are skipped.
     */
    private static final Map<String, WebView> TokenWebViews = new HashMap<>();
    /**
     * Time in epoch milliseconds of the last verification start or visible-page completion;
     * volatile because bridge callbacks run off the main thread.
     */
    private static volatile long ResponseSuccessTime = 0;

    public interface HandleResult {
        // action from the verification page, or "resend" if it sent none
        void onVerificationCompleted(String action);
        // action is "timeout" or "resend"
        void onVerificationFailed(String action);
    }

    /**
     * The inner map is created on the first header stored for a host.
     */
    private static void addHostHeaders(String host, String key, String value) {
        synchronized (HostHeaders) {
            if (HostHeaders.containsKey(host)) {
                HostHeaders.get(host).put(key, value);
            } else {
                Map<String, String> headers = new HashMap<>();
                headers.put(key, value);
                HostHeaders.put(host, headers);
            }
        }
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private static boolean addHostView(String host, WebView webView) {
        // Check and insert happen under one lock, so when two callers race for the same host only
        // the first gets true.
        synchronized (TokenWebViews) {
            if (TokenWebViews.containsKey(host)) {
                return false;
            }
            TokenWebViews.put(host, webView);
            return true;
        }
    }

    /**
     * Builds a hidden view with JavaScript on and file access off, and sets the user agent only
     * when one is given. Cookies, including third-party ones, are accepted in the shared
     * CookieManager so the challenge page's cookies persist.
     */
    private static WebView createWebViewObject(Context context, String host, String userAgent, Map<String, String> headers) {
        WebView webView = new WebView(context);
        
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        if (userAgent != null) {
            settings.setUserAgentString(userAgent);
        }
        
        CookieManager cookieManager  = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            cookieManager.setAcceptThirdPartyCookies(webView,true);
        }

        webView.setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links and redirects load only on the challenge host, as the bridge is exposed to
                // every page that this view loads.
                if (isWebUrl(url) && isHostUrl(host, url)) {
                    view.loadUrl(url);
                }
                // Returning true for every URL stops the WebView from navigating by itself;
                // allowed URLs are reloaded explicitly and all others are dropped.
                return true;
            }
        });

        return webView;
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        // A relative or null URL has no scheme and yields false.
        String scheme = Uri.parse(url).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    /**
     * Whether a web URL has the scheme, host and port of host.
     */
    private static boolean isHostUrl(String host, String url) {
        Uri origin = Uri.parse(host);
        Uri page = Uri.parse(url);
        return page.getScheme().equalsIgnoreCase(origin.getScheme()) && origin.getHost() != null
                && origin.getHost().equalsIgnoreCase(page.getHost()) && origin.getPort() == page.getPort();
    }

    private static void destroyWebView(WebView webView) {
        // WebView calls must run on the UI thread, and this is reached from the bridge thread and
        // from the timeout.
        new Handler(Looper.getMainLooper()).post(() -> {
            webView.setVisibility(View.GONE);
            webView.removeAllViews();
            webView.destroy();
            ViewGroup vp = (ViewGroup) webView.getParent();
            if (vp != null) {
                vp.removeView(webView);
            }
        });
    }

    /**
     * get headers when requesting
     */
    private static Map<String, String> getHostHeaders(String host) {
        synchronized (HostHeaders) {
            if (HostHeaders.containsKey(host)) {
                // A copy is returned so callers use it without the lock, and later bridge writes
                // cannot change a map already in use.
                return new HashMap<>(HostHeaders.get(host));
            } else {
                return null;
            }
        }
    }

    /**
     * Example: with X-A=1 stored for host, this returns X-Waf-Client-Type=app and X-A=1. Stored
     * headers are put last, so a stored header with the flag's name wins.
     */
    public static Map<String, String> getRequestHeaders(String host) {
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_FLAG, "app");
        Map<String, String> oldHeaders = getHostHeaders(host);
        if (oldHeaders != null) {
            headers.putAll(oldHeaders);
        }
        return headers;
    }

    /**
     * process response headers
     * @param host https://example.com:port
     * @param userAgent userAgent string, can be null
     * @param result must not null, callback
     */
    public static void handleResponseHeaders(Activity activity, String host, String userAgent, Map<String, String> headers, HandleResult result) {
        // A response without a token is not a challenge; it returns without calling result.
        if (headers.get(TOKEN_KEY) == null) {
            return;
        }
        // Runs inline on the main thread, otherwise posts there, since WebViews must be made and
        // used on it.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            handleResponseHeadersInUI(activity, host, userAgent, headers, result);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> handleResponseHeadersInUI(activity, host, userAgent, headers, result));
        }
    }

    private static void handleResponseHeadersInUI(Activity activity, String host, String userAgent, Map<String, String> headers, HandleResult result) {
        String type = headers.get(TYPE_KEY);
        // A "dytoken" type (any case) gets a background token; any other type does nothing and
        // calls no callback; no type at all shows verification.
        if(type != null){
            if(DY_TOKEN.equalsIgnoreCase(type)){
                handleTokenBackground(activity, host, userAgent, headers);
            }
        } else {
            handleVerification(activity, host, headers, result);
        }
    }

    @SuppressLint("JavascriptInterface")
    private static void handleTokenBackground(Activity activity, String host, String userAgent, Map<String, String> headers) {
        // Cheap early exit; addHostView below checks again under the lock.
        if(hostViewExist(host)){
            return;
        }
        // Uses the application context; this view is never added to a layout and stays GONE.
        WebView webView = createWebViewObject(activity.getApplicationContext(), host, userAgent, headers);
        if(!addHostView(host, webView)){
            return;
        }
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String message) {
                // Only the headers matter here; the returned action is ignored.
                parseWafJsonMessage(host, message);
            }
        }, "ReactNativeWebView");
        String authUrl = host + DYN_URI + headers.get(TOKEN_KEY);
        webView.loadUrl(authUrl);
    }

    // handle verification
    private static synchronized void handleVerification(Activity activity, String host, Map<String, String> headers, HandleResult result) {
        // Example: a second challenge 3 s after the first reports "resend" at once and opens no
        // page.
        if (System.currentTimeMillis() - ResponseSuccessTime < 5000) {
            result.onVerificationFailed("resend");
            return;
        }
        // Stamped before the page loads, so challenges arriving while this one is open are refused
        // only for the next 5 s.
        ResponseSuccessTime = System.currentTimeMillis();

        boolean hidden = false;
        // The "hidden" mode (any case) leaves the view GONE, but it is still added to the activity
        // and runs.
        if("hidden".equalsIgnoreCase(headers.get(DISPLAY_KEY))){
            hidden = true;
        }

        // The activity itself is used here because the view is added to its content.
        WebView webView = createWebViewObject(activity, host, null, headers);
        Runnable timeoutRunnable = () -> {
            result.onVerificationFailed("timeout");
            destroyWebView(webView);
        };
        // Binds to the current looper, which is the main one since this only runs from
        // handleResponseHeadersInUI.
        Handler handler = new Handler();
        // After 60 s without a bridge message, result gets "timeout" and the view is destroyed.
        handler.postDelayed(timeoutRunnable, 60000);

        if(!hidden){
            webView.setVisibility(View.VISIBLE);
        }

        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String message) {
                String action = parseWafJsonMessage(host, message);
                // Only a visible page refreshes the throttle time; a hidden one leaves the start
                // time in place.
                if (webView.getVisibility() == View.VISIBLE) {
                    ResponseSuccessTime = System.currentTimeMillis();
                }
                // A null action means the message was not JSON or had no "action".
                if(action == null){
                    action = "resend";
                }
                result.onVerificationCompleted(action);
                handler.removeCallbacks(timeoutRunnable);
                destroyWebView(webView);
            }
        }, "ReactNativeWebView");

        String authUrl = host + WAF_URI + headers.get(TOKEN_KEY);
        webView.loadUrl(authUrl);

        // Added last, filling the whole activity content over what is shown.
        activity.addContentView(webView,new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static boolean hostViewExist(String host) {
        synchronized (TokenWebViews) {
            return TokenWebViews.containsKey(host);
        }
    }

    /**
     * Example: {"setheaders":{"X-A":1},"action":"pass"} stores X-A="1" for host and returns
     * "pass". Malformed JSON returns null, and headers stored before a failure stay stored.
     */
    private static String parseWafJsonMessage(String host, String message) {
        try {
            JSONObject json = new JSONObject(message);
            if (json.has("setheaders")) {
                JSONObject data = json.getJSONObject("setheaders");
                Iterator<String> iterator = data.keys();

                while(iterator.hasNext()){
                    String key = iterator.next();
                    addHostHeaders(host, key, data.get(key).toString());
                }
            }
            if(json.has("action")) {
                return json.getString("action");
            }
        } catch (JSONException e) {
        }
        return null;
    }

}
