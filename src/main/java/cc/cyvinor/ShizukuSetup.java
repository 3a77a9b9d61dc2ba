/*
 * Installs the Shizuku app from its latest GitHub release, checks the package name and signer
 * digest against PIN, and then starts its server through a private adb client that talks to this
 * device's own wireless debugging. Activation runs activate → doActivate → connectAndStart →
 * trustedSerial → startServer, and falls back to startPairing plus onCode when no port accepts the
 * stored adb key. Boot-time reactivateAsync, verifyPairAsync, repair and a 15 s keepalive tick
 * that keeps adbd on TCP 5555 reuse the same helpers. Each of these flows works off the calling
 * thread and first claims the shared busy flag under this object's monitor; install releases it
 * directly, and the others release it through idle(), which also stops the private adb server and
 * replays a queued activation. Progress reaches the UI through phase, message, the byte counters
 * and a 40-line log ring that put() copies into JSON, and through one notification id.
 */
package cc.cyvinor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import rikka.shizuku.Shizuku;

/**
 * Gets Shizuku running entirely of our own doing: download → install →
 * discover the wireless‑debugging endpoint → `connect` → run the starter.
 */
final class ShizukuSetup {
    static final String TAG = "cccodroid-shz";
    static final String CH = "shizuku";
    private static final String CH_QUIET = "shizuku_quiet";
    /**
     * One notification id shared by every note this class posts, so each new note replaces the
     * last; NOTE + 1 and NOTE + 2 serve only as PendingIntent request codes.
     */
    static final int NOTE = 30;
    static final String WSS = "android.permission.WRITE_SECURE_SETTINGS";
    /**
     * Port that adbd is switched to by the keepalive ("adb tcpip"); TCP_SERIAL is the matching
     * loopback serial.
     */
    private static final int TCP_PORT = 5555;
    private static final String TCP_SERIAL = "127.0.0.1:5555";

    // Signer digest (as returned by Apk.signer) of the official Shizuku release.
    static final String PIN =
            "268b5590e868fb08bae7e0ac413564cd1ff88f5ccff74af9dbd0dc918e30db30";

    /**
     * Extra set on non-prompt pairing notes (pairNote with ask false) so flushStaleNote can tell
     * them from prompts and failure notes.
     */
    private static final String EXTRA_PROGRESS = "cc.cyvinor.progress";

    /**
     * Process-wide instance; the static Disc and resolve code also read it, only to log.
     */
    private static ShizukuSetup inst;

    /**
     * Keeps the application context, so the instance outlives whichever activity or receiver first
     * asked for it.
     */
    synchronized static ShizukuSetup get(Context c) {
        if (inst == null) inst = new ShizukuSetup(c.getApplicationContext());
        return inst;
    }

    private final Context ctx;
    private final Env env;

    /** An activate() request that arrived while another step held busy. */
    private volatile boolean activateQueued;
    /**
     * Written only through set(); put() reads them from another thread, hence volatile.
     */
    volatile String phase = "idle", message = "";
    /**
     * Filled from the release asset size first, then by the Installer's byte callback.
     */
    volatile long done, total; // byte progress for the setup bar
    // Pairing services seen over mDNS: service name → port.
    private final Map<String, Integer> pairSeen = new ConcurrentHashMap<>();
    /**
     * Last 40 timestamped log lines, guarded by its own monitor because log() is called from many
     * threads.
     */
    private final ArrayDeque<String> ring = new ArrayDeque<>();

    /**
     * The channel is created before flushStaleNote posts into it; the sweep runs on its own thread
     * because it can sleep for up to 30 s.
     */
    private ShizukuSetup(Context c) {
        ctx = c;
        env = new Env(c);
        ensureNotificationChannel(c);
        flushStaleNote(c);
        new Thread(this::sweepLegacyAdb, "shz-sweep").start();
    }

    /**
     * IMPORTANCE_HIGH lets the pairing prompt pop up over Settings; calling this again for an
     * existing id only updates its name and description.
     */
    static void ensureNotificationChannel(Context c) {
        NotificationChannel ch = new NotificationChannel(CH, Tr.t("Shizuku 激活"),
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(Tr.t("无线调试配对码输入框、激活结果"));
        c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /** One-time cleanup: kills adb fork-servers left by older builds (those not
     *  bound to our private socket), then, once Shizuku is up and the adb
     *  keepalive is off, switches wireless debugging back off. */
    private void sweepLegacyAdb() {
        // The "adbSwept" flag is written at the very end, so a process that dies midway repeats
        // the sweep on its next start.
        SharedPreferences p = prefs();
        boolean closedWireless = false;
        if (p.getInt("adbSwept", 0) >= 1) return;
        // listFiles returns null when /proc cannot be listed; an empty array then skips the kill
        // loop.
        File[] procs = new File("/proc").listFiles();
        if (procs == null) procs = new File[0];
        int killed = 0;
        for (File f : procs)
            if (f.getName().matches("\\d+")) try {
                String cl = new String(Files.readAllBytes(
                    new File(f, "cmdline").toPath()),
                    StandardCharsets.UTF_8).replace('\0', ' ');
                // adb() always passes "-L localfilesystem:…", so a fork-server without that marker
                // was not started by the current adb() code.
                if (cl.contains("fork-server") && !cl.contains("localfilesystem:")) {
                    // Limit 3 keeps the first two tokens whole; argv[0] or argv[1] must be "adb"
                    // or end in "/adb", e.g. "/data/…/adb -L tcp:5037 fork-server" matches on its
                    // first token.
                    String[] t = cl.split(" ", 3);
                    boolean ours = false;
                    for (int i = 0; i < Math.min(2, t.length); i++)
                        if (t[i].equals("adb") || t[i].endsWith("/adb")) ours = true;
                    // Process.killProcess can only reach processes running under this app's own
                    // uid, so other adb servers are left alone.
                    if (ours) { android.os.Process.killProcess(Integer.parseInt(f.getName())); killed++; }
                }
            } catch (Exception ignored) {}
        // Waits up to 30 × 1 s for Shizuku to come up, since wireless debugging is only switched
        // off once the server already runs.
        for (int w = 0; w < 30 && !Priv.running(); w++)
            try { Thread.sleep(1000); } catch (InterruptedException e) { break; }
        try {
            // Turns wireless debugging off only when nothing still needs it: keepalive off, a
            // stored pairing, WRITE_SECURE_SETTINGS held, Shizuku running and not Sui, and the
            // toggle currently on.
            if (Build.VERSION.SDK_INT >= 30 && !adbKeepalive() && prefs().getBoolean("paired", false)
                    && hasWss() && Priv.running() && !Priv.sui() && wirelessOn() != 0) {
                Settings.Global.putInt(ctx.getContentResolver(), "adb_wifi_enabled", 0);
                closedWireless = true;
            }
        } catch (Exception e) {
            log("关无线调试失败：" + e.getMessage());
        }
        log("清理老版本留下的 adb 服务 " + killed + " 个" + (closedWireless ? "，已关掉无线调试" : ""));
        prefs().edit().putInt("adbSwept", 1).apply();
    }

    /** A note without the progress extra is left alone; otherwise a silent note
     *  is posted under the same id and cancelled shortly, clearing a progress
     *  note left behind by an earlier process. */
    private void flushStaleNote(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        try {
            // Any active note under NOTE without the progress mark (a pairing prompt or a failure
            // note) is kept and nothing else happens.
            for (StatusBarNotification sb : nm.getActiveNotifications())
                if (sb.getId() == NOTE
                        && !sb.getNotification().extras.getBoolean(EXTRA_PROGRESS)) return;
            // The quiet channel at IMPORTANCE_MIN lets the replacement note appear without sound
            // or a heads-up.
            nm.createNotificationChannel(new NotificationChannel(CH_QUIET,
                    Tr.t("Shizuku（静默）"), NotificationManager.IMPORTANCE_MIN));
            // Posting under the same id replaces whatever progress note is shown.
            nm.notify(NOTE, new Notification.Builder(c, CH_QUIET)
                    .setSmallIcon(android.R.drawable.ic_secure)
                    .setContentTitle("Shizuku").setOnlyAlertOnce(true).build());
            // Cancelled 1.5 s later on the main looper, which removes the replacement and with it
            // the old progress note.
            new Handler(Looper.getMainLooper()).postDelayed(() -> nm.cancel(NOTE), 1500);
        } catch (Exception ignored) {}
    }

    /**
     * Stops pairing discovery, drops the shown note and clears the split-pairing state held by
     * MainActivity.
     */
    void onExit() {
        stopPairDiscovery();
        cancelNote();
        MainActivity.clearSplitPairing(ctx);
    }

    /**
     * Private preference file "shz" (mode 0) holding paired, pairedAt, bootSeen, adbSwept and the
     * keepalive undo flags.
     */
    SharedPreferences prefs() { return ctx.getSharedPreferences("shz", 0); }

    boolean hasWss() {
        return ctx.checkSelfPermission(WSS) == PackageManager.PERMISSION_GRANTED;
    }

    // ---- state for the UI -------------------------------------------------

    void put(JSONObject out) throws Exception {
        JSONArray lines;
        // Copied under the ring's lock so a concurrent log() cannot change the deque while the
        // JSON array is built.
        synchronized (ring) { lines = new JSONArray(ring); }
        out.put("setup", new JSONObject()
                .put("phase", phase).put("message", message)
                .put("done", done).put("total", total)
                .put("log", lines));
        out.put("autostart", autostart());
        out.put("adbKeepalive", adbKeepalive());
        out.put("adbKeepaliveState", keepaliveState);
        out.put("adbKeepaliveSupported", (Build.VERSION.SDK_INT >= 30 && !Priv.sui()));
        out.put("splitPairing", MainActivity.splitPairingStatus());
        out.put("paired", prefs().getBoolean("paired", false));
        out.put("pairOk", pairOk);
        out.put("pairedBefore", prefs().contains("pairedAt"));
        // Polling the state also starts the pairing check; verifyPairAsync limits itself to one
        // run per 5 minutes.
        if (Priv.running()) verifyPairAsync();
        out.put("wss", hasWss());
        // Boot missed: paired with autostart on, but this boot (after pairing) was never seen.
        long now = System.currentTimeMillis(), boot = now - SystemClock.elapsedRealtime();
        SharedPreferences ph = prefs();
        // True only when pairing happened before this boot and no bootSeen was stored for this
        // boot; a missing pairedAt defaults to Long.MAX_VALUE, so it stays false until pairing.
        out.put("bootMissed", ph.getBoolean("paired", false) && autostart()
            && boot > ph.getLong("pairedAt", Long.MAX_VALUE)
            && ph.getLong("bootSeen", 0) < boot);
        // Boot time sent in whole minutes since the epoch.
        out.put("bootAt", boot / 60_000);
        out.put("wireless", Build.VERSION.SDK_INT >= 30);
    }

    private void set(String p, String m) {
        // Leaving the pairing phase clears the split-pairing state.
        if (phase.equals("pairing") && !p.equals("pairing"))
            MainActivity.clearSplitPairing(ctx);
        // A null message becomes "" so put() never writes a null; each phase change also lands in
        // the log ring.
        phase = p; message = m == null ? "" : m; log(p + " " + message);
    }

    void log(String m) {
        Log.i(TAG, m);
        synchronized (ring) {
            // Locale.ROOT keeps the HH:mm:ss stamp in ASCII digits whatever the device locale.
            ring.addLast(new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()) + " " + m);
            while (ring.size() > 40) ring.removeFirst();
        }
    }

    // ---- install ∘ activate ----------------------------------------------

    void install(boolean andActivate) {
        synchronized (this) {
            // A request that arrives while busy is dropped; unlike activate(), install is not
            // queued.
            if (busy) return;
            busy = true;
        }
        startInstall(andActivate);
    }

    /**
     * Shared gate for every flow that drives adb or the install; it is read and set together under
     * this object's monitor.
     */
    private volatile boolean busy;
    /**
     * Read in onInstalled; startInstall's finally also sets it when an activate() was queued
     * during the download.
     */
    private volatile boolean activateAfterInstall;
    /**
     * Set by doActivate when it hands busy over to startInstall, so activate()'s finally leaves
     * busy alone and skips idle().
     */
    private volatile boolean handedOff;
    /**
     * The verified APK waiting for the system installer; onInstalled deletes it whatever the
     * result.
     */
    private volatile File stagedShizukuApk;

    /**
     * Callers must already hold busy; the thread's finally clears it directly, without idle().
     */
    private void startInstall(boolean andActivate) {
        activateAfterInstall = andActivate;
        new Thread(() -> {
            try {
                set("downloading", Tr.t("获取 Shizuku 最新版…"));
                // Reads the latest release from the GitHub API; the first asset whose name ends in
                // ".apk" is taken.
                JSONObject rel = new JSONObject(new String(Installer.httpGetSmall(
                        "https://api.github.com/repos/RikkaApps/Shizuku/releases/latest"),
                        StandardCharsets.UTF_8));
                JSONObject apk = null;
                JSONArray assets = rel.getJSONArray("assets");
                for (int i = 0; i < assets.length(); i++)
                    if (assets.getJSONObject(i).optString("name").endsWith(".apk"))
                        { apk = assets.getJSONObject(i); break; }
                if (apk == null) throw new Exception(Tr.f("Shizuku {0} 里没有 APK", rel.optString("tag_name")));

                // A timestamped file name keeps each attempt's download apart.
                File dst = new File(env.files, "updates/shizuku-" + System.currentTimeMillis() + ".apk");
                done = 0; total = apk.optLong("size");
                set("downloading", Tr.f("下载 Shizuku {0}…", rel.optString("tag_name")));
                new Installer(env, new Installer.Progress() {
                    // Only Installer steps indented by two spaces replace the message line; other
                    // steps are ignored here.
                    public void step(String m) { if (m.startsWith("  ")) message = m.trim(); }
                    public void bytes(long d, long t) { done = d; total = t; }
                }).download(apk.getString("browser_download_url"), dst, apk.optLong("size"), null);

                // The archive must parse and carry Shizuku's package name before its signer is
                // checked; on either mismatch the file is deleted and nothing is installed.
                PackageInfo pi = Apk.archiveInfo(ctx, dst);
                if (pi == null || !"moe.shizuku.privileged.api".equals(pi.packageName))
                    { dst.delete(); throw new Exception(Tr.t("下载的不是 Shizuku 安装包")); }
                if (!PIN.equals(Apk.signer(pi)))
                    { dst.delete(); throw new Exception(Tr.t("Shizuku 安装包的签名不是官方的，拒绝安装")); }

                // Stored before the system installer opens so onInstalled can delete it later.
                stagedShizukuApk = dst;
                set("installing", Tr.t("在系统弹窗里点「安装」（第一次需要先允许 cccodroid 安装应用）"));
                // Hands the file to the system installer; the result arrives later through
                // onInstalled, while busy is released as soon as this call returns.
                Apk.install(ctx, dst, CH);
            } catch (Exception e) {
                set("error", Tr.t("装 Shizuku 失败：") + e.getMessage() +
                        Tr.t("。也可以去 https://shizuku.rikka.app/download/ 手动下载"));
            } finally {
                synchronized (this) {
                    busy = false;
                    // An activate() queued during the download turns into activate-after-install
                    // instead of running at once.
                    if (activateQueued) { activateQueued = false; activateAfterInstall = true; }
                }
            }
        }, "shz-install").start();
    }

    void onInstalled(boolean ok, String err) {
        File staged = stagedShizukuApk;
        stagedShizukuApk = null;
        if (staged != null) staged.delete();
        // Also removes a fixed-name updates/shizuku.apk if one exists.
        new File(env.files, "updates/shizuku.apk").delete();
        if (!ok) { set("error", Tr.t("没装上：") + err); return; }
        set("idle", Tr.t("✓ Shizuku 已安装"));
        // Runs only when install was asked to activate or an activate() was queued meanwhile.
        if (activateAfterInstall) activate();
    }

    void activate() {
        synchronized (this) {
            if (busy) {
                // The queued request runs from idle() once the current flow ends, unless Shizuku
                // permission is already granted by then.
                activateQueued = true;
                log("上一步还在进行，激活排队中");
                return;
            }
            busy = true;
        }
        // Cleared before the thread starts so restoreWifi cannot act on a value left from an
        // earlier flow.
        wifiOrig = -1;
        new Thread(() -> {
            try {
                // Records whether wireless debugging was off (0) before this flow; restoreWifi
                // switches it back off only in that case.
                wifiOrig = wirelessOn();
                doActivate();
            } catch (Exception e) {
                set("error", e.getMessage());
            } finally {
                // After a hand-off to startInstall that thread owns busy, so this one must not
                // release it.
                if (handedOff) {
                    handedOff = false;
                } else {
                    // Wireless debugging stays on while pairing is pending, since the user still
                    // needs it to enter the code.
                    if (!Priv.running() && !"pairing".equals(phase)) restoreWifi();
                    idle();
                }
            }
        }, "shz-activate").start();
    }

    /** Releases busy, stops our adb server and runs whatever was queued meanwhile. */
    private void idle() {
        // Stops the private adb server before busy is released, so the next flow starts a fresh
        // one.
        adbQuit();
        boolean keepalive = false;
        boolean reactivate;
        synchronized (this) {
            busy = false;
            // A queued activate is replayed only if Shizuku permission is still missing.
            reactivate = activateQueued && !Priv.granted();
            activateQueued = false;
            // A keepalive teardown that was asked for while busy was held runs now, unless
            // keepalive was switched back on meanwhile.
            if (keepaliveTeardownPending && !adbKeepalive()) {
                keepalive = true;
            }
        }
        if (keepalive) new Thread(this::teardownKeepalive,
                "shz-adb-keepalive-off").start();
        if (reactivate) activate();
    }

    private void doActivate() throws Exception {
        if (!Priv.installed()) {
            // Not installed: installing first with activate-after-install set, which calls
            // activate() again from onInstalled.
            handedOff = true; // startInstall() owns busy now — let it run itself out
            startInstall(true);
            return;
        }
        // A running server only needs permission, so no adb step is taken.
        if (Priv.running()) { requestPermission(); return; }
        if (Build.VERSION.SDK_INT < 30) {
            set("error", Tr.t("安卓 11 以下没有无线调试，需要用电脑执行一次：adb shell ") + starter()); return;
        }

        // Wireless debugging lives in developer options; when they are off, device info settings
        // is opened and the flow stops until the next activate().
        if (Settings.Global.getInt(ctx.getContentResolver(), "development_settings_enabled", 0) == 0) {
            set("need_dev", Tr.t("先打开「开发者选项」：设置 → 关于手机 → 连点「版本号」7 次。开好后回来再点一次「激活」"));
            startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
            return;
        }
        if (!onWifi()) {
            set("need_wifi", Tr.t("无线调试要连着 Wi\u2011Fi 才能用（不需要能上网）。连上 Wi\u2011Fi 后再点「激活」"));
            return;
        }
        // A key that is already trusted starts the server straight away; otherwise pairing begins.
        if (connectAndStart(true)) return;
        startPairing();
    }

    /**
     * -1 means unknown or already restored; openWireless only sets it to 0 when it is still
     * unknown.
     */
    private volatile int wifiOrig = -1; // 0 = wireless debugging was off before we turned it on

    private boolean openWireless() throws Exception {
        // Without WRITE_SECURE_SETTINGS the toggle cannot be set, so only its current state is
        // reported.
        if (wirelessOn() == 0 && hasWss()) {
            if (wifiOrig < 0) wifiOrig = 0; // remember to switch it back off
            Settings.Global.putInt(ctx.getContentResolver(), "adb_wifi_enabled", 1);
            // Polls up to 20 × 250 ms = 5 s for the setting to read back on, then waits 1.5 s
            // more.
            for (int i = 0; i < 20 && wirelessOn() == 0; i++) Thread.sleep(250);
            Thread.sleep(1500); // adbwifi needs a beat after the flag lands
        }
        return wirelessOn() != 0;
    }

    /** Opens wireless debugging, finds a port that accepts our key and starts the
     *  server. {@code true} once a trusted transport was found. */
    private boolean connectAndStart(boolean bounce) throws Exception {
        // The "opening wireless debugging" message is shown only when the toggle is off and can be
        // switched on.
        if (wirelessOn() == 0 && hasWss()) set("connecting", Tr.t("打开无线调试…"));
        if (!openWireless()) {
            log("无线调试没开，也没有 WRITE_SECURE_SETTINGS 去开它");
            return false;
        }
        set("connecting", Tr.t("寻找本机的无线调试端口…"));
        // One-element array used as an out-parameter; trustedSerial sets it when adb reports the
        // key failed to authenticate.
        boolean[] refused = new boolean[1];
        String serial = trustedSerial(refused);
        if (serial != null) {
            // A working transport proves the pairing, so paired and pairedAt are recorded if they
            // were not set yet.
            markPaired();
            startServer(serial, bounce);
            return true;
        }

        // The stored pairing is cleared only when adb actually rejected the key, not when no port
        // answered at all.
        if (refused[0] && prefs().getBoolean("paired", false)) {
            prefs().edit().putBoolean("paired", false).apply();
            log("钥匙不再被信任，需要重新配对");
        }
        return false;
    }

    /** Returns a connected serial in "device" state, or null. Sets refused[0]
     *  when adb reported that our key failed to authenticate. */
    private String trustedSerial(boolean[] refused) throws Exception {
        // mDNS is tried first, waiting up to 8 s; the localhost scan is the fallback.
        List<Integer> ports = discover("_adb-tls-connect._tcp", 8000);
        if (ports.isEmpty()) {
            log("mDNS 没找到，改扫本机端口");
            ports = probeLocalAdb();
        }
        // Up to 3 rounds; between rounds the ports are rescanned, and when the scan finds none the
        // old list is kept after a 2 s pause.
        for (int attempt = 0; attempt < 3; attempt++) {
            log("连接端口候选 " + ports);
            for (int port : ports) {
                String serial = "127.0.0.1:" + port;
                String out = adb(20, "connect", serial);
                // "connected to" marks success; an authentication failure is recorded for the
                // caller and the next port is tried.
                if (!out.contains("connected to")) {
                    if (out.contains("failed to authenticate")) refused[0] = true;
                    continue;
                }
                String state = adb(10, "-s", serial, "get-state").trim();
                // The first port that connects decides the result: "device" returns its serial,
                // and any other state disconnects and returns null without trying further ports.
                if (state.equals("device")) return serial;
                adb(10, "disconnect", serial);
                log(serial + " 状态 " + state);
                return null;
            }
            if (attempt < 2) {
                List<Integer> again = probeLocalAdb();
                if (!again.isEmpty()) ports = again;
                else Thread.sleep(2000);
            }
        }
        return null;
    }

    private void markPaired() {
        // Both keys are written only when paired flips from false to true, so pairedAt is the time
        // of the latest pairing.
        if (!prefs().getBoolean("paired", false))
            prefs().edit().putBoolean("paired", true)
                .putLong("pairedAt", System.currentTimeMillis()).apply();
    }

    private void startPairing() {
        // Forgets ports from any earlier pairing round before discovery starts again.
        pairPort = -1;
        pairSeen.clear();
        startPairDiscovery();
        set("pairing", Tr.t("第一次需要配对：在打开的设置里进「无线调试」→ 打开它 →「使用配对码配对设备」。屏幕顶部会一直悬着 cccodroid 的通知，点「填配对码」，把 6 位码和配对框里的端口一起填，如 123456 37285（也可以填在这里）"));
        pairNote(Tr.t("在无线调试里点「使用配对码配对设备」，然后点下面的「填配对码」"), true);
        // The plain extra and the fragment-args bundle both carry Settings' key for the
        // wireless-debugging toggle.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        Bundle extras = new Bundle();
        extras.putString(":settings:fragment_args_key", "toggle_adb_wireless");
        i.putExtra(":settings:fragment_args_key", "toggle_adb_wireless");
        i.putExtra(":settings:show_fragment_args", extras);
        startActivity(i);
    }

    void onCode(String code) {
        onCode(code, null);
    }

    /** `123456 37285` / `123456:37285` → pairs with the 6-digit code on the given
     *  port. onDone runs once, when pairing finishes or after 8 s at the latest. */
    void onCode(String code, Runnable onDone) {
        // Together with the 8 s timer below this ensures onDone runs exactly once, whichever path
        // calls finish first.
        AtomicBoolean fired = new AtomicBoolean();
        Runnable finish = () -> {
            if (onDone != null && fired.compareAndSet(false, true)) onDone.run();
        };
        if (onDone != null) new Handler(Looper.getMainLooper()).postDelayed(finish, 8000);
        String pin = "";
        int port = -1;
        // Splits on every run of non-digits: the first 6-digit piece is the pin and any 4- or
        // 5-digit piece the port (the last one wins); "123456 37285" and "123456:37285" both give
        // pin 123456, port 37285.
        for (String part : (code == null ? "" : code).split("[^0-9]+")) {
            if (part.length() == 6 && pin.isEmpty()) pin = part;
            else if (part.length() >= 4 && part.length() <= 5) port = Integer.parseInt(part);
        }
        if (pin.isEmpty()) {
            pairNote(Tr.t("配对码是 6 位数字，再填一次"), true);
            set("pairing", Tr.t("配对码是 6 位数字"));
            finish.run();
            return;
        }
        // A code that arrives while another flow holds busy is dropped after onDone runs.
        synchronized (this) {
            if (busy) {
                finish.run();
                return;
            }
            busy = true;
        }
        int pairAt = port;
        String pairCode = pin;
        new Thread(() -> {
            try {
                set("pairing", Tr.t("配对中…"));
                pairNote(Tr.t("配对中…"), false);
                // Without a port the pairing is not attempted, and the user is asked to send code
                // and port together.
                if (pairAt <= 0) {
                    set("pairing", Tr.f("为防别的应用冒充配对服务，码要和端口一起填：端口是配对框里「IP 地址和端口」冒号后面那串数字，如 {0}",
                            pairCode + " 37285"));
                    pairNote(Tr.f("码和端口一起填，如 {0}（端口在配对框里）", pairCode + " 37285"), true);
                } else {
                    pairPort = pairAt;
                    // Pairs against the port the user typed, on loopback, with a 30 s timeout.
                    String out = adb(30, "pair", "127.0.0.1:" + pairPort, pairCode);
                    if (!out.contains("Successfully paired")) {
                        set("pairing", Tr.f("配对没成功（{0}）。码可能过期了：重新点「使用配对码配对设备」，填新码",
                                out.trim()));
                        pairNote(Tr.t("配对没成功，填新的配对码"), true);
                    } else {
                        stopPairDiscovery();
                        // With the server already running this was a re-pairing: the new key is
                        // only checked for a "device" transport and disconnected, with no server
                        // start.
                        if (Priv.running()) {
                            String serial = trustedSerial(new boolean[1]);
                            if (serial == null) {
                                failNote(Tr.t("配对回了成功，但本机的无线调试不认我们的钥匙，配对可能被别的应用截了。到「无线调试」里取消多出来的配对设备，再重新配对"));
                            } else {
                                adb(10, "disconnect", serial);
                                markPaired();
                                pairOk = 1;
                                pairCheckedAt = System.currentTimeMillis();
                                cancelNote();
                                set("done", Tr.t("✓ 已重新配对。重启手机后会自动激活（需连着 Wi\u2011Fi）"));
                            }
                        } else {
                            pairNote(Tr.t("✓ 配对成功，正在启动 Shizuku…"), false);
                            // Gives the wireless debugging service 1.5 s after pairing before
                            // connecting.
                            Thread.sleep(1500);
                            if (!connectAndStart(true)) {
                                failNote(Tr.t("配对回了成功，但连不上无线调试：确认「无线调试」开关开着再点「激活」；还不行就到「无线调试」里取消多出来的配对设备，重新配对"));
                            } else {
                                pairOk = 1;
                                pairCheckedAt = System.currentTimeMillis();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                failNote(Tr.t("配对出错：") + e.getMessage());
            } finally {
                // idle() releases busy for every outcome; finish then runs onDone if the timer has
                // not already.
                idle();
                finish.run();
            }
        }, "shz-pair").start();
    }

    private void startServer(String serial) throws Exception {
        startServer(serial, true);
    }

    /** Runs the Shizuku starter over adb and waits (up to ~10 min) for the binder. */
    private void startServer(String serial, boolean bounce) throws Exception {
        set("starting", Tr.t("启动 Shizuku 服务…"));
        String starterOut = adb(40, "-s", serial, "shell", starter());
        // The shell command goes to the home screen and, after 3 s, brings MainActivity back to
        // front; if it throws, bounceBack tries from inside the app.
        if (bounce) {
            try {
                String component = ctx.getPackageName() + "/" + MainActivity.class.getName();
                // Go home and come back so Shizuku's binder gets delivered to us.
                String out = adb(20, "-s", serial, "shell",
                        "am start -c android.intent.category.HOME 2>/dev/null || input keyevent 3; sleep 3; am start --activity-reorder-to-front -n "
                        + component);
                adb(10, "disconnect", serial);
                log("自动切出切回：" + tail(out));
            } catch (Exception e) {
                log("自动切出切回失败：" + e.getMessage());
                try { adb(10, "disconnect", serial); } catch (Exception ignored) {}
                bounceBack();
            }
        } else {
            adb(10, "disconnect", serial);
        }
        // Holder for "server process seen alive", updated by nudgeAndCheck and read after both
        // waits.
        boolean[] alive = new boolean[1];
        // First wait: up to 240 × 250 ms = 60 s, checking the process and nudging every 120 ticks
        // (30 s).
        for (int i = 0; i < 240 && !Priv.running(); i++) {
            Thread.sleep(250);
            if (i > 0 && i % 120 == 0) {
                set("starting", Tr.f("正在连接 Shizuku 服务（{0} 秒）…", i / 4));
                alive[0] = nudgeAndCheck(serial, alive[0], starterOut);
            }
        }
        // Fails only when the binder never arrived and no check ever found the server process.
        if (!Priv.running() && !alive[0])
            throw new Exception(Tr.t("Shizuku 没起来：") + tail(starterOut));
        // Second wait: up to 2400 × 250 ms = 600 s, the 10 minutes named in the timeout message,
        // still nudging every 30 s.
        for (int i = 0; i < 2400 && !Priv.running(); i++) {
            if (i == 0)
                set("starting", Tr.t("Shizuku 已启动，切回桌面再返回 cccodroid 即可完成连接"));
            Thread.sleep(250);
            if (i > 0 && i % 120 == 0) alive[0] = nudgeAndCheck(serial, alive[0], starterOut);
        }
        if (!Priv.running())
            throw new Exception(Tr.t("等待 Shizuku 连接超时（10 分钟）：")
                    + Tr.t(alive[0] ? "（服务进程仍在，请点「刷新」或重新激活）" : "服务进程已退出"));
        // Wireless debugging is put back only after the binder arrived, then the note is dropped
        // and permission requested.
        restoreWifi();
        cancelNote();
        requestPermission();
    }

    private void bounceBack() {
        try {
            // Brings MainActivity forward from the app itself; if the platform blocks the start, a
            // tappable note is left instead.
            ctx.startActivity(MainActivity.internal(ctx, "cc.cyvinor.SHIZUKU_NOOP")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } catch (Exception e) {
            try {
                PendingIntent pi = PendingIntent.getActivity(ctx, NOTE + 1,
                        MainActivity.internal(ctx, "cc.cyvinor.SHIZUKU_NOOP").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                String text = Tr.t("点此返回 cccodroid 完成 Shizuku 连接");
                ctx.getSystemService(NotificationManager.class).notify(NOTE,
                        new Notification.Builder(ctx, CH).setSmallIcon(android.R.drawable.ic_secure)
                                .setContentTitle("Shizuku").setContentText(text)
                                .setStyle(new Notification.BigTextStyle().bigText(Tr.t("点此返回 cccodroid 完成 Shizuku 连接")))
                                .setContentIntent(pi).setAutoCancel(true).build());
            } catch (Exception ignored) {}
            log("自动切回被拦，留了通知：" + e.getMessage());
        }
    }

    /** Checks over adb whether shizuku_server is still alive; if so nudges the
     *  binder delivery and returns true. Throws when the process is gone. */
    private boolean nudgeAndCheck(String serial, boolean alive, String starterOut) throws Exception {
        try {
            // When the transport will not connect the previous alive value is kept, so a passing
            // adb hiccup neither fails nor confirms the server.
            if (!adb(15, "connect", serial).contains("connected to")) return alive;
            String pids = adb(15, "-s", serial, "shell", "pidof shizuku_server").trim();
            adb(10, "disconnect", serial);
            // An empty pidof result means the server process is gone; this is rethrown below so
            // startServer stops waiting.
            if (pids.isEmpty()) throw new Exception(Tr.t("Shizuku 没起来：") + tail(starterOut));
        } catch (Exception e) {
            // Only the "did not start" failure escapes; other adb errors are logged and waiting
            // goes on.
            if (e.getMessage() != null && e.getMessage().startsWith(Tr.t("Shizuku 没起来："))) throw e;
            log("检查服务进程失败，继续等：" + e.getMessage());
            return alive;
        }
        // Starting ShzNudge is a best-effort step; any Throwable from it is ignored.
        try { ctx.startService(new Intent(ctx, ShzNudge.class)); }
        catch (Throwable ignored) {}
        return true;
    }

    private String starter() throws Exception {
        // The starter is the libshizuku.so inside Shizuku's native library directory;
        // getApplicationInfo throws NameNotFoundException when Shizuku is missing.
        return ctx.getPackageManager().getApplicationInfo("moe.shizuku.privileged.api", 0).nativeLibraryDir
                + "/libshizuku.so";
    }

    private void requestPermission() {
        if (Priv.granted()) { onPermission(true); return; }
        set("permission", Tr.t("Shizuku 已启动：在弹窗里点「允许」"));
        try {
            // The answer arrives asynchronously and ends up in onPermission.
            Shizuku.requestPermission(Priv.REQ);
        } catch (Throwable e) {
            set("error", Tr.t("请求授权失败：") + e);
        }
    }

    void onPermission(boolean granted) {
        if (!granted) {
            set("error", Tr.t("Shizuku 授权被拒绝了。再点「授权」重试"));
            return;
        }
        // Uses the freshly granted Shizuku shell to grant this app WRITE_SECURE_SETTINGS, which
        // later flows need to switch wireless debugging and USB debugging.
        if (!hasWss())
            log("grant WSS → " + Priv.run("pm grant " + ctx.getPackageName() + " " + WSS));
        set("done", Tr.t(hasWss()
                ? "✓ 已激活。重启手机后会自动重新激活（需连着 Wi\u2011Fi）"
                : "✓ 已激活"));
        cancelNote();
    }

    /** Boot-time reactivation over the already paired wireless debugging. */
    void reactivateAsync(boolean delayed) {
        // Reactivates only with autostart on, a stored pairing, WRITE_SECURE_SETTINGS, API 30+,
        // Shizuku installed and not Sui.
        if (!(autostart() && prefs().getBoolean("paired", false) && hasWss()
                && Build.VERSION.SDK_INT >= 30 && Priv.installed() && !Priv.sui())) return;
        new Thread(() -> {
            try {
                if (delayed) Thread.sleep(10_000);
                // Waits up to 18 × 10 s = 3 minutes for Wi-Fi before trying anyway.
                for (int i = 0; i < 18 && !onWifi(); i++) Thread.sleep(10_000);
                // Tries for about 30 s (60 × 500 ms) to take busy, and stops as soon as Shizuku is
                // already running.
                for (int i = 0; i < 60; i++) {
                    synchronized (this) {
                        if (Priv.running()) return;
                        if (!busy) {
                            busy = true;
                            break;
                        }
                    }
                    if (i == 59) return;
                    Thread.sleep(500);
                }
                wifiOrig = -1;
                try {
                    wifiOrig = wirelessOn();
                    // Wi-Fi is checked again because the loop above may have run out without it.
                    if (!onWifi()) {
                        failNote(Tr.t("没连 Wi\u2011Fi，Shizuku 没能自动激活。连上 Wi\u2011Fi 后点此重试"));
                    } else if (!connectAndStart(false)) {
                        failNote(Tr.t("Shizuku 自动激活没成功，点此重试"));
                    }
                } finally {
                    // Wireless debugging is switched back off only when the server did not come
                    // up.
                    if (!Priv.running()) restoreWifi();
                    idle();
                }
            } catch (Exception e) {
                failNote(Tr.t("Shizuku 自动激活失败：") + e.getMessage());
            }
        }, "shz-reactivate").start();
    }

    /** At most every 5 min: checks that wireless debugging still trusts our key. */
    void verifyPairAsync() {
        // Runs at most once per 5 minutes, only with a stored pairing and wireless debugging
        // already on; it never opens it.
        if (!(prefs().getBoolean("paired", false) && Build.VERSION.SDK_INT >= 30 && !busy
                && System.currentTimeMillis() - pairCheckedAt >= 300_000 && wirelessOn() != 0)) return;
        // Stamped before the thread starts so frequent put() calls do not spawn duplicate checks.
        pairCheckedAt = System.currentTimeMillis();
        new Thread(() -> {
            // busy is tested again inside the thread because another flow may have taken it
            // meanwhile.
            synchronized (this) {
                if (busy) return;
                busy = true;
            }
            try {
                List<Integer> ports = discover("_adb-tls-connect._tcp", 6000);
                if (ports.isEmpty()) ports = probeLocalAdb();
                for (int port : ports) {
                    String serial = "127.0.0.1:" + port;
                    String out = adb(15, "connect", serial);
                    String state = out.contains("connected to")
                            ? adb(10, "-s", serial, "get-state").trim() : "";
                    adb(10, "disconnect", serial);
                    // Each port is disconnected after its check; a "device" state confirms the
                    // key.
                    if (state.equals("device")) {
                        pairOk = 1;
                        return;
                    }
                    // An explicit rejection clears the stored pairing, so the UI asks to pair
                    // again.
                    if (out.contains("failed to authenticate") || state.contains("unauthorized")) {
                        pairOk = 0;
                        prefs().edit().putBoolean("paired", false).apply();
                        log("配对已失效（无线调试里被取消保存了）");
                        return;
                    }
                }
                // An unreachable debugging service leaves the stored pairing as it was.
                if (!ports.isEmpty()) log("这次没能验证配对（连不上无线调试），配对记录不改");
            } catch (Exception e) {
                log("验证配对出错：" + e.getMessage());
            } finally {
                idle();
            }
        }, "shz-verify").start();
    }

    /**
     * Returns false at once when another flow holds busy; otherwise pairing is opened and busy is
     * released again by idle().
     */
    boolean repair() {
        synchronized (this) {
            if (busy) return false;
            busy = true;
        }
        wifiOrig = -1;
        new Thread(() -> {
            try {
                wifiOrig = wirelessOn();
                if (Build.VERSION.SDK_INT < 30) {
                    set("error", Tr.t("安卓 11 以下没有无线调试"));
                    return;
                }
                if (!onWifi()) {
                    set("need_wifi", Tr.t("无线调试要连着 Wi\u2011Fi 才能用。连上 Wi\u2011Fi 后再点「重新配对」"));
                    return;
                }
                // Only opens pairing; the code later arrives through onCode, which takes busy on
                // its own.
                startPairing();
            } finally {
                idle();
            }
        }, "shz-repair").start();
        return true;
    }

    /** Our private adb server's socket, instead of the shared host port. */
    private String adbSock() {
        // A private socket inside app files keeps this adb server apart from any on the shared
        // host port 5037; sweepLegacyAdb relies on this marker.
        return "localfilesystem:" + new File(env.files, ".adb-shz.sock").getPath();
    }

    /** Stops our private adb server if its socket exists. */
    private void adbQuit() {
        // No socket file means no server of ours to stop.
        File sock = new File(env.files, ".adb-shz.sock");
        if (!sock.exists()) return;
        try { adb(5, "kill-server"); } catch (Exception ignored) {}
        sock.delete();
    }

    private int wirelessOn() {
        // Global "adb_wifi_enabled"; 0 means wireless debugging is off.
        return Settings.Global.getInt(ctx.getContentResolver(), "adb_wifi_enabled", 0);
    }

    private String adb(int timeout, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        // Every call runs the bundled adb with -L pointing at the private socket.
        cmd.add(env.bin("adb").getPath());
        cmd.add("-L"); cmd.add(adbSock());
        Collections.addAll(cmd, args);

        ProcessBuilder b = env.proc(cmd.toArray(new String[0]));
        // The child process does not get CCAPP_TOKEN_FILE from the inherited environment.
        b.environment().remove("CCAPP_TOKEN_FILE");
        b.directory(env.home);
        b.redirectErrorStream(true); // adb's pairing errors go to stderr, which is the useful half
        Process p = b.start();
        // Closing stdin gives adb an immediate EOF in case a command reads input.
        p.getOutputStream().close();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A separate reader drains output while waitFor runs, so a full pipe cannot stall adb.
        Thread rd = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) > 0) synchronized (out) { out.write(buf, 0, n); }
            } catch (Exception ignored) {}
        });
        rd.start();
        // On timeout the process is killed and whatever it printed so far is still returned.
        if (!p.waitFor(timeout, TimeUnit.SECONDS)) p.destroyForcibly();
        // Waits at most 2 s more for the reader to finish after exit.
        rd.join(2000);
        String text;
        synchronized (out) { text = out.toString("UTF-8"); }
        // A trailing 6-digit argument is the pairing code; keep it out of the log.
        log("adb " + String.join(" ", args).replaceAll("\\b\\d{6}$", "******") + " → " + tail(text));
        return text;
    }

    private static String tail(String s) {
        s = s == null ? "" : s.trim();
        // Keeps the last 300 characters behind an ellipsis, where adb usually puts its error.
        return s.length() > 300 ? "…" + s.substring(s.length() - 300) : s;
    }

    // ---- mDNS -------------------------------------------------------------

    interface OnFound { void found(NsdServiceInfo s); }

    /**
     * Shared discovery listener: sink collects found services for discover(), cb resolves each one
     * for pairing discovery, and lost reports removals.
     */
    private static final class Disc implements NsdManager.DiscoveryListener {
        final List<NsdServiceInfo> sink; final OnFound cb; Disc(List<NsdServiceInfo> sink, OnFound cb) { this.sink = sink; this.cb = cb; }
        @Override public void onStartDiscoveryFailed(String t, int e) { if (inst != null) inst.log("NSD 启动失败 " + t + " " + e); }
        @Override public void onDiscoveryStarted(String t) {}
        @Override public void onServiceLost(NsdServiceInfo info) {
            OnFound callback = lost;
            if (callback != null) callback.found(info);
        }
        @Override public void onServiceFound(NsdServiceInfo info) {
            if (inst != null) inst.log("NSD 发现 " + info.getServiceType() + " " + info.getServiceName());
            if (sink != null) sink.add(info);
            // Resolving blocks for up to 5 s, so it runs on its own thread instead of the NSD
            // callback thread.
            if (cb != null) new Thread(() -> cb.found(info), "nsd-resolve").start();
        }
        volatile OnFound lost;
        @Override public void onDiscoveryStopped(String t) {}
        @Override public void onStopDiscoveryFailed(String t, int e) {}
    }

    private List<Integer> discover(String type, long waitMs) throws Exception {
        return discover(type, waitMs, Integer.MAX_VALUE);
    }

    /** Resolves up to maxServices of the services found; ports whose host is one
     *  of this device's own addresses come first. */
    private List<Integer> discover(String type, long waitMs, int maxServices) throws Exception {
        NsdManager nm = ctx.getSystemService(NsdManager.class);
        List<NsdServiceInfo> hits = Collections.synchronizedList(new ArrayList<>());
        Disc d = new Disc(hits, null);
        nm.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, d);
        // Waits until the deadline or one second after the first hit; with waitMs 8000 and a first
        // hit at 2.3 s it returns after about 3.3 s.
        long deadline = System.currentTimeMillis() + waitMs, first = 0;
        // Stop waiting one second after the first hit.
        while (System.currentTimeMillis() < deadline) {
            if (first == 0 && !hits.isEmpty()) first = System.currentTimeMillis();
            if (first > 0 && System.currentTimeMillis() - first > 1000) break;
            Thread.sleep(100);
        }
        // Discovery is stopped before resolving; failures while stopping are ignored.
        try { nm.stopServiceDiscovery(d); } catch (Exception ignored) {}

        Set<String> mine = localAddrs();
        List<Integer> ours = new ArrayList<>(), theirs = new ArrayList<>();
        List<NsdServiceInfo> candidates;
        synchronized (hits) {
            // Copied under the list's lock because discovery callbacks may still add to it; at
            // most maxServices are resolved.
            candidates = new ArrayList<>(hits.subList(0, Math.min(hits.size(),
                maxServices)));
        }
        for (NsdServiceInfo s : candidates) {
            // Resolution is sequential and may take up to 5 s per service; failed or port-less
            // results are skipped.
            NsdServiceInfo r = resolve(nm, s);
            if (r == null || r.getPort() <= 0) continue;
            InetAddress a = r.getHost();
            log("发现 " + s.getServiceName() + " → " + (a == null ? "?" : a.getHostAddress()) + ":" + r.getPort());
            if (a != null && mine.contains(a.getHostAddress())) ours.add(r.getPort());
            else theirs.add(r.getPort());
        }
        // Ports on one of this device's own addresses come first, then the rest, in the order
        // found.
        ours.addAll(theirs);
        return ours;
    }

    /** Fallback when mDNS finds nothing: scans every localhost port for an adbd
     *  that answers a CNXN with STLS, i.e. the TLS wireless-debugging port. */
    private List<Integer> probeLocalAdb() throws Exception {
        // Default scan budget of 60 s.
        return probeLocalAdb(60);
    }

    private List<Integer> probeLocalAdb(int timeoutSeconds) throws Exception {
        // 64 workers pull ports from one shared counter running 1024…65535, so each port is tried
        // once.
        int w = 64;
        ExecutorService pool = Executors.newFixedThreadPool(w);
        List<Integer> found = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger next = new AtomicInteger(1024); // start above the privileged ports
        try {
            for (int i = 0; i < w; i++) pool.execute(() -> {
                while (!Thread.currentThread().isInterrupted()) {
                    int p = next.getAndIncrement();
                    if (p > 65535) return;
                    // 5037 is the adb host server; the gateway's port is skipped as well.
                    if (p == Env.PORT || p == 5037) continue;
                    try (Socket s = new Socket(Proxy.NO_PROXY)) {
                        // 200 ms to connect and 800 ms to read keep closed or silent ports cheap.
                        s.connect(new InetSocketAddress("127.0.0.1", p), 200);
                        s.setSoTimeout(800);
                        s.getOutputStream().write(cnxn());
                        byte[] r = new byte[4];
                        // A port counts when its first four reply bytes read "STLS".
                        if (s.getInputStream().read(r) == 4 && r[0] == 'S' && r[1] == 'T'
                                && r[2] == 'L' && r[3] == 'S') found.add(p);
                    } catch (Exception ignored) {}
                }
            });
            // No new tasks; waits up to timeoutSeconds for the scan, returns what was found so
            // far, and shutdownNow interrupts any worker still running.
            pool.shutdown();
            pool.awaitTermination(timeoutSeconds, TimeUnit.SECONDS);
            synchronized (found) { return new ArrayList<>(found); }
        } finally { pool.shutdownNow(); }
    }

    /** An adb CNXN packet: version 0x01000001, maxdata 256 KiB, banner "host::". */
    private static byte[] cnxn() {
        // The payload includes its trailing NUL: 7 bytes, so the packet is 24 + 7 = 31 bytes.
        byte[] data = "host::\0".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer
            .allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // Payload checksum is the unsigned sum of its bytes.
        int sum = 0; for (byte c : data) sum += c & 0xff;
        // Six little-endian words: command, version, max payload, payload length, checksum, then
        // the command's bitwise complement as the magic word.
        b.putInt(0x4E584E43).putInt(0x01000001).putInt(256 * 1024)
            .putInt(data.length).putInt(sum).putInt(~0x4E584E43).put(data);
        return b.array();
    }

    /**
     * Guarded by the synchronized start/stop pair so only one pairing listener runs at a time.
     */
    private NsdManager.DiscoveryListener pairDisc;
    /**
     * Pairing port seen over mDNS or last typed by the user; -1 when none is known.
     */
    private volatile int pairPort = -1;
    private volatile int pairOk = -1;          // -1 unverified, 0 refused, 1 ready
    /**
     * Wall-clock ms of the last pairing check, used for verifyPairAsync's 5-minute limit.
     */
    private volatile long pairCheckedAt;

    private synchronized void startPairDiscovery() {
        // Any earlier listener is stopped first, so restarting never leaves two running.
        stopPairDiscovery();
        NsdManager nm = ctx.getSystemService(NsdManager.class);
        // Device addresses are captured once when discovery starts.
        Set<String> mine = localAddrs();
        Disc disc = new Disc(null, info -> {
            NsdServiceInfo r = resolve(nm, info);
            if (r == null || r.getPort() <= 0) return;
            // Every resolved pairing service is recorded by name, wherever it runs.
            pairSeen.put(info.getServiceName(), r.getPort());
            InetAddress a = r.getHost();
            // Prefer a pairing service on this device; a foreign one is only taken
            // while no port is known yet.
            if (a == null || mine.isEmpty()
                    || mine.contains(a.getHostAddress()) || pairPort <= 0) {
                boolean activeChanged = pairPort != r.getPort();
                pairPort = r.getPort();
                // The prompt is refreshed only when the port actually changed during the pairing
                // phase.
                if (activeChanged && "pairing".equals(phase))
                    pairNote(Tr.t("配对框出现了：点「填配对码」，填 6 位码和配对框里的端口"), true);
            }
            log("配对服务 " + info.getServiceName() + " → " + (a == null ? "?" : a.getHostAddress()) + ":" + r.getPort());
        });
        // Lost services drop out of the seen map; pairPort itself keeps its value.
        disc.lost = info -> pairSeen.remove(info.getServiceName());
        pairDisc = disc;
        nm.discoverServices("_adb-tls-pairing._tcp", NsdManager.PROTOCOL_DNS_SD, disc);
    }

    private synchronized void stopPairDiscovery() {
        if (pairDisc == null) return;
        try { ctx.getSystemService(NsdManager.class).stopServiceDiscovery(pairDisc); } catch (Exception ignored) {}
        pairDisc = null;
    }

    /**
     * static synchronized makes resolves run one at a time across the whole process.
     */
    private static synchronized NsdServiceInfo resolve(NsdManager nm, NsdServiceInfo in) {
        NsdServiceInfo[] out = new NsdServiceInfo[1];
        CountDownLatch l = new CountDownLatch(1);
        try {
            nm.resolveService(in, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo i, int e) { if (inst != null) inst.log("resolve 失败 " + i.getServiceName() + " " + e);  l.countDown(); }
                @Override public void onServiceResolved(NsdServiceInfo i) { out[0] = i; l.countDown(); }
            });
            // Waits at most 5 s; a failure or timeout returns null.
            l.await(5, TimeUnit.SECONDS);
        } catch (Exception e) { Log.w(TAG, "resolve", e); }
        return out[0];
    }

    private static Set<String> localAddrs() {
        Set<String> s = new HashSet<>();
        try {
            // Textual addresses of every interface, loopback included; an error leaves the set as
            // collected so far.
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(n.getInetAddresses())) s.add(a.getHostAddress());
        } catch (Exception ignored) {}
        return s;
    }

    private void startActivity(Intent i) {
        // FLAG_ACTIVITY_NEW_TASK is required because ctx is the application context; a failure to
        // open is only logged.
        try { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception e) { Log.w(TAG, "打不开设置页", e); }
    }

    // ---- notifications ----------------------------------------------------

    /** Pairing notification; when {@code ask} is set it carries a RemoteInput
     *  for the code and port. */
    private void pairNote(String text, boolean ask) {
        Notification.Builder b = new Notification.Builder(ctx, CH)
                .setSmallIcon(android.R.drawable.ic_secure)
                .setContentTitle(Tr.t("Shizuku 无线调试配对"))
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setOnlyAlertOnce(false);
        // A prompt is ongoing for up to 10 minutes; a progress note expires after 90 s.
        b.setCategory(ask ? Notification.CATEGORY_REMINDER : Notification.CATEGORY_PROGRESS)
         .setOngoing(ask).setTimeoutAfter(ask ? 600_000 : 90_000);
        if (!ask) {
            // flushStaleNote() clears notes marked like this after a restart.
            Bundle k = new Bundle();
            k.putBoolean(EXTRA_PROGRESS, true);
            b.addExtras(k);
        }
        if (ask) {
            // Reply text goes under the key "code" to the Events receiver with action
            // "cc.cyvinor.PAIR".
            RemoteInput ri = new RemoteInput.Builder("code").setLabel(Tr.t("6 位配对码 空格 端口")).build();
            Intent reply = new Intent(ctx, Events.class).setAction("cc.cyvinor.PAIR");
            // RemoteInput has to write into the intent, so it needs FLAG_MUTABLE on API 31 and
            // later.
            int fl = PendingIntent.FLAG_UPDATE_CURRENT |
                    (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            b.addAction(new Notification.Action.Builder(null, Tr.t("填配对码"),
                    PendingIntent.getBroadcast(ctx, NOTE, reply, fl)).addRemoteInput(ri).build());
            PendingIntent full = PendingIntent.getActivity(ctx, NOTE + 2,
                MainActivity.internal(ctx, "cc.cyvinor.SHIZUKU_NOOP")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The full-screen intent lets the prompt show as heads-up over the Settings screen.
            b.setFullScreenIntent(full, true);
        }
        ctx.getSystemService(NotificationManager.class).notify(NOTE, b.build());
    }

    private void failNote(String text) {
        set("error", text);
        // Tapping opens MainActivity with the "cc.cyvinor.SHIZUKU" action; the note then clears
        // itself.
        PendingIntent pi = PendingIntent.getActivity(ctx, NOTE + 1, MainActivity.internal(ctx, "cc.cyvinor.SHIZUKU").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ctx.getSystemService(NotificationManager.class).notify(NOTE,
                new Notification.Builder(ctx, CH).setSmallIcon(android.R.drawable.ic_secure)
                        .setContentTitle("Shizuku").setContentText(text)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setContentIntent(pi).setAutoCancel(true).build());
    }

    private void cancelNote() {
        ctx.getSystemService(NotificationManager.class).cancel(NOTE);
    }

    // ---- boot autostart (Settings page) -----------------------------------

    boolean autostart() {
        // Autostart lives in the Consent store, not in the shz preferences.
        return Consent.on(ctx, "shz.autostart");
    }

    void setAutostart(boolean on, String gesture) {
        if (on) Consent.grant(ctx, "shz.autostart", "1", gesture);
        else Consent.revoke(ctx, "shz.autostart");
        // Drops any "autostart" key from the shz preferences so only the Consent record counts.
        prefs().edit().remove("autostart").apply();
    }

    boolean adbKeepalive() { return Consent.on(ctx, "shz.adb.keepalive"); }
    void setAdbKeepalive(boolean on) { setAdbKeepalive(on, null); }
    void setAdbKeepalive(boolean on, String gesture) {
        // Any change of the switch resets the backoff and check timers, so the next tick acts at
        // once.
        keepaliveFailStreak = 0;
        keepaliveNextPrepareAt = 0;
        keepaliveNextCheckAt = 0;
        if (on) {
            // Turning keepalive on cancels a teardown that is still waiting.
            keepaliveTeardownPending = false;
            Consent.grant(ctx, "shz.adb.keepalive", "1", gesture);
            keepaliveState = "waiting";
            return;
        }
        // Pending is set before the consent is revoked, so idle() can start the teardown if this
        // thread gives up while busy is held.
        keepaliveTeardownPending = true;
        Consent.revoke(ctx, "shz.adb.keepalive");
        keepaliveState = "waiting";
        new Thread(this::teardownKeepalive, "shz-adb-keepalive-off").start();
    }

    /** Undoes what the keepalive changed: TCP adb back to USB, USB debugging off. */
    private void teardownKeepalive() {
        // The flags record only what prepareKeepalive itself changed, and only those changes are
        // undone.
        boolean setPort = prefs().getBoolean("adbKeepaliveSetTcp", false);
        boolean setUsb = prefs().getBoolean("adbKeepaliveEnabledUsb", false);
        if (!setPort && !setUsb) {
            keepaliveTeardownPending = false;
            return;
        }

        // A keepalive cycle and an explicit transport mutation must not interleave.
        // Wait for busy, then revalidate: a concurrent re-enable wins and this
        // stale disable request becomes a no-op.
        for (int waited = 0; waited < 20; waited++) {
            synchronized (this) {
                if (adbKeepalive()) {
                    keepaliveTeardownPending = false;
                    return;
                }
                if (!busy) {
                    busy = true;
                    break;
                }
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException ignored) {
                return;
            }
            if (waited == 19) return;
        }
        try {
            // Checked again after taking busy, since keepalive may have been turned back on
            // meanwhile.
            if (adbKeepalive()) {
                keepaliveTeardownPending = false;
                return;
            }
            if (setPort) {
                // The flag is removed before the attempt, so a failed switch is not retried.
                prefs().edit().remove("adbKeepaliveSetTcp").apply();
                try {
                    // Switches adbd back to USB only while the system port is still 5555.
                    if (systemTcpPort() == TCP_PORT) {
                        adb(8, "connect", TCP_SERIAL);
                        adb(8, "-s", TCP_SERIAL, "usb");
                        try {
                            adb(5, "disconnect", TCP_SERIAL);
                        } catch (Exception ignored) {}
                    }
                } catch (Exception error) {
                    log("关闭无线 ADB 保活切回 USB 失败：" + error.getMessage());
                }
            }
            if (setUsb) {
                prefs().edit().remove("adbKeepaliveEnabledUsb").apply();
                try {
                    // Turning USB debugging off needs WRITE_SECURE_SETTINGS; without it the
                    // setting is left on.
                    if (hasWss())
                        Settings.Global.putInt(ctx.getContentResolver(),
                            Settings.Global.ADB_ENABLED, 0);
                } catch (Exception error) {
                    log("关闭无线 ADB 保活恢复 USB 调试失败：" + error.getMessage());
                }
            }
            keepaliveTeardownPending = false;
        } finally {
            idle();
        }
    }

    /**
     * Set when keepalive is turned off and cleared once teardown finishes or is no longer needed;
     * idle() and the keepalive code read it.
     */
    private volatile boolean keepaliveTeardownPending;

    /**
     * The current worker also acts as an identity token: a tick from a replaced or stopped worker
     * fails keepaliveAllowed.
     */
    private volatile ScheduledExecutorService keepaliveWorker;
    /**
     * Shown in the UI: waiting, preparing, ready, binder, unauthorized, unavailable or conflict.
     */
    private volatile String keepaliveState = "waiting";
    private volatile int keepaliveFailStreak;
    private volatile long keepaliveNextPrepareAt;
    private volatile long keepaliveNextCheckAt;

    synchronized void startKeepaliveWatch() {
        // Starting again while a worker exists does nothing.
        if (keepaliveWorker != null) return;
        ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r ->
            new Thread(r, "shz-adb-keepalive"));
        keepaliveState = "waiting";
        keepaliveWorker = worker;
        // First tick after 15 s, then 15 s after each tick ends, so ticks never overlap.
        worker.scheduleWithFixedDelay(() -> keepaliveTick(worker), 15, 15, TimeUnit.SECONDS);
    }

    synchronized void stopKeepaliveWatch() {
        ScheduledExecutorService worker = keepaliveWorker;
        // shutdown lets a running tick finish; clearing the field makes its later keepaliveAllowed
        // checks fail.
        if (worker != null) worker.shutdown();
        keepaliveWorker = null;
    }

    private boolean keepaliveAllowed(ScheduledExecutorService worker) {
        // Every condition is checked again on each call, so a change of consent or pairing stops a
        // tick between steps.
        return keepaliveWorker == worker
                && Build.VERSION.SDK_INT >= 30 && !Priv.sui()
                && adbKeepalive() && Priv.installed() && hasWss()
                && prefs().getBoolean("paired", false);
    }

    private void backoffKeepalivePrepare() {
        // 30 s doubling per failure, capped at 5 min.
        int streak = Math.min(keepaliveFailStreak + 1, 5);
        keepaliveFailStreak = streak;
        long delayMs = Math.min(30_000L << Math.min(streak - 1, 4), 300_000L);
        keepaliveNextPrepareAt =
            SystemClock.elapsedRealtime() + delayMs;
    }

    /** Keeps adb listening on TCP 5555 and uses it to restart Shizuku when it dies. */
    private void keepaliveTick(ScheduledExecutorService worker) {
        long now = SystemClock.elapsedRealtime();
        if (!keepaliveAllowed(worker)) return;
        // Fast path: while everything is ready, nothing is checked until keepaliveNextCheckAt.
        if (Priv.running() && Priv.granted() && "ready".equals(keepaliveState)
                && now < keepaliveNextCheckAt)
            return;
        synchronized (this) {
            // A pairing in progress is not disturbed, and busy keeps the tick apart from other adb
            // flows.
            if (busy || "pairing".equals(phase)) return;
            busy = true;
        }
        boolean acquiredWifiTransport = false;
        try {
            boolean live = Priv.running();
            boolean listening = systemTcpListening();
            // Everything healthy: the next full check is 60 s away.
            if (live && Priv.granted()
                    && "ready".equals(keepaliveState)
                    && listening) {
                keepaliveNextCheckAt = SystemClock.elapsedRealtime() + 60_000;
                return;
            }
            keepaliveState = "waiting";
            if (!listening) {
                // A non-zero port that does not listen is either 5555 not answering
                // ("unavailable") or another port set elsewhere ("conflict"); neither is touched
                // here.
                int port = systemTcpPort();
                if (port > 0) {
                    keepaliveState = port == TCP_PORT ? "unavailable" : "conflict";
                    return;
                }
                // The switch to TCP is only attempted while Shizuku is alive and verified and
                // Wi-Fi is up; otherwise the tick waits.
                if (!live || !Priv.verified() || !onWifi()) return;
                if (SystemClock.elapsedRealtime() < keepaliveNextPrepareAt) {
                    keepaliveState = "unavailable";
                    return;
                }
                keepaliveState = "preparing";
                // Marks that wireless debugging may have been opened, so finally restores it and
                // failures back off.
                acquiredWifiTransport = true;
                if (!prepareKeepalive(worker)) {
                    backoffKeepalivePrepare();
                    return;
                }
            }

            if (!keepaliveAllowed(worker)) return;
            // Connects through the system's TCP port rather than wireless debugging.
            String connected = adb(8, "connect", TCP_SERIAL);
            String state = adb(5, "-s", TCP_SERIAL, "get-state").trim();
            if (!"device".equals(state)) {
                String probe = connected + state;
                // Case-insensitive match over both outputs; a key rejection shows as
                // "unauthorized", anything else as "unavailable".
                keepaliveState = probe.matches(
                        "(?is).*(unauthorized|failed to authenticate).*")
                    ? "unauthorized" : "unavailable";
                backoffKeepalivePrepare();
                return;
            }

            if (!Priv.running()) {
                if (!keepaliveAllowed(worker)) return;
                if (adb(5, "-s", TCP_SERIAL, "shell", "pidof shizuku_server").trim()
                        .matches("[0-9]+(\\s+[0-9]+)*")) {
                    try { ctx.startService(new Intent(ctx, ShzNudge.class)); }
                    catch (RuntimeException ignored) {}
                    keepaliveState = "binder";
                    return;
                }
                // Consent, teardown and running state are checked again right before the starter
                // runs.
                if (!keepaliveAllowed(worker) || keepaliveTeardownPending || Priv.running()) return;
                startServerFromKeepalive(worker);
            }
            if (keepaliveAllowed(worker)) {
                boolean verified = Priv.verified();
                // "binder" means the server may be up but Priv.verified() is not yet true.
                keepaliveState = verified ? "ready" : "binder";
                if (verified) {
                    keepaliveFailStreak = 0;
                    keepaliveNextPrepareAt = 0;
                    keepaliveNextCheckAt =
                        SystemClock.elapsedRealtime()
                            + 60_000;
                }
            }
        } catch (Exception error) {
            keepaliveState = "unavailable";
            // Only a tick that tried to open the TCP port backs off on an exception.
            if (acquiredWifiTransport) backoffKeepalivePrepare();
            log("无线 ADB 保活：" + error.getMessage());
            // A failure during a visible start turns the setup phase into an error.
            if ("starting".equals(phase))
                set("error", Tr.t("Shizuku 未能自动恢复，稍后再试"));
        } finally {
            if (acquiredWifiTransport) restoreWifi();
            idle();
        }
    }

    private void startServerFromKeepalive(ScheduledExecutorService worker)
            throws Exception {
        // Runs the starter over the 5555 transport with a 25 s timeout, disconnects and nudges for
        // the binder.
        String starterOut = adb(25, "-s", TCP_SERIAL,
                "shell", starter());
        try { adb(5, "disconnect", TCP_SERIAL); }
        catch (Exception ignored) {}
        try { ctx.startService(new Intent(ctx, ShzNudge.class)); }
        catch (Throwable ignored) {}
        // Waits up to 40 × 250 ms = 10 s for the binder, giving up early when keepalive is
        // disabled, a teardown is pending or an activation is queued.
        for (int waited = 0; waited < 40 && !Priv.running(); waited++) {
            if (!keepaliveAllowed(worker) || keepaliveTeardownPending || activateQueued) return;
            Thread.sleep(250);
        }
        if (!Priv.running() && starterOut != null && !starterOut.trim().isEmpty())
            log("无线 ADB 保活已拉起服务，等待系统投递凭据：" + tail(starterOut));
    }

    /** Uses wireless debugging once to switch adbd to TCP 5555 ("adb tcpip"),
     *  turning on USB debugging first if needed. {@code true} once 5555 listens. */
    private boolean prepareKeepalive(ScheduledExecutorService worker)
            throws Exception {
        // Records the toggle's state so finally in keepaliveTick can switch it back off.
        wifiOrig = wirelessOn();
        if (!openWireless()) {
            keepaliveState = "unavailable";
            return false;
        }

        if (!keepaliveAllowed(worker)) return false;
        // At most 3 services with a 4 s wait; an 8 s local scan is the fallback.
        List<Integer> ports = discover("_adb-tls-connect._tcp", 4000, 3);
        String transport = findKeepaliveTransport(worker, ports);
        if (transport == null && keepaliveAllowed(worker))
            transport = findKeepaliveTransport(worker, probeLocalAdb(8));
        if (transport == null || !keepaliveAllowed(worker)) {
            keepaliveState = "unavailable";
            return false;
        }

        int tcpPort = systemTcpPort();
        // Port already 5555: only whether it listens is reported, with no change made.
        if (tcpPort == TCP_PORT) return systemTcpListening();
        // Some other TCP port is set elsewhere and is left alone.
        if (tcpPort > 0) {
            keepaliveState = "conflict";
            return false;
        }

        int usbWasOn = Settings.Global.getInt(ctx.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0) != 0 ? 1 : 0;
        // "adb tcpip" needs USB debugging on; a failed write aborts before any change is recorded.
        if (usbWasOn == 0 && !Settings.Global.putInt(ctx.getContentResolver(),
                Settings.Global.ADB_ENABLED, 1)) return false;
        // Recorded so teardownKeepalive turns USB debugging back off later.
        if (usbWasOn == 0) prefs().edit()
            .putBoolean("adbKeepaliveEnabledUsb", true).apply();
        boolean opened = false;
        try {
            if (!keepaliveAllowed(worker)) return false;
            // Switches adbd to TCP 5555 through the wireless transport found above.
            adb(8, "-s", transport, "tcpip", String.valueOf(TCP_PORT));
            // Polls up to 20 × 250 ms = 5 s for the port to listen.
            for (int i = 0; i < 20; i++) {
                if (systemTcpListening()) { opened = true; break; }
                Thread.sleep(250);
            }
            if (opened)
                prefs().edit().putBoolean("adbKeepaliveSetTcp", true).apply();
            else keepaliveState = "unavailable";
            return opened;
        } finally {
            // On failure USB debugging is turned back off, but only if this call turned it on and
            // no TCP port got set.
            if (!opened && usbWasOn == 0 && systemTcpPort() <= 0) {
                Settings.Global.putInt(ctx.getContentResolver(),
                        Settings.Global.ADB_ENABLED, 0);
                prefs().edit().remove("adbKeepaliveEnabledUsb").apply();
            }
        }
    }

    private String findKeepaliveTransport(ScheduledExecutorService worker,
            List<Integer> ports) throws Exception {
        // Tries at most the first three ports, each with short timeouts; the first one in "device"
        // state wins.
        for (int port : ports.subList(0, Math.min(ports.size(), 3))) {
            if (!keepaliveAllowed(worker)) return null;
            String serial = "127.0.0.1:" + port;
            if (adb(5, "connect", serial).contains("connected to")
                    && "device".equals(adb(3, "-s", serial, "get-state").trim()))
                return serial;
        }
        return null;
    }

    private boolean systemTcpListening() throws Exception {
        // Only a direct loopback connection counts, never through a proxy.
        if (systemTcpPort() != TCP_PORT) return false;
        try (Socket socket = new Socket(Proxy.NO_PROXY)) {
            socket.connect(new InetSocketAddress("127.0.0.1", TCP_PORT), 300);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    private int systemTcpPort() throws Exception {
        // Reads the system property with getprop; "5555\n" gives 5555, empty output gives 0.
        Process process = new ProcessBuilder("/system/bin/getprop",
            "service.adb.tcp.port").start();
        try (InputStream inputStream = process.getInputStream()) {
            // A getprop that takes over 1 s or exits non-zero raises an IOException.
            if (!process.waitFor(1, TimeUnit.SECONDS) || process.exitValue() != 0)
                throw new IOException("Unable to read the system ADB port");
            byte[] buffer = new byte[32];
            int read = inputStream.read(buffer);
            if (read <= 0) return 0;
            String text = new String(buffer, 0, read,
                StandardCharsets.UTF_8).trim();
            // Non-numeric text throws NumberFormatException to the caller.
            return text.isEmpty() ? 0 : Integer.parseInt(text);
        } finally {
            if (process.isAlive()) process.destroyForcibly();
        }
    }

    private boolean onWifi() {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        // The default network is checked first, then every network, so a Wi-Fi that is not the
        // default still counts.
        NetworkCapabilities cap = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (cap != null && cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true;
        for (Network n : cm.getAllNetworks()) {
            cap = cm.getNetworkCapabilities(n);
            if (cap != null && cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true;
        }
        return false;
    }

    /** Switches wireless debugging back off if it was off before we opened it. */
    private void restoreWifi() {
        // Acts only when the flow found the toggle off (wifiOrig 0) and can write settings;
        // resetting to -1 makes a second call do nothing.
        if (wifiOrig == 0 && hasWss()) {
            try {
                Settings.Global.putInt(ctx.getContentResolver(), "adb_wifi_enabled", 0);
                log("无线调试已关回去");
            } catch (Exception e) { log("关无线调试失败：" + e.getMessage()); }
            wifiOrig = -1;
        }
    }
}
