/*
 * Shared helpers for the Robolectric tests. They start external processes for the devkit HTTP host
 * and the gateway script, wait within bounds on ports and on the main looper, reset the app's
 * static singletons by reflection, build fake WebView requests, install a devkit from the build's
 * archive, look up files and notifications, and POST to the gateway. Each process starts with its
 * output discarded and is returned only once its port accepts connections; callers hand it back to
 * stop. until lets main-looper work run while also giving background threads real time.
 */
package cc.cyvinor;

import android.content.Context;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;

/** The host's part for a run: the stand-ins from stubs/ (devkit host, gateway), waiting, resets. */
final class TestHost {
    /**
     * Can be overridden with -Ddevkit.port; devkitHost listens on this port.
     */
    static final int DEVKIT_PORT = Integer.getInteger("devkit.port", 8792);

    private TestHost() {}

    /** python3 -m http.server on 127.0.0.1, serving the devkit the build packed. */
    static Process devkitHost() throws Exception {
        // Needs python3 on PATH; serves the directory named by the devkit.host property,
        // target/devkit-host by default, on the loopback address only.
        Process p = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(DEVKIT_PORT),
                "--bind", "127.0.0.1", "--directory", System.getProperty("devkit.host", "target/devkit-host"))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Returns only once the port accepts connections, and throws if it never opens.
        waitPort(DEVKIT_PORT, true);
        return p;
    }

    /** The gateway stand-in, started by hand with the app's dirs and token (no spawn key). */
    static Process gateway(Context ctx) throws Exception {
        // Env supplies the app dir, environment and port that the app itself would use.
        Env env = new Env(ctx);
        ProcessBuilder pb = new ProcessBuilder("node", new File("stubs/app/boot.mjs").getAbsolutePath(),
                env.app.getPath(), String.valueOf(Env.PORT));
        env.apply(pb.environment());
        pb.environment().put("CCAPP_UI_HOST", Env.HOST);
        // Without CCAPP_SPAWN_KEY the script runs as if started by hand rather than by the app.
        pb.environment().remove("CCAPP_SPAWN_KEY");
        Process p = pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        waitPort(Env.PORT, true);
        return p;
    }

    static void stop(Process p) throws Exception {
        if (p == null) return;
        // waitFor blocks until the process has exited, so it does not outlive the test.
        p.destroy();
        p.waitFor();
    }

    /**
     * Up to 100 rounds, each a connect with a 200 ms timeout and then a 100 ms sleep, until the
     * port's state matches open; a refused or timed-out connect counts as closed.
     */
    static void waitPort(int port, boolean open) throws Exception {
        for (int i = 0; i < 100; i++) {
            boolean up;
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 200);
                up = true;
            } catch (Exception e) {
                up = false;
            }
            if (up == open) return;
            Thread.sleep(100);
        }
        throw new AssertionError("port " + port + (open ? " never opened" : " never closed"));
    }

    /** The app's singletons outlive a Robolectric test; each test starts them anew. */
    static void resetSingletons() throws Exception {
        // Each pair names a class in cc.cyvinor and a static field that is set to null; renaming
        // one of those fields makes this throw NoSuchFieldException.
        for (String[] f : new String[][]{{"Notify", "self"}, {"ShizukuSetup", "inst"}, {"Updater", "inst"},
                {"Priv", "app"}, {"Tr", "ctx"}, {"MainActivity", "key"}}) {
            Field field = Class.forName("cc.cyvinor." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Env.resetBoot();
        // Static visibility flags would otherwise carry over between tests.
        MainActivity.visible = BrowserActivity.visible = false;
    }

    /** Runs the main looper until cond holds (at most 20 s). */
    static void until(BooleanSupplier cond) throws Exception {
        // Up to 200 rounds of 100 ms of looper time and 100 ms of real sleep, about 20 s of wall
        // time, checking the condition after each idle.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) return;
            Thread.sleep(100);
        }
        throw new AssertionError("condition never held");
    }

    static WebResourceRequest request(String url) {
        // A fixed GET main-frame request with no headers, enough for shouldInterceptRequest to
        // read its URL.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Installs the stand-in devkit at the pinned version, from the archive the build packed. */
    static Env installDevkit(Context ctx) throws Exception {
        Env env = new Env(ctx);
        // The pin gives the release tag, the gz archive's file name and checksums for the gz and
        // the tar inside it; the archive is read from devkit.host/tag/file.
        JSONObject pin = Updater.devkitPin(ctx), gz = pin.getJSONObject("gz");
        File archive = new File(System.getProperty("devkit.host", "target/devkit-host"),
                pin.getString("tag") + "/" + gz.getString("file"));
        new Installer(env, QUIET).installDevkit(archive.getPath(), pin.getString("base"),
                gz.getString("sha256"), pin.getJSONObject("tar").getString("sha256"));
        return env;
    }

    /**
     * A progress sink that drops every step and byte count.
     */
    static final Installer.Progress QUIET = new Installer.Progress() {
        @Override public void step(String line) { }
        @Override public void bytes(long done, long total) { }
    };

    static void write(File f, String text) throws Exception {
        // Creates any missing parent folders first; the write replaces existing content.
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static String read(File f) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The posted notification whose title is given, or null. */
    static android.app.Notification posted(Context ctx, String title) {
        // Returns the first posted notification whose EXTRA_TITLE equals title; String.valueOf
        // turns a missing title into the text "null", which never matches a real title.
        for (android.app.Notification n : shadowOf(ctx.getSystemService(android.app.NotificationManager.class))
                .getAllNotifications())
            if (title.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))) return n;
        return null;
    }

    /** POSTs json to the gateway as the app does; returns the HTTP status. */
    static int post(String path, String json) throws Exception {
        byte[] body = json.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        java.net.HttpURLConnection c = Env.gateway("POST", path, body);
        c.setDoOutput(true);
        c.getOutputStream().write(body);
        // getResponseCode sends the request and waits for the gateway's reply.
        return c.getResponseCode();
    }
}
