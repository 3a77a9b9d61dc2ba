package cc.cyvinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The README's start: Robolectric is the host here, and this class does the host's part and no
 * more. It brings up the stand-ins (devkit host, gateway), launches MainActivity from its
 * launcher intent, creates and starts GatewayService as Android does after
 * startForegroundService, runs for a bounded time and prints what the main screen and the
 * service notification show. Run: mvn -q test -Dtest=Start  (-Dstart.seconds=N, default 30)
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Process host = TestHost.devkitHost(), gateway = null;
        ActivityController<MainActivity> main = null;
        ServiceController<GatewayService> service = null;
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("cc.cyvinor", MainActivity.class.getName());
            main = Robolectric.buildActivity(MainActivity.class, launch).setup();
            gateway = TestHost.gateway(main.get());
            // start.seconds is read in seconds: the default 30 gives 30000 ms.
            long end = System.currentTimeMillis() + Long.getLong("start.seconds", 30) * 1000;
            String shown = null;
            while (System.currentTimeMillis() < end) {
                // The main looper runs only when idled. Each turn advances it by 500 ms.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
                Intent started = shadowOf(main.get().getApplication()).getNextStartedService();
                // The service is created only once, from the first start intent seen.
                if (started != null && service == null) {
                    service = Robolectric.buildService(GatewayService.class, started).create().startCommand(0, 1);
                }
                String now = screen(main.get()) + "\n" + notification(main.get());
                // Prints only when the screen or the notification text has changed.
                if (!now.equals(shown)) System.out.println("---\n" + (shown = now));
                Thread.sleep(500);
            }
        } finally {
            if (service != null) service.destroy();
            // The service is torn down before the activity, and the processes last.
            if (main != null) main.pause().stop().destroy();
            TestHost.stop(gateway);
            TestHost.stop(host);
        }
    }

    private static String screen(MainActivity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        TextView status = (TextView) root.getChildAt(0);
        WebView web = (WebView) root.getChildAt(1);
        return "main screen: " + (status.isShown() ? "status \"" + status.getText() + "\", " : "")
                + "page " + shadowOf(web).getLastLoadedUrl();
    }

    private static String notification(MainActivity a) {
        // Notification id 1 is read as the service notification.
        Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getNotification(1);
        return "service notification: " + (n == null ? "none" : "\"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
    }
}
