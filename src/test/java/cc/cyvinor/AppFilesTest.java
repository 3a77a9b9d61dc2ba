package cc.cyvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Deploying files/app: first install, tamper restore, and a new version's redeploy. */
@RunWith(RobolectricTestRunner.class)
public class AppFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Env env;
    private final AtomicInteger paused = new AtomicInteger();

    @Before public void setUp() throws Exception {
        TestHost.resetSingletons();
        env = new Env(app);
    }

    private AppFiles.SyncResult sync() throws Exception {
        return AppFiles.ensureSynced(app, env, false, paused::incrementAndGet, paused::decrementAndGet);
    }

    @Test public void firstDeployThenTamperIsRestoredFromThePackage() throws Exception {
        AppFiles.SyncResult first = sync();
        assertEquals(AppFiles.SyncResult.FIRST_INSTALL, first.kind);
        assertEquals(AppFiles.assetText(app, "app/TAG").trim(), first.detail);
        File index = new File(env.app, "web/index.html");
        String page = TestHost.read(index);
        assertEquals(AppFiles.SyncResult.OK, sync().kind);

        TestHost.write(index, "<h1>changed</h1>");
        TestHost.write(new File(env.app, "web/extra.js"), "alert(1)");
        new File(env.app, "boot.mjs").delete();
        AppFiles.SyncResult fixed = sync();
        assertEquals(AppFiles.SyncResult.RESTORED, fixed.kind);
        assertEquals(Arrays.asList("boot.mjs (missing)", "web/extra.js", "web/index.html"),
                fixed.bad.stream().sorted().collect(java.util.stream.Collectors.toList()));
        assertEquals(page, TestHost.read(index));
        assertFalse(new File(env.app, "web/extra.js").exists());
        assertTrue(new File(env.app, "boot.mjs").isFile());
        assertEquals(0, paused.get());
        assertEquals(3, new org.json.JSONArray(AppFiles.takeRestored()).length());
        assertNull("reported once", AppFiles.takeRestored());
        assertEquals("repair", Ledger.recent(env, 1).getJSONObject(0).getString("kind"));
    }

    @Test public void aNewlyInstalledVersionRedeploysAndIsReportedOnce() throws Exception {
        sync();
        TestHost.write(new File(env.app, "TAG"), "older\n");
        // The new version is first launched two days after its install.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime =
                System.currentTimeMillis() - 2 * 86400000L;
        AppFiles.SyncResult up = sync();
        assertEquals(AppFiles.SyncResult.UPDATED, up.kind);
        assertEquals("1.0.0->1.0.0", up.detail);
        assertEquals(AppFiles.assetText(app, "app/TAG"), TestHost.read(new File(env.app, "TAG")));
        assertEquals("1.0.0->1.0.0", AppFiles.takeUpdated());
        assertNull(AppFiles.takeUpdated());
        assertEquals("the same version is checked once", AppFiles.SyncResult.OK, sync().kind);
    }
}
