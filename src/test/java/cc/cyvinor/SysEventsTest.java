/*
 * Tests the app's responses to system broadcasts. Boot registers the alarm from
 * home/ccapp-sched-next, records bootSeen in ShizukuSetup's prefs and, without autostart consent,
 * starts no gateway; a change of the exact-alarm permission registers the alarm again. Package
 * replacement deletes the updates staging folder, and once a devkit is installed and a reopen is
 * pending it starts GatewayService and MainActivity and posts an updated notice.
 */
package cc.cyvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SysEventsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void reset() throws Exception {
        TestHost.resetSingletons();
        // Same reset of SchedAlarm's private static lastAt as in SchedAlarmTest, so set's repeat
        // check starts fresh.
        Field last = SchedAlarm.class.getDeclaredField("lastAt");
        last.setAccessible(true);
        last.setLong(null, -1);
    }

    private void broadcast(String action) throws Exception {
        app.sendBroadcast(new Intent(action));
        // Idles the main looper once so the receivers run before the assertions.
        TestHost.until(() -> true);
    }

    @Test public void bootRegistersTheAlarmAndPermissionChangeRegistersItAgain() throws Exception {
        AlarmManager am = app.getSystemService(AlarmManager.class);
        TestHost.write(new File(app.getFilesDir(), "home/ccapp-sched-next"), String.valueOf(SchedAlarmTest.LATER));
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(SchedAlarmTest.LATER, shadowOf(am).getNextScheduledAlarm().getTriggerAtMs());
        assertTrue(ShizukuSetup.get(app).prefs().getLong("bootSeen", 0) > 0);
        assertNull("no autostart consent: no gateway at boot", shadowOf(app).getNextStartedService());

        SchedAlarmTest.dropAlarm(app);
        // fromFile sees the same time as the last one set and skips it, so the alarm stays
        // dropped; only the permission broadcast registers it again.
        SchedAlarm.fromFile(app);
        assertNull(shadowOf(am).getNextScheduledAlarm());
        broadcast("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED");
        assertEquals(SchedAlarmTest.LATER, shadowOf(am).getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test public void packageReplacedClearsTheStagingAndStartsTheGateway() throws Exception {
        File staged = new File(app.getFilesDir(), "updates/cccodroid.apk");
        TestHost.write(staged, "apk");
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        // The whole updates folder is removed, not just the staged apk.
        assertFalse(staged.getParentFile().exists());
        assertNull("devkit not ready: no gateway", shadowOf(app).getNextStartedService());

        TestHost.installDevkit(app);
        // A recent reopenAt in the "upd" prefs asks for MainActivity to be opened again after the
        // update.
        app.getSharedPreferences("upd", 0).edit().putLong("reopenAt", System.currentTimeMillis()).commit();
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(GatewayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        TestHost.until(() -> TestHost.posted(app, "cccodroid 已更新") != null);
    }
}
