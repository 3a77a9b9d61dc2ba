/*
 * Runs a permission ask from start to finish against the real gateway script. A schedule file
 * holds one entry whose run needs a Bash ask, a sched tick makes the gateway start it, and Notify,
 * reading the gateway's events, posts the ask notification. Broadcasting the deny action's saved
 * intent must end the run with an error notice that carries the schedule text and a content
 * intent, and must withdraw the ask.
 */
package cc.cyvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void reset() throws Exception { TestHost.resetSingletons(); }

    @Test public void askNotificationDenyEndsTheRunAndDoneFollows() throws Exception {
        Process gateway = TestHost.gateway(app);
        try {
            File home = new File(app.getFilesDir(), "home");
            // The ask notification's text is expected to come from the entry's input.command.
            TestHost.write(new File(home, "ccapp-sched.json"), "[{\"at\":1,\"text\":\"清理构建目录\",\"perms\":"
                    + "[{\"tool\":\"Bash\",\"input\":{\"command\":\"rm -rf build\"},\"description\":\"rm\"}]}]");
            Notify.get(app).start();
            assertEquals(200, TestHost.post("/api/sched/tick", "{\"at\":0}"));

            TestHost.until(() -> TestHost.posted(app, "需要确认：Bash") != null);
            Notification ask = TestHost.posted(app, "需要确认：Bash");
            assertEquals("rm -rf build", String.valueOf(ask.extras.getCharSequence(Notification.EXTRA_TEXT)));
            assertEquals("拒绝", String.valueOf(ask.actions[0].title));
            // Robolectric keeps the intent inside the PendingIntent, so the test broadcasts it
            // itself, as tapping the action would.
            Intent deny = shadowOf(ask.actions[0].actionIntent).getSavedIntent();
            app.sendBroadcast(deny);

            TestHost.until(() -> TestHost.posted(app, "出错了") != null);
            assertNull(TestHost.posted(app, "需要确认：Bash"));
            Notification done = TestHost.posted(app, "出错了");
            assertEquals("清理构建目录", String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TEXT)));
            assertNotNull(done.contentIntent);
        } finally {
            Notify.get(app).stop();
            TestHost.stop(gateway);
        }
    }
}
