package cc.cyvinor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.LocalSocket;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backs the usb-adb commands: listing attached devices and handing an opened device descriptor to
 * a local-socket peer.
 */
final class Usb {

    // Intent action carried by the USB permission broadcast.
    static final String ACTION = "cc.cyvinor.USB_PERMISSION";

    private static UsbManager mgr(Context ctx) {
        return (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    /** True when the device exposes an ADB interface
     *  (vendor-class, subclass 0x42, protocol 1). */
    private static boolean hasAdb(UsbDevice d) {
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface it = d.getInterface(i);
            // 0xff is the vendor-specific interface class.
            if (it.getInterfaceClass() == 0xff
                && it.getInterfaceSubclass() == 0x42
                && it.getInterfaceProtocol() == 1) return true;
        }
        return false;
    }

    private static JSONObject describe(UsbManager m, UsbDevice d) throws Exception {
        String serial = null;
        try {
            // The serial is read only with permission; hasPermission is also checked per call
            // because it changes after the grant.
            if (m.hasPermission(d)) serial = d.getSerialNumber();
        } catch (SecurityException ignored) {}
        return new JSONObject()
            .put("name",         d.getDeviceName())
            .put("vendorId",     d.getVendorId())
            .put("productId",    d.getProductId())
            .put("manufacturer", d.getManufacturerName())
            .put("product",      d.getProductName())
            .put("serial",       serial)
            .put("adb",          hasAdb(d))
            .put("permission",   m.hasPermission(d));
    }

    /** `usb-adb list` — no permission needed. serial is null until
     *  the user grants access. */
    static JSONObject list(Context ctx) throws Exception {
        UsbManager m = mgr(ctx);
        JSONArray arr = new JSONArray();
        for (UsbDevice d : m.getDeviceList().values()) arr.put(describe(m, d));
        return new JSONObject().put("ok", true).put("devices", arr);
    }

    /** Pick the device to open. Explicit `name` wins; otherwise only
     *  "exactly one ADB-capable device attached" qualifies; if more than
     *  one matches the caller must disambiguate. */
    private static UsbDevice pick(UsbManager m, String explicitName) {
        UsbDevice lone = null;
        int adb = 0;
        for (UsbDevice d : m.getDeviceList().values()) {
            // With an explicit name, ADB capability is ignored and no count is kept; an unmatched
            // name returns null.
            if (explicitName != null && !explicitName.isEmpty()) {
                if (d.getDeviceName().equals(explicitName)) return d;
                continue;
            }
            if (hasAdb(d)) { adb++; lone = d; }
        }
        // Zero or two-plus ADB devices both give null, so the caller never guesses between
        // candidates.
        return adb == 1 ? lone : null;
    }

    /** Ask Android for USB permission and wait (bounded) for the
     *  user's response. Returns whether permission is held afterwards. */
    private static boolean ask(Context ctx, UsbManager m, final UsbDevice d, long timeoutS)
            throws InterruptedException {
        if (m.hasPermission(d)) return true;
        // The receiver counts down for any broadcast naming this device, granted or denied; the
        // final hasPermission call decides the result.
        final CountDownLatch done = new CountDownLatch(1);
        BroadcastReceiver rx = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                UsbDevice g = i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (g != null && d.getDeviceName().equals(g.getDeviceName())) done.countDown();
            }
        };
        // From API 33 a receiver must declare exported state; NOT_EXPORTED plus setPackage keep
        // the broadcast inside this app.
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.registerReceiver(rx, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(rx, new IntentFilter(ACTION));
        }
        try {
            Intent it = new Intent(ACTION).setPackage(ctx.getPackageName());
            // From API 31 the system fills in EXTRA_DEVICE and the grant result, which needs a
            // mutable PendingIntent.
            int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            // The device id as request code gives each device its own PendingIntent instead of
            // reusing one.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, d.getDeviceId(), it, flags);
            m.requestPermission(d, pi);
            // A timeout returns without error; hasPermission below then reports false.
            done.await(timeoutS, TimeUnit.SECONDS);
        } finally {
            // Unregistering in finally stops the receiver from leaking when await is interrupted.
            ctx.unregisterReceiver(rx);
        }
        return m.hasPermission(d);
    }

    /** `usb-adb open [name] [timeout]` — ships the device's fd back
     *  over `out` via SCM_RIGHTS. Writes exactly one line of JSON status. */
    static void open(Context ctx, JSONObject args, LocalSocket out) throws Exception {
        UsbManager m = mgr(ctx);
        OutputStream os = out.getOutputStream();

        // Every failure path writes exactly one status line and no descriptor.
        UsbDevice d = pick(m, args.optString("name", null));
        if (d == null) {
            reply(os, new JSONObject().put("ok", false)
                .put("message", Tr.t("没找到唯一一台开了 USB 调试的设备；用 usb-adb list 看看，再用 --name 指定")));
            return;
        }
        // Timeout defaults to 60 seconds.
        if (!ask(ctx, m, d, args.optLong("timeout", 60))) {
            reply(os, new JSONObject().put("ok", false)
                .put("message", Tr.t("USB 授权被拒绝或超时（请在弹出的系统对话框里点「确定」）")));
            return;
        }
        UsbDeviceConnection conn = m.openDevice(d);
        if (conn == null) {
            reply(os, new JSONObject().put("ok", false)
                .put("message", Tr.t("openDevice 失败（设备被别的应用占着？）")));
            return;
        }
        try {
            // The descriptor is attached to the status line written next.
            try (ParcelFileDescriptor pfd = ParcelFileDescriptor.fromFd(conn.getFileDescriptor())) {
                FileDescriptor[] fds = { pfd.getFileDescriptor() };
                // setFileDescriptorsForSend applies to the next write, so it must come directly
                // before reply.
                out.setFileDescriptorsForSend(fds);
                reply(os, describe(m, d).put("ok", true));
            }
        } finally {
            // Releases our copy; the peer received its own descriptor.
            conn.close();
        }
    }

    private static void reply(OutputStream os, JSONObject j) throws Exception {
        os.write((j.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
    }
}
