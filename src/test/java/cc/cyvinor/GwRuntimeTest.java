/*
 * Installs a devkit, then calls GwRuntime.ensure in three situations. With matching local files it
 * copies them and removes anything the pin does not list. With a changed local file it refuses
 * offline and fetches when allowed. Under another package name it refuses before touching disk.
 * The node hash is compared against the pin each time.
 */
package cc.cyvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GwRuntime.ensure: copy from the prefix, fetch the base module, or say why not. */
@RunWith(RobolectricTestRunner.class)
public class GwRuntimeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void reset() throws Exception { TestHost.resetSingletons(); }

    @Test public void ensureCopiesFetchesOrRefuses() throws Exception {
        Env env = TestHost.installDevkit(app);
        GwRuntime rt = new GwRuntime(app, env);
        String pinned = GwRuntime.pin(app).getJSONObject("gw").getJSONObject("node").getString("sha256");
        // A stray file not listed in the pin is planted to show ensure deletes it.
        TestHost.write(new File(rt.dir, "stray.so"), "x");
        // A null result means success, and the copied node matches the pinned sha256.
        assertNull(rt.ensure(false, null));
        assertEquals(pinned, Installer.sha256(rt.node()));
        assertTrue(rt.node().canExecute());
        assertFalse("not in the pin: removed", new File(rt.dir, "stray.so").exists());

        // Changing the devkit's node and deleting the copy makes the offline call refuse with a
        // count of mismatched files, here one.
        TestHost.write(env.bin("node"), "#!/bin/sh\necho changed\n");
        rt.node().delete();
        assertEquals("网关运行库有 1 个文件和安装包对不上", rt.ensure(false, null));
        Process host = TestHost.devkitHost();
        try {
            // With the devkit host running, the online call succeeds and restores the pinned file.
            assertNull(rt.ensure(true, null));
        } finally {
            TestHost.stop(host);
        }
        assertEquals(pinned, Installer.sha256(rt.node()));

        // A context reporting another package name makes the pin's package check fail.
        Context other = new ContextWrapper(app) {
            @Override public String getPackageName() { return "cc.other"; }
        };
        rt.node().delete();
        assertEquals("网关运行库的清单是给 cc.cyvinor 的", new GwRuntime(other, env).ensure(true, null));
        assertFalse("refused before anything on disk is touched", rt.node().exists());
    }
}
