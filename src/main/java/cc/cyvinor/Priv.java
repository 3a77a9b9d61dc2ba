package cc.cyvinor;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import rikka.shizuku.Shizuku;

/** 经 Shizuku 的特权执行，以及 Shizuku 的状态。 */
final class Priv {
    static final String SHIZUKU_PKG = "moe.shizuku.privileged.api";
    static final int REQ = 7331;

    private static Context app;

    private Priv() {}

    /** 只注册一次 Shizuku 的监听；授权结果交给 ShizukuSetup。 */
    static synchronized void start(Context c) {
        if (app != null) return;
        app = c.getApplicationContext();
        Shizuku.addRequestPermissionResultListener((code, result) -> {
            if (code == REQ) ShizukuSetup.get(app).onPermission(result == PackageManager.PERMISSION_GRANTED);
        });
    }

    /** Shizuku 的 binder 在且答应。 */
    static boolean running() {
        try {
            return Shizuku.pingBinder();
        } catch (Throwable e) {
            return false;
        }
    }

    static boolean granted() {
        try {
            return running() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            return false;
        }
    }

    /** 装了 Shizuku 应用。 */
    static boolean installed() {
        try {
            return app != null && app.getPackageManager().getPackageInfo(SHIZUKU_PKG, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** 在跑、装着、且签名是官方的那个。 */
    static boolean verified() {
        try {
            return running() && installed() && ShizukuSetup.PIN.equals(
                    Apk.signer(app.getPackageManager().getPackageInfo(SHIZUKU_PKG, Apk.SIG_FLAGS)));
        } catch (Exception e) {
            return false;
        }
    }

    /** Sui：服务在跑却没有 Shizuku 应用。 */
    static boolean sui() {
        return running() && !installed();
    }

    /** 用 Shizuku 跑 sh -c cmd，回输出；跑不了回一句原因。 */
    static String run(String cmd) {
        if (!granted()) return running() ? "Shizuku 没有授权" : "Shizuku 没有运行";
        Process p = null;
        try {
            Method m = Shizuku.class.getDeclaredMethod("newProcess", String[].class, String[].class, String.class);
            m.setAccessible(true);
            p = (Process) m.invoke(null, new String[]{"sh", "-c", cmd}, null, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            }
            p.waitFor(30, TimeUnit.SECONDS);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Throwable e) {
            return "Shizuku 执行失败：" + e;
        } finally {
            if (p != null) p.destroy();
        }
    }
}
