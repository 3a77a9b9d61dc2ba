/*
 * Drives the in-app browser through Robolectric, starting each test from the main screen, whose
 * page link launches BrowserActivity. The tests then work on the BrowserPane's WebView, its
 * WebViewClient and its address bar. Assertions read back effects rather than internals: what the
 * shadow WebView last loaded or evaluated, the latest toast, and the next activity started. Setup
 * has a fixed order. The link must be overridden in the main WebView before its started intent
 * exists, and that intent is what builds the browser activity.
 */
package cc.cyvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Application context whose shadow records activities started outside the browser pane, such
     * as the mailto hand-off.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BrowserPane pane;
    private WebViewClient client;

    @Before public void open() throws Exception {
        TestHost.resetSingletons();
        // A link in the main screen's page opens the browser window.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main WebView is found by position, as the second child of the content root's first
        // child, so a layout change there breaks the lookup before any assertion runs.
        WebView mainWeb = (WebView) ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(1);
        // A true result means the main screen took the link itself instead of loading it in place,
        // and the intent it started is read right after.
        assertTrue(shadowOf(mainWeb).getWebViewClient().shouldOverrideUrlLoading(mainWeb,
                TestHost.request("https://example.com/docs")));
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        pane = (BrowserPane) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The client comes from the shadow so the tests can call its callbacks directly, the way
        // WebView would.
        client = shadowOf(pane.web).getWebViewClient();
    }

    /**
     * Types into the address bar, found as the fourth child of the pane's toolbar, and fires the
     * Go action. It returns the URL last loaded, so a refused address returns whatever was loaded
     * before.
     */
    private String go(String typed) {
        EditText bar = (EditText) ((ViewGroup) pane.getChildAt(0)).getChildAt(3);
        bar.setText(typed);
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        return shadowOf(pane.web).getLastLoadedUrl();
    }

    @Test public void loadsBlocksTheUiHostAndTheGatewayAndHandsOtherSchemesOut() {
        // The first page is the link tapped on the main screen, which shows the intent carried the
        // URL through.
        assertEquals("https://example.com/docs", shadowOf(pane.web).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(pane.web, TestHost.request("https://" + Env.HOST + "/index.html")));
        assertEquals("这个地址是 cccodroid 自己用的，不能在内置浏览器里打开", ShadowToast.getTextOfLatestToast());
        // Subresource requests to the local gateway get a synthetic 403 response, while an
        // ordinary request returns null so WebView fetches it normally.
        assertEquals(403, client.shouldInterceptRequest(pane.web,
                TestHost.request("http://127.0.0.1:8791/api/state")).getStatusCode());
        assertNull(client.shouldInterceptRequest(pane.web, TestHost.request("https://example.com/a.js")));

        // A non-web scheme leaves the app as an implicit ACTION_VIEW intent with no component, so
        // the system picks the handler.
        assertTrue(client.shouldOverrideUrlLoading(pane.web, TestHost.request("mailto:dev@example.com")));
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("mailto:dev@example.com", out.getDataString());
        assertNull(out.getComponent());
    }

    @Test public void addressBarCompletesOrSearchesAndKeepsBlockedAddressesOut() {
        // Three completion cases: a host with a port gets http, a dotted host with a path gets
        // https, and text with spaces becomes a search with %20 encoding.
        assertEquals("http://localhost:3000", go("localhost:3000"));
        assertEquals("https://github.com/x", go("github.com/x"));
        assertEquals("https://www.bing.com/search?q=how%20to%20x", go("how to x"));
        // Remembers the last load so the three blocked inputs below can be shown to leave it
        // untouched.
        String before = shadowOf(pane.web).getLastLoadedUrl();
        go("127.0.0.1:8791/api/state");
        // Upper case with a trailing dot still matches the UI host, and so does a subdomain of it.
        go("https://" + Env.HOST.toUpperCase() + "./");
        go("https://a." + Env.HOST + "/");
        assertEquals(before, shadowOf(pane.web).getLastLoadedUrl());
        assertFalse(BrowserPane.forbidden("http://127.0.0.1:8790/"));
        assertFalse(BrowserPane.forbidden("https://x" + Env.HOST + "/"));
    }

    @Test public void devtoolsInjectErudaAndPickInjectsThePickScript() {
        ViewGroup bar = (ViewGroup) pane.getChildAt(0);
        // The fifth and sixth toolbar children are the devtools and pick buttons, taken by
        // position.
        bar.getChildAt(4).performClick();
        // With devtools on, the injection happens when the page finishes loading, wrapped in a
        // window-flag guard so a second injection is skipped.
        client.onPageFinished(pane.web, "https://example.com/docs");
        String js = shadowOf(pane.web).getLastEvaluatedJavascript();
        assertTrue(js.startsWith("if(!window.__ccEruda)") && js.contains("eruda.init("));

        // cc-pick.js read from the assets is injected, then the pane polls for the tapped element.
        bar.getChildAt(5).performClick();
        assertTrue(shadowOf(pane.web).getLastEvaluatedJavascript().contains("window.__ccPicked"));
        // Feeds the poll callback a JSON object encoded as a quoted, escaped string, the form
        // evaluateJavascript returns, and expects the toast refusing to pass the pick on from this
        // pane.
        shadowOf(pane.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"tag\\\":\\\"h1\\\"}\"");
        assertEquals("只有在 cccodroid 里打开的浏览器窗格能把选中的发给 Claude", ShadowToast.getTextOfLatestToast());
    }
}
