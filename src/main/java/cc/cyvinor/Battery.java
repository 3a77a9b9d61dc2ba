/*
 * Collects in memory how long the screen has been on and how long the app has been in the
 * foreground, timed with elapsedRealtime so wall-clock changes do not affect the totals. watch
 * must be called once for screen tracking to start; callers report foreground starts and stops
 * through foreground. snapshot adds any interval still running to the totals and merges them with
 * the current battery extras into one JSON object. All state is static and guarded by the class
 * lock, and it starts from zero in every new process.
 */
package cc.cyvinor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;

import org.json.JSONObject;

/**
 * 端内只汇录时长与采样、不做判断。
 */
final class Battery {

    /**
     * Set on the first watch call so only one receiver is ever registered.
     */
    private static boolean watching;
    /**
     * A since value of 0 marks that no interval is running; the ms fields hold completed intervals
     * only.
     */
    private static long screenMs, screenSince;
    private static int fgCount;
    private static long fgMs, fgSince;

    // 只注册一次亮屏/灭屏监听，累计亮屏时长
    static synchronized void watch(Context ctx) {
        if (watching) {
            return;
        }
        watching = true;
        // If the screen is already on when watching starts, timing begins now; otherwise it waits
        // for SCREEN_ON.
        if (ctx.getSystemService(PowerManager.class).isInteractive()) {
            screenSince = SystemClock.elapsedRealtime();
        }
        IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on the application context and never unregistered, so it lasts as long as the
        // process.
        ctx.getApplicationContext()
                .registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent i) {
                        // Any action other than SCREEN_ON is treated as screen off.
                        screen(Intent.ACTION_SCREEN_ON.equals(i.getAction()));
                    }
                }, f);
    }

    private static synchronized void screen(boolean on) {
        long now = SystemClock.elapsedRealtime();
        if (on) {
            // A repeated on event keeps the first start time instead of restarting the interval.
            if (screenSince == 0) {
                screenSince = now;
            }
        } else if (screenSince != 0) {
            screenMs += now - screenSince;
            screenSince = 0;
        }
    }

    // 按进出次数计数，计数大于 0 即算在前台
    static synchronized void foreground(boolean started) {
        long now = SystemClock.elapsedRealtime();
        // Clamped at 0 so extra stop calls cannot go negative. Example: start, start, stop leaves
        // 1 and timing continues; the next stop reaches 0 and closes the interval.
        fgCount = Math.max(0, fgCount + (started ? 1 : -1));
        if (fgCount > 0) {
            if (fgSince == 0) {
                fgSince = now;
            }
        } else if (fgSince != 0) {
            fgMs += now - fgSince;
            fgSince = 0;
        }
    }

    // 当前的时长累计与电池状态
    static synchronized JSONObject snapshot(Context ctx) throws Exception {
        long now = SystemClock.elapsedRealtime();
        // A null receiver returns the last sticky battery broadcast without registering anything;
        // it can be null.
        Intent s = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        BatteryManager bm = ctx.getSystemService(BatteryManager.class);
        JSONObject o = new JSONObject()
                .put("ok", true)
                .put("screenMs", screenMs + (screenSince != 0 ? now - screenSince : 0))
                .put("fgMs", fgMs + (fgSince != 0 ? now - fgSince : 0))
                .put("screen", ctx.getSystemService(PowerManager.class).isInteractive());
        if (s != null) {
            int level = s.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = s.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = s.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            // Example: level 3 with scale 5 gives 60.0; a missing level or non-positive scale
            // gives -1.0.
            o.put("level", level < 0 || scale <= 0 ? -1.0 : level * 100.0 / scale)
                    .put("plugged", s.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0))
                    .put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING
                            || status == BatteryManager.BATTERY_STATUS_FULL)
                    .put("temp", s.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0)
                    .put("voltage", s.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
        }
        if (bm != null) {
            // Read through BatteryManager properties rather than the broadcast extras, and added
            // only when the service is available.
            o.put("currentUa", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW))
                    .put("chargeUah", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER));
        }
        return o;
    }
}
