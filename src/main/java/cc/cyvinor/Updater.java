package cc.cyvinor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** 把开发工具包保持在安装包钉住的版本（assets/devkitpin.json）：缺了、不是那一版就下载安装。 */
final class Updater {
    static final String CH = "updates";
    private static final int NOTE = 41;
    /** 没事时每隔几小时看一次；上一轮没装成，过一会儿再试。 */
    static final long ROUND_MS = 3 * 3600_000L;
    static final long RETRY_MS = 60_000L;

    private static Updater inst;

    private final Context ctx;
    private final Env env;
    private volatile Thread loop;

    static synchronized Updater get(Context c) {
        if (inst == null) inst = new Updater(c.getApplicationContext());
        return inst;
    }

    private Updater(Context c) {
        ctx = c;
        env = new Env(c);
        ensureChannel(c);
    }

    static void ensureChannel(Context c) {
        NotificationChannel ch = new NotificationChannel(CH, Tr.t("开发工具包更新"), NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(Tr.t("下载、安装开发工具包的进度和结果"));
        c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /** 安装包钉的工具包版本；没有或坏了回 null。 */
    static JSONObject devkitPin(Context c) {
        String s = AppFiles.assetText(c, "devkitpin.json");
        try {
            return s == null ? null : new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    /** 服务在时的后台线程：一起来先看一轮，之后隔段时间再看。 */
    synchronized void loop() {
        if (loop != null && loop.isAlive()) return;
        Thread t = new Thread(() -> {
            while (loop == Thread.currentThread()) {
                long wait = round() ? ROUND_MS : RETRY_MS;
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "devkit-updater");
        t.setDaemon(true);
        loop = t;
        t.start();
    }

    synchronized void stopLoop() {
        Thread t = loop;
        loop = null;
        if (t != null) t.interrupt();
    }

    /** 一轮：先收拾上次被打断的安装，再按钉的版本补装。返回 false = 该装没装成。 */
    boolean round() {
        Installer in = new Installer(env, new Installer.Progress() {
            long lastMb = -1;

            @Override public void step(String line) { note(Tr.t("开发工具包"), line.trim(), true); }

            @Override public void bytes(long done, long total) {
                if (total <= 0 || done >> 20 == lastMb) return;
                lastMb = done >> 20;
                note(Tr.t("开发工具包"), Tr.f("下载 {0} / {1} MB", done >> 20, total >> 20), true);
            }
        });
        try {
            if (in.needsRecovery() && in.recover()) Log.i(GatewayService.TAG, "工具包恢复：" + in.recovered);
            JSONObject pin = devkitPin(ctx);
            JSONObject gz = pin == null ? null : pin.optJSONObject("gz");
            if (gz == null) return true;
            String want = gz.optString("sha256");
            if (env.devkitReady() && want.equals(env.devkitInfo().optString("sha256"))) return true;
            // 有任务在跑就不打断，下一轮再说
            if (gatewayBusy()) return false;
            GatewayService.pause(true, Tr.t("正在更新开发工具包…"));
            try {
                String file = gz.optString("file");
                File got = in.downloadDevkit(pin, pin.optString("base") + file,
                        Installer.DEVKIT_MIRROR + pin.optString("tag") + "/" + file);
                in.installDevkit(got.getPath());
                got.delete();
            } finally {
                GatewayService.pause(false);
            }
            note(Tr.t("开发工具包已就绪"), pin.optString("tag"), false);
            return true;
        } catch (Exception e) {
            Log.w(GatewayService.TAG, "工具包没装成", e);
            note(Tr.t("开发工具包没装成"), String.valueOf(e.getMessage()), false);
            return false;
        }
    }

    /** 网关说有任务在跑（/api/state 的 run 不为空）；连不上算没有。 */
    static boolean gatewayBusy() {
        try {
            HttpURLConnection c = Env.gateway("/api/state");
            c.setConnectTimeout(1500);
            c.setReadTimeout(3000);
            try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : null) {
                if (in == null) return false;
                java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
                JSONObject st = new JSONObject(new String(o.toByteArray(), StandardCharsets.UTF_8));
                return !st.isNull("run");
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** 系统安装器回来的结果（APK 更新等）。 */
    void onInstallResult(String what, boolean ok, String msg) {
        note(ok ? Tr.t("安装完成") : Tr.t("安装失败"), msg == null ? String.valueOf(what) : msg, false);
    }

    private void note(String title, String text, boolean ongoing) {
        ctx.getSystemService(NotificationManager.class).notify(NOTE,
                new Notification.Builder(ctx, CH)
                        .setSmallIcon(ongoing ? android.R.drawable.stat_sys_download
                                : android.R.drawable.stat_sys_download_done)
                        .setContentTitle(title).setContentText(text)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setOngoing(ongoing).setOnlyAlertOnce(true).build());
    }

    /** 按点分段逐段比数字（缺的段当 0）；负数、0、正数。 */
    static int cmpVer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long part(String[] p, int i) {
        try {
            return i < p.length ? Long.parseLong(p[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
