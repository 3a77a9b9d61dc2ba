package cc.cyvinor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;

/** 定时任务闹钟：到点时拉起服务并通知网关查表；若系统不允许后台起服务，就发一条
 *  通知请用户点开应用。 */
public class SchedAlarm extends BroadcastReceiver {
    static final String ACTION = "cc.cyvinor.SCHED_ALARM";
    static final String TAG = "cccodroid";
    /** intent extra：闹钟对应的计划时刻（epoch ms）。 */
    static final String EXTRA_AT = "at";

    /**
     * Holds the last time handed to set() so a repeat call with the same value is skipped. -1
     * means nothing is known to be registered, which forces the next set() to register.
     */
    private static long lastAt = -1;

    private static PendingIntent alarmIntent(Context ctx, long at) {
        // Request code 70 and the same action give one PendingIntent slot, so with
        // FLAG_UPDATE_CURRENT a new time replaces the pending alarm instead of adding a second
        // one, and cancel() matches it.
        return PendingIntent.getBroadcast(ctx, 70,
            new Intent(ctx, SchedAlarm.class).setAction(ACTION).putExtra(EXTRA_AT, at),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 登记/改登记下一个到点时间（epoch ms；≤0 取消）。同值不重复登记。
     *  有精确闹钟权限就用精确型；没有就用「允许空闲时触发」的非精确型，
     *  并引导用户去开精确闹钟权限。 */
    static synchronized void set(Context ctx, long at) {
        // A value of 0 or less is recorded on a successful cancel, so cancelling twice in a row is
        // also skipped.
        if (at == lastAt) return;
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am == null) return;
        PendingIntent pi = alarmIntent(ctx, at);
        if (at <= 0) {
            try { am.cancel(pi); lastAt = at; Log.i(TAG, "定时任务闹钟：已取消"); }
            catch (Exception e) { lastAt = -1; Log.w(TAG, "定时任务闹钟取消失败", e); }
            return;
        }
        try {
            // Below Android S, exact alarms need no runtime grant. From S on,
            // canScheduleExactAlarms() decides whether the exact form is allowed.
            boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || am.canScheduleExactAlarms();
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                askExact(ctx);  // 没精确权限就登记非精确型并引导授权
            }
            // lastAt is set only after the AlarmManager call returns, so a throwing call never
            // leaves a stale match.
            lastAt = at;
            Log.i(TAG, "定时任务闹钟：" + new java.util.Date(at)
                + (exact ? "（精确）" : "（非精确）"));
        } catch (Exception e) {
            lastAt = -1;  // 没登记成：别让 lastAt 拦住下次重登记
            Log.w(TAG, "定时任务闹钟设置失败", e);
        }
    }

    /** 清掉已登记的记录，按文件无条件重登记。 */
    static synchronized void reschedule(Context ctx) {
        // Without this reset, a file that holds the same time as before would be skipped by the
        // same-value check even though the permission or alarm state has changed.
        lastAt = -1;
        fromFile(ctx);
    }

    /** 没有精确闹钟权限时发一条通知，点开去系统的授权页；只问一次。 */
    private static void askExact(Context ctx) {
        // The exact-alarm settings page only applies to apps targeting 31 or higher on S or later,
        // so older setups never get the prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || ctx.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.S) return;
        SharedPreferences ui = ctx.getSharedPreferences("ui", Context.MODE_PRIVATE);
        if (ui.getBoolean("exactAsked", false)) return;  // 只问一次，别当噪音
        // The flag is written before the notification is built, so a failed post still counts as
        // asked and is not retried.
        ui.edit().putBoolean("exactAsked", true).apply();
        try {
            // Called for its side effect of creating the channel that the "ask" notification below
            // posts to.
            Notify.get(ctx);  // 建渠道
            PendingIntent pi = PendingIntent.getActivity(ctx, 71,
                new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    android.net.Uri.parse("package:" + ctx.getPackageName())),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String text = Tr.t("应用不在前台时，定时任务要「闹钟和提醒」权限才能准时拉起。点此去开");
            ctx.getSystemService(NotificationManager.class).notify(71,
                new Notification.Builder(ctx, "ask")
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentTitle(Tr.t("定时任务需要闹钟权限"))
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentIntent(pi).setAutoCancel(true).build());
        } catch (Exception e) { Log.w(TAG, "精确闹钟引导发不出去", e); }
    }

    /** 到点时后台起服务被系统拦时的兜底：发条通知，点开即打开应用。 */
    private static void wakeUser(Context ctx, long at) {
        try {
            // A receiver may run in a fresh process, so translations are set up here first.
            Tr.init(ctx);
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // Creating a channel that already exists leaves the user's settings for it in place,
            // so calling this on every alarm is harmless.
            NotificationChannel ch = new NotificationChannel("sched",
                Tr.t("定时任务"), NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription(Tr.t("到点提醒：系统不让后台拉起应用时，点通知打开应用"));
            nm.createNotificationChannel(ch);
            PendingIntent pi = PendingIntent.getActivity(ctx, 72,
                new Intent(ctx, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // An extra of 0 means the intent carried no time, so the text says "just now" instead
            // of the epoch date.
            String when = at > 0 ? new java.util.Date(at).toLocaleString()
                : Tr.t("刚刚");
            String text = Tr.f("定时任务到点了（{0}），但系统不让在后台启动应用。点此打开，任务会补跑或提示错过", when);
            nm.notify(72, new Notification.Builder(ctx, "sched")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(Tr.t("定时任务没有在后台跑"))
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pi).setAutoCancel(true).build());
            Log.w(TAG, "定时任务闹钟：系统不让后台起服务，已发通知请用户打开应用");
        } catch (Exception e) { Log.w(TAG, "定时任务提醒发不出去", e); }
    }

    /** 读「下一个到点」文件（epoch ms）并登记闹钟。 */
    static void fromFile(Context ctx) {
        try {
            File f = new File(new File(ctx.getFilesDir(), "home"), "ccapp-sched-next");
            if (!f.exists()) return;
            // 只读不超过 32 字节的普通文件
            if (!f.isFile() || f.length() > 32) {
                Log.w(TAG, "定时任务闹钟：文件不对（" + (f.isFile() ? f.length() + " 字节" : "不是普通文件")
                    + "），先不登记");
                return;
            }
            String s = new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8").trim();
            // At most 16 digits always fits in a long, so parseLong below cannot overflow.
            if (!s.matches("\\d{1,16}")) {
                Log.w(TAG, "定时任务闹钟：文件内容不是时刻，先不登记");
                return;
            }
            set(ctx, Long.parseLong(s));
        } catch (Exception e) { Log.w(TAG, "定时任务闹钟：读文件失败", e); }
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        if (!ACTION.equals(intent.getAction())) return;
        long at = intent.getLongExtra(EXTRA_AT, 0);
        Log.i(TAG, "定时任务闹钟响了（计划 " + new java.util.Date(at) + "）");
        // The alarm that fired is spent, and the next set() must not be skipped because it carries
        // the same time.
        synchronized (SchedAlarm.class) { lastAt = -1; }  // 本只已触发，强制重登下一个
        boolean started = false;
        try { started = GatewayService.startAlarm(ctx); }
        catch (Exception e) { Log.w(TAG, "定时任务闹钟：拉起服务失败", e); }
        if (!started) wakeUser(ctx, at);       // 拉不起就请用户点开
        // Even if this start attempt failed, a service that is already running can still answer
        // the tick. With no service up, the gateway is unlikely to answer, so only one attempt is
        // made.
        boolean svcUp = started || GatewayService.serviceUp(); // 服务在就多试几次
        // 网络请求放到后台线程，goAsync 撑住广播
        byte[] body = ("{\"at\":" + at + "}").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // goAsync keeps the broadcast alive past onReceive. finish() in the finally block must run
        // on every path, or the system treats the receiver as hung.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                // 整轮最多 8 秒
                long budgetMs = android.os.SystemClock.elapsedRealtime() + 8_000;
                for (int a = 0, n = svcUp ? 3 : 1; a < n; a++) {
                    try {
                        HttpURLConnection c = Env.gateway("POST", "/api/sched/tick", body);
                        try {
                            c.setConnectTimeout(1500); c.setReadTimeout(2500);
                            c.setDoOutput(true);
                            try (java.io.OutputStream os = c.getOutputStream()) { os.write(body); }
                            if (c.getResponseCode() == 200) {
                                Log.i(TAG, "定时任务闹钟：网关已查过"); return;
                            }
                        } finally { c.disconnect(); }
                    } catch (Exception e) { /* 网关暂时不可达：在预算内重试 */ }
                    long left = budgetMs - android.os.SystemClock.elapsedRealtime();
                    // No sleep after the last attempt or once the budget is used up.
                    if (a + 1 >= n || left <= 0) break;
                    try { Thread.sleep(Math.min(2000, left)); } catch (InterruptedException e) { break; }
                }
            } finally { pr.finish(); }
        }, "sched-alarm").start();
    }
}
