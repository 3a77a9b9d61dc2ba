package cc.cyvinor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 应用的目录、起进程的方式，以及对本机网关（127.0.0.1:8791）的访问。 */
final class Env {

    /** 界面的主机名：不是真实域名，只由 MainActivity 在自己的 WebView 里供给。 */
    static final String HOST = "ui.cccodroid.invalid";
    static final int PORT = 8791;
    private static final String LINKER = "/system/bin/linker64";

    /** 本次拉起网关时给它的启动密钥（GatewayService 每次 spawn 设）；网关凭它证明自己。 */
    static volatile String spawnKey = "";
    /** 网关已证明过自己；resetBoot() 前一直算数（端口还有人听着时）。 */
    private static volatile boolean proven;
    /** 网关的访问令牌文件（files 下私有），第一个 Env 建好后才知道。 */
    private static volatile File tokenFile;

    final File files, home, usr, app;
    final int targetSdk;
    /** 要经系统链接器起程序：目标 SDK 29 起的系统不许直接 exec 应用数据目录里的文件。 */
    final boolean loader;
    private final String libDir;

    Env(Context ctx) {
        files = ctx.getFilesDir();
        home = new File(files, "home");
        usr = new File(files, "usr");
        app = new File(files, "app");
        ApplicationInfo ai = ctx.getApplicationInfo();
        targetSdk = ai.targetSdkVersion;
        libDir = ai.nativeLibraryDir;
        loader = useLoader(targetSdk);
        home.mkdirs();
        tokenFile = ensureToken(new File(files, ".ccapp-token"));
    }

    private static boolean useLoader(int targetSdk) {
        return targetSdk >= 29 && new File(LINKER).exists();
    }

    /** 令牌：随机 hex，只写一次，只有本应用读得到。 */
    private static synchronized File ensureToken(File f) {
        if (f.isFile()) return f;
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        try {
            File tmp = new File(f.getPath() + ".tmp");
            Files.write(tmp.toPath(), Installer.hex(b).getBytes(StandardCharsets.US_ASCII));
            if (!tmp.renameTo(f)) tmp.delete();
        } catch (IOException e) {
            android.util.Log.w("cccodroid", "令牌写不了：" + e.getMessage());
        }
        return f;
    }

    File bin(String name) { return new File(usr, "bin/" + name); }

    String nlib(String name) { return libDir + "/" + name; }

    /** 起 exe 的命令行；需要时放到系统链接器后面。 */
    List<String> cmd(String exe, String... args) {
        List<String> out = new ArrayList<>();
        if (loader) out.add(LINKER);
        out.add(exe);
        out.addAll(Arrays.asList(args));
        return out;
    }

    ProcessBuilder proc(String... argv) {
        ProcessBuilder pb = new ProcessBuilder(cmd(argv[0], Arrays.copyOfRange(argv, 1, argv.length)));
        apply(pb.environment());
        pb.directory(home);
        return pb;
    }

    /** 开发工具包的环境：$PREFIX、$HOME、$TMPDIR、PATH 里 usr/bin 打头，以及令牌文件。 */
    void apply(Map<String, String> e) {
        e.put("PREFIX", usr.getPath());
        e.put("HOME", home.getPath());
        e.put("TMPDIR", new File(usr, "tmp").getPath());
        String path = e.get("PATH");
        e.put("PATH", new File(usr, "bin").getPath() + (path == null || path.isEmpty() ? "" : ":" + path));
        if (loader) e.put("LD_PRELOAD", new File(usr, "lib/libtermux-exec-linker-ld-preload.so").getPath());
        e.put("CCAPP_TOKEN_FILE", tokenFile.getPath());
    }

    /** 装好了（有 .devkit-ok）且没有装到一半的。 */
    boolean devkitReady() {
        return new File(usr, ".devkit-ok").isFile() && !new File(usr, Installer.PENDING).exists();
    }

    /** .devkit-ok 里记的安装信息；没有或坏了是空对象。 */
    JSONObject devkitInfo() {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(usr, ".devkit-ok").toPath()),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** 安装包带的 ld.so 和 files/gw 里钉住的那份是同一个文件。 */
    boolean ldsoMatches() {
        try {
            return Installer.sha256(new File(nlib("libldlinux.so")))
                    .equals(Installer.sha256(new File(files, "gw/glibc/ld-linux-aarch64.so.1")));
        } catch (IOException e) {
            return false;
        }
    }

    boolean claudeReady() {
        String[] kids = new File(home, ".local/share/cccodroid/claude").list();
        return kids != null && kids.length > 0;
    }

    /** 用户卸掉 Claude Code 后留的标记。 */
    File claudeOffFlag() { return new File(files, ".claude-off"); }

    static String execPref(Context c) {
        return useLoader(c.getApplicationInfo().targetSdkVersion) ? "linker64" : "direct";
    }

    // -- 网关 --------------------------------------------------------------------

    static boolean portBusy() {
        try (Socket s = new Socket(Proxy.NO_PROXY)) {
            s.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static HttpURLConnection gateway(String path) throws IOException {
        return gateway("GET", path, null);
    }

    /** 到网关的请求，不走代理，带令牌；超时和请求体由调用方设、写。 */
    static HttpURLConnection gateway(String method, String path, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path)
                .openConnection(Proxy.NO_PROXY);
        c.setRequestMethod(method);
        String t = token();
        if (t != null) c.setRequestProperty("Authorization", "Bearer " + t);
        if (body != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setFixedLengthStreamingMode(body.length);
        }
        return c;
    }

    private static String token() {
        File f = tokenFile;
        try {
            return f == null ? null : new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim();
        } catch (IOException e) {
            return null;
        }
    }

    static boolean proveGateway() {
        return proveGateway(false);
    }

    /** 8791 上的是不是我们起的网关：让它用启动密钥回答一个新随机数。fresh = 不用记下的结果。 */
    static boolean proveGateway(boolean fresh) {
        if (proven && !fresh && portBusy()) return true;
        byte[] n = new byte[16];
        new SecureRandom().nextBytes(n);
        String nonce = Installer.hex(n);
        boolean ok = false;
        try {
            HttpURLConnection c = gateway("/api/proof?nonce=" + nonce);
            c.setConnectTimeout(1000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : null) {
                if (in != null) {
                    byte[] got = new byte[128];
                    int len = 0;
                    for (int r; len < got.length && (r = in.read(got, len, got.length - len)) > 0; ) len += r;
                    ok = MessageDigest.isEqual(new String(got, 0, len, StandardCharsets.US_ASCII).trim()
                            .getBytes(StandardCharsets.US_ASCII), proof(spawnKey, nonce));
                }
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            ok = false;
        }
        proven = ok;
        return ok;
    }

    /** 证明 = sha256(密钥 + ":" + 随机数) 的 hex；空密钥也一样算。 */
    private static byte[] proof(String key, String nonce) {
        try {
            return Installer.hex(MessageDigest.getInstance("SHA-256")
                    .digest((key + ":" + nonce).getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.US_ASCII);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 换了网关（重起、被占）：先前的证明作废。 */
    static void resetBoot() {
        proven = false;
    }
}
