/*
 * Downloads, checks and installs a packaged toolkit tree into the app's usr directory, and keeps
 * that tree consistent when an update is interrupted. A download ranks its candidate URLs with a
 * parallel speed probe and resumes from a .part file, fetching large files in up to four ranged
 * segments. It retries or switches source on failure and accepts the file only when its SHA-256
 * matches. Installation unpacks a gzipped tar into usr.new while hashing the tar stream, writes a
 * pending marker, swaps usr.new in for usr (keeping the previous tree as usr.old), then runs
 * finish to carry user files across, run first-run scripts and record checksum baselines. recover
 * reads the same directories and markers after a crash to roll forward or back, and verifyDevkit
 * later checks installed files against the recorded manifests.
 */
package cc.cyvinor;

import android.os.StatFs;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State in badHosts, hostRank and the last* fields carries over between calls on the same
 * instance, and none of it is synchronized, so one instance runs one job at a time.
 */
final class Installer {

    /**
     * Every call in this class is made from the thread that started the install or download;
     * segment worker threads only update their table, and the caller's monitor loop reports their
     * progress. total can be zero or negative when the size is unknown.
     */
    interface Progress {
        void step(String line);
        void bytes(long done, long total);
    }

    /**
     * Several methods below spell these same names as string literals, for example finish,
     * carryOverOnce, installDevkit and verifyDevkit, so renaming a constant does not rename those
     * uses.
     */
    static final String CARRY_KEPT = "usr.old-kept";
    static final String CARRY_TRY = ".carry-try";
    /**
     * installModules builds mirror URLs as this prefix plus the release tag taken from the base
     * URL plus "/" plus the archive file name.
     */
    static final String DEVKIT_MIRROR = "https://dl.mirror.example/devkit/";
    static final String LOCAL_MANIFEST = ".devkit-manifest";
    static final String MANIFEST = "libexec/devkit/MANIFEST";
    static final String MODULES_JSON = "libexec/devkit/modules.json";
    static final String PENDING = ".devkit-pending";

    private final Env env;
    private final Progress ui;
    /**
     * Hosts that served a file whose SHA-256 did not match; download moves their URLs behind all
     * others in later calls.
     */
    private final Set<String> badHosts = new HashSet<>();
    /**
     * Host order from the first probe round that had at least one winner; once set, later
     * downloads sort by it and skip probing.
     */
    private List<String> hostRank;
    /**
     * Set by downloadDevkit from the manifest and read by the one-argument installDevkit, so that
     * overload needs a prior downloadDevkit on this instance.
     */
    String lastBase;
    /**
     * Host of the source that delivered the last verified file.
     */
    String lastHost;
    String lastSha;
    String lastTarSha;

    Installer(Env env, Progress ui) { this.env = env; this.ui = ui; }

    void step(String line) { ui.step(line); }

    /**
     * Reads the gz and tar entries of the manifest, stores base and checksums for a later install,
     * refuses to start when free space is short, and downloads the archive with cfUrl first and
     * ghUrl as the alternative. Only a missing gz entry is rejected up front.
     */
    File downloadDevkit(JSONObject manifest, String cfUrl, String ghUrl) throws IOException {
        JSONObject gz = manifest.optJSONObject("gz");
        JSONObject tar = manifest.optJSONObject("tar");
        if (gz == null) throw new IOException(Tr.t("APK 里的工具包清单坏了"));
        String name = gz.optString("file");
        String sha = gz.optString("sha256");
        long bytes = gz.optLong("bytes");
        File dest = new File(env.files, name);
        File part = new File(env.files, name + ".part");
        lastBase = manifest.optString("base");
        lastSha = sha;
        // A missing tar entry leaves lastTarSha null, which makes extractInto skip its tar hash
        // check.
        lastTarSha = tar != null ? tar.optString("sha256", null) : null;

        long tarBytes = tar != null ? tar.optLong("bytes", 0) : 0;
        // Space still to download, plus the unpacked size (three times the archive when the tar
        // size is unknown), plus 400 MiB headroom. Example: a 500 MiB archive with 100 MiB already
        // in .part and no tar size gives 400 + 1500 + 400 = 2300 MiB.
        long needed = Math.max(0, bytes - (dest.isFile() ? dest.length() : part.length()))
                + (tarBytes <= 0 ? 3 * bytes : tarBytes)
                + 400L * 1024 * 1024;
        long free = new StatFs(env.files.getPath()).getAvailableBytes();
        if (free < needed) throw new NoSpace(needed, free);

        ui.step(Tr.t("下载来源：") + host(cfUrl));
        ui.step(String.format(Tr.t("下载开发工具包 %.0f MB%s…"), bytes / 1048576.0,
                part.length() > 0 ? String.format(Tr.t("（续传，已有 %.0f MB）"), part.length() / 1048576.0) : ""));
        // download returns only a file whose hash matched, so reaching the next step line means
        // the archive is verified.
        File f = download(cfUrl, ghUrl, dest, bytes, sha);
        ui.step(Tr.t("✓ sha256 与清单一致"));
        return f;
    }

    /**
     * Falls back to the whole string when parsing fails, so log and status lines still name
     * something.
     */
    static String host(String url) {
        try { return new URL(url).getHost(); } catch (Exception e) { return url; }
    }

    File download(String url, File dest, long expectBytes, String expectSha) throws IOException {
        // The null alternative is dropped by the loop in the array overload that builds the URL
        // list.
        return download(url, (String) null, dest, expectBytes, expectSha);
    }

    File download(String url, String ghUrl, File dest, long expectBytes, String expectSha) throws IOException {
        return download(url, new String[]{ghUrl}, dest, expectBytes, expectSha);
    }

    /**
     * Returns dest once it exists with the expected size and hash. The primary URL and its
     * alternatives are ranked, then the part file is filled by segmented or single-stream fetches,
     * rotating sources on errors and bad hashes, and finally renamed to dest.
     */
    File download(String url, String[] alts, File dest, long expectBytes, String expectSha) throws IOException {
        // A complete destination is returned without network access; expectBytes of zero or less,
        // or a null hash, waives that check.
        if (dest.isFile() && (expectBytes <= 0 || dest.length() == expectBytes)
                && (expectSha == null || expectSha.equals(sha256(dest)))) return dest;

        File part = new File(dest.getPath() + ".part");
        File bookmark = new File(dest.getPath() + ".sha256");
        File segBook = new File(part.getPath() + ".seg");
        dest.getParentFile().mkdirs();

        String want = expectSha != null ? expectSha : url;
        // The .sha256 bookmark ties the .part file and segment table to one expected hash, or to
        // the URL when there is no hash. A different value means the partial data belongs to
        // another file, so both are discarded before anything is appended.
        if (!bookmark.isFile() || !want.equals(new String(Files.readAllBytes(bookmark.toPath()), StandardCharsets.UTF_8).trim())) {
            part.delete();
            segBook.delete();
            write(bookmark, want + "\n");
        }

        List<String> urls = new ArrayList<>();
        urls.add(url);
        String gh = null;
        boolean ghOn = ghProxyEnabled();
        // The proxy form comes from the first GitHub URL among the primary and alternatives, and
        // only while the .gh-proxy flag file exists.
        if (ghOn) gh = ghProxy(url);
        for (String a : alts) if (a != null && !urls.contains(a)) {
            urls.add(a);
            if (gh == null && ghOn) gh = ghProxy(a);
        }

        // Probing happens only when there is a choice and either a cached ranking exists or the
        // file is at least 1 MiB; otherwise the given order stays.
        if (urls.size() > 1 && (hostRank != null || expectBytes >= 1 << 20)) {
            if (hostRank == null) ui.step("  " + Tr.t("测速中…"));
            urls = rank(urls, expectBytes);
        }
        // Added after ranking, so the proxy URL is never probed and comes after every direct
        // source.
        if (gh != null && !urls.contains(gh)) urls.add(gh);
        List<String> fresh = new ArrayList<>(), tainted = new ArrayList<>();
        for (String u : urls) (badHosts.contains(host(u)) ? tainted : fresh).add(u);
        // URLs on hosts that earlier served a bad hash go last; if every URL is on such a host the
        // order is left as it is.
        if (!fresh.isEmpty()) { fresh.addAll(tainted); urls = fresh; }
        String src = urls.get(0);
        if (urls.size() > 1) ui.step("  " + Tr.t("下载来源：") + host(src));
        // Rotation queue: a source that fails is appended again at the tail, so sources keep
        // taking turns until the attempt limit.
        Deque<String> backups = new ArrayDeque<>(urls.subList(1, urls.size()));
        Set<String> tried = new HashSet<>();
        tried.add(src);
        boolean singleStream = false;

        int attempt = 1;
        while (true) {
            // Fetch when the size is unknown, the part is short, or a segment table exists. A
            // segmented part is preallocated to full length, so its length alone says nothing
            // about progress.
            if (expectBytes <= 0 || part.length() < expectBytes || segBook.isFile()) {
                try {
                    // Segmented mode needs a file of at least 16 MiB and range support, taken as
                    // given when a table already exists or else checked with a one-byte request.
                    if (expectBytes >= 16 << 20 && !singleStream
                            && (segBook.isFile() || rangeOk(src))) {
                        fetchSegmented(src, part, segBook, expectBytes);
                        attempt++;
                        // A segmented pass that completes deletes its table and leaves the part at
                        // full length, so the next pass falls through to the hash check.
                        continue;
                    }
                    fetchRange(src, part, expectBytes);
                    // With a known size the loop re-checks the length; with an unknown size one
                    // finished response is taken as the whole file and goes straight to hashing.
                    if (expectBytes > 0) {
                        attempt++;
                        continue;
                    }
                } catch (IOException e) {
                    String msg = String.valueOf(e.getMessage());
                    // fetchPiece reports a non-206 answer as "HTTP <code>", so this prefix test
                    // tells a server that stopped honouring ranges apart from ordinary network
                    // errors.
                    if (!singleStream && segBook.isFile() && msg.startsWith("HTTP ") && !msg.startsWith("HTTP 206")) {
                        // server stopped honouring ranges: drop the segments and fetch in one piece from now on
                        singleStream = true;
                        segBook.delete();
                        part.delete();
                    } else {
                        String next = backups.peek();
                        // Switching sources is allowed while attempt is below 12. The next source
                        // is peeked first, so when the limit is reached the error is thrown
                        // without touching the queue.
                        if (next != null && attempt < 12) {
                            ui.step("  " + Tr.f("{0} 下载不顺（{1}），改从 {2} 续传…",
                                    host(src), e.getMessage(), host(next)));
                            backups.add(src);
                            src = backups.poll();
                            // Meeting an already-tried source means the queue has gone round once;
                            // the wait is min(attempt × 2 s, 20 s), so attempt 4 waits 8 s.
                            if (!tried.add(src)) {
                                try { Thread.sleep(Math.min(attempt * 2000L, 20000)); }
                                catch (InterruptedException ie) { throw new IOException(ie); }
                            }
                        } else if (next != null) {
                            throw e;
                        } else if (e instanceof SlowException) {
                            // With no other source a slow transfer just keeps going: this
                            // decrement cancels the increment below, so slowness alone never uses
                            // up the retry budget.
                            attempt--;
                            ui.step("  " + Tr.f("{0} 很慢（{1}），没有别的来源可换，接着下…",
                                    host(src), e.getMessage()));
                        } else if (attempt < 8) {
                            ui.step("  " + Tr.f("网络中断（{0}），{1} 秒后续传…",
                                    e.getMessage(), attempt * 3));
                            try { Thread.sleep(attempt * 3000L); } catch (InterruptedException ie) { throw new IOException(ie); }
                        } else {
                            throw e;
                        }
                    }
                    attempt++;
                    continue;
                }
            }
            if (expectSha == null) break;
            // Reached only when the part is complete, or when the size is unknown and one response
            // has ended.
            String gotSha = sha256(part);
            if (expectSha.equals(gotSha)) break;
            // A wrong hash discards the part and any segment table, blames the host for later
            // downloads, and moves to the next queued source without putting this one back.
            part.delete();
            segBook.delete();
            IOException shaBad = new IOException(Tr.f("sha256 不符（期望 {0}…，实得 {1}…）",
                    expectSha.substring(0, 12), gotSha.substring(0, 12)));
            String next = backups.poll();
            if (next == null || attempt >= 12) throw shaBad;
            ui.step("  " + Tr.f("{0} 下来的文件校验不对，改从 {1} 重下…",
                    host(src), host(next)));
            badHosts.add(host(src));
            attempt++;
            src = next;
        }
        // dest is deleted first so the rename can take its place. The bookmark is removed only
        // after a successful rename, so a failed rename leaves .part still tied to its hash.
        dest.delete();
        if (!part.renameTo(dest)) throw new IOException(Tr.t("换名失败: ") + part);
        bookmark.delete();
        lastHost = host(src);
        return dest;
    }

    /**
     * Orders URLs fastest first. It reuses hostRank when set; otherwise it probes every URL on its
     * own thread and waits under the rules in the comment inside.
     */
    private List<String> rank(List<String> urls, long expect) {
        if (hostRank != null) {
            List<String> lst = new ArrayList<>(urls);
            // Hosts missing from the cached order get rankOf = list size and so sort after every
            // known host.
            Collections.sort(lst, (a, b) -> Integer.compare(rankOf(a), rankOf(b)));
            return lst;
        }
        long[] t = new long[urls.size()];
        boolean[] done = new boolean[urls.size()];
        Object lock = new Object();

        for (int i = 0; i < urls.size(); i++) {
            final int idx = i;
            // Probe threads are daemons, so probes still running when the wait ends do not keep
            // the process alive; their late results are written into arrays nobody reads again.
            Thread probeThread = new Thread(() -> {
                long v = probe(urls.get(idx), expect);
                synchronized (lock) {
                    t[idx] = v;
                    done[idx] = true;
                    lock.notifyAll();
                }
            }, "probe-" + i);
            probeThread.setDaemon(true);
            probeThread.start();
        }

        long start = System.currentTimeMillis();
        synchronized (lock) {
            // wait for all probes, at most 15 s, or 3 s after the first source answered
            long firstWin = 0;
            while (true) {
                boolean all = true;
                for (int i = 0; i < urls.size(); i++) {
                    all &= done[i];
                    // firstWin records the first time a probe with a positive result is seen,
                    // which starts the 3 s grace window.
                    if (done[i] && t[i] > 0 && firstWin == 0) firstWin = System.currentTimeMillis();
                }
                long now = System.currentTimeMillis();
                if (all || now - start >= 15000 || firstWin > 0 && now - firstWin >= 3000) break;
                // Waits in 250 ms slices so the time limits are re-checked even when no probe
                // finishes; an interrupt stops waiting and ranks whatever results exist.
                try { lock.wait(250); } catch (InterruptedException e) { break; }
            }

            List<Integer> won = new ArrayList<>(), tail = new ArrayList<>(), dead = new ArrayList<>();
            // Finished winners, then unfinished probes, then dead sources. A result of -2 (size
            // mismatch) fits none of the groups, so those URLs drop out of the returned list.
            for (int i = 0; i < urls.size(); i++)
                if (!done[i]) tail.add(i);
                else if (t[i] > 0) won.add(i);
                else if (t[i] == -1) dead.add(i);
            // Sorting on raw values puts a source without range support (time + NO_RANGE) after
            // every ranged source that answered within 1,000,000 ms.
            Collections.sort(won, (a, b) -> Long.compare(t[a], t[b]));
            List<String> out = new ArrayList<>();
            StringBuilder log = new StringBuilder();
            for (List<Integer> g : Arrays.asList(won, tail, dead)) for (int i : g) out.add(urls.get(i));
            for (int i = 0; i < urls.size(); i++) log.append(host(urls.get(i))).append('=')
                    .append(!done[i] ? "?" : t[i] > 0 ? (t[i] % NO_RANGE) + (t[i] >= NO_RANGE ? "ms/no-range" : "ms") : t[i] == -1 ? "down" : "mismatch").append(' ');
            Log.i("Installer", "来源测速 " + log.toString().trim());
            // Every source mismatched: the original list is returned rather than an empty one.
            if (out.isEmpty()) return urls;
            // The ranking is cached only when some probe won, and it covers every host in the
            // output order.
            if (!won.isEmpty()) { hostRank = new ArrayList<>(); for (String u : out) hostRank.add(host(u)); }
            return out;
        }
    }

    private int rankOf(String u) {
        int i = hostRank.indexOf(host(u));
        // An unknown host maps to one past the last known position.
        return i < 0 ? hostRank.size() : i;
    }

    /**
     * Offset added to a probe time when the server answered 200 instead of 206; rank and its log
     * take it back off with % and >=.
     */
    static final long NO_RANGE = 1_000_000;

    // Returns elapsed ms (plus NO_RANGE if ranges are unsupported), -1 if down, -2 if the size does not match
    static long probe(String url, long expectBytes) {
        long t0 = System.currentTimeMillis();
        HttpURLConnection c = null;
        try {
            c = open(url);
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            // Asks for the first PROBE bytes, i.e. bytes=0-262143.
            c.setRequestProperty("Range", "bytes=0-" + (PROBE - 1));
            int code = code(c, url);
            if (code == 206) {
                String cr = c.getHeaderField("Content-Range");
                int slash = cr == null ? -1 : cr.lastIndexOf('/');
                // For a Content-Range of "bytes 0-262143/52428800" the total after the last slash
                // is 52428800 and must equal expectBytes; a "*" total or a missing header is not
                // checked.
                if (expectBytes > 0 && slash >= 0
                        && !"*".equals(cr.substring(slash + 1).trim())
                        && Long.parseLong(cr.substring(slash + 1).trim()) != expectBytes) {
                    return -2;
                }
            } else if (code == 200) {
                long total = c.getContentLengthLong();
                // A full response is compared by its Content-Length; -1, meaning unknown, passes.
                if (expectBytes > 0 && total >= 0 && total != expectBytes) return -2;
            } else {
                return -1;
            }
            // Reads at most PROBE bytes and no more than the file, so a 100 KB file needs only 100
            // KB to count as answered.
            long need = Math.min(PROBE, expectBytes > 0 ? expectBytes : PROBE);
            byte[] buf = new byte[32 * 1024];
            long got = 0;
            try (InputStream in = c.getInputStream()) {
                while (got < need) {
                    int n = in.read(buf);
                    if (n <= 0) break;
                    got += n;
                }
            }
            // A body shorter than needed counts the source as down.
            if (got < need) return -1;
            // At least 1 ms, because rank treats only values above zero as wins.
            long ms = Math.max(1, System.currentTimeMillis() - t0);
            return code == 200 ? ms + NO_RANGE : ms;
        } catch (IOException | RuntimeException e) {
            return -1;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    static byte[] httpGetSmall(String url) throws IOException { return httpGetSmall(url, 0); }
    /**
     * A timeout of zero keeps open's default connect and read timeouts. The 32 MiB cap is checked
     * against the declared length and again while reading, which also covers responses without a
     * length.
     */
    static byte[] httpGetSmall(String url, int timeoutMs) throws IOException {
        HttpURLConnection c = open(url);
        if (timeoutMs > 0) { c.setConnectTimeout(timeoutMs); c.setReadTimeout(timeoutMs); }
        try {
            if (code(c, url) != 200) throw new IOException("HTTP " + c.getResponseCode() + " " + url);
            if (c.getContentLengthLong() > SMALL_MAX) throw new IOException(Tr.t("响应太大，不像清单文件：") + url);
            try (InputStream in = c.getInputStream()) { return readAllBytes(in, SMALL_MAX); }
        } finally { c.disconnect(); }
    }

    /**
     * The proxy is switched on by the mere presence of the .gh-proxy file in the files directory.
     */
    static boolean ghProxyEnabled(File filesDir) {
        return filesDir != null && new File(filesDir, ".gh-proxy").isFile();
    }

    boolean ghProxyEnabled() {
        return env != null && ghProxyEnabled(env.files);
    }

    /**
     * Only URLs under the GitHub site are rewritten, to the fixed proxy prefix followed by the URL
     * without its scheme; any other URL gives null.
     */
    static String ghProxy(String url) {
        if (url != null && url.startsWith("https://github.com/"))
            return "https://gh-proxy.com/" + url.substring("https://".length());
        return null;
    }

    /**
     * Sends a one-byte range request; only a 206 counts as support, and any I/O error counts as
     * none.
     */
    static boolean rangeOk(String url) {
        try {
            HttpURLConnection c = open(url);
            c.setRequestProperty("Range", "bytes=0-0");
            try { return c.getResponseCode() == 206; }
            finally { c.disconnect(); }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * SEGS caps parallel segments, MIN_SEG keeps each at 8 MiB or more, SMALL_MAX caps
     * httpGetSmall at 32 MiB, and PROBE is the 256 KiB speed sample.
     */
    static final int SEGS = 4;
    static final long MIN_SEG = 8 << 20;
    static final long SMALL_MAX = 32 << 20;
    static final int PROBE = 256 * 1024;

    /**
     * Fills part with up to SEGS parallel ranged fetches and keeps the segment table in book so an
     * interrupted run resumes each segment where it stopped; the table is deleted only after every
     * segment completed.
     */
    private void fetchSegmented(String url, File part, File book, long total) throws IOException {
        // each segment is {first byte, last byte, bytes done}
        long[][] segs = null;
        // A saved table is reused only when the part is already preallocated to the full length
        // and the last segment ends at total-1; a table that does not parse is ignored.
        if (book.isFile() && part.length() == total) {
            try {
                String[] ln = new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8).trim().split("\n");
                long[][] a = new long[ln.length][];
                for (int i = 0; i < ln.length; i++) {
                    String[] t = ln[i].trim().split(" ");
                    a[i] = new long[]{ Long.parseLong(t[0]), Long.parseLong(t[1]), Long.parseLong(t[2]) };
                }
                if (a.length != 0 && a[a.length - 1][1] == total - 1) segs = a;
            } catch (RuntimeException ignored) { }
        }
        if (segs == null) {
            // Without a table, bytes already fetched in single-stream mode are kept and only the
            // rest is split. With an unusable table, both files are discarded and the split starts
            // from 0.
            long base = book.isFile() ? 0 : Math.min(part.length(), total);
            if (book.isFile()) { book.delete(); part.delete(); }
            long rest = total - base;
            // Example: 100 MiB left gives 100/8 = 12 pieces, capped at 4; 20 MiB gives 2. Less
            // than 8 MiB still gives one segment.
            int n = (int) Math.max(1, Math.min(SEGS, rest / MIN_SEG));
            segs = new long[n][];
            for (int i = 0; i < n; i++) {
                // Boundaries split the rest evenly; for 104857600 bytes and n = 4 the first
                // segment is 0 to 26214399 and the last ends at 104857599.
                long a = base + rest * i / n, b = base + rest * (i + 1) / n - 1;
                segs[i] = new long[]{ a, b, 0 };
            }
            // Saved before any fetch, so even an immediate interruption resumes with the same
            // split.
            saveSegs(book, segs);
        }
        // Preallocates the full length so each segment can write at its own offset through a
        // separate RandomAccessFile.
        try (RandomAccessFile r = new RandomAccessFile(part, "rw")) { r.setLength(total); }

        // table and segs are the same array, and it is the lock for every segment's done count.
        // live holds each worker's open connection, guarded by itself, so abortAll can disconnect
        // blocked reads and interrupt the threads.
        final long[][] table = segs;
        IOException[] err = new IOException[1];
        AtomicBoolean abort = new AtomicBoolean();
        HttpURLConnection[] live = new HttpURLConnection[segs.length];
        Thread[] th = new Thread[segs.length];
        Runnable abortAll = () -> {
            abort.set(true);
            for (int j = 0; j < live.length; j++) {
                HttpURLConnection c; synchronized (live) { c = live[j]; }
                if (c != null) try { c.disconnect(); } catch (Exception ignore) {}
            }
            for (Thread t : th) if (t != null) t.interrupt();
        };
        for (int i = 0; i < segs.length; i++) {
            final int idx = i;
            final long[] seg = segs[i];
            th[idx] = new Thread(() -> {
                int retry = 0;
                // Each worker re-reads its done count under the table lock and stops once the
                // whole segment is present.
                while (!abort.get() && !Thread.currentThread().isInterrupted()) {
                    long readyBytes;
                    long need;
                    synchronized (table) { readyBytes = seg[2]; need = seg[1] - seg[0] + 1; }
                    if (readyBytes >= need) break;
                    try { fetchPiece(url, part, seg, table, live, idx, abort); }
                    catch (IOException e) {
                        if (abort.get() || Thread.currentThread().isInterrupted()) return;
                        // A segment tolerates two failures, waiting 2 s and then 4 s; the third
                        // records the first error for all threads and aborts the others.
                        if (retry >= 2) { synchronized (err) { if (err[0] == null) err[0] = e; } abortAll.run(); return; }
                        try { Thread.sleep(2000L * (retry + 1)); }
                        catch (InterruptedException ie) { return; }
                    }
                    retry++;
                }
            }, "seg-" + idx);
            th[idx].start();
        }
        boolean alive = true;
        while (alive) {
            alive = false;
            try {
                // Joining each thread for up to 300 ms makes this a progress loop: every round
                // saves the table and reports total minus the bytes still missing.
                for (Thread t : th) { t.join(300); alive |= t.isAlive(); }
                saveSegs(book, segs);
                long rem = 0;
                synchronized (segs) {
                    for (long[] s : segs) rem += s[1] - s[0] + 1 - s[2];
                }
                ui.bytes(total - rem, total);
            } catch (InterruptedException e) {
                // When the caller is interrupted, workers are aborted and given up to 500 ms each
                // to stop, and the interrupt flag is restored before throwing.
                abortAll.run();
                for (int k = 0; k < th.length; k++) try { th[k].join(500); } catch (InterruptedException ie) {}
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
        // The first worker error ends the pass and the table stays, so the next pass resumes from
        // the saved counts.
        synchronized (err) { if (err[0] != null) throw err[0]; }
        book.delete();
    }

    /**
     * Writes one "first last done" line per segment, the format fetchSegmented parses back. A
     * failed write is ignored so saving progress never stops the download.
     */
    private static void saveSegs(File book, long[][] segs) {
        StringBuilder b = new StringBuilder();
        synchronized (segs) {
            for (long[] s : segs) b.append(s[0]).append(' ').append(s[1]).append(' ').append(s[2]).append('\n');
        }
        try { write(book, b.toString()); } catch (IOException ignored) { }
    }

    /**
     * live here is the segment table lock, and inFlight the connection array. The range starts at
     * the segment's first byte plus what is already done, so a retry continues rather than
     * restarting.
     */
    private static void fetchPiece(String url, File part, long[] seg, Object live, HttpURLConnection[] inFlight, int idx,
                                   AtomicBoolean abort) throws IOException {
        long from, to, done;
        synchronized (live) { from = seg[0]; to = seg[1]; done = seg[2]; }
        long need = to - from + 1;
        HttpURLConnection c = open(url);
        synchronized (inFlight) { inFlight[idx] = c; }
        // Checking abort after registering the connection covers an abortAll that ran just before
        // registration and so could not disconnect this one.
        if (abort.get()) { c.disconnect(); throw new IOException("aborted"); }
        c.setRequestProperty("Range", "bytes=" + (from + done) + "-" + to);
        try {
            if (code(c, url) != 206) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = new BufferedInputStream(c.getInputStream(), 64 * 1024);
                 RandomAccessFile r = new RandomAccessFile(part, "rw")) {
                byte[] buf = new byte[64 * 1024];
                Slow slow = new Slow();
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (abort.get() || Thread.currentThread().isInterrupted())
                        throw new IOException("interrupted");
                    slow.add(n);
                    // Writes are clipped at the segment end, so a server sending past the
                    // requested range cannot overwrite the next segment.
                    int accept = (int) Math.min(n, need - done);
                    r.seek(from + done);
                    r.write(buf, 0, accept);
                    done += accept;
                    // The count is published under the table lock after each write, so the
                    // monitor's saved table never claims bytes that are not yet written.
                    synchronized (live) { seg[2] = done; }

                    if (done >= need) break;
                }
            }
            // A response that ends early throws, and the worker's retry picks up from the updated
            // done count.
            if (done < need) throw new IOException(Tr.t("连接提前结束"));
        } finally {
            // Clears the slot only if it still holds this connection.
            synchronized (inFlight) { if (inFlight[idx] == c) inFlight[idx] = null; }
            c.disconnect();
        }
    }

    /**
     * Appends to part starting at its current length. A 200 answer means the server ignored the
     * range, so the file is rewritten from byte 0 instead of appended. Progress is reported at
     * most once a second and once at the end.
     */
    private void fetchRange(String url, File part, long expectBytes) throws IOException {
        long have = part.length();
        HttpURLConnection c = open(url);
        if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
        try {
            int code = code(c, url);
            boolean resume = code == 206;
            if (code != 200 && code != 206) throw new IOException("HTTP " + code);
            if (!resume) have = 0;
            try (InputStream in = new BufferedInputStream(c.getInputStream(), 64 * 1024);
                 OutputStream out = new FileOutputStream(part, resume)) {
                byte[] buf = new byte[64 * 1024];
                long lastTick = 0;
                Slow slow = new Slow();
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    have += n;
                    slow.add(n);
                    long now = System.currentTimeMillis();
                    if (now - lastTick >= 1000) { ui.bytes(have, expectBytes); lastTick = now; }
                }
            }
            ui.bytes(have, expectBytes);
            // With a known size a short body is an error, which download's loop treats as a
            // network failure.
            if (expectBytes > 0 && have < expectBytes) throw new IOException(Tr.t("连接提前结束"));
        } finally {
            c.disconnect();
        }
    }

    /**
     * The final URL is known only after the response, so the request is sent first; an https
     * request that ended on plain http after redirects is refused.
     */
    static int code(HttpURLConnection c, String expectUrl) throws IOException {
        int code = c.getResponseCode();
        if (expectUrl.startsWith("https:") && !"https".equals(c.getURL().getProtocol()))
            throw new IOException(Tr.t("下载地址被重定向到了不加密的 http，没有下载"));
        return code;
    }

    /**
     * Redirects are followed, with 20 s to connect and 60 s between reads.
     */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(20000);
        c.setReadTimeout(60000);
        return c;
    }

    /**
     * Returns 64 lowercase hex characters, reading in 1 MiB blocks.
     */
    static String sha256(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[1 << 20];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Throws as soon as the next block would go past cap, so memory use stays bounded even when
     * the server sent no length.
     */
    private static byte[] readAllBytes(InputStream in, long cap) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            if (b.size() + n > cap) throw new IOException(Tr.t("响应太大，不像清单文件"));
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    /**
     * Staging and previous trees sit beside usr in the files directory; swapIn, finish and recover
     * all find them by these names.
     */
    File usrNew() { return new File(env.files, "usr.new"); }
    File usrOld() { return new File(env.files, "usr.old"); }

    void installDevkit(String srcSpec) throws IOException {
        // Relies on the base and hashes that downloadDevkit stored on this instance.
        installDevkit(srcSpec, lastBase, lastSha, lastTarSha);
    }

    /**
     * A spec starting with "http" is streamed from the network; anything else is a local path.
     * Whether to gunzip is decided by a ".gz" suffix. A local file without a known hash is hashed
     * first in an extra full read, while a network source with a null hash is recorded as an empty
     * hash.
     */
    void installDevkit(String srcSpec, String base, String sha, String tarSha) throws IOException {
        if (sha == null && !srcSpec.startsWith("http"))
            { ui.step(Tr.t("计算工具包校验和…")); sha = sha256(new File(srcSpec)); }
        if (srcSpec.startsWith("http")) {
            HttpURLConnection c = open(srcSpec);
            try {
                int code = code(c, srcSpec);
                if (code != 200) throw new IOException("HTTP " + code);
                installDevkit(c.getInputStream(), c.getContentLengthLong(), srcSpec.endsWith(".gz"), base, sha, tarSha);
            } finally {
                c.disconnect();
            }
        } else {
            File f = new File(srcSpec);
            // The stream opened here is closed by extractInto.
            installDevkit(new FileInputStream(f), f.length(), srcSpec.endsWith(".gz"), base, sha, tarSha);
        }
    }

    /**
     * Lets scanLocal open its input itself, so opening and closing happen inside one try block.
     */
    interface Source {
        InputStream open() throws IOException;
    }

    /**
     * Hashes the whole input and reports progress about every 8 MiB. Returns the hex hash and "gz"
     * when the first two bytes are the gzip magic 1f 8b, otherwise "tar". Inputs under 1024 bytes
     * are rejected.
     */
    String[] scanLocal(Source src, long total) throws IOException {
        ui.step(Tr.t("核对文件…"));
        try (InputStream in = new BufferedInputStream(src.open(), 1 << 20)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[1 << 20];
            long done = 0, tick = 0;
            int n, m1 = -1, m2 = -1;
            while ((n = in.read(buf)) > 0) {
                if (done == 0 && n >= 2) { m1 = buf[0] & 0xff; m2 = buf[1] & 0xff; }
                md.update(buf, 0, n);
                done += n;
                if (done - tick > 8 << 20) { ui.bytes(done, total); tick = done; }
            }
            ui.bytes(done, total);
            if (done < 1024) throw new IOException(Tr.t("文件太小，不是工具包"));
            return new String[]{ hex(md.digest()), m1 == 0x1f && m2 == 0x8b ? "gz" : "tar" };
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Unpacks into a freshly emptied usr.new, writes the pending marker inside it, swaps it in for
     * usr and runs finish.
     */
    void installDevkit(InputStream in, long total, boolean gz, String base, String sha, String tarSha) throws IOException {
        ui.step(Tr.t("解包开发工具包…"));
        File fresh = usrNew();
        clearDirSlot(fresh);
        fresh.mkdirs();

        String got = extractInto(fresh, in, total, gz, tarSha);

        JSONObject pending = new JSONObject();
        try { pending.put("base", base == null ? "" : base).put("sha256", sha != null ? sha : "").put("tarSha256", got); }
        catch (JSONException ignored) { }
        // The marker is written inside the new tree before the swap; once that tree becomes usr,
        // recover sees it and reruns finish if finishing is interrupted.
        write(new File(fresh, ".devkit-pending"), pending + "\n");

        swapIn(fresh);
        finish();
    }

    /**
     * Untars the usr/ part of the stream into dest and returns the SHA-256 of the whole tar
     * stream; on any failure dest is deleted and the old toolkit stays in place.
     */
    String extractInto(File dest, InputStream in, long total, boolean gz, String tarSha) throws IOException {
        // Progress counts input bytes as read (compressed bytes for a .gz) against total.
        Counting cin = new Counting(new BufferedInputStream(in, 1 << 20), total);
        MessageDigest md;
        try { md = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { try { cin.close(); } catch (IOException ignored) { } throw new IOException(e); }
        DigestInputStream dis = null;
        try {
            // The digest wraps the decompressed stream, so the hash is of the tar itself, not the
            // archive.
            dis = new DigestInputStream(gz ? new GZIPInputStream(cin, 64 * 1024) : cin, md);
            untar(dis, dest, "usr/");
            byte[] rest = new byte[64 * 1024];
            // Drains what the tar reader left after the end marker so the hash covers the entire
            // tar.
            while (dis.read(rest) > 0) { }
        } catch (IOException | RuntimeException e) {
            deleteTree(dest);
            throw new IOException(Tr.t("解包失败，旧工具包未改动：") + e.getMessage(), e);
        } finally {
            if (dis != null) dis.close(); else cin.close();
        }
        String sha = hex(md.digest());
        // A null or empty tarSha skips the comparison and only returns the computed hash.
        if (tarSha != null && !tarSha.isEmpty() && !tarSha.equals(sha)) {
            deleteTree(dest);
            throw new IOException(Tr.f("解出来的内容与清单不符（tar sha256 期望 {0}…，实得 {1}…），旧工具包未改动",
                    tarSha.substring(0, 12), sha.substring(0, 12)));
        }
        return sha;
    }

    /**
     * Returns manifest modules in install order: required modules and the requested ids, each
     * preceded by its dependencies and listed once. Example: required "base" and request "py" with
     * deps ["lib-ssl"] give base, lib-ssl, py.
     */
    static List<JSONObject> moduleOrder(JSONObject manifest, Collection<String> ask) throws IOException {
        Map<String, JSONObject> byId = new LinkedHashMap<>();
        JSONArray mods = manifest.optJSONArray("modules");
        if (mods == null) throw new IOException(Tr.t("模块清单坏了"));
        for (int i = 0; i < mods.length(); i++) {
            JSONObject m = mods.optJSONObject(i);
            if (m != null) byId.put(m.optString("id"), m);
        }
        LinkedHashSet<String> order = new LinkedHashSet<>();
        List<String> roots = new ArrayList<>();
        for (JSONObject m : byId.values()) if (m.optBoolean("required")) roots.add(m.optString("id"));
        roots.addAll(ask);
        // Each root gets a fresh stack, so a cycle is detected within one root's walk.
        for (String id : roots) addWithDeps(byId, id, order, new HashSet<>());
        List<JSONObject> out = new ArrayList<>();
        for (String id : order) out.add(byId.get(id));
        return out;
    }

    /**
     * Depth-first post-order walk. An id already in order is skipped, which also cuts shared
     * dependencies short. An unknown id or a second visit on the current path throws.
     */
    private static void addWithDeps(Map<String, JSONObject> byId, String id,
                                    Set<String> order, Set<String> stack) throws IOException {
        if (order.contains(id)) return;
        JSONObject m = byId.get(id);
        if (m == null) throw new IOException(Tr.f("模块清单里没有：{0}", id));
        if (!stack.add(id)) throw new IOException(Tr.f("模块依赖成环：{0}", id));
        JSONArray deps = m.optJSONArray("deps");
        if (deps != null) for (int i = 0; i < deps.length(); i++) addWithDeps(byId, deps.optString(i), order, stack);
        order.add(id);
    }

    /**
     * Downloads the archive of every module in dependency order, unpacks them all into one new
     * tree, stores the module manifest in it, then swaps and finishes like a full install. The
     * archives are removed only after finish succeeds.
     */
    void installModules(byte[] manifestRaw, Collection<String> wanted, String base, String newTarSha,
                        boolean gh) throws IOException {
        JSONObject manifest;
        try { manifest = new JSONObject(new String(manifestRaw, StandardCharsets.UTF_8)); }
        catch (JSONException e) { throw new IOException(Tr.t("模块清单坏了"), e); }
        List<JSONObject> order = moduleOrder(manifest, wanted);

        long need = 0, nowTar = 0;
        for (JSONObject m : order) {
            JSONObject gz = m.optJSONObject("gz"), tar = m.optJSONObject("tar");
            if (gz == null || tar == null) throw new IOException(Tr.t("模块清单坏了"));
            File f = new File(env.files, gz.optString("file"));
            // Only archives not yet on disk count toward download space, less any partial data.
            // Example: two missing 100 MiB archives with 30 MiB already in one .part, plus 500 MiB
            // of tars, need 170 + 500 + 400 MiB.
            if (!f.isFile()) need += gz.optLong("bytes") - new File(f.getPath() + ".part").length();
            nowTar += tar.optLong("bytes");
        }
        need = Math.max(0, need) + nowTar + 400L * 1024 * 1024;
        long free = new StatFs(env.files.getPath()).getAvailableBytes();
        if (free < need) throw new NoSpace(need, free);

        // The tag is the last path segment of base after trailing slashes are removed, so a base
        // ending in "/v1/" gives "v1".
        String srcBase = base.replaceAll("/+$", "");
        String tag = srcBase.substring(srcBase.lastIndexOf('/') + 1);
        List<File> gzs = new ArrayList<>();
        for (JSONObject m : order) {
            JSONObject gz = m.optJSONObject("gz");
            String file = gz.optString("file");
            String direct = base + file;
            String mirror = DEVKIT_MIRROR + tag + "/" + file;
            ui.step(Tr.f("下载模块「{0}」{1} MB…", moduleName(m), String.valueOf(gz.optLong("bytes") >> 20)));
            // gh makes the mirror the first choice and the direct URL the alternative.
            String pri = gh ? mirror : direct;
            String alt = gh ? direct : mirror;
            gzs.add(download(pri, alt, new File(env.files, file), gz.optLong("bytes"), gz.optString("sha256")));
        }

        File fresh = usrNew();
        clearDirSlot(fresh);
        fresh.mkdirs();
        JSONArray got = new JSONArray();
        for (int i = 0; i < order.size(); i++) {
            JSONObject m = order.get(i);
            ui.step(Tr.f("解包「{0}」…", moduleName(m)));
            // Modules are unpacked in dependency order into the same tree, so a later module's
            // file replaces an earlier one at the same path. A failure here deletes the whole new
            // tree.
            extractInto(fresh, new FileInputStream(gzs.get(i)), gzs.get(i).length(), true,
                    m.optJSONObject("tar").optString("sha256"));
            got.put(m.optString("id"));
        }
        // Stored in the new tree so that readModules, as used by finish, looks modules up in this
        // manifest after the swap.
        write(new File(fresh, "libexec/devkit/modules.json"), new String(manifestRaw, StandardCharsets.UTF_8));

        JSONObject pending = new JSONObject();
        try {
            // newTarSha is recorded as the tree's sha256, which sameDevkit later compares against
            // the old tree's marker.
            pending.put("base", base).put("sha256", newTarSha != null ? newTarSha : "")
                    .put("modules", got).put("snapshot", manifest.optString("snapshot"));
        } catch (JSONException ignored) {}
        write(new File(fresh, ".devkit-pending"), pending + "\n");

        swapIn(fresh);
        finish();
        for (File f : gzs) f.delete();
    }

    /**
     * Sizes in the message are in units of 2^30 bytes. It is thrown before any file is touched, so
     * existing .part files stay.
     */
    static final class NoSpace extends IOException {
        NoSpace(long need, long free) {
            super(String.format(Locale.ROOT,
                    Tr.t("存储空间不够：安装需要约 %.1f GB，手机里目前只剩 %.1f GB。清理出空间后点「重试」即可（已下载的部分会保留）。"),
                    need / 1073741824.0, free / 1073741824.0));
        }
    }

    /**
     * A separate type so download's loop can keep going on its only source without counting the
     * slowness as an attempt.
     */
    static final class SlowException extends IOException {
        SlowException(String message) { super(message); }
    }

    // Fails a transfer that brings less than MIN bytes within any WINDOW milliseconds
    static final class Slow {
        /**
         * 600 KiB per 30 s, about 20 KiB/s. Example: 300 KiB in the first 30 s throws "300 KB" on
         * the next add; 700 KiB resets the counter for another window. The check runs only when
         * data arrives, so a full stall ends on the read timeout instead.
         */
        static final long MIN = 614400L;
        static final long WINDOW = 30000L;
        long n;
        long t0 = System.currentTimeMillis();

        void add(int got) throws IOException {
            n += got;
            long now = System.currentTimeMillis();
            if (now - t0 < WINDOW) return;
            if (n < MIN) throw new SlowException(Tr.f("太慢（30 秒只下了 {0} KB）", n >> 10));
            t0 = now;
            n = 0;
        }
    }

    // Counts bytes read and reports progress about every 4 MiB and at the end
    private final class Counting extends InputStream {
        private final InputStream in;
        private final long total;
        private long done;
        private long lastTick;

        /**
         * total may be -1 when the length is unknown; done then never equals it and progress comes
         * only every 4 MiB.
         */
        Counting(InputStream in, long total) { this.in = in; this.total = total; }

        @Override
        public int read() throws IOException {
            int b = in.read();
            if (b >= 0) tick(1);
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            if (n > 0) tick(n);
            return n;
        }

        private void tick(int n) {
            done += n;
            // Reports once more than 4 MiB have passed since the last report, or when done reaches
            // total exactly.
            if (done - lastTick <= 4 << 20 && done != total) return;
            lastTick = done;
            ui.bytes(done, total);
        }

        @Override
        public void close() throws IOException { in.close(); }
    }

    /**
     * Uses the name for the current language, falls back to the Chinese name, and finally to the
     * id inside formatModuleName.
     */
    static String moduleName(JSONObject m) {
        String id = m.optString("id");
        JSONObject name = m.optJSONObject("name");
        boolean zh = Tr.lang().startsWith("zh");
        String n = null;
        if (name != null) {
            n = name.optString(zh ? "zh" : "en", "");
            if (n.isEmpty()) n = name.optString("zh", "");
        }
        return formatModuleName(id, m.optString("kind"), n, zh);
    }

    static String formatModuleName(String id, String kind, String name, boolean zh) {
        if (name == null || name.isEmpty()) name = id;
        // Shared library modules with ids like "lib-ssl" get the library name added when the
        // display name lacks it: id "lib-ssl" with name "TLS" becomes "TLS (ssl)", or "TLS（ssl）"
        // in Chinese.
        if ("shared".equals(kind) && id != null && id.startsWith("lib-") && id.length() > 4) {
            String lib = id.substring(4);
            if (name != null && !name.contains(lib))
                return zh ? name + "（" + lib + "）" : name + " (" + lib + ")";
        }
        return name;
    }

    /**
     * Moves the current usr aside to usr.old and the new tree into usr. If the first rename fails
     * the new tree is deleted; if the second fails the old tree is put back. Either way the error
     * is rethrown.
     */
    private void swapIn(File fresh) throws IOException {
        File old = usrOld();
        clearDirSlot(old);
        if (existsEntry(env.usr)) {
            try { renameOrThrow(env.usr, old, env.usr.getPath()); }
            catch (IOException e) { deleteTree(fresh); throw e; }
        }
        try { renameOrThrow(fresh, env.usr, fresh.getPath()); }
        catch (IOException e) { if (existsEntry(old)) try { Os.rename(old.getPath(), env.usr.getPath()); } catch (Exception ignored) {} throw e; }
    }

    private List<File> firstRuns(List<JSONObject> modules) throws IOException {
        // Two seconds earlier than now, so files written at the very start of the scripts still
        // pass the lastModified >= since test in pruneManifest.
        long runStart = System.currentTimeMillis() - 2000;

        ui.step(Tr.t("首次运行配置…"));
        // The main first-run script runs first and a non-zero exit is only reported; per-module
        // scripts follow in module order.
        int rc = run(env.bin("bash").getPath(), new File(env.usr, "libexec/devkit/first-run.sh").getPath());
        if (rc != 0) ui.step(Tr.f("（first-run 返回 {0}，不影响使用）", rc));

        List<File> dirs = new ArrayList<>();
        for (JSONObject m : modules) {
            File dir = new File(env.usr, m.optString("dir"));
            dirs.add(dir);
            File fr = new File(dir, "first-run.sh");
            if (!fr.isFile()) continue;
            ui.step(Tr.f("「{0}」首次配置…", moduleName(m)));
            rc = run(env.bin("bash").getPath(), fr.getPath());
            if (rc != 0) ui.step(Tr.f("（first-run 返回 {0}，不影响使用）", rc));
        }

        // Touches compiled .go files under $PREFIX/lib/guile; errors are silenced and the command
        // ends with true, so the exit status is always 0.
        run(env.bin("bash").getPath(), "-c",
                "find \"$PREFIX/lib/guile\" -name '*.go' -exec touch {} + 2>/dev/null; true");

        // Rewrites the shipped manifests into local baselines that reflect whatever the first-run
        // scripts removed or changed.
        pruneManifest(new File(env.usr, "libexec/devkit/MANIFEST"),
                new File(env.usr, ".devkit-manifest"), runStart);
        for (File dir : dirs) pruneManifest(new File(dir, "MANIFEST"), new File(dir, "MANIFEST.local"), runStart);
        return dirs;
    }

    /**
     * True when the openssh postinst marker is present but no ssh_host_*_key file exists under
     * etc/ssh, which means host keys were never generated.
     */
    boolean firstRunMissed() {
        if (!new File(env.usr, "libexec/devkit/postinst/openssh").isFile()) return false;
        File[] keys = new File(env.usr, "etc/ssh").listFiles(
                (d, n) -> n.startsWith("ssh_host_") && n.endsWith("_key"));
        return keys == null || keys.length == 0;
    }

    /**
     * Reruns first-run configuration for every non-base module whose directory already carries a
     * .ok marker.
     */
    void repairFirstRun() throws IOException {
        List<JSONObject> mods = new ArrayList<>();
        JSONObject manifest = readModules();
        JSONArray arr = manifest == null ? null : manifest.optJSONArray("modules");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m != null && !"base".equals(m.optString("kind"))
                    && new File(new File(env.usr, m.optString("dir")), ".ok").isFile())
                mods.add(m);
        }
        firstRuns(mods);
    }

    /**
     * Completes an install whose tree is already in place. It carries user files over from
     * usr.old, runs first-run scripts, writes resolv.conf and the .ok markers, then records
     * .devkit-ok before removing the pending marker and the old tree. recover calls it again if
     * any of these steps is interrupted.
     */
    private void finish() throws IOException {
        File old = usrOld();
        File pend = new File(env.usr, ".devkit-pending");
        JSONObject pending;
        try { pending = new JSONObject(new String(Files.readAllBytes(pend.toPath()), StandardCharsets.UTF_8)); }
        catch (Exception e) { pending = new JSONObject(); }
        // The sha256 passed on is the new tree's; carry-over uses it to pick which component lists
        // still apply.
        if (old.isDirectory()) carryOverOnce(old, sameDevkit(old, pending), pending.optString("sha256", ""));

        new File(env.usr, "tmp").mkdirs();
        env.home.mkdirs();
        List<JSONObject> mods = new ArrayList<>();
        JSONArray mids = pending.optJSONArray("modules");
        JSONObject manifest = readModules();
        if (mids != null && manifest != null) for (int i = 0; i < mids.length(); i++) {
            JSONObject m = moduleById(manifest, mids.optString(i));
            if (m != null && !"base".equals(m.optString("kind"))) mods.add(m);
        }
        List<File> dirs = firstRuns(mods);
        writeResolvConf();
        // .ok markers are written only after every script and resolv.conf have run, so
        // verifyDevkit and repairFirstRun consider a module only once its setup completed.
        for (File dir : dirs) write(new File(dir, ".ok"), "{\"at\":" + System.currentTimeMillis() + "}\n");
        try { pending.put("at", System.currentTimeMillis()); } catch (JSONException ignored) {}
        write(new File(env.files, ".orphans-v1"), "{\"by\":\"installer\",\"at\":" + System.currentTimeMillis() + "}\n");
        // .devkit-ok is written before the pending marker is deleted, so an interruption between
        // the two reruns finish instead of leaving a tree without a marker.
        write(new File(env.usr, ".devkit-ok"), pending + "\n");
        pend.delete();
        new File(env.files, ".carry-try").delete();
        if (old.exists()) { ui.step(Tr.t("清理旧版本…")); deleteTree(old); }
    }

    /**
     * Compares the new tree's sha256 with the one in the old tree's .devkit-ok. An empty new hash
     * gives false; a missing or unparsable old marker gives true.
     */
    static boolean sameDevkit(File oldUsr, JSONObject pending) {
        String newSha = pending.optString("sha256", "");
        if (newSha.isEmpty()) return false;
        try {
            byte[] raw = Files.readAllBytes(new File(oldUsr, ".devkit-ok").toPath());
            return newSha.equals(new JSONObject(new String(raw, StandardCharsets.UTF_8))
                    .optString("sha256", ""));
        } catch (Exception e) {
            return true;
        }
    }

    boolean carrySkipped;

    /**
     * Guards carry-over with a flag file. If the flag is already present, the previous carry-over
     * never completed, so this run skips it and parks the old tree in usr.old-kept instead.
     */
    private void carryOverOnce(File oldUsr, boolean sameBase, String newSha) throws IOException {
        File flag = new File(env.files, ".carry-try");
        if (flag.exists()) {
            carrySkipped = true;
            File kept = new File(env.files, "usr.old-kept");
            if (kept.exists()) deleteTree(kept);
            boolean ok = oldUsr.renameTo(kept);
            ui.step(ok ? Tr.f("上次搬你自己装的 pip / npm 包时卡住了，这次跳过；原来的目录留在 {0}", kept.getPath())
                       : Tr.t("上次搬你自己装的 pip / npm 包时卡住了，这次跳过"));
            flag.delete();
            return;
        }
        try (FileOutputStream f = new FileOutputStream(flag)) {
            f.write(("{\"at\":" + System.currentTimeMillis() + "}\n").getBytes(StandardCharsets.UTF_8));
            // The flag is synced to disk before any files move, so a crash during carry-over
            // leaves it behind for the next attempt to see.
            f.getFD().sync();
        }
        carryOver(oldUsr, env.usr, sameBase, newSha);
        flag.delete();
    }

    File usrTrash() { return new File(env.files, "usr.trash"); }

    /**
     * Renames usr to usr.trash in one step, so usr disappears at once even if deleting the files
     * takes long or is cut short; components and devkit-stage are removed too.
     */
    void uninstallDevkit() throws IOException {
        File trash = usrTrash();
        clearDirSlot(trash);
        if (existsEntry(env.usr)) {
            renameOrThrow(env.usr, trash, env.usr.getPath());
        }
        ui.step(Tr.t("删除开发工具包文件…"));
        deleteTree(trash);
        deleteTree(new File(env.files, "components"));
        deleteTree(new File(env.files, "devkit-stage"));
    }

    void dropTrash() {
        deleteTree(usrTrash());
        // Also removes leftovers that clearDirSlot renamed aside with a .stuck- suffix.
        File[] stuck = env.files.listFiles((d, n) ->
                n.startsWith("usr.old.stuck-") || n.startsWith("usr.trash.stuck-") || n.startsWith("usr.new.stuck-"));
        if (stuck != null) for (File s : stuck) deleteTree(s);
    }

    /**
     * The off flag is written before the directory is deleted.
     */
    void uninstallClaude() throws IOException {
        write(env.claudeOffFlag(), "{\"at\":" + System.currentTimeMillis() + "}\n");
        deleteTree(new File(env.home, ".local/share/cccodroid/claude"));
    }

    boolean needsRecovery() {
        File fresh = usrNew();
        File old = usrOld();
        // Any leftover staging tree, old tree or pending marker means an install was interrupted.
        return fresh.exists() || old.exists() || new File(env.usr, ".devkit-pending").isFile();
    }

    String recovered;

    /**
     * Repairs an interrupted install and returns true when something was done, leaving a
     * description in recovered. A verified new tree waiting in usr.new with no usr is moved in; a
     * pending marker in usr reruns finish and returns at once. Otherwise a missing usr is restored
     * from usr.old, a half-unpacked usr.new is deleted, and usr.old is dropped once usr has
     * .devkit-ok.
     */
    boolean recover() throws IOException {
        File fresh = usrNew();
        File old = usrOld();
        recovered = null;
        boolean did = false;
        // Only a new tree holding the pending marker is moved in; the marker is written after
        // unpacking completes, so its presence shows extraction and checks finished.
        if (!existsEntry(env.usr) && fresh.isDirectory() && new File(fresh, ".devkit-pending").isFile()) {
            renameOrThrow(fresh, env.usr, fresh.getPath());
            recovered = Tr.t("两次换名之间被打断：把已校验的新版换上");
            did = true;
        }
        if (new File(env.usr, ".devkit-pending").isFile()) {
            ui.step(Tr.t("上次的开发工具包更新被打断了，接着完成…"));
            finish();
            recovered = (recovered != null ? recovered + Tr.t("；") : "")
                    + Tr.t("上次更新在收尾阶段被打断：重跑首次配置并写好校验基线");
            if (carrySkipped) recovered += Tr.t("；上次搬用户自装包时卡住，这次跳过，旧目录留在 usr.old-kept");
            return true;
        }
        if (!env.usr.exists() && old.isDirectory()) {
            old.renameTo(env.usr);
            recovered = Tr.t("新版没换上：退回旧版");
            did = true;
        }
        if (fresh.exists()) {
            deleteTree(fresh);
            recovered = (recovered != null ? recovered + Tr.t("；") : "") + Tr.t("删掉解到一半的新版");
            did = true;
        }
        // usr.old is deleted only when the current tree has its .devkit-ok, so an old tree is
        // never removed while it may still be needed to roll back.
        if (old.exists() && new File(env.usr, ".devkit-ok").isFile()) deleteTree(old);
        return did;
    }

    /**
     * Copies manifest lines ("sha size path") into local, dropping files that no longer exist and
     * rehashing files modified since since. A changed file gets a new line with its current hash
     * and size; failures are only reported.
     */
    private void pruneManifest(File manifest, File local, long since) {
        if (!manifest.isFile()) return;
        try {
            StringBuilder out = new StringBuilder();
            int gone = 0, changed = 0;
            for (String line : Files.readAllLines(manifest.toPath(), StandardCharsets.UTF_8)) {
                String[] p = line.split(" ", 3);
                // Lines without three space-separated fields are dropped from the baseline.
                if (p.length != 3) continue;
                File f = new File(env.usr, p[2]);
                if (!f.isFile()) { gone++; continue; }
                if (f.lastModified() >= since) {
                    String sha = sha256(f);
                    if (!sha.equals(p[0])) { line = sha + " " + f.length() + " " + p[2]; changed++; }
                }
                out.append(line).append('\n');
            }
            write(local, out.toString());
            if (gone + changed > 0)
                ui.step(Tr.f("（首次配置删掉 {0} 个、改写 {1} 个文件，校验基线已按实际情况记下）", gone, changed));
        } catch (IOException e) {
            ui.step(Tr.f("（校验基线没写成：{0}）", e.getMessage()));
        }
    }

    /**
     * Returns null when modules.json is missing or not valid JSON.
     */
    JSONObject readModules() {
        try {
            return new JSONObject(new String(Files.readAllBytes(
                    new File(env.usr, "libexec/devkit/modules.json").toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) { return null; }
    }

    /**
     * Returns the first module whose id matches, or null.
     */
    static JSONObject moduleById(JSONObject manifest, String id) {
        JSONArray mods = manifest.optJSONArray("modules");
        if (mods != null) for (int i = 0; i < mods.length(); i++) {
            JSONObject m = mods.optJSONObject(i);
            if (m != null && id.equals(m.optString("id"))) return m;
        }
        return null;
    }

    /**
     * Paths the user is expected to change, e.g. "lib/python3.11/site-packages/x";
     * "lib/python3/site-packages/x" does not match because a minor version is required.
     */
    private static boolean userTouchable(String rel) {
        return rel.startsWith("etc/") || rel.startsWith("glibc/etc/") || rel.startsWith("var/")
            || rel.matches("lib/python3\\.\\d+/site-packages/.*")
            || rel.startsWith("lib/node_modules/");
    }

    /**
     * Checks the installed tree against its baseline plus the baselines of completed modules,
     * preferring local baselines. Without gather only existence is tested; with it each file's
     * size and hash are compared. Returns counts and up to 12 sample paths.
     */
    JSONObject verifyDevkit(boolean gather) throws Exception {
        JSONObject r = new JSONObject();
        File mf = new File(env.usr, ".devkit-manifest");
        if (!mf.isFile()) mf = new File(env.usr, "libexec/devkit/MANIFEST");
        if (!mf.isFile()) return r.put("manifest", false);
        List<String> lines = new ArrayList<>(Files.readAllLines(mf.toPath(), StandardCharsets.UTF_8));
        JSONObject mods = readModules();
        JSONArray arr = mods == null ? null : mods.optJSONArray("modules");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m == null || "base".equals(m.optString("kind"))) continue;
            File dir = new File(env.usr, m.optString("dir"));
            if (!new File(dir, ".ok").isFile()) continue;
            File local = new File(dir, "MANIFEST.local");
            File src = local.isFile() ? local : new File(dir, "MANIFEST");
            if (src.isFile()) lines.addAll(Files.readAllLines(src.toPath(), StandardCharsets.UTF_8));
        }
        long totalB = 0;
        // A size field that is not a number throws out of the method.
        for (String line : lines) { String[] p = line.split(" ", 3); if (p.length == 3) totalB += Long.parseLong(p[1]); }
        JSONArray samples = new JSONArray();
        int total = 0, missing = 0, changed = 0;

        long doneB = 0;
        for (String line : lines) {
            String[] p = line.split(" ", 3);
            if (p.length != 3) continue;
            total++;
            boolean miss = false, bad = false;
            String rel = p[2];
            long sz = Long.parseLong(p[1]);
            File f = new File(env.usr, rel);
            if (userTouchable(rel)) {
                // the user may edit or remove these; they are not reported
            } else if (!f.isFile()) { miss = true; missing++; }
            else if (gather && !(f.length() == sz && p[0].equals(sha256(f)))) {
                bad = true;
                changed++;
            }
            if ((miss || bad) && samples.length() < 12)
                samples.put((miss ? Tr.t("缺失 ") : Tr.t("改动 ")) + rel);
            doneB += gather ? sz : 0;
            // Progress every 256 entries, in bytes when hashing and in entries otherwise.
            if ((total & 0xff) == 0) ui.bytes(gather ? doneB : total, gather ? totalB : lines.size());
        }
        return r.put("manifest", true).put("total", total)
                .put("missing", missing).put("changed", changed).put("samples", samples);
    }

    /**
     * Two lowercase hex digits per byte, so a SHA-256 gives 64 characters.
     */
    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * Runs the given installer script with bash and the channel argument. A non-zero exit, or env
     * not reporting ready afterwards, fails the install.
     */
    void installClaude(File installer, String channel) throws IOException {
        ui.step(Tr.t("从官方渠道下载 Claude Code…"));
        int rc = run(env.bin("bash").getPath(), installer.getPath(), channel);
        if (rc != 0 || !env.claudeReady())
            throw new IOException(Tr.f("Claude Code 安装失败（rc={0}）", rc));
    }

    int run(String... argv) throws IOException {
        ProcessBuilder pb = env.proc(argv);
        // Removes CCAPP_TOKEN_FILE from the child's environment so the commands run here do not
        // inherit it.
        pb.environment().remove("CCAPP_TOKEN_FILE");
        pb.directory(env.home);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("@progress ")) {
                    String[] t = line.split(" ");
                    try { ui.bytes(Long.parseLong(t[1]), Long.parseLong(t[2])); }
                    catch (Exception ignored) { }
                } else ui.step(line);
            }
            return p.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            try { p.getOutputStream().close(); } catch (IOException ignored) { }
            if (p.isAlive()) p.destroyForcibly();
        }
    }


    /**
     * Reads a tar stream header by header and writes entries whose name starts with strip under
     * root with that prefix removed. GNU long-name records and pax path records override the next
     * entry's name or link, and every target must resolve inside root.
     */
    private void untar(InputStream raw, File root, String strip) throws IOException {
        byte[] hdr = new byte[512];
        String gnuName = null, gnuLink = null;
        String rootPath = root.getCanonicalPath();
        for (;;) {
            // Ends on a clean end of stream at a header boundary or on the first all-zero block.
            if (!readFully(raw, hdr) || allZero(hdr)) return;
            long size = octal(hdr, 124, 12);
            if (size < 0) throw new IOException(Tr.t("tar 损坏：头记录大小不对"));
            // A NUL type byte, used by old tar formats, is treated as a regular file.
            char type = (char) (hdr[156] == 0 ? '0' : hdr[156]);
            int mode = (int) Math.max(0, octal(hdr, 100, 8));
            long mtime = Math.max(0, octal(hdr, 136, 12));
            // Long-name, long-link and pax records carry data for the next entry and are not
            // entries themselves; global pax bodies are read and ignored.
            if (type == 'L' || type == 'K' || type == 'x' || type == 'g') {
                byte[] data = readBody(raw, size);
                if (type == 'L') gnuName = cstr(data, 0, data.length);
                else if (type == 'K') gnuLink = cstr(data, 0, data.length);
                else if (type == 'x') {
                    // pax records: "<len> <key>=<value>\n"
                    for (int pos = 0; pos < data.length; ) {
                        int sp = pos; while (sp < data.length && data[sp] != ' ') sp++;
                        int len;
                        try { len = Integer.parseInt(new String(data, pos, sp - pos, StandardCharsets.US_ASCII)); }
                        catch (RuntimeException e) { throw new IOException(Tr.t("tar 损坏：pax 记录格式不对")); }
                        // The length counts the whole record including its digits, space and
                        // newline, so "30 path=…\n" must be exactly 30 bytes; anything that leaves
                        // no room for a key or runs past the data is rejected.
                        if (sp >= data.length || len <= sp - pos + 1) throw new IOException(Tr.t("tar 损坏：pax 记录格式不对"));
                        if (pos + len > data.length) throw new IOException(Tr.t("tar 损坏：pax 记录格式不对"));
                        // The record text excludes the trailing newline.
                        String rec = new String(data, sp + 1, pos + len - 1 - (sp + 1), StandardCharsets.UTF_8);
                        int eq = rec.indexOf('=');
                        if (rec.startsWith("path=")) gnuName = rec.substring(eq + 1);
                        if (rec.startsWith("linkpath=")) gnuLink = rec.substring(eq + 1);
                        pos += len;
                    }
                }
                continue;
            }
            // Uses a pending long name if there is one, otherwise the ustar prefix field, a "/",
            // and the name field.
            String name = gnuName != null ? gnuName
                    : ((cstr(hdr, 345, 155).isEmpty() ? "" : cstr(hdr, 345, 155) + "/") + cstr(hdr, 0, 100));
            String link = gnuLink != null ? gnuLink : cstr(hdr, 157, 100);
            // Cleared here so a long name or link applies only to the entry right after its
            // record.
            gnuName = gnuLink = null;
            if (name.startsWith("./")) name = name.substring(2);
            // Entries outside the strip prefix are skipped together with their padded bodies.
            if (!name.startsWith(strip)) { skip(raw, size); continue; }
            String rel = name.substring(strip.length());
            if (rel.isEmpty() || rel.equals("/")) { skip(raw, size); continue; }
            File dst = new File(root, rel);
            // For a symlink the parent directory is tested, because canonicalising the link path
            // itself would resolve through the link.
            File contain = type == '2' ? dst.getParentFile() : dst;
            if (!inside(contain, rootPath)) throw new IOException(Tr.t("越界条目: ") + rel);

            try {
                switch (type) {
                    case '5':
                        dst.mkdirs();
                        // The owner always gets full rights on directories, so later entries can
                        // be written into them and deleteTree can empty them.
                        Os.chmod(dst.getPath(), mode & 0777 | 0700);
                        skip(raw, size);
                        break;
                    case '2':
                        dst.getParentFile().mkdirs();
                        // The old path is deleted first because creating a link fails when the
                        // name already exists.
                        dst.delete();
                        Os.symlink(link, dst.getPath());
                        skip(raw, size);
                        break;
                    case '1':
                        if (link.startsWith("./")) link = link.substring(2);
                        // The link target is stripped the same way as names, so "./usr/bin/x" with
                        // prefix "usr/" points at root/bin/x.
                        if (link.startsWith(strip)) link = link.substring(strip.length());
                        File target = new File(root, link);
                        if (!inside(target, rootPath)) throw new IOException(Tr.t("越界条目: ") + rel);
                        dst.getParentFile().mkdirs();
                        dst.delete();
                        Os.link(target.getPath(), dst.getPath());
                        skip(raw, size);
                        break;
                    // Contiguous files are unpacked as regular files; the owner always gets read
                    // and write.
                    case '0': case '7':
                        dst.getParentFile().mkdirs();
                        try (OutputStream out = new FileOutputStream(dst)) { copy(raw, out, size); }
                        pad(raw, size);
                        Os.chmod(dst.getPath(), mode & 0777 | 0600);
                        // Tar mtimes are seconds and setLastModified takes milliseconds; a zero
                        // time is left unset.
                        if (mtime > 0) dst.setLastModified(mtime * 1000);
                        break;
                    default:
                        skip(raw, size);
                }
            } catch (ErrnoException e) {
                throw new IOException(rel + ": " + e.getMessage());
            }
        }
    }

    /**
     * The separator suffix keeps a sibling such as "/a/usr2" from passing as inside "/a/usr".
     */
    private static boolean inside(File f, String rootPath) throws IOException {
        String p = f.getCanonicalPath();
        return p.equals(rootPath) || p.startsWith(rootPath + File.separator);
    }

    /**
     * Returns false only at end of stream before the first byte; a partial block means a truncated
     * archive.
     */
    private static boolean readFully(InputStream in, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n < 0) { if (off == 0) return false; throw new IOException(Tr.t("tar 截断")); }
            off += n;
        }
        return true;
    }

    /**
     * Bodies of metadata records are limited to 1 MiB and read with their padding.
     */
    private static byte[] readBody(InputStream in, long size) throws IOException {
        if (size < 0 || size > 1 << 20) throw new IOException(Tr.t("tar 损坏：头记录大小不对"));
        byte[] b = new byte[(int) size];
        readFully(in, b);
        pad(in, size);
        return b;
    }

    /**
     * The caller reads the padding separately with pad.
     */
    private static void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buf = new byte[64 * 1024];
        while (size > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, size));
            if (n < 0) throw new IOException(Tr.t("tar 截断"));
            out.write(buf, 0, n);
            size -= n;
        }
    }

    private static void skip(InputStream in, long size) throws IOException {
        // Skips the body plus padding: size 1000 skips 1024 bytes, size 0 skips nothing.
        long left = (size + 511) / 512 * 512;
        byte[] buf = new byte[8192];
        while (left > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, left));
            if (n < 0) throw new IOException(Tr.t("tar 截断"));
            left -= n;
        }
    }

    private static void pad(InputStream in, long size) throws IOException {
        // Padding up to the next 512-byte boundary: size 1000 reads 24 bytes, size 1024 reads
        // none.
        long pad = (512 - size % 512) % 512;
        if (pad > 0) readFully(in, new byte[(int) pad]);
    }

    private static boolean allZero(byte[] b) { for (byte x : b) if (x != 0) return false; return true; }

    /**
     * Parses a NUL- or space-padded octal field: leading padding is skipped and the first padding
     * after a digit ends it, so "0000644\0" gives 420. Any other byte, including the high-bit
     * base-256 size form, gives -1.
     */
    private static long octal(byte[] b, int off, int len) {
        long v = 0;
        for (int i = off; i < off + len; i++) {
            if (b[i] == 0 || b[i] == ' ') { if (v != 0) break; else continue; }
            if (b[i] < '0' || b[i] > '7') return -1;
            v = v * 8 + (b[i] - '0');
        }
        return v;
    }

    /**
     * Reads up to the first NUL or the end of the field.
     */
    private static String cstr(byte[] b, int off, int len) {
        int n = off; while (n < off + len && b[n] != 0) n++;
        return new String(b, off, n - off, StandardCharsets.UTF_8);
    }

    /**
     * Replaces the file's content and creates it if missing.
     */
    static void write(File f, String content) throws IOException {
        try (OutputStream o = new FileOutputStream(f)) { o.write(content.getBytes(StandardCharsets.UTF_8)); }
    }

    /**
     * Uses lstat so symlinks are deleted as links and never followed. Directories lacking owner
     * rwx are given 0700 first so their children can be listed and removed. Errors are ignored and
     * whatever could not be deleted stays.
     */
    static void deleteTree(File f) {
        if (f == null) return;
        StructStat st;
        try { st = Os.lstat(f.getPath()); } catch (Exception e) { return; }
        if ((st.st_mode & android.system.OsConstants.S_IFMT) == android.system.OsConstants.S_IFDIR) {
            if ((st.st_mode & 0700) != 0700) {
                try { Os.chmod(f.getPath(), 0700); } catch (Exception ignored) {}
            }
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteTree(k);
        }
        f.delete();
    }
    /**
     * lstat counts a dangling symlink as present, unlike File.exists.
     */
    private static boolean existsEntry(File f) {
        if (f == null) return false;
        try { Os.lstat(f.getPath()); return true; } catch (Exception e) { return false; }
    }

    /**
     * Empties the slot for a new directory; anything that survives deletion is renamed aside to
     * <name>.stuck-<millis> for dropTrash to remove later.
     */
    private static void clearDirSlot(File f) {
        deleteTree(f);
        if (!existsEntry(f)) return;
        File parent = f.getParentFile();
        if (parent == null) return;
        File stuck = new File(parent, f.getName() + ".stuck-" + System.currentTimeMillis());
        try {
            Os.rename(f.getPath(), stuck.getPath());
            Log.w("Installer", "无法彻底删除 " + f + "，已移至 " + stuck);
        } catch (Exception e) {
            Log.w("Installer", "清理目标位失败 " + f + ": " + e.getMessage());
        }
    }

    /**
     * Uses the system rename so the errno text reaches the message; label names the path in the
     * user-facing error.
     */
    private static void renameOrThrow(File from, File to, String label) throws IOException {
        try {
            Os.rename(from.getPath(), to.getPath());
        } catch (ErrnoException e) {
            Log.w("Installer", "rename " + from + " -> " + to + " 失败: " + e.getMessage());
            throw new IOException(Tr.t("换名失败: ") + label + " (" + e.getMessage() + ")", e);
        }
    }

    private static boolean isSymlink(File f) {
        try {
            return (Os.lstat(f.getPath()).st_mode & android.system.OsConstants.S_IFMT)
                    == android.system.OsConstants.S_IFLNK;
        } catch (Exception e) { return false; }
    }


    private void carryOver(File oldUsr, File newUsr, boolean sameBase, String newSha) {
        carryOver(oldUsr, newUsr, env.files, sameBase, newSha, ui);
    }

    /**
     * Moves files the user added into the old tree over to the new tree. Every path shipped by
     * packages, manifests, file lists and module directories counts as owned, and anything else is
     * a user file. With sameBase, files claimed by components count as user files and their dpkg
     * lists are ignored; otherwise those files count as owned.
     */
    static void carryOver(File oldUsr, File newUsr, File files, boolean sameBase, String newSha, Progress ui) {
        Set<String> claimed = new HashSet<>();
        addComponents(claimed, oldUsr, files, sameBase ? newSha : null);
        Set<String> owned = new HashSet<>();
        File infoDir = new File(oldUsr, "var/lib/dpkg/info");
        File[] lists = infoDir.listFiles((d, n) -> n.endsWith(".list"));
        if (lists != null) for (File list : lists) {
            if (sameBase && claimed.contains("var/lib/dpkg/info/" + list.getName())) continue;
            try {
                for (String line : Files.readAllLines(list.toPath())) addOwned(owned, line);
            } catch (IOException ignored) {}
        }
        addManifest(owned, new File(oldUsr, "libexec/devkit/MANIFEST"));
        addManifest(owned, new File(oldUsr, ".devkit-manifest"));
        addPaths(owned, new File(oldUsr, "libexec/devkit/FILES"));
        File modsDir = new File(oldUsr, "libexec/devkit/modules");
        File[] modDirs = modsDir.listFiles();
        if (modDirs != null) for (File d : modDirs) {
            addPaths(owned, new File(d, "FILES"));
            for (String m : new String[]{ "MANIFEST", "MANIFEST.local" }) addManifest(owned, new File(d, m));
        }
        // With a different base, component files count as owned and are not carried into the new
        // tree.
        if (!sameBase) owned.addAll(claimed);
        Set<String> parents = new HashSet<>();
        // Every ancestor of an owned path counts as a parent, e.g. "lib/a/b.so" adds "lib/a" and
        // "lib", so those directories are walked into rather than moved whole.
        for (String p : owned) for (int s = p.lastIndexOf('/'); s > 0; s = p.lastIndexOf('/', s - 1))
            parents.add(p.substring(0, s));
        int saved = moveUser(oldUsr, newUsr, "", owned, parents);
        if (saved > 0 && ui != null) ui.step(Tr.f("保留了你自己装进工具包的 {0} 项", saved));
    }


    /**
     * Collects paths claimed by component manifests in the tree and by component JSON files in the
     * files directory. With matchSha set, a JSON whose non-empty base differs is ignored.
     */
    private static void addComponents(Set<String> out, File usr, File files, String matchSha) {
        File compDir = new File(usr, "libexec/devkit/components");
        File[] subs = compDir.listFiles();
        if (subs != null) for (File s : subs) addManifest(out, new File(s, "MANIFEST"));
        File[] jsons = new File(files, "components").listFiles((d, n) -> n.endsWith(".json"));
        if (jsons == null) return;
        for (File json : jsons) {
            try {
                JSONObject meta = new JSONObject(new String(Files.readAllBytes(json.toPath()),
                        StandardCharsets.UTF_8));
                if (matchSha != null) {
                    String b = meta.optString("base", "");
                    if (!b.isEmpty() && !b.equals(matchSha)) continue;
                }
                for (String key : new String[]{ "files", "shared" }) {
                    JSONArray arr = meta.optJSONArray(key);
                    if (arr == null) continue;
                    for (int i = 0; i < arr.length(); i++) addOwned(out, arr.optString(i, ""));
                }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Normalises a claimed path to one relative to usr: "/x/files/usr/bin/foo/" becomes "bin/foo"
     * and "./lib/a" becomes "lib/a". Absolute results and paths containing "../" are dropped.
     */
    private static void addOwned(Set<String> out, String claim) {
        if (claim == null) return;
        String p = claim.trim();
        int i = p.indexOf("/files/usr/");
        if (i >= 0) p = p.substring(i + "/files/usr/".length());
        else if (p.startsWith("./")) p = p.substring(2);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        if (!p.isEmpty() && !p.startsWith("/") && !p.contains("../")) out.add(p);
    }

    /**
     * Takes the path field of every "sha size path" line; a missing or unreadable file adds
     * nothing.
     */
    private static void addManifest(Set<String> out, File m) {
        try {
            for (String line : Files.readAllLines(m.toPath())) {
                String[] p = line.split(" ", 3);
                if (p.length == 3) addOwned(out, p[2]);
            }
        } catch (Exception ignored) { }
    }

    /**
     * One path per line; a missing file adds nothing.
     */
    private static void addPaths(Set<String> out, File fileList) {
        try {
            for (String line : Files.readAllLines(fileList.toPath())) addOwned(out, line);
        } catch (Exception ignored) { }
    }

    /**
     * Walks the old tree and renames each user entry to the same place in the new tree, returning
     * how many entries moved. A moved directory counts once.
     */
    private static int moveUser(File oldUsr, File newUsr, String rel, Set<String> owned, Set<String> parents) {
        File dir = new File(oldUsr, rel);
        File[] kids = dir.listFiles();
        if (kids == null) return 0;
        int moved = 0;
        for (File kid : kids) {
            String name = rel.isEmpty() ? kid.getName() : rel + "/" + kid.getName();
            // Install markers, dpkg state, the module manifest and module .ok or MANIFEST.local
            // files are never carried over, since the new tree has its own.
            if (name.equals("tmp") || name.equals(".devkit-ok")
                    || name.equals(".devkit-manifest")
                    || name.equals(".devkit-relocated")
                    || name.equals("var/lib/dpkg")
                    || name.equals("libexec/devkit/modules.json")
                    || name.startsWith("libexec/devkit/modules/") && (name.endsWith("/.ok") || name.endsWith("/MANIFEST.local"))
                    || name.matches("lib/python3\\.\\d+") && !new File(newUsr, name).isDirectory())
                continue;
            boolean realDir = kid.isDirectory() && !isSymlink(kid);
            boolean userKid = !owned.contains(name) && !(realDir && parents.contains(name));
            File dst = new File(newUsr, name);
            // Only moved when nothing, not even a dangling symlink, is at the destination; a user
            // file never replaces a shipped one.
            if (userKid && !dst.exists() && !isSymlink(dst)) {
                File parent = dst.getParentFile();
                if (parent != null) parent.mkdirs();
                if (kid.renameTo(dst)) { moved++; continue; }
            }
            // Real directories that were not moved whole, because they are parents of owned paths,
            // exist in the new tree, or failed to rename, are searched for user entries inside.
            if (realDir) moved += moveUser(oldUsr, newUsr, name, owned, parents);
        }
        return moved;
    }

    /**
     * resolv.conf is rewritten with three fixed nameservers on every finish; hosts is written only
     * when missing, so user edits to it survive.
     */
    private void writeResolvConf() throws IOException {
        File dir = new File(env.usr, "glibc/etc");
        dir.mkdirs();
        write(new File(dir, "resolv.conf"),
              "nameserver 8.8.8.8\nnameserver 1.1.1.1\nnameserver 223.5.5.5\n");
        File hosts = new File(dir, "hosts");
        if (!hosts.exists()) write(hosts, "127.0.0.1 localhost\n::1 localhost\n");
    }
}
