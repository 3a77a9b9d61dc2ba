package cc.cyvinor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

/** Standalone browser window. The chrome and behaviour live in
 *  {@link BrowserPane}; this activity hosts it and forwards lifecycle events. */
public class BrowserActivity extends Activity implements BrowserPane.Host {
    static final String EXTRA_URL = "url";
    /** True while this activity is on screen. */
    static volatile boolean visible;

    private BrowserPane pane;

    /** Open {@code url} (may be null for blank) in a browser window. */
    static void open(Context ctx, String url) {
        Intent i = new Intent(ctx, BrowserActivity.class);
        // An empty or null URL adds no extra, so load() receives null and the pane opens blank.
        if (url != null && url.length() > 0) i.putExtra(EXTRA_URL, url);
        ctx.startActivity(i);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Pick the day or night theme before super so the window comes up themed.
        boolean d = BrowserPane.night(this);
        setTheme(d ? android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Material_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        Log.i("cccodroid-browser", "onCreate saved=" + (savedInstanceState != null));
        // Paint the system bars in the pane's background colour; in day mode
        // switch them to dark icons.
        int pal = BrowserPane.pal(this, d, "bg");
        getWindow().setStatusBarColor(pal);
        getWindow().setNavigationBarColor(pal);
        if (!d) getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Request code 8 is used for the pane's picker results (see onActivityResult).
        pane = new BrowserPane(this, this, 8);
        // The decor is painted too so no default window colour shows around the pane.
        getWindow().getDecorView().setBackgroundColor(pal);
        // Lay the content out below the status bar instead of underneath it.
        pane.setFitsSystemWindows(true);
        setContentView(pane);

        // On recreation the pane's saved history wins, so the launch URL is not loaded again over
        // the restored page.
        if (savedInstanceState != null) {
            pane.restoreState(savedInstanceState);
        } else {
            load(getIntent());
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        Log.i("cccodroid-browser", "onNewIntent");
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent() pointing at the newest URL rather than the
        // one that first created the activity.
        setIntent(intent);
        load(intent);
    }

    private void load(Intent intent) {
        pane.load(intent == null ? null : intent.getStringExtra(EXTRA_URL));
    }

    // ---- Host hooks: standalone activity ----
    @Override public void onPaneClose() { finish(); }

    @Override public void onPicked(String text) {
        Toast.makeText(this, Tr.t("只有在 cccodroid 里打开的浏览器窗格能把选中的发给 Claude"),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * The pane's state is added after super so its keys sit alongside the framework's view state
     * in the same bundle.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        pane.saveState(outState);
    }

    // Matches the request code handed to the pane in onCreate.
    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (req == 8) pane.onResult(res, data);
    }

    /** Back walks the pane's history first via {@link BrowserPane#back()};
     *  only when it has nothing to go back to does it close this window. */
    @Override public void onBackPressed() {
        // back() returning false means the pane has no history left to walk.
        if (!pane.back()) finish();
    }

    /**
     * The flag drops before super.onPause() so other code never sees this window as visible while
     * it is going away.
     */
    @Override protected void onPause() {visible = false;Battery.foreground(false); super.onPause(); pane.pause(); }
    @Override protected void onResume() { super.onResume();visible=true;Battery.foreground(true);
        FrameRate.apply(this);
        pane.resume(); }
    /**
     * The null check covers onDestroy arriving when onCreate failed before the pane was assigned.
     */
    @Override protected void onDestroy() { if (pane != null) pane.destroy(); super.onDestroy(); }
}
