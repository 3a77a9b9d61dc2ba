package cc.cyvinor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** 系统广播：应用更新后清暂存、起网关并重开界面；开机时按文件登记定时任务闹钟、
 *  按设置起网关；精确闹钟权限变化时重登记。 */
public class SysEvents extends BroadcastReceiver {

    /** 更新前记下的 reopenAt 在 10 分钟内才重开界面；界面没出来就用特权
     *  am start 再拉，仍不行就发通知。 */
    private void reopenUi(Context ctx) {
        android.content.SharedPreferences upd = ctx.getSharedPreferences("upd", 0);
        long reopenAt = upd.getLong("reopenAt", 0);
        // 0 means no update reopen was recorded.
        if (reopenAt == 0) return;
        // The key is removed before the age check, so a stale entry is consumed and never triggers
        // a reopen later.
        upd.edit().remove("reopenAt").apply();
        if (System.currentTimeMillis() - reopenAt > 600_000) return; // 超过 10 分钟不再重开
        Intent ui = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { ctx.startActivity(ui); } catch (Throwable ignore) {}
        // goAsync keeps the receiver alive for the background polling. finish() runs in the
        // finally block on every path.
        final BroadcastReceiver.PendingResult pr = goAsync();
        Priv.start(ctx);
        new Thread(() -> {
            try {
                // 界面没出来就用特权 am start 再拉
                for (int i = 0; i < 16 && !MainActivity.visible; i++) {
                    Thread.sleep(500);
                    if (i >= 2 && Priv.granted()) {
                        Priv.run("am start -n " + ctx.getPackageName() + "/.MainActivity");
                        Thread.sleep(1500);
                        break;
                    }
                }
                // 仍不在前台 → 用个轻通知提示点开
                if (!MainActivity.visible) Notify.updatedTapToOpen(ctx);
            } catch (Throwable ignore) {
            } finally { pr.finish(); }
        }, "reopen-ui").start();
    }

    @Override public void onReceive(Context ctx, Intent in) {
        Tr.init(ctx);
        String a = in.getAction();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) {
            // After an update, the staged files are no longer needed, so they and the staged flag
            // are cleared.
            Installer.deleteTree(new java.io.File(ctx.getFilesDir(), "updates")); // 更新已生效，暂存清了
            ctx.getSharedPreferences("upd", 0).edit().remove("appStaged").apply();
            if (new Env(ctx).devkitReady()) GatewayService.start(ctx);
            reopenUi(ctx);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(a)) {
            SchedAlarm.fromFile(ctx); // 开机后按文件重登记定时任务闹钟
            ShizukuSetup st = ShizukuSetup.get(ctx);
            st.prefs().edit().putLong("bootSeen", System.currentTimeMillis()).apply();
            // At boot the gateway starts only if autostart is on, pairing is done, wss is
            // available and the devkit is ready. A refused foreground start is logged, not thrown.
            if (st.autostart() && st.prefs().getBoolean("paired", false) && st.hasWss()
                && new Env(ctx).devkitReady())
                try { ctx.startForegroundService(new Intent(ctx, GatewayService.class)
                    .setAction("cc.cyvinor.BOOT")
                    .putExtra("cc.ik", MainActivity.intentKey(ctx))); }
                catch (RuntimeException e) { Log.w("cccodroid", "开机起网关被拒：" + e); }
        } else if ("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED".equals(a)) {
            // 精确闹钟权限变了：按现状重登记
            SchedAlarm.reschedule(ctx);
        }
    }
}
