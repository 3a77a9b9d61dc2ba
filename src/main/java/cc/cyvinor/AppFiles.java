/*
 * Keeps the on-disk tree at env.app in step with the assets/app tree bundled in the package.
 * ensureSynced is the entry point: it chooses between a first deploy, a redeploy after a package
 * update detected by updatedFrom, and a restore after tampered finds files differing from the
 * FILES manifest, and reports the choice as a SyncResult. When no deploy throws, every path ends
 * with markSeen recording the package stamp in the "appfiles" preferences, which updatedFrom later
 * compares against. The update text and restored paths are kept in static fields until read once
 * through takeUpdated and takeRestored, with all shared state guarded by the class lock.
 */
package cc.cyvinor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 内置界面与网关的部署：从 assets/app 铺到 files/app，并做升级与篡改检测。
 */
final class AppFiles {

    private AppFiles() {
    }

    // 首次铺盘、升级后重铺、按 FILES 清单核对改动并还原。
    static synchronized SyncResult ensureSynced(Context ctx, Env env, boolean forceRedeploy,
                                   Runnable beforeDeploy, Runnable afterDeploy) throws Exception {
        File base = env.app;
        File tagFile = new File(base, "TAG");
        String embeddedTag = assetText(ctx, "app/TAG");
        // An empty string when the asset is missing; this becomes the FIRST_INSTALL detail.
        String tag = embeddedTag == null ? "" : embeddedTag.trim();
        String[] kids = base.list();
        // Any existing entry counts, so a half-filled folder is checked rather than treated as a
        // first install.
        boolean populated = tagFile.exists() || (kids != null && kids.length > 0);
        // Must be computed before any deploy, because updatedFrom compares the disk TAG to the
        // bundled one and deploy overwrites it.
        String uiUpdated = updatedFrom(ctx, base);
        // A forced call on an unpopulated folder, or one lacking TAG, is reported as
        // FIRST_INSTALL.
        if (forceRedeploy) {
            // 已部署且没有升级，无需重铺
            if (tagFile.isFile() && uiUpdated == null) {
                markSeen(ctx);
                return new SyncResult(SyncResult.OK, null, null);
            }
            runDeploy(ctx, base, beforeDeploy, afterDeploy);
            if (uiUpdated != null) {
                noteUpdated(uiUpdated);
            }
            markSeen(ctx);
            return new SyncResult(
                    uiUpdated != null ? SyncResult.UPDATED : SyncResult.FIRST_INSTALL,
                    uiUpdated != null ? uiUpdated : tag, null);
        }
        if (!populated) {
            runDeploy(ctx, base, beforeDeploy, afterDeploy);
            markSeen(ctx);
            return new SyncResult(SyncResult.FIRST_INSTALL, tag, null);
        }
        if (uiUpdated != null) {
            runDeploy(ctx, base, beforeDeploy, afterDeploy);
            noteUpdated(uiUpdated);
            markSeen(ctx);
            return new SyncResult(SyncResult.UPDATED, uiUpdated, null);
        }
        // Also empty when the manifest is missing or unreadable, so that case reports OK.
        List<String> diffs = tampered(ctx, base);
        if (diffs.isEmpty()) {
            markSeen(ctx);
            return new SyncResult(SyncResult.OK, null, null);
        }
        // 文件被改动过：按安装包还原
        String what = TextUtils.join(", ", diffs);
        android.util.Log.w("cccodroid", "files/app 被改过，按安装包还原：" + diffs);
        Ledger.add(env, "repair", true,
                Tr.t("界面与网关的文件被改动过，已按安装包还原：") + what, null);
        noteRestored(diffs);
        // If this throws, markSeen is skipped, so the next call checks again.
        runDeploy(ctx, base, beforeDeploy, afterDeploy);
        markSeen(ctx);
        return new SyncResult(SyncResult.RESTORED, what, diffs);
    }

    // 铺盘前后各跑一次回调；铺盘失败也会跑 after
    private static void runDeploy(Context ctx, File base, Runnable before, Runnable after) throws Exception {
        if (before != null) {
            before.run();
        }
        // after runs in finally, so it also runs when deploy fails, and the exception still
        // reaches the caller.
        try {
            deploy(ctx, base);
        } finally {
            if (after != null) {
                after.run();
            }
        }
    }

    /**
     * Stops when read returns 0 or -1.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        return out.toByteArray();
    }

    /**
     * The old tree is deleted before copying, so a failure midway leaves only part of the files in
     * place.
     */
    static synchronized void deploy(Context ctx, File base) throws Exception {
        Installer.deleteTree(base);  // 先清掉旧树
        copyAssetDir(ctx, "app", base);
        // assets 不保留可执行位，铺好后给这几个目录下的文件补上
        for (String dir : new String[]{"scripts", "bin", "pre", "lib"}) {
            File[] fs = new File(base, dir).listFiles();
            if (fs == null) continue;
            // Only direct children of each listed folder get the owner-only execute bit; deeper
            // files are left as copied.
            for (File f : fs) f.setExecutable(true, true);
        }
    }

    // FILES 每行为 "<sha256> <相对路径>"，自身的摘要也一并核对。
    // 返回与清单不符的路径（缺失的标 " (missing)"），最多 20 条；空表表示无改动。
    static synchronized List<String> tampered(Context ctx, File base) {
        List<String> bad = new ArrayList<>();
        Map<String, String> want = new HashMap<>();
        byte[] list;
        // A missing manifest yields an empty list, which callers read as no changes.
        try (InputStream in = ctx.getAssets().open("app/FILES")) {
            list = readAll(in);
        } catch (Exception e) {
            return bad;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(list), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each kept line is 64 hex characters, one separator and a path; e.g. "<64 hex>
                // bin/run" maps "bin/run" to its hash. Lines of 65 characters or fewer are
                // skipped, and a repeated path keeps the later hash.
                if (line.length() > 65) {
                    want.put(line.substring(65), line.substring(0, 64));
                }
            }
        } catch (Exception e) {
            return bad;
        }
        // The FILES copy on disk is checked against the digest of the bundled manifest bytes.
        want.put("FILES", sha256(list));
        // walk removes each path it meets from want, so whatever remains afterwards was never
        // found on disk.
        walk(base, "", want, bad);
        for (String path : want.keySet()) {
            // The cap of 20 is shared with walk, so missing paths are added only while space
            // remains.
            if (bad.size() >= 20) break;
            if (!path.isEmpty()) bad.add(path + " (missing)");
        }
        return bad;
    }

    // 读 assets 里的文本；读不到返回 null
    static String assetText(Context ctx, String path) {
        // Returns the whole asset decoded as UTF-8.
        try (InputStream in = ctx.getAssets().open(path)) {
            java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
            return new String(o.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    // 安装包内 FILES 清单的 sha256；读不到返回 null
    static String listSha(Context ctx) {
        // Gives the same digest that tampered expects for the FILES entry.
        try (InputStream in = ctx.getAssets().open("app/FILES")) {
            java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
            return sha256(o.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    // 满 20 条即停
    private static void walk(File d, String rel, Map<String, String> want, List<String> bad) {
        // Returns without entries when d is not a readable directory.
        String[] kids = d.list();
        if (kids == null) return;
        for (String kid : kids) {
            if (bad.size() >= 20) return;

            String path = rel.isEmpty() ? kid : rel + "/" + kid;
            File f = new File(d, kid);

            int mode;
            try {
                // 不跟随符号链接
                mode = Os.lstat(f.getPath()).st_mode;
            } catch (Exception e) {
                bad.add(path); // 读不到也算异样
                continue;
            }
            if (OsConstants.S_ISDIR(mode)) {
                walk(f, path, want, bad);
            } else {
                // Removing the entry marks it as found, so it is not reported as missing
                // afterwards.
                String exp = want.remove(path);
                // 不在清单里 / 不是常规文件 / 哈希不符
                if (exp == null || !OsConstants.S_ISREG(mode) || !exp.equals(sha256(f))) bad.add(path);
            }
        }
    }

    /**
     * Returns an empty string if the digest cannot be made.
     */
    private static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Streams the file in 64 KB chunks instead of loading it whole.
     */
    private static String sha256(File f) {
        try (InputStream in = new java.io.FileInputStream(f)) {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte h : md.digest()) sb.append(String.format("%02x", h));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // 递归把 assets 树复制到 to，边读边写
    private static void copyAssetDir(Context ctx, String path, File to) throws Exception {
        // A path with no listed children is treated as a file and copied; otherwise it is a folder
        // and each child is copied recursively.
        String[] kids = ctx.getAssets().list(path);
        if (kids == null || kids.length == 0) {
            // Creates the parent folders first, since the recursion may reach a file before its
            // folder exists on disk.
            to.getParentFile().mkdirs();
            try (InputStream in = ctx.getAssets().open(path);
                 java.io.OutputStream out = new java.io.FileOutputStream(to)) {
                byte[] b = new byte[65536];
                int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
            }
        } else {
            to.mkdirs();
            for (String kid : kids) copyAssetDir(ctx, path + "/" + kid, new File(to, kid));
        }
    }

    private static final long UPDATE_WINDOW = 86400000L; // 装包后多久内仍判定为升级
    /**
     * Null until noteRestored runs; takeRestored resets it to null.
     */
    private static List<String> restored;

    // 记下被还原的路径，去重，最多 20 条
    static synchronized void noteRestored(List<String> rel) {
        if (restored == null) {
            restored = new ArrayList<>();
        }
        for (String p : rel) {
            // After 20 paths further entries are dropped; a repeat is skipped, so the same file
            // restored twice is listed once.
            if (restored.size() < 20 && !restored.contains(p)) {
                restored.add(p);
            }
        }
    }

    /**
     * Returns the paths as a JSON array string, e.g. ["bin/run","FILES"], then clears them, so a
     * second call returns null.
     */
    static synchronized String takeRestored() {
        if (restored == null || restored.isEmpty()) return null;
        String json = new org.json.JSONArray(restored).toString();
        restored = null;
        return json;
    }

    // 本应用最后一次安装/更新的时间；取不到为 0
    private static long installedAt(Context ctx) {
        try {
            // Milliseconds since the epoch; 0 also makes updatedFrom's age check fail once the
            // window has passed.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) {
            return 0;
        }
    }

    // "versionCode:lastUpdateTime:versionName"；取不到为空串
    private static String pkgStamp(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // From API 28 the long version code is used, which includes the major part as well.
            long vc = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
            return vc + ":" + pi.lastUpdateTime + ":" + pi.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    // 判定为界面升级时返回 "旧版本->新版本"，否则 null
    static synchronized String updatedFrom(Context ctx, File base) {
        // A stamp such as "42:123456:1.2" is compared with the one markSeen stored after the last
        // successful check.
        String now = pkgStamp(ctx);
        if (now.isEmpty()) return null;
        SharedPreferences p = ctx.getSharedPreferences("appfiles", Context.MODE_PRIVATE);
        String seen = p.getString("seen", "");
        // 没有核对记录时只看装包后 24h 以内
        long age = System.currentTimeMillis() - installedAt(ctx);
        // UPDATE_WINDOW is 86400000 ms, which is 24 h. A negative age, such as after a clock
        // change, is also ignored. It applies only without a record: a recorded stamp that
        // differs means a new package, however long after its install the app first runs.
        if (seen.isEmpty() && (age < 0 || age > UPDATE_WINDOW)) return null;
        if (now.equals(seen)) return null; // 这一版已经核对过
        // 版本码比上次核对通过的小：按降级处理
        if (stampVc(now) >= 0 && stampVc(seen) >= 0 && stampVc(now) < stampVc(seen)) {
            android.util.Log.w("cccodroid", "安装的版本（" + versionName(now) + "，" + stampVc(now)
                    + "）比上次核对通过的（" + versionName(seen) + "，" + stampVc(seen)
                    + "）旧：按降级安装处理，文件差异不当作升级");
            return null;
        }
        // 以安装包与磁盘上的 TAG 是否一致为准
        String assetTag;
        try (InputStream is = ctx.getAssets().open("app/TAG")) {
            assetTag = new String(readAll(is), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            // Without a bundled TAG no update can be judged, so null is returned.
            return null;
        }
        String diskTag;
        try {
            diskTag = new String(java.nio.file.Files.readAllBytes(
                    new File(base, "TAG").toPath()), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            diskTag = ""; // 磁盘上没有 TAG
        }
        // A new package with the same TAG is not an update; the caller then marks the new stamp as
        // seen.
        if (assetTag.equals(diskTag)) return null;
        // 没有核对记录时用 whatsNewSeen 作旧版本名
        String from = !seen.isEmpty() ? versionName(seen)
                : ctx.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("whatsNewSeen", "?");
        return from + "->" + versionName(now);
    }

    // stamp 开头的版本码；解析不了为 -1
    private static long stampVc(String stamp) {
        // i <= 0 covers a stamp with no colon, a leading colon and the empty string, all giving
        // -1.
        int i = stamp.indexOf(':');
        if (i <= 0) return -1;
        try {
            return Long.parseLong(stamp.substring(0, i));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // stamp 最后一个冒号之后的版本名
    private static String versionName(String stamp) {
        // Takes the text after the last colon, so "42:123456:1.3" gives "1.3".
        return stamp.substring(stamp.lastIndexOf(':') + 1);
    }

    // 记下当前版本已核对
    static synchronized void markSeen(Context ctx) {
        // Skipped when the stamp cannot be read; apply writes the preference in the background.
        String now = pkgStamp(ctx);
        if (!now.isEmpty()) {
            ctx.getSharedPreferences("appfiles", Context.MODE_PRIVATE)
                    .edit().putString("seen", now).apply();
        }
    }

    /**
     * Holds the from->to text of the last update until takeUpdated reads it.
     */
    private static String updated; // 取走一次即清空

    static synchronized void noteUpdated(String fromName) {
        updated = fromName;
    }

    /**
     * Returns the stored text once, then null until noteUpdated runs again.
     */
    static synchronized String takeUpdated() {
        String r = updated;
        updated = null;
        return r;
    }

    static final class SyncResult {
        static final int OK = 0, FIRST_INSTALL = 1, UPDATED = 2, RESTORED = 3;
        final int kind;
        final String detail; // FIRST_INSTALL=安装包 TAG；UPDATED=旧版本->新版本；RESTORED=篡改文件摘要；OK=null
        final List<String> bad; // 仅 RESTORED 有值，其余为 null
        SyncResult(int kind, String detail, List<String> bad) {
            this.kind = kind; this.detail = detail; this.bad = bad;
        }
    }
}
