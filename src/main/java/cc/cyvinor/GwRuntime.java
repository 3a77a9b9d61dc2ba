/*
 * Keeps files/gw and its glibc subdirectory identical to the sha256 list in the gwpin.json asset.
 * ensure first deletes anything the list does not name. For each pinned entry it then skips files
 * whose hash already matches, copies directly from env.usr when that copy matches, and collects
 * the rest. When the network is allowed, fetchBase downloads and unpacks the base module and
 * copies the collected files from that stage. Every copy goes through put, which writes a temp
 * file, checks its hash and inode, and renames it into place. A static CACHE shared by all
 * instances lets shaCached skip rehashing unchanged files, and put drops the entry for each file
 * it replaces.
 */
package cc.cyvinor;

import android.content.Context;
import android.os.StatFs;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fills in files/gw from the list the installer pinned (gwpin.json) */
final class GwRuntime {
    private static final String TAG = "appgw.gw";

    private final Context ctx;
    private final Env env;

    /** Gateway runtime directory (files/gw) */
    final File dir;
    /** glibc libraries under files/gw/glibc */
    final File glibc;

    GwRuntime(Context ctx, Env env) {
        this.ctx = ctx;
        this.env = env;
        dir = new File(env.files, "gw");
        glibc = new File(dir, "glibc");
    }

    /**
     * ensure refuses a pin whose gw map has no "node" entry, so after a successful ensure this
     * file is the pinned one.
     */
    File node() { return new File(dir, "node"); }

    /** Dynamic loader inside the glibc directory */
    File loader() { return new File(glibc, "ld-linux-aarch64.so.1"); }

    /** gwpin.json, null if missing or unparsable */
    static JSONObject pin(Context ctx) {
        // The asset is read and parsed afresh on every call; nothing is cached.
        String s = AppFiles.assetText(ctx, "gwpin.json");
        if (s == null) return null;
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    /** True unless app/gw/edition.mjs exists and declares SEALED false */
    static boolean sealed(Context ctx) {
        String s = AppFiles.assetText(ctx, "app/gw/edition.mjs");
        // The (?m) flag anchors ^ at each line start, so only a line beginning exactly "let SEALED
        // = false;" unseals. A missing asset counts as sealed.
        return s == null
          || !Pattern.compile("(?m)^let SEALED = false;").matcher(s).find();
    }

    /** JSON map of glibc file names to their pinned sha256, "" if unavailable */
    String glibcPin() {
        JSONObject pin = pin(ctx);
        JSONObject glibc = pin == null ? null : pin.optJSONObject("glibc");
        if (glibc == null) return "";
        JSONObject out = new JSONObject();
        try {
            for (Iterator<String> it = glibc.keys(); it.hasNext(); ) {
                String name = it.next();
                // A single entry without an object or sha256 makes the whole result "", never a
                // partial map.
                out.put(name, glibc.getJSONObject(name).getString("sha256"));
            }
        } catch (Exception e) {
            return "";
        }
        return out.toString();
    }

    /** Fill files/gw from $PREFIX; when files still don't match and net is allowed,
     *  download the base module and copy from it.
     *  Returns null on success and a user-readable reason otherwise.
     */
    String ensure(boolean net, Say say) {
        JSONObject pin = pin(ctx);
        if (pin == null) return Tr.t("安装包里没有网关运行库的清单（gwpin.json）");
        // The pin must name this exact package as its target, or nothing under files/gw is
        // touched.
        if (!ctx.getPackageName().equals(pin.optString("target")))
            return Tr.f("网关运行库的清单是给 {0} 的", pin.optString("target"));
        JSONObject gw = pin.optJSONObject("gw");
        JSONObject glibcMan = pin.optJSONObject("glibc");
        if (gw == null || glibcMan == null || !gw.has("node")) 
            return Tr.t("网关运行库的清单坏了");

        dir.mkdirs();
        glibc.mkdirs();

        List<String[]> needed = new ArrayList<>(); // [dst, src, sha]
        try {
            // drop entries that are not in the pin
            prune(dir, gw, true);
            // The top directory is pruned strictly so the real glibc subdirectory survives; inside
            // glibc, no subdirectory is ever kept.
            prune(glibc, glibcMan, false);      
            // Each directory is paired with its own manifest half, so relative names resolve under
            // dir for gw and under glibc for glibc.
            for (Object[] half : new Object[][] { { dir, gw }, { glibc, glibcMan } }) {
                File into = (File) half[0];
                JSONObject m = (JSONObject) half[1];
                for (Iterator<String> it = m.keys(); it.hasNext(); ) {
                    String rel = it.next();
                    JSONObject v = m.getJSONObject(rel);
                    File dst = new File(into, rel);
                    String sha = v.getString("sha256");
                    String src = v.getString("src");
                    // shaCached returns "" for missing or non-regular files, which never equals a
                    // pinned hex digest, so those files fall through to a copy or fetch.
                    if (sha.equals(shaCached(dst))) continue;
                    File pfx = new File(env.usr, src);
                    if (sha.equals(shaCached(pfx))) {   // no need to fetch, put directly
                        // The local copy is used as-is with no prefix patching, because its hash
                        // already equals the pin.
                        put(pfx, dst, sha, null);
                        continue;
                    }
                    // Each entry records {destination path, source path relative to the unpacked
                    // module, expected sha}; fetchBase reads them in that order.
                    needed.add(new String[] { dst.getPath(), src, sha });
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "整理 files/gw 失败", e);
            return Tr.t("整理网关运行库失败：") + e.getMessage();
        }
        if (needed.isEmpty()) return null;
        Log.w(TAG, "files/gw 缺 " + needed.size() + " 个，$PREFIX 里也对不上");
        // Offline callers get the count of mismatched files instead of a download.
        if (!net) return Tr.f("网关运行库有 {0} 个文件和安装包对不上", needed.size());
        try {
            fetchBase(needed, say);
            return null;
        } catch (Exception e) {
            Log.w(TAG, "联网取网关运行库失败", e);
            return Tr.t("网关运行库和安装包对不上，联网取回也没成：") + e.getMessage();
        }
    }

    private static void prune(File top, JSONObject man, boolean strict) {
        File[] kids = top.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            String n = k.getName();
            // In strict mode a directory named glibc is kept only if it is real, not a symlink to
            // one.
            if (strict && n.equals("glibc")  // strict, must be a real dir
                  && k.isDirectory() && !isLink(k)) continue;
            // Only regular, non-symlink files whose names are manifest keys stay; anything else,
            // including directories and symlinks, is deleted.
            if (man.has(n) && k.isFile() && !isLink(k)) continue;
            Installer.deleteTree(k);
        }
    }

    private static boolean isLink(File f) {
        // lstat tests the link itself rather than its target; any stat error counts as "not a
        // link".
        try { return OsConstants.S_ISLNK(Os.lstat(f.getPath()).st_mode); }
        catch (Exception e) { return false; }
    }

    /** One pinned file: copy src into dst through a temp file, verifying sha.
     *  s = {from, to}: every occurrence of from is replaced by to (same length) before writing.
     */
    private static void put(File src, File dst, String sha, byte[][] s) throws IOException {
        // The random suffix is masked to non-negative so the hex has no sign. Together with
        // O_EXCL, it makes each temp path a fresh file.
        File tmp = new File(dst.getPath()
            + ".tmp-" + Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE));
        MessageDigest dg = sha256Digest();
        FileDescriptor fd;
        try {
            // O_NOFOLLOW refuses a symlink planted at the temp path, and mode 0600 keeps the file
            // private while it is written.
            fd = Os.open(tmp.getPath(),
                    OsConstants.O_WRONLY | OsConstants.O_CREAT | OsConstants.O_EXCL
                    | OsConstants.O_NOFOLLOW, 0600);
        } catch (ErrnoException e) {
            throw new IOException(e.getMessage());
        }
        long ino;
        try {
            try (InputStream in = new FileInputStream(src);
                 FileOutputStream out = new FileOutputStream(fd)) {
                // Patching needs the whole file in memory because a match could straddle chunk
                // boundaries. The digest is taken over the patched bytes, so the pinned sha must
                // describe the patched content.
                if (s != null) { // patch the package prefix
                    byte[] all = readAll(in);
                    swapInPlace(all, s[0], s[1]);
                    dg.update(all);
                    out.write(all);
                } else {
                    byte[] buf = new byte[1 << 20];
                    for (int r; (r = in.read(buf)) > 0; ) {
                        dg.update(buf, 0, r);
                        out.write(buf, 0, r);
                    }
                }
                out.flush();
                // fsync comes before the rename so a crash cannot leave a renamed but incomplete
                // file. fchmod then makes it executable.
                Os.fsync(fd);
                Os.fchmod(fd, 0700);
                // The inode of what was written is remembered so the later lstat checks can detect
                // a substituted file.
                ino = Os.fstat(fd).st_ino;
            } catch (ErrnoException e) {
                tmp.delete();
                throw new IOException(e.getMessage());
            }
        } catch (Throwable t) {
            // On any failure the descriptor is closed before the error propagates.
            try { Os.close(fd); } catch (Exception ignored) { }
            throw t;
        }
        try { Os.close(fd); } catch (Exception ignored) { }
        if (!sha.equals(Installer.hex(dg.digest()))) {
            tmp.delete();
            throw new IOException(Tr.f("{0} 拷过来以后对不上", dst.getName()));
        }
        // rename only if the temp file is still the one written
        try {
            StructStat st = Os.lstat(tmp.getPath());
            // Renaming happens only while the temp path is still a regular file with the written
            // inode.
            if (!OsConstants.S_ISREG(st.st_mode) || st.st_ino != ino) {
              tmp.delete();
              throw new IOException(Tr.f("{0} 拷过来以后对不上", dst.getName()));
            }
            Os.rename(tmp.getPath(), dst.getPath());
            // The destination is re-checked after the rename, and deleted if it is not the file
            // just written.
            st = Os.lstat(dst.getPath());
            if (!OsConstants.S_ISREG(st.st_mode) || st.st_ino != ino) {
                dst.delete();
                throw new IOException(Tr.f("{0} 拷过来以后对不上", dst.getName()));
            }
        } catch (ErrnoException e) {
            tmp.delete();
            throw new IOException(Tr.t("换名失败: ") + dst);
        }
        // The cache entry is dropped so the next shaCached rehashes the new file.
        CACHE.remove(dst.getPath());
    }

    /** files/gw doesn't match $PREFIX: download the base module tar.gz, unpack it
     *  and copy out what the pin expects. `say` can be null
     */
    private void fetchBase(List<String[]> needed, Say say) throws Exception {
        JSONObject dk = Updater.devkitPin(ctx);
        JSONObject mods = dk == null ? null : dk.optJSONObject("modules");
        if (mods == null)
          throw new IOException(Tr.t("安装包里的工具包清单没有模块表"));
        String base = dk.optString("base");
        String tag = dk.optString("tag");
        // 1. verify module list against the devkit pin
        String mf = mods.optString("file", "modules.json");
        byte[] ml;
        try {
            // The module list is tried at the pin's base URL first, then at a fixed host under the
            // pin's tag.
            ml = Installer.httpGetSmall(base + mf);
        } catch (IOException e) {
            ml = Installer.httpGetSmall("https://dl.devkit-host.example/devkit/" + tag
                    + "/" + mods.optString("file", "modules.json"));
        }
        // The list's bytes must hash to the pinned sha before they are parsed.
        if (!mods.optString("sha256").equals(Installer.hex(sha256Digest().digest(ml))))
            throw new IOException(Tr.t("模块表和安装包钉的对不上"));
        // 2. get the base module from the module list
        JSONObject base_mod = null;
        JSONArray mod_arr = new JSONObject(new String(ml, StandardCharsets.UTF_8))
            .optJSONArray("modules");
        // If several entries have kind "base", the last one wins.
        for (int i = 0; mod_arr != null && i < mod_arr.length(); i++) {
            if ("base".equals(mod_arr.getJSONObject(i).optString("kind")))
               base_mod = mod_arr.getJSONObject(i);
        }
        JSONObject gz = base_mod == null ? null : base_mod.optJSONObject("gz");
        JSONObject tar = base_mod == null ? null : base_mod.optJSONObject("tar");
        if (gz == null || tar == null)
            throw new IOException(Tr.t("模块表里没有基础模块"));

        Installer fetcher = new Installer(env, new Installer.Progress() {
            @Override public void step(String m) { if (say != null) say.say(m); }
            @Override public void bytes(long got, long total) {
                if (say != null) say.bytes(got, total);
            }
        });
        // 3. free space
        long need = gz.optLong("bytes") + tar.optLong("bytes") + (100 << 20);
        long free = new StatFs(env.files.getPath()).getAvailableBytes();
        if (free < need) throw new Installer.NoSpace(need, free);
        // 4. download
        String name = gz.optString("file");
        if (say != null) 
            say.say(Tr.f("取回网关运行库：下载 {0} MB…",
                        String.valueOf(gz.optLong("bytes") >> 20)));
        File got = fetcher.download("https://dl.devkit-host.example/devkit/" + tag + "/" + name,
                base + name, new File(env.files, "gw-" + name),
                gz.optLong("bytes"), gz.optString("sha256"));
        // 5. unpack
        File stage = new File(env.files, "gw-stage");
        Installer.deleteTree(stage);
        boolean ok = false;
        try {
            stage.mkdirs();
            if (say != null) say.say(Tr.t("取回网关运行库：解包…"));
            // The unpacked tar stream is checked against the pinned tar sha256.
            fetcher.extractInto(stage, new FileInputStream(got), got.length(),
                    true, tar.optString("sha256"));
            // 5.5 swap package name
            String own = dk.optString("target");
            String mine = ctx.getPackageName();
            byte[][] swap = null;
            // Paths are rewritten only when the module was built for another package. Lengths must
            // match because swapInPlace overwrites bytes without shifting offsets.
            if (!own.isEmpty() && !own.equals(mine)) {
                byte[] a = ("/data/data/" + own + "/").getBytes(StandardCharsets.UTF_8);
                byte[] b = ("/data/data/" + mine + "/").getBytes(StandardCharsets.UTF_8);
                if (a.length != b.length) 
                throw new IOException(Tr.t("包名长度不同，没法改前缀"));
                swap = new byte[][] { a, b };
            }
            // 6. copy the needed files to files/gw
            for (String[] w : needed)
                put(new File(stage, w[1]), new File(w[0]), w[2], swap);
            ok = true;
        } finally {
            // The finally block always removes the stage and the download's .sha256 sidecar,
            // whether or not the copy succeeded.
            Installer.deleteTree(stage);
            new File(got.getPath() + ".sha256").delete();
            JSONObject pinGz = dk.optJSONObject("gz");
            String pinnedSha = pinGz == null ? "" : pinGz.optString("sha256", "");
            String installedSha = env.devkitInfo().optString("sha256", "");
            File kept = new File(env.files, name);
            File part = new File(env.files, name + ".part");
            // The archive is kept under its plain name only after success, when the pinned devkit
            // differs from the installed one, and when neither that file nor its .part exists.
            // Otherwise, or if the rename fails, it is deleted.
            if (shouldKeepBaseForUpdater(pinnedSha, installedSha, ok)
                    && !kept.exists() && !part.exists()) {
                if (!got.renameTo(kept)) got.delete();
            } else {
                got.delete();
            }
        }
    }

    static boolean shouldKeepBaseForUpdater(String pinnedSha, String installedSha, boolean ok) {
        // For example, ok with pinned "ab" and installed "cd" keeps the archive; an empty pinned
        // sha or a match discards it.
        return ok && pinnedSha != null && !pinnedSha.isEmpty() && !pinnedSha.equals(installedSha);
    }

   /** <path: [ino:size:mtime:ctime, sha256]> avoids re-hashing unchanged files on every ensure()
    */
    private static final Map<String, String[]> CACHE = new ConcurrentHashMap<>();

    /** hex sha256 of one file, not followed if symlink, "" if missing or not a regular file */
    static String shaCached(File f) {
        try {
            StructStat st = Os.lstat(f.getPath());
            if (!OsConstants.S_ISREG(st.st_mode)) return "";
            // Any change in inode, size, mtime or ctime gives a different signature and forces a
            // rehash.
            String sig = st.st_ino + ":" + st.st_size + ":"
                    + st.st_mtime + ":" + st.st_ctime;
            String[] hit = CACHE.get(f.getPath());
            if (hit != null && hit[0].equals(sig)) {
              // Trust the cached hash only when ctime is more than 2 s old.
              boolean hot = System.currentTimeMillis() / 1000 - st.st_ctime <= 2;
              if (!hot) return hit[1];
            }
            String sha = Installer.sha256(f);
            CACHE.put(f.getPath(), new String[] { sig, sha });
            return sha;
        } catch (Exception e) {
            // Any stat or read error reads as "", which never matches a pin.
            return "";
        }
    }

    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1 << 20];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static void swapInPlace(byte[] buf, byte[] a, byte[] b) {
        // Each start offset is scanned. After a hit, i jumps past the replaced span, so
        // overlapping matches are skipped and the inserted bytes are not rescanned: with a "/x/"
        // in "/x/x/", only offset 0 is replaced.
        for (int i = 0; i + a.length <= buf.length; i++) {
            boolean hit = true;
            for (int j = 0; j < a.length; j++) {
                if (buf[i + j] == a[j]) continue;
                hit = false;
                break;
            }
            if (!hit) continue;
            System.arraycopy(b, 0, buf, i, b.length);
            i += a.length - 1;
        }
    }

    /**
     * Progress sink for fetchBase; bytes defaults to a no-op, so implementers need only say.
     */
    interface Say {
        void say(String msg);
        default void bytes(long got, long total) { }
    }
}
