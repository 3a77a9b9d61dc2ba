/*
 * Receives three broadcasts and routes each one: a permission-deny action, a notification reply
 * carrying a pairing code, and install-session status from PackageInstaller. The deny and pairing
 * cases use goAsync so the broadcast stays open until background work ends. Install results are
 * sent by their "what" extra to a toast, ShizukuSetup or Updater, and a pending-confirmation
 * status becomes either an activity launch or a notification.
 */
package cc.cyvinor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.widget.Toast;

public class Events extends BroadcastReceiver {

    static final String ACTION_PAIR = "cc.cyvinor.PAIR";
    static final String ACTION_INSTALLED = "cc.cyvinor.INSTALLED";
    static final String KEY_CODE = "code";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Tr.init(ctx);  // 广播可能在界面启动前到达，先初始化翻译
        String action = intent.getAction();
        if ("cc.cyvinor.PERM_DENY".equals(action)) {
            // goAsync keeps the broadcast alive after onReceive returns, and finish runs in
            // finally so the broadcast ends even if Notify.deny throws.
            PendingResult pr = goAsync();
            String id = intent.getStringExtra("id");
            new Thread(() -> {
                try {
                    if (id != null) Notify.deny(ctx, id);
                } finally {
                    pr.finish();
                }
            }, "perm-deny").start();
        } else if (ACTION_PAIR.equals(action)) {
            // The inline reply arrives through RemoteInput, and a missing bundle or field becomes
            // an empty string so onCode never gets null.
            Bundle res = RemoteInput.getResultsFromIntent(intent);
            CharSequence cs = res == null ? null : res.getCharSequence(KEY_CODE);
            PendingResult pr = goAsync();
            // pr::finish is the completion callback, so the broadcast stays pending until
            // ShizukuSetup calls it.
            ShizukuSetup.get(ctx).onCode(cs == null ? "" : cs.toString(), pr::finish);
        } else if (ACTION_INSTALLED.equals(action)) {
            String what = intent.getStringExtra("what");
            // An intent without a status extra falls back to STATUS_FAILURE and counts as a failed
            // install.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            android.util.Log.i("cccodroid", "安装结果 " + what + " status=" + status + " " + msg);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // 需要用户确认：应用在前台就直接起确认页，起不来或不在前台就补一条通知
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // With no confirmation intent there is nothing to show, so the status is only
                // logged.
                if (confirm != null) {
                    // A receiver context can start an activity only with FLAG_ACTIVITY_NEW_TASK.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (MainActivity.appForeground()) {
                        try { ctx.startActivity(confirm); return; } catch (Exception ignored) { /* 改发通知 */ }
                    }
                    // The "updates" channel has to exist before a notification can be posted on
                    // it.
                    Updater.ensureChannel(ctx);
                    // Request code and notification id are both 40. FLAG_UPDATE_CURRENT and the
                    // shared id make a newer confirmation replace an older one instead of
                    // stacking.
                    PendingIntent pi = PendingIntent.getActivity(ctx, 40, confirm,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    ctx.getSystemService(NotificationManager.class).notify(40,
                            new Notification.Builder(ctx, "updates")
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setContentTitle(Tr.t("shizuku".equals(what) ? "安装 Shizuku"
                                    : "file".equals(what) ? "安装应用" : "安装 cccodroid 新版本"))
                            .setContentText(Tr.t("点此确认安装"))
                            .setContentIntent(pi).setAutoCancel(true).build());
                    return;
                }
                return;
            }
            boolean ok = status == PackageInstaller.STATUS_SUCCESS;
            // A user cancelling the system prompt gets a readable message, and for "file" it
            // produces no toast at all.
            if (status == PackageInstaller.STATUS_FAILURE_ABORTED) msg = Tr.t("取消了");
            if ("file".equals(what)) {
                if (status != PackageInstaller.STATUS_FAILURE_ABORTED)
                    Toast.makeText(ctx, ok ? Tr.t("已安装")
                            : Tr.t("安装失败：") + msg, Toast.LENGTH_LONG).show();
            } else if ("shizuku".equals(what)) {
                ShizukuSetup.get(ctx).onInstalled(ok, msg);
            } else {
                // Any other "what", including null, is treated as an app update result.
                Updater.get(ctx).onInstallResult(what, ok, msg);
            }
        }
    }
}
