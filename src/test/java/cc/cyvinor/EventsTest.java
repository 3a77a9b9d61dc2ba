/*
 * Sends broadcasts to the Events receiver and checks where each result lands. A file install
 * reports through a toast, a shizuku install through ShizukuSetup's phase and message, and an apk
 * failure or background confirmation through a posted notification. The pairing test delivers a
 * code the way a notification's inline reply would and checks that ShizukuSetup sees it.
 */
package cc.cyvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.Notification;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void reset() throws Exception { TestHost.resetSingletons(); }

    /**
     * Builds the PackageInstaller status broadcast as the system delivers it, plus a "what" extra
     * naming the kind of install. The confirm intent is attached as EXTRA_INTENT only for the
     * pending-user-action case.
     */
    private void installed(String what, int status, String msg, Intent confirm) throws Exception {
        Intent i = new Intent(app, Events.class).setAction(Events.ACTION_INSTALLED).putExtra("what", what)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, msg);
        if (confirm != null) i.putExtra(Intent.EXTRA_INTENT, confirm);
        app.sendBroadcast(i);
        TestHost.until(() -> true);
    }

    @Test public void installResultsGoWhereTheirKindSays() throws Exception {
        installed("file", PackageInstaller.STATUS_SUCCESS, null, null);
        assertEquals("已安装", ShadowToast.getTextOfLatestToast());

        // The installer's failure message reaches ShizukuSetup's message with a fixed prefix, and
        // the phase becomes "error".
        installed("shizuku", PackageInstaller.STATUS_FAILURE, "签名冲突", null);
        assertEquals("error", ShizukuSetup.get(app).phase);
        assertEquals("没装上：签名冲突", ShizukuSetup.get(app).message);

        // For an aborted install the notification text is fixed rather than the installer's
        // "aborted" message, so the status code decides the wording.
        installed("apk", PackageInstaller.STATUS_FAILURE_ABORTED, "aborted", null);
        Notification n = TestHost.posted(app, "安装失败");
        assertEquals("取消了", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // A pending-user-action result carries the system's confirm intent, and the test expects
        // it to wait in a notification.
        installed("file", PackageInstaller.STATUS_PENDING_USER_ACTION, null,
                new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        assertNotNull("in the background the confirmation waits in a notification",
                TestHost.posted(app, "安装应用"));
    }

    @Test public void pairingCodeTypedIntoTheNotificationReachesShizukuSetup() throws Exception {
        Intent i = new Intent(app, Events.class).setAction(Events.ACTION_PAIR);
        Bundle typed = new Bundle();
        // "12 34" holds only four digits, so ShizukuSetup moves to the pairing phase but reports
        // the required code length.
        typed.putCharSequence(Events.KEY_CODE, "12 34");
        // addResultsToIntent attaches the typed text under KEY_CODE exactly as a notification
        // reply action would.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(Events.KEY_CODE).build()}, i, typed);
        app.sendBroadcast(i);
        TestHost.until(() -> "pairing".equals(ShizukuSetup.get(app).phase));
        assertEquals("配对码是 6 位数字", ShizukuSetup.get(app).message);
    }
}
