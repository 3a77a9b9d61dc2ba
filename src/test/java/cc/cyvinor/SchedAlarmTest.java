/*
 * Tests SchedAlarm, which keeps one AlarmManager alarm for the next schedule time and writes that
 * time to home/ccapp-sched-next. The alarm broadcast starts GatewayService with ACTION_ALARM, the
 * gateway runs what is due, and the next time left in the schedule is then registered and written
 * out. set skips a time equal to the last one it set, even if the alarm was removed under it, and
 * 0 cancels. fromFile ignores text that is not a usable time but trims surrounding whitespace.
 */
package cc.cyvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SchedAlarmTest {
    /**
     * A fixed trigger time later than the due entry at 1000, so it stays in the schedule and
     * becomes the next alarm.
     */
    static final long LATER = 4102444800000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final File next = new File(app.getFilesDir(), "home/ccapp-sched-next");

    @Before public void reset() throws Exception {
        TestHost.resetSingletons();
        // lastAt is a private static; setting it to -1 keeps an earlier test's set call from
        // making this test's first set look like a repeat.
        Field last = SchedAlarm.class.getDeclaredField("lastAt");
        last.setAccessible(true);
        last.setLong(null, -1);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test public void alarmStartsTheServiceAndTheGatewayRunsWhatIsDue() throws Exception {
        Process gateway = TestHost.gateway(app);
        ServiceController<GatewayService> service = null;
        try {
            File sched = new File(app.getFilesDir(), "home/ccapp-sched.json");
            TestHost.write(sched, "[{\"at\":1000,\"text\":\"晨报\"},{\"at\":" + LATER + ",\"text\":\"以后\"}]");
            app.sendBroadcast(new Intent(app, SchedAlarm.class).setAction(SchedAlarm.ACTION)
                    .putExtra(SchedAlarm.EXTRA_AT, 1000L));
            // An always-true condition idles the main looper once so the broadcast receiver runs.
            TestHost.until(() -> true);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(GatewayService.ACTION_ALARM, started.getAction());
            // Robolectric does not create started services itself, so the test builds the service
            // from the recorded intent.
            service = Robolectric.buildService(GatewayService.class, started).create().startCommand(0, 1);

            TestHost.until(() -> alarms().peekNextScheduledAlarm() != null);
            // The entry at 1000 has run and been removed; LATER remains and is both scheduled and
            // written to the next-time file.
            assertEquals(LATER, alarms().getNextScheduledAlarm().getTriggerAtMs());
            assertEquals(String.valueOf(LATER), TestHost.read(next));
            JSONArray left = new JSONArray(TestHost.read(sched));
            assertEquals(1, left.length());
            assertEquals("以后", left.getJSONObject(0).getString("text"));
        } finally {
            if (service != null) service.destroy();
            TestHost.stop(gateway);
        }
    }

    /** Takes the app's alarm away behind SchedAlarm's back. */
    static void dropAlarm(Application app) {
        // cancel finds the alarm only if this PendingIntent matches the one that was set, by
        // request code 70 and the intent's component and action.
        app.getSystemService(AlarmManager.class).cancel(PendingIntent.getBroadcast(app, 70,
                new Intent(app, SchedAlarm.class).setAction(SchedAlarm.ACTION), PendingIntent.FLAG_IMMUTABLE));
    }

    @Test public void setSkipsTheSameTimeAndZeroCancels() {
        SchedAlarm.set(app, LATER);
        assertEquals(1, alarms().getScheduledAlarms().size());
        dropAlarm(app);
        // lastAt still equals LATER, so set does nothing and the dropped alarm stays gone.
        SchedAlarm.set(app, LATER);
        assertEquals(0, alarms().getScheduledAlarms().size());
        SchedAlarm.set(app, LATER + 1);
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Zero cancels the alarm instead of scheduling one.
        SchedAlarm.set(app, 0);
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test public void fromFileRejectsWhatIsNotATime() throws Exception {
        // None of these may schedule an alarm, including digit strings of 17 and 40 characters;
        // the assertion message names the failing input.
        for (String bad : new String[]{"tomorrow", "12345678901234567", "1".repeat(40)}) {
            TestHost.write(next, bad);
            SchedAlarm.fromFile(app);
            assertNull(bad, alarms().getNextScheduledAlarm());
        }
        // Whitespace and a newline around the number are accepted.
        TestHost.write(next, " " + LATER + "\n");
        SchedAlarm.fromFile(app);
        assertEquals(LATER, alarms().getNextScheduledAlarm().getTriggerAtMs());
    }
}
