package cc.cyvinor;

import android.security.keystore.KeyProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Pure command-risk rules for privileged execution. Stateless, so they can be tested on their
 *  own. Policy favours false positives: whenever the command can't be parsed to a provably safe
 *  allowlisted form, it is judged risky. */
final class PrivRules {
    private PrivRules() {}

    private static final String QMARK = "\u0000";

    /** Shell constructs, interpreters, decoders and stdin/fd device paths that can hide what a
     *  command really does: substitution and escape characters, globs, dot-sourcing and the
     *  listed interpreter/decoder names. */
    static final Pattern OPAQUE = Pattern.compile(
            "[$`\\\\*?\\[]|\\b(eval|source|base64|base32|xxd|printf|rev|tr|od|sed|awk|xargs"
          + "|sh|mksh|bash|ash|dash|zsh|openssl|gzip|gunzip|zcat|perl|python3?)\\b"
          + "|/dev/(stdin|fd)|/proc/[^/\\s]+/fd|(^|[;&|(){}\n])\\s*\\.\\s|\\b(then|do|else)\\s+\\.\\s");

    private static final Set<String> FREE = new HashSet<>(Arrays.asList(
            "dumpsys", "getprop", "id", "whoami", "uname", "uptime", "df", "nproc", "free", "getenforce",
            "ls", "cat", "head", "tail", "grep", "egrep", "wc", "stat", "echo", "printf", "sort", "uniq", "cut", "tr",
            "pm", "cmd", "am", "settings", "appops", "device_config", "wm", "true", "false"));
    private static final Set<String> PM_RO = new HashSet<>(Arrays.asList(
            "list", "path", "dump", "resolve-activity", "query-activities", "query-services",
            "query-receivers", "has-feature"));
    private static final Set<String> AM_OK = new HashSet<>(Arrays.asList(
            "force-stop", "stop-app", "compact", "get-current-user", "get-config",
            "get-bg-restriction-level", "set-bg-restriction-level", "get-standby-bucket"));
    private static final Pattern DUMP_ACT = Pattern.compile(
            "(?:set|unplug|reset|enable|disable|whitelist|tempwhitelist|temp|except-idle-whitelist|sys-whitelist|force|unforce|step|deep|light|screen|charging|motion|run"
            + "|trigger|schedule|cancel|send|post|toggle|noredact|put|delete|clear|add|remove|kill|start|stop|suspend|unsuspend)(?:[-_].*)?|\\+.*", Pattern.CASE_INSENSITIVE);
    private static final Set<String> DUMP_PRIVATE = new HashSet<>(Arrays.asList(
            "account", "location", "clipboard", "notification", "accessibility", "isms", "telecom",
            "telephony.registry", "phone", "contacts", "credential", "wifi", "wifiscanner",
            "usagestats", "bluetooth_manager"));
    private static final Pattern PRIVATE = Pattern.compile(
            "(?i)(?:^|/)android/+[^/]|(?:^|/)(?:dev|proc|sys|data|d|bugreports|cache|acct|config|debug_ramdisk|data_mirror)(?:/|$)|(?:^|/)\\.\\.(?:/|$)");
    private static final Set<String> READERS = new HashSet<>(Arrays.asList(
            "cat", "head", "tail", "grep", "egrep", "wc", "sort", "uniq", "cut"));
    /** Which options take a value (→ the value is not a file operand) and which of those
     *  value-options name a file, so e.g. `grep -f x` checks x. */
    private static final Map<String, String> VAL_OPT = new HashMap<>();
    private static final Map<String, String> FILE_OPT = new HashMap<>();
    static {
        VAL_OPT.put("grep", "efmABCSMdD"); FILE_OPT.put("grep", "f");
        VAL_OPT.put("egrep", "efmABCSMdD"); FILE_OPT.put("egrep", "f");
        VAL_OPT.put("head", "nc");
        VAL_OPT.put("tail", "ncs");
        VAL_OPT.put("cut", "bcfFCOd");
        VAL_OPT.put("sort", "kto"); FILE_OPT.put("sort", "o");
        VAL_OPT.put("uniq", "fsw");
    }

    /** Shared-storage roots (sdcard, storage, mnt). */
    private static final Pattern SHARED = Pattern.compile(
            "(?i)(?:^|/)(?:sdcard|storage|mnt)(?:/|$)");

    static boolean touchesSelf(String cmd, String expectedRootMarker) {
        String clean = cmd.toLowerCase(Locale.ROOT)
                .replace("\"", "").replace("'", "");
        return OPAQUE.matcher(cmd).find()
                || OPAQUE.matcher(clean).find()
                || clean.contains(expectedRootMarker)
                || clean.contains("shizuku") || clean.contains("rikka") || clean.contains("/data/adb");
    }

    /** True if the command names the given marker, Shizuku or rikka. */
    static boolean namesSelf(String cmd, String expectedRootMarker) {
        String clean = cmd.toLowerCase(Locale.ROOT).replace("\"", "").replace("'", "");
        return clean.contains(expectedRootMarker)
                || clean.contains("shizuku") || clean.contains("rikka");
    }

    /** Success requires exit 0 and output without "Error" or "Exception". */
    static boolean amStarted(int exit, String out) {
        return exit == 0 && out != null && !out.contains("Error") && !out.contains("Exception");
    }

    /** Same as risky(argv, false, null). */
    static boolean risky(String[] argv) { return risky(argv, false, null); }

    /** Decides whether a privileged command needs consent: true = risky. Empty input, a cwd
     *  outside shared storage, or anything that can't be proven safe is risky. */
    static boolean risky(String[] argv, boolean allSharedRelative, String cwd) {
        if (argv == null || argv.length == 0 || allSharedRelative) return true;
        if (cwd != null && !cwd.equals("/")) {
            String c = norm(cwd);
            if (!sharedPath(c) || !pathOk(cwd) || inAndroid(cwd)) {
                return true; // cwd outside shared storage, private, or under Android/ → consent
            }
        }
        String c = cwd == null ? "/" : cwd;
        try {
            List<String> redirTargets = new ArrayList<>();
            List<List<String>> cmds;
            if (("/system/bin/sh".equals(argv[0]) || "sh".equals(argv[0])) && argv.length == 3 && "-c".equals(argv[1])) {
                List<List<String>> parsed = parse(argv[2], redirTargets);
                if (parsed == null) return true;
                cmds = parsed;
            } else {
                String app = argv[0];
                if (app.indexOf('/') >= 0) {
                    if (!app.matches("/system/bin/[A-Za-z0-9_.-]+")) return true;
                    app = app.substring(app.lastIndexOf('/') + 1);
                }
                List<String> v = new ArrayList<>(Arrays.asList(argv));
                v.set(0, app);
                cmds = new ArrayList<>();
                cmds.add(v);
            }
            if (cmds == null || cmds.isEmpty()) return true;
            for (String t : redirTargets) if (!targetOk(t)) return true;
            for (List<String> cv : cmds) if (!cmdOk(cv, c)) return true;
            return false;
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Returns the list of commands, or null if any part falls outside the safe grammar.
     *  Redirect targets are appended to `redirects` for separate validation (e.g. `> /dev/null`).
     *  Words containing quoted text are emitted with a leading QMARK.
     *  Rejects: unquoted expansion chars ($ ` \ ( ) * ? [ ] ~ # !), control chars, $ ` \ inside
     *  double quotes, here-documents, `>|`, process substitution, braces that are not their own
     *  token, and redirections without a target. */
    static List<List<String>> parse(String s, List<String> redirects) {
        List<List<String>> cmds = new ArrayList<>();
        List<String> cur = new ArrayList<>();
        // word==null means no word in progress. quoted: the word contains quoted text.
        // afterRedir: the next word is a redirection target, not an argv entry.
        StringBuilder word = null;
        boolean afterRedir = false;
        boolean quoted = false;

        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            char next = i + 1 < n ? s.charAt(i + 1) : 0;

            switch (c) {
                case ' ': case '\t': case '\n': case ';': case '|': case '&':
                    // Terminate the open word; separators other than blanks end the command.
                    if (word != null) {
                        if (afterRedir) { redirects.add(word.toString()); afterRedir = false; }
                        else cur.add((quoted ? QMARK : "") + word);
                        word = null;
                        quoted = false;
                    }
                    if (c == ' ' || c == '\t') {
                        break; // just delimiter
                    }
                    if (afterRedir) return null; // pending redirection without target
                    if ((c == '|' || c == '&') && next == c) {
                        i++; // || or && as one operator
                    }
                    if (!cur.isEmpty()) { cmds.add(cur); cur = new ArrayList<>(); }
                    break;

                case '>': case '<':
                    if (afterRedir) return null; // multiple redirections
                    // Flush open word before consuming the operator.
                    if (word != null) {
                        // A plain unquoted single digit is the fd number of the redirection and
                        // is dropped; anything else stays an argument.
                        if (quoted || !word.toString().matches("\\d"))
                            cur.add((quoted ? QMARK : "") + word);
                        word = null;
                        quoted = false;
                    }
                    // << is a here-document.
                    if (c == '<' && next == '<') return null;
                    // consume extra > for >>
                    if (c == '>' && next == '>') { i++; next = i + 1 < n ? s.charAt(i + 1) : 0; }
                    if (next == '&') {
                        // >&N or <&N descriptor duplication. Consume the digits that follow &.
                        i += 2; // skip both > and &
                        boolean sawDigit = i < n && Character.isDigit(s.charAt(i));
                        if (!sawDigit) return null; // >& with no digit
                        while (i + 1 < n && Character.isDigit(s.charAt(i + 1))) i++;
                        // No target word; these are not file writes.
                    } else if (next == '|') {
                        return null;           // >| forces output and bypasses noclobber
                    } else if (next == '(') {
                        return null;           // process substitution <(...) / >(...)
                    } else {
                        afterRedir = true;
                    }
                    break;

                // Quoted text joins the current word; its content is taken literally.
                case '\'':
                    int sq = s.indexOf('\'', i + 1);
                    if (sq < 0) return null; // unclosed single quote
                    if (word == null) word = new StringBuilder();
                    word.append(s, i + 1, sq);
                    quoted = true;
                    i = sq;
                    break;

                case '"':
                    int dq = s.indexOf('"', i + 1);
                    if (dq < 0) return null;
                    String qc = s.substring(i + 1, dq);
                    // Reject any character that would trigger shell expansion inside double
                    // quotes (e.g. "$(rm -rf /)").
                    if (qc.indexOf('$') >= 0 || qc.indexOf('`') >= 0 || qc.indexOf('\\') >= 0) return null;
                    if (word == null) word = new StringBuilder();
                    word.append(qc);
                    quoted = true;
                    i = dq;
                    break;

                case '{':
                case '}':
                    // Brace grouping is supported only when the brace is its own token.
                    // Words like echo{,x} contain hidden expansion syntax and remain rejected.
                    boolean standalone = word == null
                            && (next == 0 || next == ' ' || next == '\t' || next == '\n' || next == ';'
                                || (c == '}' && (next == '>' || next == '|' || next == '&')));
                    if (!standalone || afterRedir) return null;
                    if (c == '{' && !cur.isEmpty()) return null;
                    if (!cur.isEmpty()) { cmds.add(cur); cur = new ArrayList<>(); }
                    break;

                // Shell-expansion / glob / context characters (unquoted) → judge risky.
                case '$': case '`': case '\\': case '(': case ')':
                case '*': case '?': case '[': case ']':
                case '~': case '#': case '!':
                    return null;

                default:
                    // Control characters fail closed.
                    if (c < 0x20 || c == 0x7f) return null;
                    if (word == null) word = new StringBuilder();
                    word.append(c);
            }
        }

        if (word != null) {
            if (afterRedir) { redirects.add(word.toString()); afterRedir = false; }
            else cur.add((quoted ? QMARK : "") + word);
        }
        if (afterRedir) return null;
        if (!cur.isEmpty()) cmds.add(cur);
        return cmds;
    }

    /** Same as cmdOk(cv, "/"). */
    static boolean cmdOk(List<String> cv) { return cmdOk(cv, "/"); }

    /** Relative arguments are resolved against cwd for the path and shared-storage checks. */
    static boolean cmdOk(List<String> cv, String cwd) {
        String app = cv.get(0);
        // A quoted or non-allowlisted applet name is judged risky.
        if (app.startsWith(QMARK) || !app.matches("[A-Za-z0-9_.-]+") || !FREE.contains(app)) return false;
        List<String> args = new ArrayList<>();
        for (int i = 1; i < cv.size(); i++) args.add(cv.get(i).startsWith(QMARK) ? cv.get(i).substring(1) : cv.get(i));
        // Every argument, and every relative path resolved against cwd, must pass pathOk.
        for (String a : args) {
            if (!pathOk(a) || (!a.startsWith("/") && a.indexOf('/') >= 0 && !pathOk(cwd + "/" + a))) return false;
        }
        // File-reading applets may not touch shared storage.
        if (READERS.contains(app)) {
            for (String a : args) {
                if (shared(a)) return false;
            }
            // Relative file operands are also checked after resolving against cwd.
            for (String f : fileArgs(app, args)) {
                if (!f.equals("-") && !f.startsWith("/") && shared(cwd + "/" + f)) return false;
            }
        }
        String a0 = args.isEmpty() ? "" : args.get(0);
        switch (app) {
            case "pm": return PM_RO.contains(a0);
            case "am": return AM_OK.contains(a0);
            case "appops": return "get".equals(a0) || "query-op".equals(a0);
            case "device_config": case "settings":
                return "get".equals(a0) || "list".equals(a0);
            case "cmd": return "package".equals(a0) && args.size() > 1 && PM_RO.contains(args.get(1));
            case "wm": return args.size() == 1 && ("size".equals(a0) || "density".equals(a0));
            case "ls": case "grep": case "egrep": case "sort": case "uniq": {
                // Recursive listing/search and sort's output, temp-directory and
                // compress-program options are outside read-only scope → risky.
                for (String a : args) {
                    if (app.equals("ls")) {
                        if (a.matches("-[A-Za-z]*R.*|--recursive")) return false;
                    } else if (app.equals("sort")) {
                        if (a.matches("-[A-Za-z]*[oT].*|--(o|co|t).*")) return false;
                    } else if (!app.equals("uniq")) {
                        if (a.matches("-[A-Za-z]*[rRd].*|--(recursive|dereference-recursive|directories).*")) return false;
                    }
                }
                if (app.equals("uniq")) { // uniq writes an optional OUTPUT operand (2nd+)
                    int nOpt = 0;
                    for (String a : args) if (!a.startsWith("-")) nOpt++;
                    if (nOpt > 1) return false;
                }
                return true;
            }
            case "dumpsys": {
                // A service target is required; -t/-T/--priority take a value and --skip is
                // rejected. Private services and action-like arguments need consent.
                String target = null;
                for (int i = 0; i < args.size() && target == null; i++) {
                    String a = args.get(i);
                    if (a.equals("--skip")) return false;
                    if (a.equals("-t") || a.equals("-T") || a.equals("--priority")) { i++; continue; }
                    if (!a.startsWith("-")) target = a;
                }
                if (target == null) return false;
                for (String a : args) {
                    String lower = a.toLowerCase(Locale.ROOT);
                    if (DUMP_PRIVATE.contains(lower) || lower.startsWith("wifi")) return false;
                }
                for (int i = 1; i < args.size(); i++) {
                    if (DUMP_ACT.matcher(args.get(i).replaceFirst("^-+", "")).matches()) return false;
                }
                return true;
            }
            default: return true; // other allowlisted applets
        }
    }

    /** Syntactic path cleanup: repeated slashes and "/./" collapse, a trailing "/." or "/" is
     *  dropped. ".." is left unresolved. */
    static String norm(String p) {
        String q = p.replaceAll("/+", "/");
        while (true) {
            String r = q.replace("/./", "/");
            if (r.equals(q)) break;
            q = r;
        }
        if (q.length() > 1 && q.endsWith("/.")) q = q.substring(0, q.length() - 2);
        return q.length() > 1 && q.endsWith("/") ? q.substring(0, q.length() - 1) : q;
    }

    /** True for shared storage's Android/ directory and paths below it. */
    static boolean inAndroid(String p) {
        return norm(p).toLowerCase(Locale.ROOT).matches("/(sdcard|storage/emulated/0)/android(/.*)?");
    }

    /** A path passes unless it is a bare "..", contains a ".." segment, or lies in a protected
     *  tree; /dev/null is always allowed. */
    static boolean pathOk(String p) {
        String n = norm(p);
        if (n.equals("/dev/null")) return true;
        if (n.indexOf('/') < 0) return !n.equals("..");
        if (PRIVATE.matcher(n).find()) return false;
        return true;
    }

    /** Operands a reader applet will open. Value-options (next arg is not a file) are skipped;
     *  file-valued options (grep/egrep -f FILE) contribute their file; when a pattern was not
     *  supplied via -e/-f, the first non-option operand is the pattern, not a file. */
    static List<String> fileArgs(String app, List<String> args) {
        String valOpts = VAL_OPT.getOrDefault(app, ""), fileOpts = FILE_OPT.getOrDefault(app, "");
        List<String> out = new ArrayList<>(), ops = new ArrayList<>();
        boolean dd = false, patSet = false;
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            if (!dd && !a.equals("-") && a.startsWith("-")) {
                if (a.equals("--")) { dd = true; continue; }
                if (a.startsWith("--")) {
                    int eq = a.indexOf('=');
                    if (eq > 0) { String v = a.substring(eq + 1); out.add(v); }
                    if (a.startsWith("--regexp") || a.startsWith("--file")) patSet = true;
                    continue;
                }
                for (int k = 1; k < a.length(); k++) {
                    char c = a.charAt(k);
                    if (valOpts.indexOf(c) < 0) continue;
                    String v = k + 1 < a.length() ? a.substring(k + 1) : (i + 1 < args.size() ? args.get(++i) : "");
                    if (fileOpts.indexOf(c) >= 0) out.add(v);
                    if (c == 'e' || c == 'f') patSet = true;
                    break;
                }
                continue;
            }
            ops.add(a);
        }
        if ((app.equals("grep") || app.equals("egrep")) && !patSet && !ops.isEmpty()) ops.remove(0);
        out.addAll(ops);
        return out;
    }

    /** True if p names a path under sdcard, storage or mnt. */
    static boolean shared(String p) {
        return SHARED.matcher(norm(p)).find();
    }

    /** True for /sdcard or /storage/emulated/0 and paths below them. */
    static boolean sharedPath(String p) { return p.matches("/(sdcard|storage/emulated/0)(/.*)?"); }

    /** Redirections may only target /dev/null. */
    static boolean targetOk(String t) { return "/dev/null".equals(t); }

    /** Accepts only a key generated in the keystore that requires user authentication for
     *  every use. */
    static boolean consentKeyOk(int origin, boolean userAuthRequired, int timeout) {
        return origin == KeyProperties.ORIGIN_GENERATED && userAuthRequired && timeout <= 0;
    }
}
