/*
 * Tests Updater against a devkit host and a gateway process started by TestHost. The first test
 * writes a schedule with one job and ticks it, so the gateway reports a run in progress. A round
 * must then return false and install nothing. Once the gateway is stopped, a round installs the
 * devkit with the pinned checksum, makes node and bash executable and posts a ready notification.
 * The second test checks version comparison.
 */
package cc.cyvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void reset() throws Exception { TestHost.resetSingletons(); }

    @Test public void bringsTheDevkitToThePinButNotDuringARun() throws Exception {
        Process host = TestHost.devkitHost(), gateway = TestHost.gateway(app);
        Env env = new Env(app);
        try {
            TestHost.write(new File(env.home, "ccapp-sched.json"),
                    "[{\"at\":1,\"text\":\"跑着\",\"perms\":[{\"tool\":\"Bash\",\"input\":{}}]}]");
            TestHost.post("/api/sched/tick", "{}");
            assertTrue(Updater.gatewayBusy());
            assertFalse(Updater.get(app).round());
            assertFalse("no install while a run is active", env.usr.exists());

            TestHost.stop(gateway);
            // The gateway is stopped here so the updater sees no active run.
            assertTrue(Updater.get(app).round());
            JSONObject pin = Updater.devkitPin(app);
            assertEquals(pin.getJSONObject("gz").getString("sha256"), env.devkitInfo().getString("sha256"));
            assertTrue(env.devkitReady() && env.bin("node").canExecute() && env.bin("bash").canExecute());
            assertEquals("开发工具包已就绪", String.valueOf(TestHost.posted(app, "开发工具包已就绪")
                    .extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));
            // A further round at the pinned version still returns true, so true here does not mean
            // something was installed.
            assertTrue("at the pin: nothing to do", Updater.get(app).round());
        } finally {
            TestHost.stop(gateway);
            TestHost.stop(host);
        }
    }

    @Test public void versionsCompareByNumberPartByPart() {
        // Parts compare as numbers, so 10 is above 9, and a missing trailing part equals 0, as 4.5
        // against 4.5.0 shows.
        assertTrue(Updater.cmpVer("4.10", "4.9") > 0);
        assertEquals(0, Updater.cmpVer("4.5", "4.5.0"));
        assertTrue(Updater.cmpVer("4.5", "4.5.1") < 0);
    }
}
