/*
 * Resets user configuration under home by moving it into a timestamped backup directory instead of
 * deleting it, with the gateway paused. run builds the list of paths, renames each one into the
 * backup, deletes a few throwaway files, strips MCP keys from .claude.json, and then redeploys app
 * files. Each step fails on its own: failures are collected and logged with the moved list in the
 * Ledger. They are thrown as Partial only after the gateway has resumed and the ledger entry
 * exists. isLink lets dangling symlinks count as present, since File.exists follows links.
 */
package cc.cyvinor;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 恢复初始设置：暂停网关，把用户配置挪到 ~/.ccapp-reset/<时间戳> 留底，
 * 剥掉 .claude.json 里的 MCP 相关配置，再重铺应用文件。
 */
final class FactoryReset {

    private static final String TAG = "cccodroid-reset";

    /** 相对 home 的路径，挪进留底目录 */
    private static final String[] MOVE = {
            "ccapp-settings.json", "ccapp-userconf.json", ".ccapp-userconf", ".cccodroid",
            ".claude/CLAUDE.md", ".claude/CLAUDE.local.md", ".claude/rules", ".claude/skills",
            ".claude/plugins", ".claude/commands", ".claude/agents", ".claude/output-styles",
            ".claude/settings.json", ".claude/settings.local.json", ".claude/keybindings.json",
            ".bashrc", ".bash_profile", ".bash_login", ".profile", ".zshrc", ".zprofile",
            ".zshenv", ".inputrc"};
    /** 密钥文件：只在 keepKeys 为真时一并挪走 */
    private static final String[] KEYS = {"ccapp-providers.json", ".claude/.credentials.json"};
    /** 直接删除，不留底 */
    private static final String[] DROP = {".ccapp-safe-mode"};
    /** 从 .claude.json 顶层、各项目块里剥掉的键 */
    private static final String[] JSON_TOP = {"mcpServers"};
    private static final String[] JSON_PROJ =
            {"mcpServers", "enabledMcpjsonServers", "disabledMcpjsonServers", "allowedTools",
                    "mcpContextUris"};

    /**
     * Thrown when some items failed. It carries the backup directory so the caller can still show
     * it, and its message is the comma-joined list of failed paths.
     */
    static final class Partial extends Exception {
        final File backup;

        Partial(File backup, List<String> failed) {
            super(TextUtils.join(", ", failed));
            this.backup = backup;
        }
    }

    private FactoryReset() {}

    /**
     * 挪 + 删 + MCP 剥离 + 重铺，返回留底目录。逐项 try：单项失败记进 failed，
     * 最后以 Partial 抛给调用方。
     */
    static File run(Context ctx, boolean keepKeys) throws Exception {
        Env env = new Env(ctx);
        // Locale.ROOT keeps the yyyyMMdd-HHmmss folder name in ASCII digits whatever the system
        // locale is.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        File backup = new File(new File(env.home, ".ccapp-reset"), stamp);
        List<String> moved = new ArrayList<>(), failed = new ArrayList<>();

        // 挪动期间暂停网关
        GatewayService.pause(true, Tr.t("正在恢复初始设置…"));
        try {
            // mkdirs returns false for a directory that already exists, and isDirectory accepts
            // that case. A real failure aborts the whole run, but the finally block still resumes
            // the gateway.
            if (!backup.mkdirs() && !backup.isDirectory()) {
                throw new IOException(Tr.t("建不了留底目录：") + backup);
            }
            // 留底里可能有密钥：先把目录权限收紧到 0700
            try {
                // The parent .ccapp-reset is restricted too, which covers earlier backups in it.
                // Failures are ignored because the moves can proceed anyway.
                Os.chmod(backup.getParent(), 0700);
                Os.chmod(backup.getPath(), 0700);
            } catch (Exception ignored) {}
            List<String> rels = new ArrayList<>(Arrays.asList(MOVE));
            if (keepKeys) rels.addAll(Arrays.asList(KEYS));
            // 各项目的自动记忆目录（含软链）也一并挪走
            File[] projs = new File(env.home, ".claude/projects").listFiles();
            if (projs == null) projs = new File[0];
            for (File proj : projs) {
                // exists() is false for a dangling link, so isLink is checked as well to move such
                // memory entries.
                if (new File(proj, "memory").exists() || isLink(new File(proj, "memory"))) {
                    rels.add(".claude/projects/" + proj.getName() + "/memory");
                }
            }
            for (String rel : rels) {
                File src = new File(env.home, rel);
                if (!src.exists() && !isLink(src)) continue;  // 悬空软链也要挪
                File dst = new File(backup, rel);
                // Creating parent folders keeps nested paths such as
                // .claude/projects/<name>/memory in the same layout inside the backup.
                dst.getParentFile().mkdirs();
                try {
                    // Os.rename moves a symlink itself rather than its target, and moves a whole
                    // directory in one step. Its ErrnoException is caught per item.
                    Os.rename(src.getPath(), dst.getPath());
                    moved.add(rel);
                } catch (Exception e) {
                    android.util.Log.w(TAG, "挪不走 " + rel, e);
                    failed.add(rel);
                }
            }
            for (String name : DROP) {
                File f = new File(env.home, name);
                if (f.exists() || isLink(f)) {
                    // File.delete fails on a non-empty directory, and that case is recorded as
                    // failed rather than thrown.
                    if (f.delete()) moved.add(name); else failed.add(name);
                }
            }
            // gh 代理文件直接删除
            String ghName = ".gh-proxy";
            // .gh-proxy lives in env.files rather than home, hence the "files/" prefix in the
            // records.
            File gh = new File(env.files, ghName);
            if (gh.exists() || isLink(gh)) {
                if (gh.delete()) moved.add("files/" + ghName); else failed.add("files/" + ghName);
            }
            // 剥 .claude.json 里的 MCP 配置，原文件留底
            try {
                if (stripClaudeJson(new File(env.home, ".claude.json"),
                        new File(backup, ".claude.json"))) moved.add(".claude.json (MCP)");
            } catch (Exception e) {
                android.util.Log.w(TAG, ".claude.json 没处理成", e);
                failed.add(".claude.json");
            }
            // 重铺应用文件
            try {
                // Redeploy runs after the moves, even when some earlier items failed.
                AppFiles.deploy(ctx, env.app);
                AppFiles.markSeen(ctx);
            } catch (Exception e) {
                android.util.Log.w(TAG, "重铺应用文件失败", e);
                failed.add("files/app");
            }
        } finally {
            // In finally, so the gateway resumes whether the body completed or threw.
            GatewayService.pauseKick();
            GatewayService.pause(false, null);
        }

        JSONObject rec = new JSONObject();
        rec.put("backup", backup.getPath());
        rec.put("moved", new JSONArray(moved));
        if (!failed.isEmpty()) rec.put("failed", new JSONArray(failed));
        rec.put("keys", keepKeys);
        // The ledger entry is written before Partial is thrown, so a partial run is still
        // recorded, with failed.isEmpty() as its success flag.
        Ledger.add(env, "repair", failed.isEmpty(),
                Tr.f("恢复初始设置：挪走 {0} 项，留底在 {1}", moved.size(),
                        backup.getPath())
                        + (failed.isEmpty() ? "" : Tr.t("；没挪成：") + TextUtils.join(", ", failed)),
                rec);
        android.util.Log.w(TAG, "恢复初始设置完成 " + rec);
        if (!failed.isEmpty()) throw new Partial(backup, failed);
        return backup;
    }

    private static boolean isLink(File f) {
        try { return OsConstants.S_ISLNK(Os.lstat(f.getPath()).st_mode); } catch (Exception e) { return false; }
    }

    /** 剥掉 .claude.json 里的 MCP 配置，原文件留底到 bk；软链整个挪走。返回是否动过 */
    private static boolean stripClaudeJson(File claudeJson, File bk) throws Exception {
        // A symlinked .claude.json is moved to the backup as a whole, and its target is left
        // untouched.
        if (isLink(claudeJson)) { Os.rename(claudeJson.getPath(), bk.getPath()); return true; }
        // 64L << 20 is 67,108,864 bytes. Larger files and non-regular files are skipped and
        // reported as unchanged.
        if (!claudeJson.isFile() || claudeJson.length() > 64L << 20) return false;
        byte[] raw = Files.readAllBytes(claudeJson.toPath());
        JSONObject root = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        boolean hit = false;
        // remove returns the old value or null. hit records whether any key existed, so an
        // untouched file is neither backed up nor rewritten.
        for (String key : JSON_TOP) if (root.remove(key) != null) hit = true;
        JSONObject projects = root.optJSONObject("projects");
        if (projects != null) {
            Iterator<String> it = projects.keys();
            while (it.hasNext()) {
                JSONObject proj = projects.optJSONObject(it.next());
                if (proj == null) continue;
                for (String key : JSON_PROJ) if (proj.remove(key) != null) hit = true;
            }
        }
        if (!hit) return false;
        // 留底保存原始字节；新内容先写临时文件，再 rename 替换
        Files.write(bk.toPath(), raw);
        File tmp = new File(claudeJson.getPath() + ".reset-tmp");
        Files.write(tmp.toPath(), root.toString(1).getBytes(StandardCharsets.UTF_8));
        try { Os.chmod(tmp.getPath(), 0600); } catch (Exception ignored) {}
        // The temp file sits in the same directory, so the rename replaces .claude.json in one
        // step and readers see either old or new content.
        Os.rename(tmp.getPath(), claudeJson.getPath());
        return true;
    }
}
