/*
 * Checks WafHttpSecurity's handling of response headers under Robolectric: which responses open a
 * page, what URL and visibility it gets, how the page's messages become request headers and
 * HandleResult calls, and when a challenge times out or is refused. Each test feeds headers
 * through verify or handleResponseHeaders, drives the page with WafPage, and asserts on the stored
 * headers and on results. Each test uses its own host, since pages and headers are kept per host,
 * and setUp reopens the static gate before every test.
 */
package com.bytedance.gameprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WafHttpSecurityTest {
    /**
     * Callback outcomes in arrival order, as "completed <action>" or "failed <action>", so tests
     * can assert both the sequence and that nothing extra arrived.
     */
    private final List<String> results = new ArrayList<>();
    private final WafHttpSecurity.HandleResult result = new WafHttpSecurity.HandleResult() {
        @Override
        public void onVerificationCompleted(String action) {
            results.add("completed " + action);
        }

        @Override
        public void onVerificationFailed(String action) {
            results.add("failed " + action);
        }
    };
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // This activity's content view is where verification pages are added and looked up.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        openGate();
    }

    /** The 5 s gate is static and real-time: each test starts with it open. */
    private static void openGate() throws ReflectiveOperationException {
        // getDeclaredField makes setUp fail with NoSuchFieldException if the field is renamed; the
        // null receiver below works because the field is static.
        Field gate = WafHttpSecurity.class.getDeclaredField("ResponseSuccessTime");
        gate.setAccessible(true);
        gate.setLong(null, 0);
    }

    /**
     * Builds a map from alternating keys and values, e.g. ("a","1","b","2") gives {a=1, b=2}; a
     * repeated key keeps its last value and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> headers(String... pairs) {
        Map<String, String> headers = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            headers.put(pairs[i], pairs[i + 1]);
        }
        return headers;
    }

    /**
     * Sends a challenge with no user agent and returns the content's last child if it is a
     * WebView, so it is null when no page was ever added and an older page when no new one was.
     */
    private WebView verify(String host, String... pairs) {
        WafHttpSecurity.handleResponseHeaders(activity, host, null, headers(pairs), result);
        return WafPage.verificationView(activity);
    }

    @Test
    public void requestHeadersAlwaysNameTheAppClient() {
        // Exact map equality: a host with no stored headers gets this single header and nothing
        // more.
        assertEquals(headers("X-Waf-Client-Type", "app"), WafHttpSecurity.getRequestHeaders("https://w1.test"));
    }

    @Test
    public void dytokenPageLoadsOncePerHostAndItsHeadersAreSent() throws Exception {
        String host = "https://w2.test";
        // The type is matched ignoring case: DYTOKEN here and dytoken below both count as the
        // token type.
        WafHttpSecurity.handleResponseHeaders(activity, host, "UA", headers("X-Waf-Sdk-Token", "t1", "X-Waf-Sdk-Type", "DYTOKEN"), null);
        WebView page = WafPage.dytokenView(host);
        assertEquals(host + "/waf/sdk/v1/dytoken?token=t1", WafPage.url(page));
        assertEquals(View.GONE, page.getVisibility());

        // A second token for the same host neither replaces the page nor reloads it; the URL still
        // carries t1.
        WafHttpSecurity.handleResponseHeaders(activity, host, "UA", headers("X-Waf-Sdk-Token", "t2", "X-Waf-Sdk-Type", "dytoken"), null);
        assertSame(page, WafPage.dytokenView(host));
        assertEquals(host + "/waf/sdk/v1/dytoken?token=t1", WafPage.url(page));

        // Numbers in setheaders are stored as text (5 becomes "5"), and a later message overwrites
        // only the keys it names, so X-Num survives while X-Dy becomes b.
        WafPage.postMessage(page, "{\"setheaders\":{\"X-Dy\":\"a\",\"X-Num\":5}}");
        WafPage.postMessage(page, "{\"setheaders\":{\"X-Dy\":\"b\"}}");
        assertEquals(headers("X-Waf-Client-Type", "app", "X-Dy", "b", "X-Num", "5"), WafHttpSecurity.getRequestHeaders(host));
        // Headers set by one host's page are not sent to another host.
        assertEquals(headers("X-Waf-Client-Type", "app"), WafHttpSecurity.getRequestHeaders("https://other.test"));
    }

    @Test
    public void verificationPageStoresHeadersCompletesWithItsActionAndIsTornDown() throws Exception {
        String host = "https://w3.test";
        WebView page = verify(host, "X-Waf-Sdk-Token", "v1");
        assertEquals(host + "/waf/sdk/v1/verification?token=v1", WafPage.url(page));
        // With no display mode header the verification page is shown.
        assertEquals(View.VISIBLE, page.getVisibility());

        // Links load only on the challenge host, where the bridge belongs.
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The last loaded URL shows whether the client let a navigation through: unchanged means
        // it was refused.
        client.shouldOverrideUrlLoading(page, "https://elsewhere.test/waf");
        assertEquals(host + "/waf/sdk/v1/verification?token=v1", WafPage.url(page));
        client.shouldOverrideUrlLoading(page, host + "/waf/next");
        assertEquals(host + "/waf/next", WafPage.url(page));

        WafPage.postMessage(page, "{\"setheaders\":{\"X-Pass\":\"ok\"},\"action\":\"verified\"}");
        // Completion and removal are posted to the main looper and only appear after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("completed verified"), results);
        assertNull(WafPage.verificationView(activity));
        assertEquals("ok", WafHttpSecurity.getRequestHeaders(host).get("X-Pass"));

        // The timeout was cancelled by the message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Sixty-one seconds pass the 60-second timeout of the timeout test, so a second entry here
        // would be a late "failed timeout".
        assertEquals(1, results.size());
    }

    @Test
    public void responsesWithoutTokenOrWithAnotherTypeAreIgnored() throws Exception {
        String host = "https://ignored.test";
        // A dytoken type without a token is ignored, and so is a token whose type is not dytoken.
        verify(host, "X-Waf-Sdk-Type", "dytoken");
        verify(host, "X-Waf-Sdk-Token", "t", "X-Waf-Sdk-Type", "captcha");
        // Idling past the timeout also shows that no page was left waiting for a timeout callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(WafPage.dytokenView(host));
        assertNull(WafPage.verificationView(activity));
        assertTrue(results.isEmpty());
    }

    @Test
    public void hiddenModeKeepsThePageOutOfSight() {
        // A display mode of Hidden, in this case, sets the verification page to GONE.
        assertEquals(View.GONE, verify("https://hidden.test", "X-Waf-Sdk-Token", "v", "X-Waf-Sdk-Displaymode", "Hidden").getVisibility());
    }

    @Test
    public void messageWithoutActionOrNotJsonCompletesWithResend() throws Exception {
        // A message without an action and one that is not JSON both complete with the action
        // "resend".
        WafPage.postMessage(verify("https://noaction.test", "X-Waf-Sdk-Token", "v"), "{}");
        // The first challenge has closed the five-second gate; without reopening it the second
        // would be answered "failed resend", as in the next test.
        openGate();
        WafPage.postMessage(verify("https://notjson.test", "X-Waf-Sdk-Token", "v"), "not json");
        assertEquals(List.of("completed resend", "completed resend"), results);
    }

    @Test
    public void secondChallengeWithinFiveSecondsGetsResend() {
        WebView first = verify("https://gate.test", "X-Waf-Sdk-Token", "v1");
        // The refused challenge adds no page, so the first is still the last child, and the single
        // result is the refusal.
        assertSame(first, verify("https://gate.test", "X-Waf-Sdk-Token", "v2"));
        assertEquals(List.of("failed resend"), results);
    }

    @Test
    public void noMessageInSixtySecondsTimesOutAndRemovesThePage() {
        verify("https://timeout.test", "X-Waf-Sdk-Token", "v");
        // Fifty-nine seconds are not enough; the sixtieth brings "failed timeout" and removes the
        // page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("failed timeout"), results);
        assertNull(WafPage.verificationView(activity));
    }

    @Test
    public void callOffTheMainThreadIsPostedToIt() throws Exception {
        // The worker thread's call is posted to the main looper, so nothing is added until idle
        // runs it; verify's return value inside the thread is not used.
        Thread thread = new Thread(() -> verify("https://thread.test", "X-Waf-Sdk-Token", "v"));
        thread.start();
        thread.join();
        assertNull(WafPage.verificationView(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WafPage.verificationView(activity) == null);
    }
}
