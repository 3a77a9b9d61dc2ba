package cc.cyvinor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** 分屏失败后的系统通知。 */
final class SplitPairingNotice {
    private static final String TAG = "split-pairing";
    static final String ACTION_ACK = "cc.cyvinor.SPLIT_PAIRING_ACK";
    private static final int ID = 1;
    /**
     * A single worker runs show and dismiss in submission order, so a dismiss queued after a show
     * cancels that notification rather than racing it.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(
        task -> {
            Thread thread = new Thread(task, "split-pairing-notice");
            // As a daemon thread, it does not keep the process alive.
            thread.setDaemon(true);
            return thread;
        });

    /** 在后台线程检查条件并发出通知；发出前再查一次条件。 */
    static void show(Context context, String message, BooleanSupplier firstCheck) {
        // The application context keeps the queued task from holding on to an Activity.
        Context app = context.getApplicationContext();
        worker.execute(() -> {
            try {
            // The condition is checked again just before notify, since it may have changed while
            // the notification was being built.
            if (!firstCheck.getAsBoolean()) return;
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            // With notifications off, the page's own manual guidance stays the only hint.
            if (!manager.areNotificationsEnabled()) {
                Log.w("cccodroid", "分屏提醒通知未开启；保留页面手动指引");
                return;
            }
            ShizukuSetup.ensureNotificationChannel(app);

            Intent open = MainActivity.internal(app, ACTION_ACK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent openPi = PendingIntent.getActivity(app, 5301,
                open, PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE);
            // The full-screen intent uses a separate request code, 5302, so FLAG_UPDATE_CURRENT
            // does not overwrite openPi's intent.
            Intent fullscreen = MainActivity.internal(app, "cc.cyvinor.SHIZUKU_NOOP")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent fullscreenPi = PendingIntent.getActivity(app, 5302,
                fullscreen, PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new Notification.Builder(app,
                "shizuku")
                .setSmallIcon(android.R.drawable.ic_secure)
                .setContentTitle(Tr.t("未检测到分屏，请手动操作"))
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(openPi)
                .addAction(new Notification.Action.Builder(null,
                    Tr.t("知道了，返回应用"), openPi).build())
                .setCategory(Notification.CATEGORY_REMINDER)
                .setFullScreenIntent(fullscreenPi, true)
                .setOnlyAlertOnce(false)
                .setOngoing(true)
                .setAutoCancel(true)
                .setTimeoutAfter(600_000)
                .build();
            if (firstCheck.getAsBoolean()) {
                // The tag plus ID pair must match the one in dismiss() to cancel this same
                // notification.
                manager.notify(TAG, ID, notification);
            }
            } catch (RuntimeException error) {
                Log.w("cccodroid", "无法显示分屏提醒；保留页面手动指引", error);
            }
        });
    }

    static void dismiss(Context context) {
        Context app = context.getApplicationContext();
        worker.execute(() -> {
            try {
                app.getSystemService(NotificationManager.class).cancel(TAG, ID);
            } catch (RuntimeException error) {
                Log.w("cccodroid", "无法收起分屏提醒", error);
            }
        });
    }
}
