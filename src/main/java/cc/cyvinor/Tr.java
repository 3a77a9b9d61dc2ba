package cc.cyvinor;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

// Minimal runtime i18n — loads assets/i18n/java-*.json. Source strings are
// 中文 and double as the keys; switching lang swaps to the dict, a missing key
// falls back to en, then to 中文. Reads lang from SharedPreferences "ui" / "lang".
final class Tr {

    // First entry per row is the canonical code, the rest are matched against
    // the system locale tag.
    static final String[][] LANGS = new String[][]{
        {"zh-Hant", "zh-tw", "zh-hk", "zh-mo", "zh-hant"},
        {"zh", "zh"},
        {"en", "en"},
        {"fr", "fr"},
        {"es", "es"},
        {"ru", "ru"},
        {"ar", "ar"},
        {"ja", "ja"},
        {"ko", "ko"},
        {"id", "id", "in"},
    };

    /**
     * The cache state below is guarded by the class monitor; init, set, lang and t are
     * synchronized.
     */
    private static Context ctx;
    private static String lang;
    private static Map<String, String> dict;
    private static Map<String, String> en;

    // Keeps the application context so SharedPreferences and assets can be read.
    static synchronized void init(Context c) { if (ctx == null) ctx = c.getApplicationContext(); }

    /** 应用内切换语言并持久化（供设置里挑语言调用）。空/未知则忽略。 */
    static synchronized void set(String code) {
        if (ctx == null || code == null || !known(code)) return;
        ctx.getSharedPreferences("ui", 0).edit().putString("lang", code).apply();
        // Only a different language drops the cache; en is kept because it is the shared fallback
        // for every language.
        if (!code.equals(lang)) { lang = null; dict = null; }   // 下次读取时重新加载字典
    }

    // Whether code is one of the canonical codes in LANGS.
    private static boolean known(String code) {
        for (String[] row : LANGS) if (row[0].equals(code)) return true;
        return false;
    }

    private static String system() {
        Locale loc = Locale.getDefault();
        String tag = loc.toLanguageTag().toLowerCase(Locale.ROOT);
        // 繁体脚本或 zh-TW/HK/MO 用繁体 UI。
        if (tag.startsWith("zh") && ("hant".equalsIgnoreCase(loc.getScript()) || tag.matches("zh-(tw|hk|mo)(-.*)?"))) {
            return "zh-Hant";
        }
        // 最长前缀匹配。
        String best = null; int bestLen = -1;
        // Longest match wins, so a longer alias would beat "zh" for a tag starting with it; ties
        // keep the earlier row.
        for (String[] row : LANGS) {
            for (int i = 1; i < row.length; i++) {
                if (tag.equals(row[i]) || tag.startsWith(row[i] + "-")) {
                    if (row[i].length() > bestLen) { bestLen = row[i].length(); best = row[0]; }
                }
            }
        }
        // An unmatched locale gets English, not the 中文 source strings.
        return best != null ? best : "en";
    }

    private static Map<String, String> load(String l) {
        Map<String, String> m = new HashMap<>();
        // 中文 is the source language and has no file; the empty map makes every lookup fall through
        // to the key.
        if (ctx == null || "zh".equals(l)) return m;
        try (InputStream in = ctx.getAssets().open("i18n/java-" + l + ".json")) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            JSONObject j = new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> it = j.keys(); it.hasNext();) {
                String k = it.next();
                m.put(k, j.getString(k));
            }
        } catch (Exception ignored) {}
        return m;
    }

    static synchronized String lang() {
        if (lang != null) return lang;
        String l = null;
        // Falls back to the system locale when ui.lang is missing or not a known code.
        if (ctx != null) l = ctx.getSharedPreferences("ui", 0).getString("lang", null);
        if (l == null || !known(l)) l = system();
        lang = l;
        return lang;
    }

    static synchronized String t(String s) {
        String l = lang();
        // Skips loading entirely, since the key already is the 中文 text.
        if ("zh".equals(l)) return s;
        if (dict == null) dict = load(l);
        String v = dict.get(s);
        // The en map is loaded at most once and shared across language switches.
        if (v == null && !"en".equals(l)) {
            if (en == null) en = load("en");
            v = en.get(s);
        }
        return v != null ? v : s;
    }

    /**
     * Substitute {0} {1}… in the translation.  Callers pass the SOURCE
     * zh template (which is the key).  Keeps positional semantics across
     * languages, so "已停止（退出码 {0}）" still fills in `{0}` in en.
     */
    static String f(String key, Object... args) {
        String tpl = t(key);
        for (int i = 0; i < args.length; i++) tpl = tpl.replace("{" + i + "}", String.valueOf(args[i]));
        return tpl;
    }
}
