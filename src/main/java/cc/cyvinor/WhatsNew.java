package cc.cyvinor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// "更新日志" support — release notes read from assets/whatsnew/v<version>.zh.md
// / .en.md, shown for the versions installed since the last one marked as seen.
final class WhatsNew {

    /**
     * Asset directory holding v<version>[.zh|.en].md files.
     */
    private static final String DIR = "whatsnew";
    private static final String KEY = "whatsNewSeen";// last versionName whose notes were shown
    private static final int MAX = 3;   // never dump the whole changelog

    private WhatsNew() {}

    // Release-notes entries to show, newest first (up to MAX), as a JSON array
    // of {v, md}. Empty notes are skipped. "[]" = nothing to show. `lang` picks
    // .zh.md / .en.md, falling back to the other, then to plain .md. Never throws.
    static String pending(Context ctx, String lang) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
            // Never updated since install and nothing marked yet: nothing to show.
            List<String> entries = pick(ctx.getAssets().list(DIR), info.versionName,
                    prefs(ctx).getString(KEY, null),
                    info.firstInstallTime == info.lastUpdateTime);
            // Null means a fresh install with nothing marked; an empty list means no matching
            // files.
            if (entries == null) return "[]";

            // Any zh variant, including zh-Hant, reads the .zh.md notes.
            boolean zh = lang != null && lang.startsWith("zh");
            JSONArray arr = new JSONArray();
            for (String base : entries) {
                // The list is already newest first, so the cap keeps the latest MAX entries that
                // have content.
                if (arr.length() >= MAX) break;
                String md = read(ctx, "v" + base + (zh ? ".zh.md" : ".en.md"));
                if (md == null) md = read(ctx, "v" + base + (zh ? ".en.md" : ".zh.md"));
                if (md == null) md = read(ctx, "v" + base + ".md");
                if (md != null && !md.trim().isEmpty())
                    arr.put(new JSONObject().put("v", base).put("md", md));
            }
            return arr.toString();   // no entries with content → "[]"
        } catch (Exception e) { return "[]"; }
    }

    // Mark the current version as seen.
    static void seen(Context ctx) {
        try {
            mark(ctx, ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
        } catch (Exception ignored) {}
    }

    // --- pure, unit-testable core ---------------------------------------

    // Which whatsnew/v* files apply, newest-first.
    // @param files assets/whatsnew dir listing (null = none shipped)
    // @param cur installed versionName, e.g. "4.5.7-dev5"
    // @param seen last versionName whose notes were shown (null = never)
    // @param freshInstall true when the app has not been updated since it was installed
    static List<String> pick(String[] files, String cur, String seen, boolean freshInstall) {
        // An update counts even with no mark, showing only the current version's notes.
        if (seen == null && freshInstall) return null;   // fresh install — nothing to show
        String curB = base(cur);
        String seenB = seen == null ? null : base(seen);
        List<String> cands = new ArrayList<>();
        if (files != null) {
            for (String f : files) {
                if (f.startsWith("v") && f.endsWith(".md")) {
                    // "v4.5.7.zh.md" and "v4.5.7.md" both give "4.5.7", so language variants merge
                    // into one entry.
                    String b = f.substring(1, f.length() - 3).replaceFirst("\\.(zh|en)$", "");
                    // Entries newer than the installed base are excluded; with seen "4.5.5" and
                    // cur "4.5.7-dev5", 4.5.6 and 4.5.7 qualify but 4.5.5 does not.
                    if (!cands.contains(b) && Updater.cmpVer(b, curB) <= 0
                        && (seenB == null
                            ? Updater.cmpVer(b, curB) == 0   // nothing marked yet: just the current entry
                            : Updater.cmpVer(b, seenB) > 0)) {   // later: every entry past `seen`
                        cands.add(b);
                    }
                }
            }
        }
        Collections.sort(cands, new Comparator<String>() {
            @Override
            public int compare(String a, String b) { return Updater.cmpVer(b, a); }   // newest first
        });
        return cands;
    }

    // Strip prerelease ("4.5.7-dev5" → "4.5.7").
    static String base(String v) {
        // A null version passes through unchanged as null.
        int i = v == null ? -1 : v.indexOf('-');
        return i < 0 ? v : v.substring(0, i);
    }

    // --- private I/O helpers --------------------------------------------

    private static SharedPreferences prefs(Context ctx) {
        // Storing under the "ui" prefs means clearing that file resets both the language and the
        // seen marker.
        return ctx.getSharedPreferences("ui", 0);  // same prefs file as the language setting
    }

    private static void mark(Context ctx, String ver) {
        prefs(ctx).edit().putString(KEY, ver).apply();
    }

    private static String read(Context ctx, String relPath) {
        try (InputStream in = ctx.getAssets().open(DIR + "/" + relPath)) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
            return new String(o.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }
}
