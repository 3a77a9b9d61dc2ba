/*
 * Watches a foldable device's display features through androidx.window.extensions using only
 * reflection, so the app still runs where the library is absent. start finds the extension, reads
 * its vendor API level, and registers a dynamic-proxy Consumer whose accept calls take. take turns
 * each reported feature into a Feat and sorts them, then on the UI thread replaces feats and calls
 * the Sink. stop unregisters the same proxy, so it only has an effect after a start that
 * registered.
 */
package cc.cyvinor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * 通过反射接 androidx.window.extensions，监听折叠屏的显示特征，不硬依赖扩展库。
 */
final class Fold {

    static final String TAG = "ccfold";

    interface Sink {
        /**
         * Called on the UI thread after each layout report, with feats already replaced.
         */
        void onFold(Fold fold);
    }

    /** 一条显示特征：区域、类型和状态 */
    static final class Feat {
        final Rect r;
        final int type, state;

        Feat(Rect r, int type, int state) {
            this.r = r;
            this.type = type;
            this.state = state;
        }
    }

    private final Activity act;
    private final Sink sink;
    private Object comp;          // WindowLayoutComponent
    private Object cb;            // 我们实现的 Consumer 代理
    private Method remove;
    /**
     * Stays 0 if the extension lookup fails before the level is read.
     */
    int vendor;                   // 扩展的 vendor API level
    /**
     * Replaced as a whole list, and only on the UI thread inside take's runnable, so UI code never
     * sees a half-built list.
     */
    List<Feat> feats = new ArrayList<>();

    Fold(Activity act, Sink sink) {
        this.act = act;
        this.sink = sink;
    }

    void start() {
        try {
            Class<?> p = Class.forName("androidx.window.extensions.WindowExtensionsProvider");
            Object ext = p.getMethod("getWindowExtensions").invoke(null);
            // Read before the layout component is fetched, so the failure log can include it.
            vendor = (Integer) ext.getClass().getMethod("getVendorApiLevel").invoke(ext);
            comp = ext.getClass().getMethod("getWindowLayoutComponent").invoke(ext);
            if (comp == null) {
                android.util.Log.i(TAG, "vendor " + vendor + "，没有 WindowLayoutComponent");
                return;
            }
            // Consumer 代理：accept 转给 take，其余 Object 方法按身份实现。
            // vendor >= 2 用扩展库自己的 Consumer 接口，更早的用 java.util.function.Consumer
            InvocationHandler h = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method m, Object[] a) {
                    String name = m.getName();
                    if (name.equals("accept") && a != null && a.length == 1) {
                        take(a[0]);
                        return null;
                    }
                    // Identity-based hashCode and equals let the extension find this same listener
                    // in its own collections when it is removed.
                    if (name.equals("hashCode")) return System.identityHashCode(proxy);
                    if (name.equals("equals")) return a != null && proxy == a[0];
                    if (name.equals("toString")) return "ccfold-consumer";
                    return null;
                }
            };
            Class<?> cls = comp.getClass();
            // The vendor level picks both the Consumer interface and the add signature (Context
            // for level 2+, Activity before). remove is looked up with the same interface so that
            // stop matches the registration.
            if (vendor >= 2) {
                Class<?> ci = Class.forName("androidx.window.extensions.core.util.function.Consumer");
                cb = Proxy.newProxyInstance(ci.getClassLoader(), new Class[]{ci}, h);
                cls.getMethod("addWindowLayoutInfoListener", Context.class, ci).invoke(comp, act, cb);
                remove = cls.getMethod("removeWindowLayoutInfoListener", ci);
            } else {
                cb = Proxy.newProxyInstance(java.util.function.Consumer.class.getClassLoader(),
                        new Class[]{java.util.function.Consumer.class}, h);
                cls.getMethod("addWindowLayoutInfoListener", Activity.class, java.util.function.Consumer.class)
                        .invoke(comp, act, cb);
                remove = cls.getMethod("removeWindowLayoutInfoListener", java.util.function.Consumer.class);
            }
            android.util.Log.i(TAG, "listening, vendor " + vendor);
        } catch (ClassNotFoundException e) {
            android.util.Log.i(TAG, "没有 window extensions：" + e.getMessage());
        } catch (Throwable t) {
            // Any other reflective failure is only logged, and the app carries on without fold
            // data.
            android.util.Log.w(TAG, "start failed (vendor " + vendor + ")", t);
        }
    }

    void stop() {
        // remove and cb are set only after registration succeeded, so this does nothing if start
        // never got that far.
        try { if (remove != null && cb != null) remove.invoke(comp, cb); }
        catch (Throwable t) { android.util.Log.w(TAG, "stop failed", t); }
        remove = null;
        cb = null;
    }

    private void take(Object layoutInfo) {
        final List<Feat> got = new ArrayList<>();
        StringBuilder dump = new StringBuilder();
        try {
            // take is called from the extension, so results are collected into a local list first.
            for (Object f : (List<?>) layoutInfo.getClass().getMethod("getDisplayFeatures").invoke(layoutInfo)) {
                Class<?> cls = f.getClass();
                Rect r = (Rect) cls.getMethod("getBounds").invoke(f);
                dump.append(cls.getSimpleName()).append(' ').append(r.toShortString());
                // 没有 getType 的特征只记日志，不收
                Method getType;
                try {
                    getType = cls.getMethod("getType");
                } catch (NoSuchMethodException ignored) {
                    // A feature without getType has its bounds logged but is not collected.
                    continue;
                }
                int type = (Integer) getType.invoke(f);
                int state = (Integer) cls.getMethod("getState").invoke(f);
                dump.append(" type=").append(type).append(" state=").append(state).append("; ");
                got.add(new Feat(r, type, state));
            }
        } catch (Throwable t) {
            // A failure part-way keeps the features parsed before it.
            android.util.Log.w(TAG, "parse failed", t);
        }
        // 先按 left、再按 top 排序
        got.sort((x, y) -> x.r.left != y.r.left ? x.r.left - y.r.left : x.r.top - y.r.top);
        android.util.Log.i(TAG, "layout: " + (dump.length() == 0 ? "(no features)" : dump));
        // feats and the Sink call are touched only on the UI thread.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                feats = got;
                sink.onFold(Fold.this);
            }
        });
    }
}
