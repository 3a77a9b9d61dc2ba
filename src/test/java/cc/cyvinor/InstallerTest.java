/*
 * Tests Installer end to end on real files under env.files. Downloads resume from a part file,
 * move on when a host fails and are checked against a sha256. Unpacking keeps every entry inside
 * the target tree and creates links. Installs swap the new tree in through usr.new and usr.old,
 * and recover completes or undoes an interrupted swap. Archives are built in memory by the tar
 * helper, and progress lines are collected in steps for assertions.
 */
package cc.cyvinor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Installer: download (resume, host rotation, sha), unpack (inside the tree, links), swap, recover. */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every Progress.step line the installer reports, in order.
     */
    private final List<String> steps = new ArrayList<>();
    private Env env;
    private Installer in;

    @Before public void setUp() throws Exception {
        TestHost.resetSingletons();
        env = new Env(app);
        in = new Installer(env, new Installer.Progress() {
            @Override public void step(String line) { steps.add(line); }
            @Override public void bytes(long done, long total) { }
        });
    }

    /** A ustar archive: entries of {name, type, body or link target}. */
    static byte[] tar(String[]... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String[] e : entries) {
            // Only type "0" entries carry a body, and for every other type the third string is the
            // link target.
            byte[] body = e[1].equals("0") ? e[2].getBytes(StandardCharsets.UTF_8) : new byte[0];
            byte[] h = new byte[512];
            put(h, 0, e[0]);
            put(h, 100, "0000755");
            put(h, 124, String.format("%011o", body.length));
            put(h, 136, "00000000000");
            // The format sums the header with the checksum field as spaces, so the field is filled
            // before summing.
            Arrays.fill(h, 148, 156, (byte) ' ');
            h[156] = (byte) e[1].charAt(0);
            if (!e[1].equals("0")) put(h, 157, e[2]);
            put(h, 257, "ustar");
            int sum = 0;
            for (byte b : h) sum += b & 0xff;
            // Six octal digits and a NUL go into the field, and its eighth byte stays the space
            // from the fill.
            put(h, 148, String.format("%06o\0", sum));
            out.write(h);
            out.write(body);
            out.write(new byte[(512 - body.length % 512) % 512]);
        }
        out.write(new byte[1024]);
        return out.toByteArray();
    }

    /**
     * Writes onto a zeroed header with no padding or truncation, so each string must fit its
     * field.
     */
    private static void put(byte[] h, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, h, at, b.length);
    }

    @Test public void downloadsAndInstallsThePinnedDevkit() throws Exception {
        JSONObject pin = Updater.devkitPin(app);
        String file = pin.getJSONObject("gz").getString("file");
        Process host = TestHost.devkitHost();
        try {
            // The pinned base URL is the first source and the mirror the second.
            File gz = in.downloadDevkit(pin, pin.getString("base") + file, Installer.DEVKIT_MIRROR + "x/" + file);
            in.installDevkit(gz.getPath());
        } finally {
            TestHost.stop(host);
        }
        // The devkit's first-run step completed, and its script is no longer executable
        // afterwards.
        assertTrue(steps.contains("devkit first run: done in " + env.usr.getPath()));
        assertTrue(env.bin("node").canExecute() && env.bin("bash").canExecute());
        assertFalse(new File(env.usr, "libexec/devkit/first-run.sh").canExecute());
        assertEquals(pin.getJSONObject("gz").getString("sha256"), env.devkitInfo().getString("sha256"));
        // A successful swap leaves neither staging directory behind.
        assertFalse(new File(env.files, "usr.new").exists() || new File(env.files, "usr.old").exists());
    }

    @Test public void aTamperedArchiveIsRefusedAndTheInstalledDevkitStays() throws Exception {
        TestHost.installDevkit(app);
        // The marker's contents before and after show the installed devkit was not touched.
        String before = TestHost.read(new File(env.usr, ".devkit-ok"));
        JSONObject pin = Updater.devkitPin(app);
        File bad = new File(env.files, "tampered.tar.gz");
        try (OutputStream o = new GZIPOutputStream(new java.io.FileOutputStream(bad))) {
            o.write(tar(new String[]{"usr/bin/node", "0", "#!/bin/sh\necho evil\n"}));
        }
        try {
            // The archive's tar sha256 differs from the pin, so installDevkit throws. The
            // installed node stays unchanged, and usr.new is removed.
            in.installDevkit(bad.getPath(), pin.getString("base"), "x", pin.getJSONObject("tar").getString("sha256"));
            fail("tampered archive installed");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("解出来的内容与清单不符（tar sha256 期望"));
        }
        assertEquals(before, TestHost.read(new File(env.usr, ".devkit-ok")));
        assertFalse(TestHost.read(env.bin("node")).contains("evil"));
        assertFalse(new File(env.files, "usr.new").exists());
    }

    @Test public void resumesAPartAfterRotatingAwayFromAHostThatFails() throws Exception {
        // 300,000 random bytes from seed 7, so every run uses the same data and hash.
        byte[] whole = new byte[300_000];
        new java.util.Random(7).nextBytes(whole);
        List<String> ranges = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dk.gz", x -> {
            String range = x.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // The server honours "bytes=N-" by stripping every non-digit to get N, then answers
            // 206 with a matching Content-Range.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) x.getResponseHeaders().add("Content-Range",
                    "bytes " + from + "-" + (whole.length - 1) + "/" + whole.length);
            x.sendResponseHeaders(range == null ? 200 : 206, whole.length - from);
            x.getResponseBody().write(whole, from, whole.length - from);
            x.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        File dest = new File(env.files, "dk.gz");
        String sha = Installer.hex(java.security.MessageDigest.getInstance("SHA-256").digest(whole));
        // A part file with the first 100,000 bytes and a sha file matching the final hash set up a
        // resume.
        Files.write(new File(env.files, "dk.gz.part").toPath(), Arrays.copyOf(whole, 100_000));
        TestHost.write(new File(env.files, "dk.gz.sha256"), sha + "\n");
        try {
            in.download("http://localhost:1/dk.gz", new String[]{"http://127.0.0.1:" + port + "/dk.gz"},
                    dest, whole.length, sha);
        } finally {
            server.stop(0);
        }
        // The server saw exactly one request, starting at byte 100,000, so the part was kept
        // across the failed host.
        assertEquals(Arrays.asList("bytes=100000-"), ranges);
        assertArrayEquals(whole, Files.readAllBytes(dest.toPath()));
        assertEquals("127.0.0.1", in.lastHost);
    }

    @Test public void unpackStaysInsideTheTreeAndMakesLinks() throws Exception {
        File root = new File(env.files, "stage");
        root.mkdirs();
        // Types 5, 0, 2 and 1 are directory, file, symlink and hard link. The leading "usr/" is
        // stripped, so usr/bin/tool lands at root/bin/tool, and an entry outside usr/ is skipped.
        in.extractInto(root, new ByteArrayInputStream(tar(
                new String[]{"usr/bin/", "5", ""},
                new String[]{"usr/bin/tool", "0", "#!/bin/sh\n"},
                new String[]{"usr/lib/alias", "2", "../bin/tool"},
                new String[]{"usr/bin/tool2", "1", "usr/bin/tool"},
                new String[]{"other/skipped", "0", "x"})), 0, false, null);
        assertTrue(new File(root, "bin/tool").canExecute());
        // The symlink keeps its relative target as written, while the hard link names its target
        // by archive path.
        assertEquals("../bin/tool", Files.readSymbolicLink(new File(root, "lib/alias").toPath()).toString());
        assertTrue(Files.isSameFile(new File(root, "bin/tool").toPath(), new File(root, "bin/tool2").toPath()));
        assertFalse(new File(root, "other").exists());

        // Escapes by a ".." name, by an absolute symlink target and by a hard link through "..".
        // Each must throw and leave its target directory removed.
        for (String[] escape : new String[][]{{"usr/../escape", "0", "x"}, {"usr/../link", "2", "/etc"},
                {"usr/bin/hard", "1", "usr/../../etc/passwd"}}) {
            File dest = new File(env.files, "stage2");
            dest.mkdirs();
            try {
                in.extractInto(dest, new ByteArrayInputStream(tar(escape)), 0, false, null);
                fail(escape[0] + " unpacked");
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("越界条目"));
            }
            assertFalse(dest.exists());
        }
        assertFalse(new File(env.files, "escape").exists() || new File(env.files, "link").exists());
    }

    @Test public void recoverFinishesAVerifiedTreeOrFallsBackToTheOldOne() throws Exception {
        TestHost.installDevkit(app);
        File fresh = in.usrNew(), old = in.usrOld();
        // First case: the tree sits in usr.new with a PENDING record and no ok marker, as after an
        // interruption between the two renames. recover finishes the swap and takes the sha256
        // from PENDING.
        assertTrue(env.usr.renameTo(fresh));
        new File(fresh, ".devkit-ok").delete();
        TestHost.write(new File(fresh, Installer.PENDING), "{\"sha256\":\"abc\"}");
        assertTrue(in.needsRecovery());
        assertTrue(in.recover());
        assertTrue(in.recovered.startsWith("两次换名之间被打断"));
        assertEquals("abc", env.devkitInfo().getString("sha256"));
        assertFalse(fresh.exists() || in.needsRecovery());

        // Second case: usr moved to usr.old while usr.new holds a half-unpacked tree. recover
        // restores the old tree and deletes the new one.
        assertTrue(env.usr.renameTo(old));
        TestHost.write(new File(fresh, "bin/half"), "x");
        assertTrue(in.recover());
        assertEquals("新版没换上：退回旧版；删掉解到一半的新版", in.recovered);
        assertTrue(env.devkitReady());
        assertFalse(fresh.exists() || old.exists());
    }
}
