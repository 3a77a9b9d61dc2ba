/*
 * Chooses a refresh rate for an activity and applies it in two ways: as the window's preferred
 * refresh rate, and as a broadcast carrying the package name and rate to a fixed system package.
 * apply gets the rate from target. target first asks systemRate for a base rate: the
 * user_refresh_rate setting, then peak_refresh_rate, then the highest display mode, then 60. It
 * then snaps that rate to the nearest supported mode. No state is kept, so modes re-queries the
 * default display on every call.
 */
package cc.cyvinor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.provider.Settings;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.util.TreeSet;

/** Picks a refresh rate for the activity window from system settings and the display's modes. */
final class FrameRate {

    private FrameRate() { }

    private static final String ACTION_MIUI_GAME_FPS = "com.xiaomi.joyose.OVERRIDE_GAME_FRESHRATE";

    static void apply(Activity a) {
        int target = target(a);

        Window window = a.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        // The attributes are only written back when the rate differs, which avoids a redundant
        // window update on repeated calls; any failure is swallowed.
        if (attrs.preferredRefreshRate != target) {
            attrs.preferredRefreshRate = target;
            try { window.setAttributes(attrs); } catch (Throwable ignored) { }
        }

        // Ask MIUI powerkeeper to override the refresh rate for this package
        Intent intent = new Intent(ACTION_MIUI_GAME_FPS).setPackage("com.miui.powerkeeper");
        intent.putExtra("override_pkg_name", a.getPackageName());
        intent.putExtra("override_freshrate", target);
        // A failed broadcast is ignored; the window preference set above still stands.
        try { a.sendBroadcast(intent); } catch (Throwable ignored) { }
    }

    /** Supported display mode nearest to the system refresh rate. */
    static int target(Context ctx) {
        return nearest(ctx, systemRate(ctx));
    }

    /** Refresh rate from the user/peak settings, else the highest display mode, else 60. */
    static int systemRate(Context ctx) {
        int base = readRate(ctx, "user_refresh_rate");
        // readRate returns 0 for a missing, empty or unparsable value, so either setting being
        // absent falls through to the next source.
        if (base <= 0) base = readRate(ctx, "peak_refresh_rate");
        if (base > 0) return base;

        int[] modes = modes(ctx);  // ascending
        return modes.length > 0 ? modes[modes.length - 1] : 60;
    }

    private static int readRate(Context ctx, String key) {
        try {
            String v = Settings.System.getString(ctx.getContentResolver(), key);
            // Fractional settings are rounded, e.g. "119.88" becomes 120.
            if (v != null && !v.isEmpty()) return Math.round(Float.parseFloat(v));
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /** Distinct integer refresh rates of the default display, ascending. */
    static int[] modes(Context ctx) {
        TreeSet<Integer> rates = new TreeSet<>();
        try {
            DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
            Display d = dm == null ? null : dm.getDisplay(Display.DEFAULT_DISPLAY);
            if (d != null) {
                for (Display.Mode m : d.getSupportedModes()) {
                    // Rounding makes near-equal modes such as 59.94 and 60.0 both become 60, and
                    // the TreeSet keeps one copy in ascending order.
                    int r = Math.round(m.getRefreshRate());
                    if (r > 0) rates.add(r);
                }
            }
        } catch (Throwable ignored) { }

        int[] out = new int[rates.size()];
        int i = 0;
        for (int r : rates) out[i++] = r;
        return out;
    }

    static int nearest(Context ctx, int hz) {
        int[] modes = modes(ctx);
        // With no readable modes, the requested rate is used unchanged when positive, otherwise
        // 60.
        if (modes.length == 0) return hz > 0 ? hz : 60; 
        int best = modes[0];
        // Because the comparison is <=, a tie goes to the later, higher mode: for hz 90 with modes
        // {60, 120}, both are 30 away and 120 wins.
        for (int m : modes) 
            if (Math.abs(m - hz) <= Math.abs(best - hz))
                best = m;
        return best;
    }
}
