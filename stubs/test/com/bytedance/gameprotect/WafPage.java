/*
 * Stand-in for the WAF server's challenge pages under Robolectric, which runs no JavaScript and reaches
 * no server. It finds the WebView that WafHttpSecurity loaded a page into and calls that page's
 * ReactNativeWebView bridge, as the page's own script would.
 */
package com.bytedance.gameprotect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class WafPage {
    /** The hidden WebView that loads the dynamic-token page for the host, or null. */
    public static WebView dytokenView(String host) throws ReflectiveOperationException {
        Field field = WafHttpSecurity.class.getDeclaredField("TokenWebViews");
        field.setAccessible(true);
        return (WebView) ((Map<?, ?>) field.get(null)).get(host);
    }

    /** The verification WebView last added to the activity's content, or null. */
    public static WebView verificationView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int last = content.getChildCount() - 1;
        return last >= 0 && content.getChildAt(last) instanceof WebView ? (WebView) content.getChildAt(last) : null;
    }

    /** The URL that the page was loaded from. */
    public static String url(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** Posts a message from the page, as its script calls window.ReactNativeWebView.postMessage. */
    public static void postMessage(WebView view, String message) throws ReflectiveOperationException {
        Object bridge = shadowOf(view).getJavascriptInterface("ReactNativeWebView");
        Method method = bridge.getClass().getMethod("postMessage", String.class);
        method.setAccessible(true);
        method.invoke(bridge, message);
    }
}
