/*
 * Runs GatewayService under Robolectric over an installed devkit. The test follows its state
 * through the text of notification id 1. The gateway exits repeatedly, so the text shows the
 * restart delay doubling from 2 to 4 seconds. A bare ACTION_STOP intent leaves the service
 * running, while the stop action saved in its own notification makes it stop itself.
 */
package cc.cyvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<GatewayService> service;

    @Before public void reset() throws Exception { TestHost.resetSingletons(); }

    @After public void stop() {
        // Destroying the controller keeps a running service and its restart loop from outliving
        // the test.
        if (service != null) service.destroy();
    }

    /**
     * Returns an empty string when no notification is posted, so polling comparisons never see
     * null.
     */
    private String text() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test public void spawnsRestartsWithBackoffAndStopsOnlyWithTheKey() throws Exception {
        TestHost.installDevkit(app);
        service = Robolectric.buildService(GatewayService.class).create().startCommand(0, 1);
        // The node binary is copied into gw and made executable before the first exit is reported.
        TestHost.until(() -> text().equals("网关已退出，2 秒后重启"));
        assertTrue(new File(app.getFilesDir(), "gw/node").canExecute());
        TestHost.until(() -> text().equals("网关已退出，4 秒后重启"));

        // A stop intent built here from the action alone is ignored; half a second later the
        // service has still not stopped itself.
        service.withIntent(new Intent(app, GatewayService.class).setAction(GatewayService.ACTION_STOP)).startCommand(0, 2);
        Thread.sleep(500);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // The notification's first action holds the full stop intent, and replaying it stops the
        // service.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(GatewayService.ACTION_STOP, stop.getAction());
        service.withIntent(stop).startCommand(0, 3);
        TestHost.until(() -> shadowOf(service.get()).isStoppedBySelf());
    }
}
