/*
 * Builds a self-contained in-app browser: a toolbar row, a thin progress bar and a WebView stacked
 * vertically, with colours taken from the shared "ui" preferences. Every navigation, whether typed
 * or clicked, goes through go() and route(), which use forbidden() to refuse the app's own UI and
 * gateway addresses and send non-web schemes to external(); shouldInterceptRequest also checks
 * sub-resources. When the developer-tools switch stored in the "browser" preferences is on, eruda
 * is injected after each page finishes. The pick button injects a page script, then polls a page
 * global every 300 ms until a result arrives or the polls run out. File-chooser callbacks are held
 * in fileCb until the host forwards the activity result to onResult.
 */
package cc.cyvinor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * 内置浏览器面板：地址栏、前进后退、开发者工具（eruda）与元素选取。
 * cccodroid 自用的 UI 地址和网关地址不允许在这里打开。
 */
public class BrowserPane extends LinearLayout {

    /** 宿主需要处理的两件事：关闭面板、接收选中的元素。*/
    public interface Host {
        /**
         * Called from the close button, and also when the WebView's renderer process is gone.
         */
        void onPaneClose();
        /**
         * Receives the JSON-encoded string exactly as evaluateJavascript returned it, so it still
         * begins with a double quote.
         */
        void onPicked(String html);
    }

    static final String TAG = "cccodroid-browser";
    /**
     * Name of the SharedPreferences file; LAST and DEVTOOLS are keys inside it.
     */
    static final String PREFS = "browser";
    static final String LAST = "last";
    static final String DEVTOOLS = "devtools";

    final WebView web;
    private final Activity act;
    private final Host host;
    /**
     * Request code for the file chooser; the host must pass the matching activity result to
     * onResult, or fileCb is never answered.
     */
    private final int fileReq;
    private final EditText bar;
    private final TextView back, fwd;
    private final ProgressBar prog;
    /**
     * At most one pending chooser callback; a newer request answers the older one with null before
     * replacing it.
     */
    private ValueCallback<Uri[]> fileCb;
    /** eruda 源码，首次注入时读取并缓存。 */
    private String erudaSrc;
    /**
     * Mirrors the DEVTOOLS preference; read once in the constructor and written back on every
     * toggle.
     */
    private boolean devtools;
    private TextView pickBtn;
    /** 是否处于选取元素模式。*/
    private boolean picking;
    /** 剩余的轮询次数，用完就停止选取。*/
    private int pickPolls;
    /** cc-pick.js 源码，首次点击时读取并缓存。*/
    private String pickSrc;

    public BrowserPane(Activity a, Host host, int fileReq) {
        super(a);
        this.act = a;
        this.host = host;
        this.fileReq = fileReq;
        // Colours are resolved once here, so later theme or skin changes do not recolour an
        // existing pane.
        boolean night = night(a);
        int bg = pal(a, night, "bg");
        int fg = pal(a, night, "fg");
        int field = pal(a, night, "field");
        int hint = pal(a, night, "hint");
        int acc = pal(a, night, "accent");
        setOrientation(VERTICAL);
        setBackgroundColor(bg);

        // 顶部工具条：后退、前进、刷新、地址栏、开发者工具、选取、外部打开、关闭。
        LinearLayout tb = new LinearLayout(a);
        tb.setOrientation(HORIZONTAL);
        tb.setGravity(Gravity.CENTER_VERTICAL);
        tb.setPadding(dp(4), dp(4), dp(4), dp(4));

        back = btn("‹", fg, Tr.t("后退"));
        fwd = btn("›", fg, Tr.t("前进"));
        TextView reload = btn("⟳", fg, Tr.t("刷新"));

        bar = new EditText(a);
        bar.setSingleLine(true);
        bar.setTextSize(14);
        bar.setTextColor(fg);
        bar.setHintTextColor(hint);
        bar.setHint(Tr.t("网址，或 127.0.0.1:端口"));
        GradientDrawable fb = new GradientDrawable();
        fb.setColor(field);
        fb.setCornerRadius(dp(10));
        bar.setBackground(fb);
        // 选区高亮跟随 accent，半透明
        bar.setHighlightColor((acc & 0x00FFFFFF) | 0x55000000);
        bar.setPadding(dp(10), dp(6), dp(10), dp(6));
        bar.setImeOptions(EditorInfo.IME_ACTION_GO);
        bar.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        bar.setSelectAllOnFocus(true);
        // 开发者工具的开关保存在 prefs 里，按钮亮灭跟着
        devtools = a.getSharedPreferences(PREFS, 0).getBoolean(DEVTOOLS, false);
        TextView dev = btn("</>", fg, Tr.t("开发者工具"));
        dev.setTextSize(13);
        dev.setAlpha(devtools ? 1f : 0.45f);

        pickBtn = btn("⌖", fg, Tr.t("选取元素"));
        // 只在开启开发者工具时显示
        pickBtn.setVisibility(devtools ? VISIBLE : GONE);
        TextView ext = btn("↗", fg, Tr.t("用系统浏览器打开"));
        TextView close = btn("✕", fg, Tr.t("关闭"));
        tb.addView(back);
        tb.addView(fwd);
        tb.addView(reload);
        // Zero width with weight 1 makes the address bar take whatever width the buttons leave.
        LayoutParams blp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        blp.setMargins(dp(4), 0, dp(4), 0);
        tb.addView(bar, blp);
        tb.addView(dev);
        tb.addView(pickBtn);
        tb.addView(ext);
        tb.addView(close);
        addView(tb);

        prog = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        prog.setMax(100);
        prog.setProgressTintList(ColorStateList.valueOf(acc));
        prog.setProgressBackgroundTintList(ColorStateList.valueOf(bg));
        addView(prog, new LayoutParams(LayoutParams.MATCH_PARENT, dp(3)));

        web = new WebView(a);
        // In day mode the page area is plain white whatever the palette background is.
        web.setBackgroundColor(night ? bg : 0xFFFFFFFF);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setSupportZoom(true);
        ws.setMediaPlaybackRequiresUserGesture(true);
        // 不允许网页读取本地文件和 content://
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        // Zero height with weight 1 gives the WebView all vertical space below the toolbar and
        // progress bar.
        addView(web, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        web.setWebViewClient(new WebViewClient() {
            // Both overloads defer to route(); returning true stops the WebView from loading the
            // URL itself.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return route(r.getUrl().toString());
            }
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView v, String u) {
                return route(u);
            }
            // Covers every request, including sub-resources and frames, not only top-level
            // navigations; a forbidden one gets MainActivity's blocked response instead of network
            // data.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                return forbidden(r.getUrl().toString()) ? MainActivity.blocked() : null;
            }
            @Override public void onPageStarted(WebView v, String u, Bitmap icon) {
                Log.i(TAG, "start " + logUrl(u));
                // 换地址了，上个页面里的选取不作数
                pickStop();
                shown(u);
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only main-frame errors are logged; failed sub-resources are ignored.
                if (r.isForMainFrame())
                    Log.w(TAG, "error " + e.getErrorCode() + " " + e.getDescription()
                            + " " + logUrl(String.valueOf(r.getUrl())));
            }
            // Returning true reports the crash as handled so the app survives, and the pane asks
            // the host to close because this WebView cannot render any more.
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                Log.w(TAG, "renderer gone crash=" + d.didCrash());
                BrowserPane.this.host.onPaneClose();
                return true;
            }
            @Override public void onPageFinished(WebView v, String u) {
                Log.i(TAG, "finish " + logUrl(u));
                // Runs after every finished load; the __ccEruda guard inside the script prevents a
                // second initialisation on the same document.
                if (devtools) injectDevtools();
                shown(u);
                // The finished URL becomes the fallback that load() opens when it is given no
                // address.
                act.getSharedPreferences(PREFS, 0).edit().putString(LAST, u).apply();
            }
            // Also fires for same-document history changes, so the bar and arrows stay current
            // without a full page load.
            @Override public void doUpdateVisitedHistory(WebView v, String u, boolean r) {
                shown(u);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) {
                prog.setProgress(p);
                // INVISIBLE rather than GONE keeps the 3dp slot, so the WebView does not shift
                // when loading ends.
                prog.setVisibility(p >= 100 ? INVISIBLE : VISIBLE);
            }
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // WebView expects each chooser callback to be answered, so the old one is
                // cancelled with null first.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                try {
                    act.startActivityForResult(MainActivity.chooserIntent(p), fileReq);
                    return true;
                } catch (Exception e) {
                    fileCb = null;
                    return false;
                }
            }
        });
        // Downloads are not handled in-app; the URL goes to external() like any other non-web
        // link.
        web.setDownloadListener((url, ua, cd, mime, len) -> external(url));

        back.setOnClickListener(v -> { if (web.canGoBack()) web.goBack(); });
        fwd.setOnClickListener(v -> { if (web.canGoForward()) web.goForward(); });
        reload.setOnClickListener(v -> web.reload());
        dev.setOnClickListener(v -> {
            devtools = !devtools;
            act.getSharedPreferences(PREFS, 0).edit().putBoolean(DEVTOOLS, devtools).apply();
            dev.setAlpha(devtools ? 1f : 0.45f);
            pickBtn.setVisibility(devtools ? VISIBLE : GONE);
            pickStop();
            web.reload();  // eruda 只在 onPageFinished 注入，开着就得重载才有
        });
        pickBtn.setOnClickListener(v -> {
            if (picking) {
                // 再点一下取消选取
                pickStop();
                // Also tells the page script to leave pick mode; pickStop() alone only resets the
                // native state.
                web.evaluateJavascript("window.postMessage({cc:'pickoff'},'*')", null);
                return;
            }
            // Cached after the first successful read; a failed read leaves it null, so the next
            // click retries.
            if (pickSrc == null) pickSrc = readWeb("vendor/cc-pick.js");
            if (pickSrc == null) return;  // 资产读不出来就什么都不发
            // 直接注入到当前页面，不重载
            web.evaluateJavascript("if(!window.__ccPick){"
                + pickSrc + "\n}window.__ccPicked=null;"
                + "window.postMessage({cc:'pick'},'*')", null);
            picking = true;
            // 200 polls at 300 ms each give the user roughly one minute to tap an element.
            pickPolls = 200;
            pickBtn.setAlpha(0.5f);
            android.widget.Toast.makeText(act,
                Tr.t("点一下网页里的某一块，它就会放进输入框"),
                android.widget.Toast.LENGTH_SHORT).show();
            pickPoll();
        });
        ext.setOnClickListener(v -> external(web.getUrl()));
        close.setOnClickListener(v -> host.onPaneClose());
        bar.setOnEditorActionListener((v, id, e) -> {
            go(bar.getText().toString());
            return true;
        });
    }

    /** 按皮肤和昼夜取调色板里的颜色。*/
    static int pal(Context c, boolean night, String k) {
        // Key order in ks matches the order of colours in every palette string; for example, night
        // with the default skin and "accent" selects index 7, "#d97757".
        SharedPreferences p = c.getSharedPreferences("ui", 0);
        // 用户自定义的 accent 优先
        if ("accent".equals(k)) {
            String a = p.getString(night ? "accent_dark" : "accent_light", "");
            // Only lowercase hex passes, so "#C96442" is ignored and the skin accent is used
            // instead.
            if (a.matches("#[0-9a-f]{6}")) return Color.parseColor(a);
        }
        String skin = p.getString("skin", "native");
        boolean qiusuo = "qiusuo".equals(skin);
        String[] ks = {"bg", "card", "field", "line", "fg", "dim", "hint", "accent"};
        // 自定义调色板：8 个 #rrggbb，以逗号分隔；不合格式就用内置的
        String custom = "shise".equals(skin) ? p.getString(night ? "pal_dark" : "pal_light", "")
            : "goucheng".equals(skin) ? (night ? "" : p.getString("gc_pal_light", ""))
            : "";
        // Requires exactly eight comma-separated lowercase colours; anything else falls through to
        // the built-in palette for the skin.
        String g = custom.matches("#[0-9a-f]{6}(,#[0-9a-f]{6}){7}")
            ? custom
            : "shise".equals(skin) ?
              (night
               ? "#141218,#1d1b20,#2b2930,#49454f,#e6e0e9,#cac4d0,#938f99,#d0bcff"
               : "#fef7ff,#f7f2fa,#ece6f0,#cac4d0,#1d1b20,#49454f,#79747e,#6750a4")
            : "goucheng".equals(skin) ?
              (night
               ? "#151412,#1f1d1a,#2a2723,#4a453d,#f0e6d2,#c9bea7,#9a8f7c,#f0473b"
               : "#f3eee3,#faf7ef,#e9e2d2,#cdc2aa,#1a1a1a,#4f483d,#6b6255,#c8211b")
            : "zhuyue".equals(skin) ?                   // 夜黑 / 昼白
              (night
               ? "#111111,#1f1f1f,#292929,#2b2b2b,#f2f2f2,#bdbdbd,#7a7a7a,#f2f2f2"
               : "#ffffff,#ffffff,#f5f5f5,#eeeeee,#141414,#5c5c5c,#9a9a9a,#141414")
            : qiusuo ?
              (night
               ? "#151517,#232324,#2c2c2e,#2f3033,#f9fafb,#cfd3d6,#81858c,#5686fe"
               : "#ffffff,#ffffff,#f1f3f5,#e5e7eb,#0f1115,#61666b,#81858c,#4176e6")
            :
              (night
               ? "#1f1e1d,#262624,#2f2e2b,#3a3935,#ece9e1,#aaa59b,#7f7a70,#d97757"
               : "#faf9f5,#faf9f5,#efece4,#e0dcd0,#29261f,#5d594f,#8b867a,#c96442");
        String[] v = g.split(",");
        for (int i = 0; i < ks.length; i++)
            if (ks[i].equals(k)) return Color.parseColor(v[i]);
        // Reached only for a key outside ks.
        throw new IllegalArgumentException(k);
    }

    /** 主题设为 auto 时跟随系统夜间模式。*/
    static boolean night(Context c) {
        String m = c.getSharedPreferences("ui", 0).getString("theme", "auto");
        if ("dark".equals(m)) return true;
        if ("light".equals(m)) return false;
        // Uses the system-wide configuration, not the activity's, so a per-app night override is
        // not seen here.
        return (Resources.getSystem().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** 没给地址就打开上次停留的地址；都没有则聚焦地址栏并弹出键盘。*/
    public void load(String url) {
        // A missing or empty URL falls back to the last finished page.
        if (url == null || url.length() == 0)
            url = act.getSharedPreferences(PREFS, 0).getString(LAST, null);
        if (url != null && url.length() != 0) {
            go(url);
            return;
        }
        // With nothing to open, the bar is cleared and the arrows are refreshed before focus is
        // requested.
        shown("");
        bar.requestFocus();
        // The keyboard is requested after 250 ms; showSoftInput can fail if called while focus is
        // still settling.
        bar.postDelayed(() -> {
            InputMethodManager im = (InputMethodManager)
                act.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) im.showSoftInput(bar, InputMethodManager.SHOW_IMPLICIT);
        }, 250);
    }

    /** 日志脱敏：去掉 '?' 或 '#' 之后的部分。*/
    static String logUrl(String u) {
        if (u == null) return "null";
        int cut = u.length();
        for (char c : new char[]{'?', '#'}) {
            int i = u.indexOf(c);
            if (i >= 0 && i < cut) cut = i;
        }
        return cut < u.length() ? u.substring(0, cut) + "?…" : u;
    }

    private void go(String s) {
        if (s == null) s = "";
        s = s.trim();
        Log.i(TAG, "go '" + logUrl(s) + "'");
        if (s.length() == 0) return;
        // 带协议的放行，但 host:port 也会被 scheme 正则吃掉——排除掉，别当协议。
        boolean hasScheme = s.matches("(?i)^[a-z][a-z0-9+.-]*:.*")
            && !s.matches("^[^/:\\s]+:\\d+([/?#].*)?$");
        // localhost 与 IP 地址补 http，其它像域名的补 https，再不然就去搜索
        boolean loopback = s.matches("^(localhost|127\\.0\\.0\\.1|\\d{1,3}(\\.\\d{1,3}){3}|\\[[0-9a-fA-F:]+\\])(:\\d+)?([/?#].*)?$");
        if (!hasScheme) {
            if (loopback) s = "http://" + s;
            else if (!s.contains(" ") && s.matches("^[^/]+\\.[a-zA-Z]{2,}(:\\d+)?([/?#].*)?$"))
                s = "https://" + s;
            else
                s = "https://www.bing.com/search?q=" + Uri.encode(s);
        }
        // The completed URL is checked once more, so typed forbidden or non-web addresses never
        // reach loadUrl.
        if (route(s)) return;
        web.loadUrl(s);
        web.requestFocus();
        // 跳转后收起键盘
        InputMethodManager im = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) im.hideSoftInputFromWindow(bar.getWindowToken(), 0);
    }

    /** 拦下 cccodroid 自用的 UI 地址和网关地址；地址解析失败也拦。*/
    static boolean forbidden(String url) {
        // Null is not forbidden here; route() rejects null on its own.
        if (url == null) return false;
        boolean uiHost;
        try {
            uiHost = MainActivity.isUiHost(Uri.parse(url.trim()).getHost());
        } catch (Exception e) {
            // A URL whose host cannot be parsed counts as forbidden.
            return true;
        }
        if (uiHost) return true;
        return MainActivity.isGatewayUrl(url);
    }

    /** true 表示已处理（不交给 WebView 默认行为）。 */
    private boolean route(String url) {
        // Returns true for null so the WebView loads nothing.
        if (url == null) return true;
        if (forbidden(url)) {
            android.widget.Toast.makeText(act,
                Tr.t("这个地址是 cccodroid 自己用的，不能在内置浏览器里打开"),
                android.widget.Toast.LENGTH_LONG).show();
            return true;
        }
        String l = url.toLowerCase(Locale.ROOT);
        // These schemes stay in the WebView; false lets it load them normally.
        if (l.startsWith("http://") || l.startsWith("https://")
                || l.startsWith("about:") || l.startsWith("data:") || l.startsWith("blob:"))
            return false;
        // Any other scheme, e.g. mailto: or intent:, is handed to another app and the WebView does
        // not navigate.
        external(url);
        return true;
    }

    /** 交给系统里能打开它的应用；打不开就给句提示。 */
    private void external(String url) {
        if (url == null || url.length() == 0) return;
        try {
            Intent it;
            // intent: 按 intent URI 解析
            if (url.startsWith("intent:")) it = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            else it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // 去掉组件、选择器和附加数据，只留可浏览的 VIEW
            it.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing component, selector, extras and clip data, and forcing VIEW with BROWSABLE,
            // leaves only the data URI to pick the target app.
            it.setComponent(null);
            it.setSelector(null);
            it.setAction(Intent.ACTION_VIEW);
            it.replaceExtras((Bundle) null);
            it.setClipData(null);
            // 不放行 file/content/intent/javascript
            Uri du = it.getData();
            // A null scheme becomes the text "null", which passes this check.
            String sch = du == null ? "" : String.valueOf(du.getScheme()).toLowerCase(Locale.ROOT);
            if (sch.equals("file") || sch.equals("content") || sch.equals("intent")
                    || sch.equals("javascript"))
                throw new Exception(sch);
            // Needed because the intent may carry flags from the parsed URI; this replaces them
            // all.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(it);
        } catch (Exception e) {
            android.widget.Toast.makeText(act,
                Tr.t("没有能打开它的应用：") + url,
                android.widget.Toast.LENGTH_LONG).show();
        }
    }

    private void shown(String u) {
        // Text the user is editing is left alone; only an unfocused bar follows the page.
        if (!bar.hasFocus()) bar.setText(u == null ? "" : u);
        back.setAlpha(web.canGoBack() ? 1f : 0.35f);
        fwd.setAlpha(web.canGoForward() ? 1f : 0.35f);
    }

    /** 历史里退得动就后退并返回 true。*/
    public boolean back() {
        if (web.canGoBack()) { web.goBack(); return true; }
        return false;
    }

    public boolean canBack() { return web.canGoBack(); }

    /**
     * Ignores results when nothing is pending; clearing fileCb afterwards makes a duplicate result
     * a no-op.
     */
    public void onResult(int code, Intent data) {
        if (fileCb == null) return;
        fileCb.onReceiveValue(MainActivity.chooserResult(act, code, data));
        fileCb = null;
    }

    /** 读取 app/web/ 下的资源为文本；读不到返回 null。*/
    private String readWeb(String rel) {
        try (InputStream in = act.getAssets().open("app/web/" + rel)) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            // Stops when read returns -1 at end of stream; the whole asset is buffered before
            // UTF-8 decoding.
            for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
            return new String(o.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) { Log.w(TAG, rel + ": " + e); return null; }
    }

    /** 每 300ms 取一次页面里选中的元素（JSON 字符串），次数用完就停。*/
    private void pickPoll() {
        // Each call uses up one poll before asking the page; the answer arrives asynchronously in
        // the callback.
        if (!picking) return;
        pickPolls--;
        // Reads and clears __ccPicked in one step, so a given pick is delivered once.
        web.evaluateJavascript("(function(){var p=window.__ccPicked;"
            + "window.__ccPicked=null;return p?JSON.stringify(p):null})()",
            new ValueCallback<String>() {
                @Override public void onReceiveValue(String v) {
                    if (!picking) return;  // 选取已经停了
                    // evaluateJavascript JSON-encodes its result, so a stringified pick arrives as
                    // a quoted string, while no pick arrives as the bare text null.
                    if (v != null && v.startsWith("\"")) {
                        pickStop();
                        host.onPicked(v);
                        return;
                    }
                    if (pickPolls <= 0) {
                        pickStop();
                        return;
                    }
                    // Schedules the next poll only after this answer, so polls never overlap.
                    web.postDelayed(new Runnable() { @Override public void run() { pickPoll(); } }, 300);
                }
            });
    }

    /** 退出选取模式。*/
    private void pickStop() {
        picking = false;
        pickPolls = 0;
        if (pickBtn != null) pickBtn.setAlpha(1f);
    }

    /** 注入 eruda，每个页面只初始化一次。*/
    private void injectDevtools() {
        // Same caching as pickSrc: a failed read is retried on the next page.
        if (erudaSrc == null) erudaSrc = readWeb("vendor/eruda/eruda.js");
        if (erudaSrc == null) return;  // 资源读不到就不注入
        // 主题跟随昼夜
        String th = night(act) ? "Dark" : "Light";
        // The flag is set before eruda runs, so repeated onPageFinished calls for the same
        // document skip it; init errors are swallowed.
        web.evaluateJavascript("if(!window.__ccEruda){window.__ccEruda=1;"
            + erudaSrc + "\n;try{eruda.init({defaults:{displaySize:50,transparency:.97,theme:'"
            + th + "'}})}catch(e){}}", null);
    }

    public void saveState(Bundle b) { web.saveState(b); }
    public void restoreState(Bundle b) { web.restoreState(b); }
    /**
     * Flushes cookies so they are written to storage while the pane is paused.
     */
    public void pause() { web.onPause(); CookieManager.getInstance().flush(); }
    public void resume() { web.onResume(); }

    public void destroy() {
        // Answers any pending chooser with null so the page is not left waiting, then stops
        // loading before the WebView is destroyed.
        pickStop();
        if (fileCb != null) { fileCb.onReceiveValue(null); fileCb = null; }
        web.stopLoading();
        web.setWebChromeClient(null);
        web.destroy();
    }

    /**
     * Text glyph used as an icon button, with a description for screen readers and a minimum 40dp
     * width.
     */
    private TextView btn(String t, int fg, String desc) {
        TextView v = new TextView(act);
        v.setText(t);
        v.setTextSize(20);
        v.setTextColor(fg);
        v.setGravity(Gravity.CENTER);
        v.setContentDescription(desc);
        v.setMinWidth(dp(40));
        v.setPadding(dp(6), dp(2), dp(6), dp(2));
        v.setBackgroundResource(android.R.drawable.list_selector_background);
        return v;
    }

    private int dp(int v) {
        // Converts dp to pixels with rounding; at density 2.75, dp(3) is round(8.25) = 8.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
