/*
 * Runs as a foreground service that keeps a node gateway process running. A supervisor thread
 * spawns the gateway with ProcessBuilder, waits on it, keeps checking that it can prove itself
 * through Env.proveGateway, and restarts it with exponential backoff after it exits. A separate
 * freeze-watch thread sleeps in 2-second rounds, measures any time lost beyond the sleep, and
 * stops the service after several idle rounds when closeWhenIdle is set. State shared between
 * threads sits under the `life` lock: lifeGen goes up on every deliberate kill, so a spawn in
 * progress can tell it has been superseded, and startSeq counts onStartCommand calls, so a pending
 * shutdown gives up if the service was started again. Static pause counters let other components
 * suspend the gateway, and a PID record plus /proc scans let a later instance find and end
 * gateways left behind by an earlier one.
 */
package cc.cyvinor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 以前台服务监督网关进程：拉起、确认它还在、退出后按退避重启。
 */
public class GatewayService extends Service {

    /**
     * startAlarm sends this action. onStartCommand treats it like a sticky restart: it sets
     * closeWhenIdle with a 60-second grace instead of clearing it.
     */
    static final String ACTION_ALARM = "cc.cyvinor.ALARM";
    /**
     * Honoured only when the intent carries the matching key. It then calls
     * ShizukuSetup.reactivateAsync(true) after the supervisor is running.
     */
    static final String ACTION_BOOT = "cc.cyvinor.BOOT";
    /**
     * The notification's stop button sends this action with the key. Without a matching key the
     * intent is handled as an ordinary start and does not stop anything.
     */
    static final String ACTION_STOP = "cc.cyvinor.STOP";
    static final String CH = "gateway";
    static final String TAG = "cccodroid";

    // aliveDecision 的结果
    static final int ALIVE_KEEP = 0;
    /**
     * The caller should start the unproven timer now, by storing the current time as its
     * unprovenSince.
     */
    static final int ALIVE_ARM = 1;
    static final int ALIVE_KILL = 2;

    // squatted 的结果
    static final int SQUAT_NO = 0;
    /**
     * Something on the port proved itself as the gateway after cleanup. The supervisor rechecks
     * after 500 ms instead of spawning a second gateway.
     */
    static final int SQUAT_ADOPTED = 1;
    /**
     * The port stayed busy after this uid's gateways were killed, and nothing on it proved to be
     * the gateway. The supervisor shows a warning, runs onSquat and retries after 10 seconds.
     */
    static final int SQUAT_HIJACKED = 2;
    /**
     * A leftover gateway of this app is still alive and has a fresh install heartbeat, so it is
     * left to finish before anything is killed.
     */
    static final int SQUAT_WAIT = 3;

    /**
     * An install heartbeat younger than this (two minutes) counts as fresh in installingFresh,
     * which keeps an unproven gateway from being killed.
     */
    static final long INSTALL_GRACE_MS = 120000L;
    /**
     * A newly spawned gateway gets 20 seconds before failed proofs start to count.
     */
    static final long PROOF_GRACE_MS = 20000L;
    /**
     * Used twice: as the unproven window before a kill, and as the freeze-watch threshold for time
     * lost beyond a 2-second sleep. Example: with proofs failing from the start, the timer arms at
     * about 20 s and the kill comes at the first poll at or after about 35 s.
     */
    static final long UNPROVEN_KILL_MS = 15000L;

    /**
     * Holds one line "pid:start". start is the process start time from /proc/<pid>/stat, so a
     * reused pid can be told apart from the recorded one.
     */
    private static final String GW_PID_FILE = ".gateway.pid";

    // -- 跨组件协调 ----------------------------------------------------------

    static volatile String gwFetchStep; // 取回期间在动的那一步
    /** 取回网关运行库时的字节进度。 */
    static volatile long gwFetchTotal, gwFetchDone;
    /**
     * Set when the fetched runtime cannot be verified on a sealed install. Cleared once a spawn
     * succeeds.
     */
    static volatile String gwBlocked; // 网关起不来的原因
    /**
     * Read into a local before it is run, so another thread clearing it between the check and the
     * call cannot cause a null call.
     */
    static volatile Runnable onSquat;
    /**
     * Starts at 0, so the first spawn forces a recheck. It is updated only when a forced recheck
     * still returns an error, and a forced check happens again once 30 minutes have passed since
     * it.
     */
    private long gwFetchAt; // 用来给强制重查运行库节流
    private long goutFrom; // 本次 spawn 时 gateway.out 的长度，崩了只看这之后的输出
    /**
     * Reset to null on success, so an error that comes back after a success is written to the
     * ledger again.
     */
    private String gwLastErr; // 上次 verify 的错误（变了才写账本）

    /**
     * Filled lazily by hostBoot from the kernel's boot_id. Install heartbeats written during
     * another boot are rejected against it.
     */
    private static String hostBootId;

    // -- 暂停 ------------------------------------------------------------------

    private static final Object PAUSE_LOCK = new Object();
    /**
     * Depth of nested pauses, guarded by PAUSE_LOCK. It never goes below zero, so an extra
     * pause(false) is harmless.
     */
    private static int pauseCount;
    /**
     * Reason from the latest pause(true). The supervisor shows it in the notification while
     * paused.
     */
    private static volatile String pauseWhy;
    /**
     * Read by the supervisor, spawn checks and waitGatewayExit without the lock, so it is
     * volatile. It mirrors pauseCount > 0.
     */
    private static volatile boolean paused;

    // -- 单例：给 MainActivity 一个只读句柄 ------------------------------------

    private static volatile GatewayService self;

    /**
     * Pause or resume without a reason; the supervisor then falls back to its default paused text.
     */
    static void pause(boolean on) {
        pause(on, null);
    }

    /** 暂停可以嵌套：每次 pause(true) 都要配一次 pause(false)。 */
    static void pause(boolean on, String why) {
        // self is read before the lock. When no service exists, only the counters change and
        // nothing is killed.
        GatewayService s = self;
        synchronized (PAUSE_LOCK) {
            // Example: pause(true) twice and pause(false) once leaves the gateway paused; the
            // second pause(false) clears paused and the reason.
            if (on) {
                pauseCount++;
                pauseWhy = why;
                paused = true;
            } else {
                if (pauseCount > 0) pauseCount--;
                if (pauseCount == 0) {
                    paused = false;
                    pauseWhy = null;
                }
            }
        }
        // Only pausing acts on the service. lifeGen is raised first so a spawn in progress fails
        // its next checkSpawn, then the current process is terminated synchronously (up to about 5
        // s), outside PAUSE_LOCK. Resuming starts nothing: the supervisor loop sees paused turn
        // false on its next one-second poll.
        if (on && s != null) {
            synchronized (s.life) { s.lifeGen++; }
            s.killGateway();
        }
    }

    /** 暂停期间又起来的网关再杀一次。 */
    static void pauseKick() {
        // self is captured under PAUSE_LOCK so the pause check and the instance belong together.
        // It does nothing when not paused.
        GatewayService s;
        synchronized (PAUSE_LOCK) {
            if (pauseCount <= 0) return;
            s = self;
        }
        if (s == null) return;
        synchronized (s.life) { s.lifeGen++; }
        s.killGateway();
    }

    /**
     * self is set in onCreate and cleared in onDestroy, so this reports whether an instance
     * currently exists.
     */
    static boolean serviceUp() {
        return self != null;
    }

    // -- 启停入口 --------------------------------------------------------------

    static void start(Context c) {
        start(c, new Intent(c, GatewayService.class));
    }

    /** 闹钟拉起走专用 action。 */
    static boolean startAlarm(Context c) {
        return start(c, new Intent(c, GatewayService.class)
                .setAction(ACTION_ALARM));
    }

    /**
     * startForegroundService can throw, for example when the platform refuses a foreground start
     * from the background. The exception is logged and false is returned instead of crashing the
     * caller.
     */
    private static boolean start(Context c, Intent i) {
        try {
            c.startForegroundService(i);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "", e);
            return false;
        }
    }

    // -- 生命周期 --------------------------------------------------------------

    private final Object life = new Object();

    /**
     * Set non-null only in spawnGateway under life. killGateway and killGatewayAsync take it and
     * null it under the same lock, so only one caller ever terminates a given process.
     */
    private volatile Process proc;
    /**
     * Wall-clock time of the last successful spawn. It anchors PROOF_GRACE_MS in aliveDecision.
     */
    private volatile long spawnedAt;
    /** 第一次见到"活着但证明不了自己"的时刻（0 = 没见过）。 */
    private long aliveUnprovenSince;

    /**
     * Recreated by onStartCommand whenever it is null or has died.
     */
    private Thread supervisor;
    private Env env;
    /**
     * Set by the shutdown paths and onDestroy; onStartCommand clears it again if the service is
     * started while a stop is pending.
     */
    private volatile boolean stopping;
    /**
     * A partial wake lock held for the life of the service and released in onDestroy.
     */
    private PowerManager.WakeLock wake;
    /**
     * Lets update skip re-posting an unchanged notification.
     */
    private String last; // 通知上最后显示的文字

    /** 为 true 时，空闲（没有任务在跑）就停掉服务。 */
    private volatile boolean closeWhenIdle;

    /** 拉起后的宽限轮数，每轮 2 秒，期间不计空闲。 */
    private volatile int idleGrace;

    /** 杀网关的代次：每次主动要杀都 +1，spawn 途中据此判断是否作废（见 spawnCancelled）。 */
    private long lifeGen;

    /** onStartCommand 每收一次 +1，停机前据此判断期间有没有被重新拉起。 */
    private long startSeq;
    /**
     * Passed to stopSelfResult, which stops the service only if no newer start has arrived since.
     */
    private int lastStartId;

    /**
     * /proc/&lt;pid&gt;/stat 里的进程启动时间。comm 括号里可能带空格/右括号，解析从最后一个 ')' 之后切。
     * 解析不了回 -1。
     */
    static long parseStatStartTime(String stat) {
        if (stat == null) return -1;
        // The last ')' is used because comm may itself contain ')'. i + 2 skips ") ", and at least
        // one character must follow.
        int i = stat.lastIndexOf(')');
        if (i < 0 || i + 2 >= stat.length()) return -1;
        String[] f = stat.substring(i + 2).trim().split("");
        // With the state field at index 0, index 19 is field 22 of /proc/<pid>/stat, the process
        // start time.
        if (f.length <= 19) return -1;
        try { return Long.parseLong(f[19]); } catch (NumberFormatException e) { return -1; }
    }

    /**
     * A missing process, unreadable file or bad format all give -1, the same as a non-positive
     * pid.
     */
    static long procStartTime(int pid) {
        if (pid <= 0) return -1;
        try {
            return parseStatStartTime(new String(
                    Files.readAllBytes(new File("/proc/" + pid + "/stat").toPath()),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            return -1;
        }
    }

    /** 落 PID 记录：先写 .tmp 再 rename。 */
    static void writeGatewayPid(File files, int pid, long start) {
        // A record is never written with a non-positive pid or start time, which matches what
        // readGatewayPid accepts.
        if (files == null || pid <= 0 || start <= 0) return;
        File f = new File(files, GW_PID_FILE);
        File tmp = new File(files, GW_PID_FILE + ".tmp");
        byte[] body = (pid + ":" + start + "\n").getBytes(StandardCharsets.US_ASCII);
        try {
            Files.write(tmp.toPath(), body);
            // If the rename fails, the file is written directly and the temp file removed. Errors
            // are swallowed; without a record, squatted just cannot use this path to recognise a
            // leftover.
            if (!tmp.renameTo(f)) {
                Files.write(f.toPath(), body);
                tmp.delete();
            }
        } catch (Exception ignored) {}
    }

    /** 读 PID 记录 → {pid,start}；坏的一律当没有。 */
    static long[] readGatewayPid(File files) {
        // Example: "1234:5678" gives {1234, 5678}. A missing colon, an empty pid, a non-number or
        // a non-positive value gives null.
        if (files == null) return null;
        try {
            String s = new String(
                    Files.readAllBytes(new File(files, GW_PID_FILE).toPath()),
                    StandardCharsets.US_ASCII).trim();
            int c = s.indexOf(':');
            if (c <= 0) return null;
            long pid = Long.parseLong(s.substring(0, c).trim());
            long start = Long.parseLong(s.substring(c + 1).trim());
            return (pid > 0 && start > 0) ? new long[]{pid, start} : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Alive means /proc/<pid> can be stat'ed; any failure counts as gone.
     */
    private static boolean alivePid(int pid) {
        try {
            Os.stat("/proc/" + pid);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean anyAlive(List<Integer> pids) {
        for (int pid : pids) if (alivePid(pid)) return true;
        return false;
    }

    /**
     * The service cannot be bound; other components reach it through startForegroundService and
     * the static helpers.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Tr.init(this);
        env = new Env(this);
        NotificationChannel channel = new NotificationChannel(CH, Tr.t(""),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(Tr.t("保持网关与正在进行的任务在后台运行"));
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        // From API 34 startForeground needs a foreground service type, so the special-use type is
        // passed there. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(1, note(Tr.t("")),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(1, note(Tr.t("")));

        // CPU 不休眠，网关在后台才能按时跑
        wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cccodroid:gateway");
        // Not reference counted, so the single release in onDestroy frees it no matter how often
        // acquire has run.
        wake.setReferenceCounted(false);
        wake.acquire();
        Priv.start(this);
        Battery.watch(this);
        // self is published only after the foreground start and the wake lock, so pause and
        // pauseKick reach an instance that is already set up.
        self = this;
        Updater.get(this).loop();
        ShizukuSetup.get(this).startKeepaliveWatch();
        ShizukuSetup.get(this).reactivateAsync(false);
        watchFreeze();
        Notify.get(this).start();
    }

    // -- 冻结探测 + 空闲停机 ---------------------------------------------------

    private Thread freezeWatcher;

    /**
     * Under life, at most one live watcher is registered. The loop's labelled block is left with
     * `break check` to reach the exit check, while `continue` starts the next 2-second round.
     */
    private void watchFreeze() {
        synchronized (life) {
            if (freezeWatcher != null && freezeWatcher.isAlive()) return;
            freezeWatcher = new Thread(() -> {
            SharedPreferences sp = getSharedPreferences("", 0);
            try {
                int idle = 0;
                for (;;) {
                    check:
                    {
                        if (stopping) break check;
                        SchedAlarm.fromFile(this);
                        long t0 = SystemClock.uptimeMillis();
                        // Time is measured with uptimeMillis around a 2-second sleep; anything
                        // beyond 2000 ms is counted as blocked time further down.
                        sleep(2000);
                        // 回到前台就不再等空闲停机
                        if (MainActivity.appForeground()) closeWhenIdle = false;
                        // idleGrace counts down one per round without counting idle. Example: an
                        // alarm start sets it to 30, which gives 60 seconds before idle rounds
                        // count.
                        if (idleGrace > 0) { idleGrace--; idle = 0; }
                        // 连续 3 轮（约 6 秒）都空闲才停
                        else idle = (closeWhenIdle && !busy()) ? idle + 1 : 0;
                        // startSeq is read before Updater.gatewayBusy is asked, so shutdownIfIdle
                        // can see if the service was started again during the query. The
                        // `continue` on a busy gateway skips this round's freeze check.
                        if (idle >= 3) {
                            long from;
                            synchronized (life) { from = startSeq; }
                            if (Updater.gatewayBusy()) { idle = 0; continue; }
                            // When shutdownIfIdle refuses because of a new start or the UI
                            // returning, the idle count restarts from zero.
                            if (closeWhenIdle && !MainActivity.appForeground() && shutdownIfIdle(from)) {
                                Log.i(TAG, "划掉时在跑的任务跑完了，停止服务");
                                break check;
                            }
                            idle = 0;
                        }
                        // Example: a round that took 20 000 ms gives blocked = 18 000, above 15
                        // 000. It is logged, and counted in shared preferences only if .run-active
                        // exists.
                        long blocked = SystemClock.uptimeMillis() - t0 - 2000; // 睡眠以外的流逝
                        if (blocked > UNPROVEN_KILL_MS) {
                            Log.w(TAG, "" + (blocked / 1000) + "");
                            // 只记有任务在跑时的冻结
                            if (!new File(env.home, ".run-active").exists()) continue;
                            sp.edit()
                                    .putLong("frozenAt", System.currentTimeMillis())
                                    .putLong("frozenMs", blocked)
                                    .putInt("frozenCount", sp.getInt("frozenCount", 0) + 1)
                                    .apply();
                        }
                        continue;
                    }
                    // The watcher keeps going if it is still the registered one and no stop is in
                    // effect, for example when onStartCommand cleared stopping right after it was
                    // seen. It unregisters only itself, so a newer watcher started meanwhile stays
                    // registered.
                    synchronized (life) {
                        if (!stopping && freezeWatcher == Thread.currentThread()) continue;
                        if (freezeWatcher == Thread.currentThread()) freezeWatcher = null;
                    }
                    return;
                }
            } catch (Throwable e) {
                // On any throwable it unregisters itself before rethrowing, so the next
                // onStartCommand starts a fresh watcher.
                synchronized (life) { if (freezeWatcher == Thread.currentThread()) freezeWatcher = null; }
                throw e;
            }
            }, "freeze-watch");
            freezeWatcher.setDaemon(true);
            freezeWatcher.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (life) {
            // Raising startSeq makes any pending idle shutdown or shutdownAsync callback drop its
            // stop.
            startSeq++;
            lastStartId = startId;
        }
        // STOP 和 BOOT 只认带着正确钥匙的 intent
        String key = intent == null ? null : intent.getStringExtra("");
        // MessageDigest.isEqual compares in time independent of where the first difference is. A
        // missing key means untrusted.
        boolean trusted = key != null
                && MessageDigest.isEqual(key.getBytes(), MainActivity.intentKey(this).getBytes());
        // An untrusted STOP falls through: it leaves closeWhenIdle unchanged but still makes sure
        // both threads are running.
        if (intent != null && ACTION_STOP.equals(intent.getAction()) && trusted) {
            shutdownAsync();
            return START_NOT_STICKY;
        }
        // 粘性重建（空 intent）时没有任务在跑就不再拉起
        if (intent == null && !busy()) {
            Log.i(TAG, "粘性重建时没有任务在跑，不再拉起");
            shutdownAsync();
            return START_NOT_STICKY;
        }
        // An explicit start cancels a pending idle shutdown. The next check sets it again for
        // alarm starts and sticky restarts, with a 60-second grace.
        if (intent != null && !ACTION_STOP.equals(intent.getAction()))
            closeWhenIdle = false;
        if (intent == null || ACTION_ALARM.equals(intent.getAction())) {
            closeWhenIdle = true;
            idleGrace = 30; // × 2s = 60s
        }
        synchronized (life) {
            // A start during a pending stop revives the service. lifeGen is raised as well, so a
            // spawn begun before the stop is treated as superseded.
            if (stopping) {
                stopping = false;
                lifeGen++;
            }
            if (freezeWatcher == null || !freezeWatcher.isAlive()) watchFreeze();
            if (supervisor == null || !supervisor.isAlive()) {
                supervisor = new Thread(this::supervise, "gateway-supervisor");
                supervisor.start();
            }
        }
        if (intent != null && ACTION_BOOT.equals(intent.getAction()) && trusted) {
            ShizukuSetup.get(this).reactivateAsync(true);
        }
        // START_STICKY means the system may recreate the service with a null intent, which the
        // branch above handles.
        return START_STICKY;
    }

    /** 从最近任务划掉：没任务在跑就停机，有就跑完再停。 */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only the removal of the task rooted at MainActivity counts. With a task running, the
        // freeze watcher stops the service once it has been idle for three rounds.
        ComponentName c = rootIntent == null ? null : rootIntent.getComponent();
        if (c != null && MainActivity.class.getName().equals(c.getClassName())) {
            if (busy()) {
                Log.i(TAG, "");
                closeWhenIdle = true;
            } else {
            // startSeq is recorded before the thread starts. The check runs off the main thread
            // and gives up if the UI is back, the gateway reports work, or the service was started
            // again.
            long from;
            synchronized (life) { from = startSeq; }
            new Thread(() -> {
                if (MainActivity.appForeground()) { Log.i(TAG, "界面又打开了，不按划掉处理"); return; }
                if (Updater.gatewayBusy()) {
                    Log.i(TAG, "界面被划掉，网关说还有任务，跑完再停");
                    closeWhenIdle = true;
                    return;
                }
                if (shutdownIfIdle(from)) Log.i(TAG, "界面被划掉且没有任务在跑，停止服务");
                else Log.i(TAG, "空闲查询期间界面又开了或服务被重新拉起，不按划掉处理");
            }, "task-removed-check").start();
            }
        }
        super.onTaskRemoved(rootIntent);
    }

    /** .run-active 存在 = 有任务在跑。 */
    private boolean busy() {
        // The marker file's existence is the only test; its content is not read.
        return new File(env.home, ".run-active").exists();
    }

    private void shutdown() {
        // A null `from` skips the foreground and restart check, so this stops the service whenever
        // no start arrives during the kill.
        shutdownIfIdle(null);
    }

    /** 停机，杀网关不阻塞调用方。 */
    private void shutdownAsync() {
        long from; int sid;
        // The stop is armed under the lock together with the startSeq and startId snapshot. The
        // final step runs on the reaper thread after the gateway exits, and only if no new start
        // came in meanwhile.
        synchronized (life) { from = startSeq; sid = lastStartId; lifeGen++; stopping = true; }
        killGatewayAsync(() -> {
            synchronized (life) { if (!shouldFinishStop(stopping, from, startSeq)) return; }
            ShizukuSetup.get(this).onExit();
            stopForeground(true);
            // A start id of 0 means none was recorded, so the plain stopSelf is used.
            if (sid > 0) stopSelfResult(sid); else stopSelf();
        });
    }

    /**
     * 按需停机，返回 true = 停了。
     *
     * <p>from：调用方记下的 startSeq；期间又被拉起或界面又开了就不停。null = 不查。
     */
    private boolean shutdownIfIdle(Long from) {
        long at; int sid;
        synchronized (life) {
            // Refuses when the UI is in front or startSeq moved since the caller's snapshot.
            if (from != null && !idleQueryStillValid(MainActivity.appForeground(), from, startSeq))
                return false;
            at = startSeq; sid = lastStartId;
            lifeGen++; stopping = true;
        }
        // This kill is synchronous and can block for about 5 seconds, which is why the stop is
        // checked again afterwards. Example: from = 7, and a start during the kill makes startSeq
        // 8, so the method returns false and the service keeps running.
        killGateway();
        synchronized (life) {
            if (!shouldFinishStop(stopping, at, startSeq)) return false;
        }
        ShizukuSetup.get(this).onExit();
        stopForeground(true);
        if (sid > 0) stopSelfResult(sid); else stopSelf();
        return true;
    }

    @Override
    public void onDestroy() {
        if (self == this) self = null;
        // stopping and lifeGen make the supervisor and freeze loops exit and any spawn in progress
        // cancel.
        synchronized (life) { lifeGen++; stopping = true; }
        ShizukuSetup.get(this).stopKeepaliveWatch();
        Updater.get(this).stopLoop();
        Notify.get(this).stop();
        // The kill is asynchronous so onDestroy does not block the main thread while the gateway
        // shuts down.
        killGatewayAsync();
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }

    // -- 监督 ------------------------------------------------------------------

    private void supervise() {
        // Exit backoff in milliseconds; it starts at 1 s and is reset after a run of more than a
        // minute.
        long backoff = 1000;
        String why = null;
        try {
        for (;;) {
            run:
            {
            if (stopping) break run;
            // While paused, the supervisor only shows the reason and polls every second; nothing
            // is spawned.
            if (paused) {
                String pw = pauseWhy;
                update(pw != null ? pw : Tr.t("正在更新开发工具包…"));
                sleep(1000);
                continue;
            }
            if (!env.devkitReady()) {
                update(Tr.t(""));
                sleep(3000);
                continue;
            }
            // A gateway that is alive and proven is polled every 2 seconds. alive may itself kill
            // a gateway that stayed unproven too long.
            if (alive()) {
                update(Tr.t("") + Env.PORT);
                sleep(2000);
                continue;
            }
            // squatted runs only when nothing alive was found. It may end this app's leftover
            // gateways before the port is reused.
            int squat = squatted();
            if (squat == SQUAT_ADOPTED || squat == SQUAT_WAIT) {
                sleep(500);
                continue;
            }
            if (squat == SQUAT_HIJACKED) {
                update(Tr.f("端口 {0} 被别的应用占着，网关起不来。重启手机，或卸载最近装的可疑应用", Env.PORT));
                Env.resetBoot();
                Runnable sq = onSquat;
                if (sq != null) sq.run();
                sleep(10_000);
                continue;
            }

            long started = System.currentTimeMillis();
            try {
                spawnGateway();
                update(Tr.t("") + Env.PORT);
                // Blocks until the gateway exits. A stop during the wait leaves the loop without a
                // restart.
                int code = waitGatewayExit();
                if (stopping) break run;
                Env.resetBoot();
                // An exit caused by pausing resets the backoff and shows no exit reason; the
                // paused branch takes over on the next pass.
                if (paused) { backoff = 1000; continue; }
                why = exitWhy(code);
                Log.w(TAG, "" + code + (why != null ? "" + why : ""));
            } catch (Cancelled c) {
                continue;
            } catch (GwUnavailable g) {
                Log.e(TAG, "网关运行库对不上，不起网关：" + g.getMessage());
                gwBlocked = Tr.f("网关自己的运行库和安装包对不上，为了安全没有启动网关：{0}\n\n联网后会自动再试；一直不行请重装 cccodroid",
                        g.getMessage());
                Runnable sq = onSquat;
                if (sq != null) sq.run();
                if (stopping) break run;
                // The runtime-mismatch backoff starts at 30 s and doubles up to 5 minutes.
                // Example: backoff 1000 gives max(1000, 15000) * 2 = 30000, then 60000, 120000,
                // 240000 and 300000.
                backoff = Math.min(Math.max(backoff, 15_000) * 2, 300_000);
                update(Tr.t("网关运行库对不上，网关没有启动"));
                sleep(backoff);
                continue;
            } catch (Exception e) {
                Log.e(TAG, "网关启动失败", e);
            }
            if (stopping) break run;
            // 跑够一分钟才算稳定，退避归零；否则翻倍
            if (System.currentTimeMillis() - started > 60_000) backoff = 1000;
            else backoff = Math.min(backoff * 2, 60_000);
            update(why != null
                ? Tr.f("网关已退出：{0}，{1} 秒后重启", why, backoff / 1000)
                : Tr.f("网关已退出，{0} 秒后重启", backoff / 1000));
            sleep(backoff);
            why = null;
            continue;
            }
            // Same exit rule as the freeze watcher: keep going if still registered and not
            // stopping, and unregister only itself.
            synchronized (life) {
                if (!stopping && supervisor == Thread.currentThread()) continue;
                if (supervisor == Thread.currentThread()) supervisor = null;
            }
            return;
        }
        } catch (Throwable e) {
            synchronized (life) { if (supervisor == Thread.currentThread()) supervisor = null; }
            throw e;
        }
    }

    private void killGatewayAsync() {
        killGatewayAsync(null);
    }

    /** 杀网关但不等它退出；onDead 在进程收掉后在回收线程里跑。 */
    private void killGatewayAsync(Runnable onDead) {
        // proc is taken and nulled under life, so a concurrent killer sees null. With no process,
        // onDead runs at once on the calling thread.
        Process dead; synchronized (life) { dead = proc; proc = null; }
        if (dead == null) { if (onDead != null) onDead.run(); return; }
        dead.destroy();
        Thread k = new Thread(() -> {
            // The reaper waits 5 seconds after destroy and then forces the kill. An interrupt
            // skips the forced kill but still runs onDead, and errors from onDead are swallowed.
            try { if (!dead.waitFor(5, TimeUnit.SECONDS)) dead.destroyForcibly(); }
            catch (InterruptedException ignored) {}
            if (onDead != null) try { onDead.run(); } catch (Throwable ignored) {}
        }, "gateway-reap");
        k.setDaemon(true);
        k.start();
    }

    /**
     * A synchronous version of the reaper's steps; the caller can block for up to 5 seconds.
     */
    private static void terminate(Process p) {
        p.destroy();
        try {
            if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly();
        } catch (InterruptedException ignored) {}
    }

    /** spawn 途中被停机或暂停就作废。 */
    private void checkSpawn(long before) throws Cancelled {
        // Throws when a stop or pause is in effect, or when lifeGen moved since `before` was taken
        // at the start of spawnGateway.
        synchronized (life) { if (spawnCancelled(stopping, paused, before, lifeGen)) throw new Cancelled(); }
    }

    private static final class Cancelled extends Exception {
        Cancelled() { super("superseded"); }
    }

    /**
     * Thrown when the fetched runtime cannot be verified and GwRuntime.sealed is true; the
     * supervisor then uses its longer backoff.
     */
    static final class GwUnavailable extends Exception {
        GwUnavailable(String m) { super(m); }
    }

    private void spawnGateway() throws Exception {
        // lifeGen is snapshotted before any slow step, and each checkSpawn compares against it so
        // a kill during the spawn is noticed.
        long before; synchronized (life) { before = lifeGen; }
        // A fresh Env is built on every spawn, so later steps use current settings.
        env = new Env(this);
        Log.i(TAG, "" + Env.execPref(this) + " targetSdk=" + env.targetSdk + " loader=" + env.loader
                + " ldso=" + env.ldsoMatches());
        AppFiles.SyncResult sync = AppFiles.ensureSynced(this, env, false, null, null);
        if (sync.kind == AppFiles.SyncResult.UPDATED)
            Log.i(TAG, "" + sync.detail + "），起网关前按新安装包重铺 files/app");
        String boot = AppFiles.assetText(this, "app/boot.mjs");
        if (boot == null) throw new IOException("安装包里没有 app/boot.mjs");

        // This check runs after the file sync, again after the runtime fetch, and once more right
        // before start.
        checkSpawn(before);

        GwRuntime rt = new GwRuntime(this, env);
        boolean staleForce = System.currentTimeMillis() - gwFetchAt > 1_800_000; // 30 分钟
        String err;
        try {
            // The callbacks publish progress through static fields that other components read. The
            // finally block clears them even if ensure throws.
            err = rt.ensure(staleForce, new GwRuntime.Say() {
                long lastMb = -1;

                @Override
                public void say(String msg) {
                    gwFetchStep = msg.trim();
                    update(gwFetchStep);
                }

                @Override
                public void bytes(long done, long total) {
                    gwFetchDone = done;
                    gwFetchTotal = total;
                    // Shifting by 20 turns bytes into whole MiB. The notification changes only
                    // when that number changes; example: 5 300 000 bytes shows 5.
                    long mb = done >> 20;
                    if (total > 0 && mb != lastMb) {
                        lastMb = mb;
                        update(Tr.f("取回网关运行库：{0} / {1} MB", mb, total >> 20));
                    }
                }
            });
        } finally {
            gwFetchStep = null;
            gwFetchTotal = gwFetchDone = 0;
        }
        checkSpawn(before);
        if (err != null && staleForce) gwFetchAt = System.currentTimeMillis();
        // 错误变了才写账本
        if (err != null && !err.equals(gwLastErr))
            Ledger.add(env, "verify", false, Tr.t("网关运行库：") + err, null);
        gwLastErr = err;
        // On a sealed install an unverified runtime stops the spawn. Otherwise the gateway falls
        // back to the node under $PREFIX.
        if (err != null && GwRuntime.sealed(this)) {
            throw new GwUnavailable(err);
        }
        if (err != null) Log.w(TAG, "开发版：网关运行库凑不齐，退回 $PREFIX 的 node：" + err);

        File node = err == null ? rt.node() : env.bin("node");
        List<String> cmd = env.cmd(node.getPath(),
                "--openssl-config=/dev/null", "--input-type=module", "",
                boot, env.app.getPath(), String.valueOf(Env.PORT));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        env.apply(pb.environment());
        // NODE_OPTIONS is moved into CCAPP_NODE_OPTIONS, so it does not apply to the gateway's own
        // node but is still available to it under another name.
        String nodeOpts = pb.environment().remove("NODE_OPTIONS");
        if (nodeOpts != null) pb.environment().put("CCAPP_NODE_OPTIONS", nodeOpts);
        // The original LD_PRELOAD is kept in CCAPP_CHILD_LD_PRELOAD, and env.nlib's library is put
        // in front of it for the gateway itself.
        String preload = pb.environment().get("LD_PRELOAD");
        pb.environment().put("CCAPP_CHILD_LD_PRELOAD", preload == null ? "" : preload);
        pb.environment().put("LD_PRELOAD", env.nlib("") + (preload != null && !preload.isEmpty() ? ":" + preload : ""));
        pb.environment().put("CCAPP_NODUMP", "1");
        if (env.loader) pb.environment().put("TERMUX_EXEC__PROC_SELF_EXE", node.getPath());
        if (err == null) {
            // 用取回的运行库起网关；子进程仍用 $PREFIX 的 node
            pb.environment().put("LD_LIBRARY_PATH", rt.dir.getPath());
            pb.environment().put("CCAPP_CHILD_LD_LIBRARY_PATH", "");
            if (env.loader) {
                // In loader mode the preload path under usr/lib is swapped for the copy in the
                // runtime dir.
                File oldPl = new File(env.usr, "lib/libtermux-exec-linker-ld-preload.so");
                pb.environment().put("LD_PRELOAD", pb.environment().get("LD_PRELOAD").replace(
                        oldPl.getPath(), new File(rt.dir, "libtermux-exec-linker-ld-preload.so").getPath()));
            }
            pb.environment().put("CCAPP_CHILD_NODE", env.bin("node").getPath());
            pb.environment().put("CCAPP_GW_NODE", rt.node().getPath());
            pb.environment().put("CCAPP_GW_LIB", rt.dir.getPath());
            pb.environment().put("CCAPP_GW_GLIBC_LIB", rt.glibc.getPath());
            pb.environment().put("CCAPP_GW_LOADER", env.loader ? env.nlib("libldlinux.so") : rt.loader().getPath());
            pb.environment().put("CCAPP_GW_GLIBC_PIN", rt.glibcPin());
        }
        // takeRestored and takeUpdated are consumed here, so each value reaches only one spawn.
        String restored = AppFiles.takeRestored();
        if (restored != null) pb.environment().put("CCAPP_TAMPERED", restored);
        String updated = AppFiles.takeUpdated();
        if (updated != null) pb.environment().put("CCAPP_UPDATED", updated);
        String filesSha = AppFiles.listSha(this);
        if (filesSha != null) pb.environment().put("CCAPP_FILES_SHA", filesSha);
        // 启动密钥走 stdin，不进命令行和环境变量
        byte[] keyBytes = new byte[32]; new SecureRandom().nextBytes(keyBytes);
        StringBuilder keyHex = new StringBuilder(); for (byte b : keyBytes) keyHex.append(String.format("", b));
        pb.environment().put("CCAPP_SPAWN_KEY", "stdin");
        pb.environment().put("CCAPP_UI_HOST", Env.HOST);
        pb.redirectInput(ProcessBuilder.Redirect.PIPE);
        pb.directory(env.app);
        pb.redirectErrorStream(true);
        // stderr is merged into stdout, and both are appended to gateway.out.
        File out = new File(env.home, "gateway.out");
        // 超过 8MB 轮转一次
        if (out.length() > (8 << 20)) { File bak = new File(env.home, "gateway.out.1"); bak.delete(); out.renameTo(bak); }
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(out));
        // Taken after the rotation, so exitWhy reads only output from this run.
        goutFrom = out.length();
        Env.spawnKey = keyHex.toString();
        Env.resetBoot();
        checkSpawn(before);
        Process started = pb.start();
        boolean cancelled;
        // Checked again under the lock after start, because a kill can slip in between the last
        // checkSpawn and pb.start. A cancelled process is terminated here, since no killer could
        // reach it through proc.
        synchronized (life) {
            cancelled = spawnCancelled(stopping, paused, before, lifeGen);
            if (!cancelled) {
                proc = started;
                spawnedAt = System.currentTimeMillis();
                // A new process gets a clean unproven timer and clears any earlier blocked
                // message.
                aliveUnprovenSince = 0;
                gwBlocked = null;
            }
        }
        if (cancelled) { terminate(started); throw new Cancelled(); }
        // The pid and start time are recorded so a later instance can recognise this process
        // through readGatewayPid even if its cmdline check fails.
        int pid = processPid(started); long stamp = pid > 0 ? procStartTime(pid) : -1L;
        if (pid > 0 && stamp > 0) writeGatewayPid(env.files, pid, stamp);
        // Closing stdin right after the key line ends the input. A write failure is only logged,
        // and the process keeps running.
        try (OutputStream stdin = started.getOutputStream()) { stdin.write((keyHex + "\n").getBytes(StandardCharsets.US_ASCII)); }
        catch (IOException e) { Log.w(TAG, "启动随机数没交过去：" + e.getMessage()); }
    }

    /** 杀网关并等它退出。 */
    private void killGateway() {
        // The synchronous counterpart of killGatewayAsync, taking proc under the same lock.
        Process dead; synchronized (life) { dead = proc; proc = null; }
        if (dead != null) terminate(dead);
    }

    // -- 安装中的心跳 ----------------------------------------------------------

    static boolean installingPhase(String phase) {
        // Exactly these four phases count as installing; any other phase makes a heartbeat
        // ineligible.
        return "switch".equals(phase) || "backup".equals(phase) || "move".equals(phase) || "recover".equals(phase);
    }

    /** 心跳在安装阶段、比当前的新且不在未来，才采用。 */
    static long beatBetter(long now, long best, long at, String phase) {
        // Example: now = 1000, best = 0, at = 900, phase "move" gives 900; at = 1100 lies in the
        // future and leaves best unchanged.
        if (at > best && at <= now && installingPhase(phase)) return at;
        return best;
    }

    /** 找作为键出现的 "key"（前面只有空白再接 '{' 或 ','）。 */
    private static int fieldPos(String json, String key) {
        // Example: in {"a":"phase","phase":"x"} the first match follows ':' and is skipped, and
        // the search resumes one character later until the real key after ',' is found.
        int i = 0;
        while (true) {
            i = json.indexOf("\"" + key + "\"", i);
            if (i < 0) return -1;
            int j = i - 1;
            while (j >= 0 && (json.charAt(j) == ' ' || json.charAt(j) == '\t'
                    || json.charAt(j) == '\n' || json.charAt(j) == '\r')) j--;
            if (j < 0 || json.charAt(j) == '{' || json.charAt(j) == ',') return i;
            i++;
        }
    }

    static Long parseBeatAt(String json, long now) {
        if (json == null) return null;
        int p = fieldPos(json, "");
        if (p < 0) return null;
        int v = skipWsColon(json, p + 4);
        if (v < 0) return null;
        int e = v;
        while (e < json.length() && json.charAt(e) >= '0' && json.charAt(e) <= '9') e++;
        if (e == v) return null;
        long at;
        try {
            at = Long.parseLong(json.substring(v, e));
        } catch (NumberFormatException ex) {
            return null;
        }
        int ph = fieldPos(json, "phase");
        if (ph < 0) return null;
        // 7 is the length of the quoted key "phase". The value runs up to the next quote, with no
        // escape handling.
        int q = skipWsColon(json, ph + 7);
        if (q < 0 || q >= json.length() || json.charAt(q) != '"') return null;
        int qe = json.indexOf('"', q + 1);
        if (qe < 0) return null;
        String phase = json.substring(q + 1, qe);
        int b = fieldPos(json, "boot");
        if (b >= 0) {
            // 不是本次开机写的心跳不算
            int bq = skipWsColon(json, b + 6);
            if (bq < 0 || bq >= json.length() || json.charAt(bq) != '"') return null;
            int be = json.indexOf('"', bq + 1);
            if (be < 0) return null;
            if (!json.substring(bq + 1, be).equals(hostBoot())) return null;
        }
        // Passing best = 0 makes beatBetter the only gate: the heartbeat must be positive, not in
        // the future, and in an installing phase.
        long best = beatBetter(now, 0L, at, phase);
        if (best > 0) return best;
        return null;
    }

    /** 跳过空白和一个冒号及其后的空白；没有冒号回 -1。 */
    private static int skipWsColon(String s, int i) {
        // Returns the index after the colon and any whitespace, which can equal the string's
        // length; the callers check that bound.
        while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t'
                || s.charAt(i) == '\n' || s.charAt(i) == '\r')) i++;
        if (i < s.length() && s.charAt(i) == ':') {
            do {
                i++;
            } while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t'
                    || s.charAt(i) == '\n' || s.charAt(i) == '\r'));
            return i;
        }
        return -1;
    }

    private static String hostBoot() {
        String id = hostBootId;
        // When the read fails the cache stays empty, so the next call tries the file again.
        if (id != null && !id.isEmpty()) return hostBootId;
        try {
            hostBootId = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/random/boot_id")),
                    StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            hostBootId = "";
        }
        return hostBootId;
    }

    /** 所有 .installing 记录里最新的有效心跳 → {at, 1}；没有回 null。 */
    static long[] installingBeat(File files, long now) {
        File[] runs = new File(files, "components/.runs").listFiles();
        long best = 0;
        if (runs != null) {
            for (File f : runs) {
                if (!f.getName().endsWith(".installing") || !f.isFile()) continue;
                try {
                    byte[] buf = new byte[4097];
                    int n = 0;
                    try (InputStream in = new FileInputStream(f)) {
                        while (n < 4097) {
                            int r = in.read(buf, n, 4097 - n);
                            if (r <= 0) break;
                            n += r;
                        }
                    }
                    if (n > 4096) continue; // 太大的不认
                    Long at = parseBeatAt(new String(buf, 0, n, "UTF-8"), now);
                    if (at != null && at > best) best = at;
                } catch (Exception ignored) {}
            }
        }
        if (best == 0) return null;
        return new long[]{best, 1L};
    }

    private boolean installingGrace() {
        Env e = env;
        // now comes from SystemClock.elapsedRealtime, so heartbeat times are compared against that
        // clock.
        long now = SystemClock.elapsedRealtime();
        long[] beat = e == null ? null : installingBeat(e.files, now);
        return beat != null && beat[1] == 1L && installingFresh(now, beat[0]);
    }

    // -- 存活判定 --------------------------------------------------------------

    static int aliveDecision(boolean proven, long now, long spawned, long unprovenSince) {
        // Example: spawned = 0 and proofs failing. At now = 10 000 the result is KEEP (grace). At
        // 25 000 with no timer it is ARM. With unprovenSince = 25 000, now = 35 000 gives KEEP,
        // and now = 40 000 gives KILL.
        if (proven) return ALIVE_KEEP;
        if (now - spawned < PROOF_GRACE_MS) return ALIVE_KEEP;
        if (unprovenSince == 0L) return ALIVE_ARM;
        if (unprovenTooLong(now, spawned, unprovenSince)) return ALIVE_KILL;
        return ALIVE_KEEP;
    }

    private int waitGatewayExit() throws InterruptedException {
        // Polls every 5 seconds. Its unproven timer is local and separate from aliveUnprovenSince,
        // which only alive uses.
        Process p = proc;
        long unprovenSince = 0;
        for (;;) {
            if (p.waitFor(5, TimeUnit.SECONDS)) return p.exitValue();
            // A stop or pause kills the gateway, and the loop then waits for the exit code on the
            // next poll.
            if (stopping || paused) {
                killGateway();
                continue;
            }
            long now = System.currentTimeMillis();
            // A successful proof or a fresh install heartbeat resets the timer, so the 15-second
            // window must pass without a single success.
            if (Env.proveGateway() || installingGrace()) {
                unprovenSince = 0;
                continue;
            }
            int d = aliveDecision(false, now, spawnedAt, unprovenSince);
            if (d == ALIVE_KEEP) continue;
            if (d == ALIVE_ARM) {
                unprovenSince = now;
                continue;
            }
            Log.w(TAG, "网关进程还活着但连续 " + (now - unprovenSince) / 1000 + " 秒证明不了自己，结束重起");
            killGateway();
            // If the process has not exited within 5 more seconds, -1 is reported as the exit
            // code.
            if (p.waitFor(5, TimeUnit.SECONDS)) return p.exitValue();
            return -1;
        }
    }

    private boolean alive() {
        Process p = proc;
        // For a live process of its own, the same proof and unproven-timer rules apply as in
        // waitGatewayExit.
        if (p != null && p.isAlive()) {
            if (Env.proveGateway()) {
                aliveUnprovenSince = 0;
                return true;
            }
            if (installingGrace()) {
                aliveUnprovenSince = 0;
                return true;
            }
            long now = System.currentTimeMillis();
            int d = aliveDecision(false, now, spawnedAt, aliveUnprovenSince);
            if (d == ALIVE_KEEP) return true;
            if (d == ALIVE_ARM) {
                aliveUnprovenSince = now;
                return true;
            }
            Log.w(TAG, "网关进程还活着但连续 " + (now - aliveUnprovenSince) / 1000 + " 秒证明不了自己，结束重起");
            killGateway();
            aliveUnprovenSince = 0;
            return false;
        }
        // With no process of its own, a busy port with a fresh install heartbeat counts as alive.
        // Otherwise a proof succeeding here adopts a gateway this instance did not start.
        if (proc == null && Env.portBusy() && installingGrace()) return true;
        return Env.proveGateway();
    }

    static boolean isGatewayCmd(String cmdline, String appDir) {
        // A command line containing the app dir followed by /server.mjs is always taken as a
        // gateway.
        if (cmdline.contains(appDir + "/server.mjs")) return true;
        return cmdline.contains("") && cmdline.endsWith("" + appDir + "");
    }

    /**
     * First reads a private int field named pid from the Process implementation by reflection,
     * then falls back to parsing "pid=N" from its toString; -1 when neither works.
     */
    static int processPid(Process p) {
        if (p == null) return -1;
        try {
            Field f = p.getClass().getDeclaredField("pid");
            f.setAccessible(true);
            int pid = f.getInt(p);
            if (pid > 0) return pid;
        } catch (Throwable ignored) {}
        try {
            Matcher m = Pattern.compile("pid=(\\d+)").matcher(String.valueOf(p));
            if (m.find()) return Integer.parseInt(m.group(1));
        } catch (Throwable ignored) {}
        return -1;
    }

    /** 端口被占时，收掉本应用残留的网关；收不掉又证明不了是网关就算被别的应用占了。 */
    private int squatted() {
        if (!Env.portBusy()) return SQUAT_NO;
        // The first pass keeps processes owned by this app's uid whose cmdline passes
        // isGatewayCmd.
        int myUid = android.os.Process.myUid();
        File[] procs = new File("/proc").listFiles();
        List<Integer> mine = new ArrayList<>();
        for (File f : procs == null ? new File[0] : procs) {
            String name = f.getName();
            if (!name.matches("")) continue;
            try {
                if (Os.stat(f.getPath()).st_uid == myUid
                        && isGatewayCmd(new String(Files.readAllBytes(new File(f, "cmdline").toPath()),
                        StandardCharsets.UTF_8), env.app.getPath())) {
                    mine.add(Integer.parseInt(name));
                }
            } catch (Exception ignored) {}
        }
        // The PID record adds one more candidate only if it has the same uid and the same start
        // time as recorded, so a reused pid is not killed. This service's own pid is excluded.
        long[] rec = readGatewayPid(env.files);
        if (rec != null) {
            int pid = (int) rec[0];
            long start = rec[1];
            if (pid > 0 && pid != android.os.Process.myPid() && !mine.contains(pid)) {
                try {
                    if (Os.stat("/proc/" + pid).st_uid == myUid && procStartTime(pid) == start) {
                        Log.w(TAG, "经 .gateway.pid 识别到本应用残留网关 pid=" + pid);
                        mine.add(pid);
                    }
                } catch (Exception ignored) {}
            }
        }
        // Killing waits while any candidate is alive and an install heartbeat is fresh.
        if (!mine.isEmpty() && anyAlive(mine) && installingGrace()) {
            Log.w(TAG, "端口上的残留网关正在安装组件，先不打扰，等它收尾");
            return SQUAT_WAIT;
        }
        // SIGTERM goes to every candidate, then up to 3 seconds pass in 100 ms steps, and any
        // survivors get SIGKILL.
        int killed = 0;
        if (!mine.isEmpty()) {
            for (int pid : mine) {
                Log.w(TAG, "" + pid + "");
                android.os.Process.sendSignal(pid, OsConstants.SIGTERM);
            }
            long deadline = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < deadline && anyAlive(mine)) sleep(100);
            for (int pid : mine) {
                if (alivePid(pid)) {
                    Log.w(TAG, "" + pid);
                    android.os.Process.sendSignal(pid, OsConstants.SIGKILL);
                }
            }
            killed = mine.size();
            sleep(500);
        }
        // A second pass sends SIGKILL to same-uid processes other than this one whose environ
        // matches, and counts them as killed.
        int myPid = android.os.Process.myPid();
        if (procs == null) procs = new File[0];
        for (File f : procs) {
            String name = f.getName();
            if (!name.matches("") || Integer.parseInt(name) == myPid) continue;
            try {
                if (Os.stat(f.getPath()).st_uid == myUid && (""
                        + new String(Files.readAllBytes(new File(f, "environ").toPath()), StandardCharsets.UTF_8))
                        .contains("")) {
                    Log.w(TAG, "" + name);
                    android.os.Process.sendSignal(Integer.parseInt(name), OsConstants.SIGKILL);
                    killed++;
                }
            } catch (Exception ignored) {}
        }
        // After any kill the port gets up to 3 seconds (30 × 100 ms) to free before the proof is
        // tried.
        if (killed > 0) {
            for (int i = 0; i < 30; i++) {
                sleep(100);
                if (!Env.portBusy()) return SQUAT_NO;
            }
        }
        if (Env.proveGateway(true)) return SQUAT_ADOPTED;
        Log.e(TAG, "端口 8791 被别的应用占着（证明不了自己是网关）");
        return SQUAT_HIJACKED;
    }

    // -- 通知 ------------------------------------------------------------------

    private void update(String text) {
        // Equal text is skipped. Notifying with id 1 replaces the foreground notification posted
        // by onCreate.
        if (text.equals(last)) return;
        last = text;
        getSystemService(NotificationManager.class).notify(1, note(text));
    }

    private Notification note(String text) {
        // Tapping the notification opens MainActivity. The stop action carries
        // MainActivity.intentKey, so onStartCommand trusts it; request codes 0 and 1 keep the two
        // PendingIntents apart.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, GatewayService.class).setAction(ACTION_STOP)
                        .putExtra("", MainActivity.intentKey(this)),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CH).setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle("cccodroid").setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setOngoing(true).setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, Tr.t(""), stop).build()).build();
    }

    /** 从本次输出的末尾找最后一条像错误的行；找不到就报退出码。 */
    private String exitWhy(int code) {
        File f = new File(env.home, "gateway.out");
        String found = null;
        try (RandomAccessFile raf = new RandomAccessFile(f, "")) {
            long len = raf.length();
            // At most the last 16 KiB is read, and never from before this run's start. Example:
            // goutFrom = 100 000 and len = 130 000 give from = max(100 000, 113 616) = 113 616.
            long from = Math.max(goutFrom, len - 16384);
            if (len > from) {
                byte[] buf = new byte[(int) (len - from)];
                raf.seek(from);
                raf.readFully(buf);
                String[] lines = new String(buf, StandardCharsets.UTF_8).split("\n");
                // Lines are scanned from the end, and the first match wins; for example
                // "TypeError: x" matches the Error pattern.
                for (int i = lines.length - 1; i >= 0 && found == null; i--) {
                    String line = lines[i].replaceFirst("", "").trim();
                    if (line.startsWith("") || line.matches("^\\w*Error\\b.*") || line.contains("Error:")) {
                        found = line;
                    }
                }
            }
        } catch (Exception ignored) {}
        // Without a matching line, a non-zero code is formatted into the message and code 0 gives
        // null. Found lines are cut to 160 characters.
        if (found == null) return code != 0 ? Tr.f("", code) : null;
        return found.length() > 160 ? found.substring(0, 160) + "" : found;
    }

    /**
     * Interrupts are swallowed, so interrupting a thread does not end these loops; only the
     * stopping flag does.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {}
    }

    // -- 判定 ------------------------------------------------------------------

    static boolean idleQueryStillValid(boolean foreground, long from, long now) {
        // Valid only when the UI is not in front and no start arrived since the snapshot `from`.
        return !foreground && from == now;
    }

    static boolean installingFresh(long now, long at) {
        // Example: now = 200 000 and at = 100 000 give an age of 100 000, below 120 000, so the
        // heartbeat is fresh; an `at` in the future is never fresh.
        return at > 0 && at <= now && now - at < INSTALL_GRACE_MS;
    }

    static boolean shouldFinishStop(boolean stopping, long from, long now) {
        // Both must hold: the stop is still armed, and startSeq has not moved since it was armed.
        return stopping && from == now;
    }

    static boolean spawnCancelled(boolean stopping, boolean paused, long before, long now) {
        // Any one of stopping, paused or a changed lifeGen cancels the spawn.
        return stopping || paused || before != now;
    }

    static boolean unprovenTooLong(long now, long spawned, long unprovenSince) {
        // Both windows must have passed: the 20-second grace since spawn and 15 seconds since the
        // timer armed. A zero unprovenSince never counts.
        return unprovenSince > 0 && now - spawned >= PROOF_GRACE_MS && now - unprovenSince >= UNPROVEN_KILL_MS;
    }
}
