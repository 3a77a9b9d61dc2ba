/*
 * Handles apk files given to the app: archiveInfo parses one with signing flags suited to the API
 * level, signer turns that PackageInfo into a lowercase hex SHA-256 of a single chosen
 * certificate, and label reads a display name from the same PackageInfo. stage copies an apk into
 * a private cache folder and prunes copies older than ten minutes. install streams a file into a
 * PackageInstaller session and commits it. The outcome arrives later as a cc.cyvinor.INSTALLED
 * broadcast to Events, not as a return value.
 */
package cc.cyvinor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * apk 文件的辅助操作：读包信息、签名、暂存、应用名、安装。
 */
final class Apk {

    // 28 起同时要签名证书与旧式签名；更早的系统只有旧式签名。
    static final int SIG_FLAGS = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
            : PackageManager.GET_SIGNATURES;

    /**
     * Returns what getPackageArchiveInfo gives, which is null when the file cannot be parsed as a
     * package, so callers must check before using signer or label.
     */
    static PackageInfo archiveInfo(Context ctx, File apk) {
        return ctx.getPackageManager().getPackageArchiveInfo(apk.getPath(), SIG_FLAGS);
    }

    // 多签名时取 contents 的首个证书；单签名先取 history 的末项，再退到 contents 首项；
    // 都没有时退到旧式 signatures 的首项。
    static byte[] pickSigner(boolean multi, byte[][] hist, byte[][] content, byte[][] legacy) {
        // Example: multi false with a three-entry history returns hist[2], the current certificate
        // at the end of the rotation lineage; an empty history falls through to content[0].
        if (multi) {
            if (content != null && content.length > 0) {
                return content[0];
            }
        } else {
            if (hist != null && hist.length > 0) {
                return hist[hist.length - 1];
            }
            if (content != null && content.length > 0) {
                return content[0];
            }
        }
        // Also reached when multi is true but contents is empty, and when both newer sources are
        // null before API 28.
        if (legacy != null && legacy.length > 0) {
            return legacy[0];
        }
        // A null here makes signer throw.
        return null;
    }

    /**
     * Maps both null and empty arrays to null so pickSigner treats them alike; a null element
     * stays null and, if picked, makes signer throw.
     */
    private static byte[][] toBytes(Signature[] sigs) {
        if (sigs == null || sigs.length == 0) {
            return null;
        }
        byte[][] b = new byte[sigs.length][];
        for (int i = 0; i < sigs.length; i++) {
            b[i] = sigs[i] == null ? null : sigs[i].toByteArray();
        }
        return b;
    }

    /**
     * signingInfo exists only from API 28, so each use is guarded and older systems rely on the
     * legacy signatures alone.
     */
    static String signer(PackageInfo pi) throws Exception {
        boolean multi = Build.VERSION.SDK_INT >= 28 && pi.signingInfo != null
                && pi.signingInfo.hasMultipleSigners();
        byte[] der = pickSigner(multi,
                Build.VERSION.SDK_INT >= 28 && pi.signingInfo != null
                        ? toBytes(pi.signingInfo.getSigningCertificateHistory()) : null,
                Build.VERSION.SDK_INT >= 28 && pi.signingInfo != null
                        ? toBytes(pi.signingInfo.getApkContentsSigners()) : null,
                toBytes(pi.signatures));
        if (der == null || der.length == 0) {
            throw new IOException(Tr.t("读不到签名"));
        }
        StringBuilder sb = new StringBuilder();
        // Each byte becomes exactly two hex digits, e.g. 0x0a gives "0a", so the result is always
        // 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(der)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Makes names from two stage calls in the same millisecond differ, which matters because
     * Files.copy fails when the target already exists.
     */
    private static final AtomicInteger STAGE_SEQ = new AtomicInteger();

    // 把 apk 复制到缓存目录暂存，顺带删掉十分钟前留下的旧文件。
    static File stage(Context ctx, File apk) throws IOException {
        File dir = new File(ctx.getCacheDir(), "apk-install");
        // Ten minutes is 600,000 ms; any staged file last modified before that is removed.
        long cutoff = System.currentTimeMillis() - 10 * 60 * 1000;
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) {
                if (f.lastModified() < cutoff) {
                    // Cleanup runs before the folder is created, so on the first call listFiles
                    // returns null and nothing is done.
                    f.delete();
                }
            }
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException(Tr.t("建不了暂存目录"));
        }
        // The name is the current time in base 36 plus the counter, e.g. "<time>-3.apk".
        File staged = new File(dir, Long.toString(System.currentTimeMillis(), 36)
                + "-" + STAGE_SEQ.incrementAndGet() + ".apk");
        Files.copy(apk.toPath(), staged.toPath());
        return staged;
    }

    // 取应用名；取不到就回包名
    static String label(Context ctx, PackageInfo pi, File apk) {
        try {
            // Points both source paths of the parsed info at the apk so loadLabel can read the
            // label resource from that file; this changes the passed PackageInfo.
            pi.applicationInfo.sourceDir = apk.getPath();
            pi.applicationInfo.publicSourceDir = apk.getPath();
            CharSequence n = pi.applicationInfo.loadLabel(ctx.getPackageManager());
            if (n != null && n.length() > 0) {
                return n.toString();
            }
        } catch (Exception ignore) {
        }
        // Also used when any step above throws, including a missing applicationInfo.
        return pi.packageName;
    }

    // 通过 PackageInstaller 会话安装；结果以广播回到 Events，what 随广播带回
    static void install(Context ctx, File apk, String what) throws IOException {
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams prm = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        prm.setSize(apk.length());
        // The session id also serves as the PendingIntent request code, so with
        // FLAG_UPDATE_CURRENT concurrent installs keep separate intents and their own what extra.
        int id = pi.createSession(prm);
        boolean done = false;
        try (PackageInstaller.Session s = pi.openSession(id);
             InputStream in = new FileInputStream(apk)) {
            // 写入流须在 commit 之前关闭
            try (OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
                byte[] b = new byte[64 * 1024];
                int n;
                while ((n = in.read(b)) > 0) {
                    out.write(b, 0, n);
                }
                // Flushes the written bytes to disk before the stream closes and commit runs.
                s.fsync(out);
            }
            PendingIntent cb = PendingIntent.getBroadcast(ctx, id,
                    new Intent(ctx, Events.class)
                            .setAction("cc.cyvinor.INSTALLED").putExtra("what", what),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 31
                            ? PendingIntent.FLAG_MUTABLE : 0));
            s.commit(cb.getIntentSender());
            // Set only after commit succeeds, so any earlier exception abandons the session;
            // abandon errors are swallowed so the original exception propagates.
            done = true;
        } finally {
            // 未能提交时放弃会话
            if (!done) {
                try {
                    pi.abandonSession(id);
                } catch (Exception ignore) {
                }
            }
        }
    }
}
