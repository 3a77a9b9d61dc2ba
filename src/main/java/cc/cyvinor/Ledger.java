/*
 * Appends one JSON object per line to ledger.jsonl under e.files and reads recent rows back newest
 * first. add writes under a shared lock and, once the file passes 256 KB, rewrites it with only
 * the last KEEP lines; recent reads without taking that lock. Both swallow errors: add logs a
 * warning, recent returns whatever it had collected.
 */
package cc.cyvinor;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 记账——每步关键结果落一行 JSON，追加在 files/ledger.jsonl。 */
final class Ledger {
    private static final Object LOCK = new Object();
    private static final int KEEP = 200;

    private Ledger() {
    }

    static File file(Env e) {
        return new File(e.files, "ledger.jsonl");
    }

    static void add(Env e, String kind, boolean ok, String msg, JSONObject detail) {
        try {
            JSONObject row = new JSONObject().put("at", System.currentTimeMillis())
                    .put("kind", kind).put("ok", ok).put("msg", msg);
            if (detail != null) row.put("detail", detail);
            synchronized (LOCK) {
                File f = file(e);
                // Append mode, so earlier rows are kept until the trim below.
                try (FileOutputStream o = new FileOutputStream(f, true)) {
                    o.write((row + "\n").getBytes(StandardCharsets.UTF_8));
                }
                // 超过 256 KB 就只留最近 KEEP 行
                if (f.length() > 256 * 1024) {
                    List<String> l = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
                    // Trimming needs more than KEEP lines, so a file of a few very long lines can
                    // stay above 256 KB.
                    if (l.size() > KEEP)
                        Files.write(f.toPath(), l.subList(l.size() - KEEP, l.size()),
                                StandardCharsets.UTF_8);
                }
            }
            // Logged only after the file write and any trim succeeded; a failure goes to the
            // warning instead.
            Log.i("cccodroid-ledger", row.toString());
        } catch (Exception x) {
            Log.w("cccodroid-ledger", "记账失败: " + x);
        }
    }

    /**
     * 新的在前，最多 n 条；坏行跳过。
     */
    static JSONArray recent(Env e, int n) {
        JSONArray out = new JSONArray();
        try {
            List<String> l = Files.readAllLines(file(e).toPath(), StandardCharsets.UTF_8);
            // Stops after n parsed rows; unparsable lines do not count toward n, and n of 0 or
            // less returns an empty array.
            for (int i = l.size() - 1; i >= 0 && out.length() < n; i--) {
                try {
                    out.put(new JSONObject(l.get(i)));
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e2) {
        }
        return out;
    }
}
