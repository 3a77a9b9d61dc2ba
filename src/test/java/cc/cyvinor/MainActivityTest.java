/*
 * Robolectric tests of MainActivity cover launch, its WebView's request interception, keyed
 * internal intents, session links from notifications and the static foreground flags. Each test
 * first resets the app's singletons, then builds the activity and reads its content root, where
 * child 0 is the status text and child 1 the WebView. The activity's work finishes off the main
 * thread, so the tests wait through TestHost.until, which idles the main looper between checks.
 */
package cc.cyvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before public void reset() throws Exception { TestHost.resetSingletons(); }

    /**
     * The content view's first child is the layout the tests index into, so these casts fail if
     * that layout changes.
     */
    private static ViewGroup root(MainActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void launchDeploysStartsTheServiceAndServesTheUi() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView web = (WebView) root(a).getChildAt(1);
        // The page URL is loaded only once deployment has finished, so the test polls instead of
        // asserting at once.
        TestHost.until(() -> shadowOf(web).getLastLoadedUrl() != null);

        assertEquals("https://" + Env.HOST + "/index.html", shadowOf(web).getLastLoadedUrl());
        File index = new File(a.getFilesDir(), "app/web/index.html");
        assertTrue(new File(a.getFilesDir(), "app/boot.mjs").isFile());
        assertEquals(GatewayService.class.getName(),
                shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
        // Calls the WebView client directly with a made-up request; the UI host's root path must
        // serve the deployed index.html bytes as text/html.
        WebResourceResponse page = shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, TestHost.request("https://" + Env.HOST + "/"));
        assertEquals("text/html", page.getMimeType());
        assertEquals(new String(Files.readAllBytes(index.toPath())), new String(page.getData().readAllBytes()));
        // A dot-dot path that would reach app/boot.mjs, outside app/web, must get a 404 response,
        // not the file.
        assertEquals(404, shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, TestHost.request("https://" + Env.HOST + "/../boot.mjs")).getStatusCode());
        // A request to another host returns null, which leaves loading to the WebView itself.
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, TestHost.request("https://example.com/")));
        TextView status = (TextView) root(a).getChildAt(0);
        assertTrue(status.isShown());
        assertEquals("正在启动网关…", status.getText().toString());
    }

    @Test public void internalIntentsActOnlyWithTheKey() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShizukuSetup shz = ShizukuSetup.get(a);
        // An intent with the wrong EXTRA_KEY value must leave the setup phase idle; the fixed
        // sleep gives any wrongly started work time to show.
        a.onNewIntent(new Intent(a, MainActivity.class).setAction("cc.cyvinor.SHIZUKU")
                .putExtra(MainActivity.EXTRA_KEY, "not-the-key"));
        Thread.sleep(300);
        assertEquals("idle", shz.phase);

        // MainActivity.internal builds the intent with the real key, so setup actually runs and
        // here ends in the error phase with a failure message.
        a.onNewIntent(MainActivity.internal(a, "cc.cyvinor.SHIZUKU"));
        TestHost.until(() -> shz.message.startsWith("装 Shizuku 失败"));
        assertEquals("error", shz.phase);
    }

    @Test public void sessionNotificationOpensTheUiOnItsSession() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) root(a).getChildAt(1);
        TestHost.until(() -> shadowOf(web).getLastLoadedUrl() != null);
        a.onNewIntent(new Intent(a, MainActivity.class).setAction(Notify.ACTION_OPEN).putExtra("session", "s 1"));
        // The session extra is URL-encoded into the query, so the space in "s 1" becomes %20.
        assertEquals("https://" + Env.HOST + "/index.html?session=s%201", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void foregroundFollowsThisScreenAndTheBrowser() {
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class).setup();
        // appForeground holds while either MainActivity or BrowserActivity is visible, and pausing
        // this screen clears MainActivity.visible.
        assertTrue(MainActivity.visible && MainActivity.appForeground());
        c.pause();
        assertFalse(MainActivity.appForeground());
        BrowserActivity.visible = true;
        assertTrue(MainActivity.appForeground());
        // Cleared by hand so the static flag does not carry into later tests.
        BrowserActivity.visible = false;
    }
}
