/*
 * Draws an animated mark of three concentric arcs that grow in staggered order plus a centre dot
 * that fades in, laid out on a 48-unit grid fitted to the view's smaller side. onDraw keeps timing
 * in t0 (first frame) and t1 (finish request) and schedules its own next frame. finish starts a
 * 260 ms shrink and fade, then runs the callback once. Unless once() was called, the arcs dim and
 * then pulse in turn every 1.5 s until finish.
 */
package cc.cyvinor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * 自绘品牌标记：三道弧加一个中心点，不用图像资源，颜色跟主题。
 */
final class Mark extends View {
    // zhuyue 皮肤且没有自定强调色时用固定的品牌蓝，否则跟主题强调色。
    static int dotColor(Context ctx, boolean dark) {
        android.content.SharedPreferences sp = ctx.getSharedPreferences("ui", 0);
        boolean themed = !"zhuyue".equals(sp.getString("skin", "native"))
                || !sp.getString(dark ? "accent_dark" : "accent_light", "").isEmpty();
        return themed
                ? BrowserPane.pal(ctx, dark, "accent")
                : Color.parseColor(dark ? "#3a8ef6" : "#2b80f7");
    }

    // 半径（以 48 为边长计）和弧度：21/48 · 13/48 · 5/48
    private static final float[] R = {21f, 13f, 5f};
    /**
     * Sweep in degrees for each arc, same order as R.
     */
    private static final float[] SWEEP = {218.27f, 270f, 270f};

    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final int fg;
    /**
     * -1 means unset: t0 is set on the first onDraw, t1 by finish.
     */
    private long t0 = -1, t1 = -1;
    private Runnable onDone;
    private boolean loop = true;

    Mark(Context ctx, int foreground, int accent) {
        super(ctx);
        fg = foreground;
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        dot.setColor(accent);
    }

    /**
     * 只播一遍，不循环。
     */
    Mark once() {
        loop = false;
        return this;
    }

    /**
     * 收成点再散走，收完调 after——转到下一屏或拿掉自己，由调方定。
     */
    void finish(Runnable after) {
        // A second call is ignored, keeping the first callback and not restarting the fade.
        if (t1 >= 0) return;
        onDone = after;
        t1 = now();
        postInvalidateOnAnimation();
    }

    private static long now() {
        return SystemClock.uptimeMillis();
    }

    private static float clamp(float x) {
        return x < 0 ? 0 : x > 1 ? 1 : x;
    }

    private static float ease(float x) {
        // Ease-out cubic clamped to 0..1; x of 0.5 gives 1 - 0.125 = 0.875.
        x = 1 - clamp(x);
        return 1 - x * x * x;
    }

    @Override
    protected void onDraw(Canvas c) {
        long now = now();
        if (t0 < 0) t0 = now;
        float e = now - t0;
        // One grid unit; a 96 px square view gives u = 2, so the outer arc radius is 42 px.
        float u = Math.min(getWidth(), getHeight()) / 48f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Ramps from 0 to 1 over the 260 ms after finish; it drives the alpha fade and the 12%
        // shrink.
        float done = t1 < 0 ? 0 : clamp((float) (now - t1) / 260);

        c.save();
        // 散走：整个收一下 + 渐隐
        float s = 1 - 0.12f * ease(done);
        c.scale(s, s, cx, cy);
        int a = (int) ((1 - done) * 255);
        arc.setStrokeWidth(2.6f * u);

        // The dot starts at 550 ms and is fully in at 850 ms; once finish is called it is shown at
        // full strength.
        float dotIn = t1 < 0 ? ease((e - 550) / 300f) : 1f;
        if (dotIn > 0) {
            dot.setAlpha((int) (a * dotIn));
            c.drawCircle(cx, cy, 2.4f * u, dot);
        }
        for (int i = 0; i < 3; i++) {
            // Each arc starts 120 ms after the previous one and takes 900 ms, so the third
            // completes at 1140 ms.
            float p = ease((e - i * 120f) / 900f);   // 三道依次错开画出
            if (t1 >= 0) p = Math.max(p, ease((float) (now - t1) / 120));  // 收尾时各道弧快速补满
            if (p <= 0) continue;
            float pulse = 1f;
            // 等待期每 1.5 秒三道弧依次脉动一次
            if (loop && t1 < 0 && e > 1400) {
                // Arc 2 (smallest radius) has no shift and arc 0 is shifted by 0.32, so pulses run
                // from the inner arc outward; each rises and falls over 0.45 of the cycle, peaking
                // at 0.225, with a 0.38 floor.
                float ph = ((e - 1400) % 1500) / 1500f - (2 - i) * 0.16f;
                pulse = 0.38f + 0.62f * (ph < 0 || ph > 0.45f ? 0f : (float) Math.sin(ph / 0.45f * Math.PI));
            } else if (loop && t1 < 0 && e > 1100)
                pulse = 1f - 0.62f * clamp((e - 1100) / 300f);   // 循环时先暗下去，再接上脉动
            arc.setColor(fg);
            arc.setAlpha((int) (a * pulse));
            float r = R[i] * u;
            box.set(cx - r, cy - r, cx + r, cy + r);
            // Starts at -45 degrees and sweeps in the negative direction by SWEEP[i] times
            // progress.
            c.drawArc(box, -45f, -SWEEP[i] * p, false, arc);
        }
        c.restore();

        if (t1 >= 0 && done >= 1) {
            // onDone is cleared before running, so the callback runs once even if another frame is
            // drawn.
            Runnable go = onDone;
            onDone = null;
            if (go != null) go.run();
            return;
        }
        // A non-looping mark stops requesting frames after 1200 ms, by which time all arcs have
        // completed.
        if (loop || t1 >= 0 || e < 1200) postInvalidateOnAnimation();
    }
}
