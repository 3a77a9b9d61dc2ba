/*
 * Keeps the user's consent switches. A switch granted in this process goes into MEM and is trusted
 * as is. On API 30+ with a secure lock screen, grant() also queues the request and opens the
 * internal CONSENT activity, whose runNext() handles PENDING one item at a time under the running
 * flag. An item is saved as a value plus a signature from a fresh AndroidKeyStore key that needs
 * user authentication and carries an attestation challenge over the same bytes; when a raw link is
 * given, PageConsent saves it instead. On later starts get() refills MEM by restoring a page
 * record or re-verifying the signature and attestation chain, and remembers rejected records in
 * BAD_SIG; the queue, request maps and running flag change under LOCK.
 */
package cc.cyvinor;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * 用户明确同意的开关。
 *
 * 本进程里点过就记在内存里，当次有效。设了锁屏时再用锁屏验证，拿硬件密钥签名后存下；
 * 以后启动时验签（含密钥认证链），验过才认。
 */
final class Consent {

    static final String TAG = "cccodroid-consent";
    /**
     * Consent names: each is the key into MEM, BAD_SIG and the stored preferences, and a persisted
     * one gets its own keystore alias ALIAS + name.
     */
    static final String WEBDEBUG = "webdebug";

    static final String DEV_ON = "dev.on";
    static final String DEV_A11Y = "dev.a11y";

    static final String SHZ_AUTO = "shz.autostart";
    static final String SHZ_TCP = "shz.adb.keepalive";

    /**
     * Preferences file holding page records and the value/signature pairs; dropSaved and the save
     * paths write it with commit(), so a following get() reads the new state.
     */
    private static final String PREFS = "consent";
    private static final String ALIAS = "cc_consent_";
    /**
     * NOASK and KEEPALIVE also name the plaintext booleans that dropLegacy() clears from the priv
     * preferences.
     */
    static final String NOASK = "noask";
    static final String KEEPALIVE = "keepalive";

    // 密钥认证链信任的根
    static final Set<String> ROOTS = new HashSet<>(Arrays.asList(new String[]{"", ""}));

    /**
     * Persisting needs API 30 or later, because signing() uses setUserAuthenticationParameters,
     * plus a secure lock screen; without both, grants stay in memory for this process only.
     */
    static boolean persistable(Context c) {
        if (Build.VERSION.SDK_INT < 30) return false;
        KeyguardManager km = c.getSystemService(KeyguardManager.class);
        return km != null && km.isDeviceSecure();
    }

    // 本进程内点过的同意，直接信，不再验签
    private static final Map<String, String> MEM = new ConcurrentHashMap<>();
    /**
     * True while one flow (a queued signature, a page flow or grantAfterVerification) is in
     * progress; cleared by done(), finishVerifiedGrant(), the Activity-gone branch in runNext0()
     * or runNext()'s catch, always under LOCK.
     */
    private static boolean running;
    /**
     * Waiting requests as {name, value, rawLink}; a null rawLink takes the per-key signature path,
     * otherwise the page path; grant() keeps at most one entry per name.
     */
    private static final ArrayDeque<String[]> PENDING = new ArrayDeque<>();

    /**
     * One grantAfterVerification() request: current is re-read before prompting and before
     * writing, and finished makes sure complete is called at most once.
     */
    private static final class VerifiedGrant {
        final String name;
        final String value;
        final BooleanSupplier current;
        final Consumer<Boolean> complete;
        boolean finished;

        VerifiedGrant(String name, String value,
                      BooleanSupplier current, Consumer<Boolean> complete) {
            this.name = name;
            this.value = value;
            this.current = current;
            this.complete = complete;
        }
    }

    private static final Object LOCK = new Object();
    /**
     * Latest page request per name, compared by identity, so a newer grant() or a revoke() quietly
     * retires an older page flow that is still running.
     */
    private static final Map<String, String[]> PAGE_REQUESTS = new HashMap<>();
    /**
     * The single live renewal request; grant() and revoke() for the same name null it, which makes
     * its pending callbacks skip the write.
     */
    private static VerifiedGrant verifiedGrant;

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Bytes that get signed: package name, consent name and value as UTF-8, so one signature
     * covers the app, the item and the value together.
     */
    private static byte[] msg(Context c, String name, String value) {
        return (c.getPackageName() + "" + name + "" + value).getBytes(StandardCharsets.UTF_8);
    }

    // 同一串既进证书链（认证挑战）又进签名
    private static byte[] challenge(Context c, String name, String value) throws Exception {
        // SHA-256 of the signed bytes, 32 bytes, set as the key's attestation challenge in
        // signing() and recomputed in attested() for the check.
        return MessageDigest.getInstance("SHA-256").digest(msg(c, name, value));
    }

    // 取出这项密钥的证书链并验认证；验过返回叶子证书，否则 null
    private static X509Certificate attested(Context c, KeyStore ks,
                                            String name, String value) throws Exception {
        final String alias = ALIAS + name, why;
        final Certificate[] chain = ks.getCertificateChain(alias);
        final Date created = ks.getCreationDate(alias);
        // A missing alias gives a null chain or creation date; that counts as not attested.
        if (chain == null || created == null) {
            Log.w(TAG, name + "");
            return null;
        }
        X509Certificate[] x = new X509Certificate[chain.length];
        for (int i = 0; i < x.length; i++) {
            // Any certificate that is not X.509 rejects the whole chain.
            if (!(chain[i] instanceof X509Certificate)) return null;
            x[i] = (X509Certificate) chain[i];
        }
        // KeyAttest.check returns an empty string on success and a reason otherwise; it gets the
        // challenge rebuilt from name and value, the package name and the key's creation time in
        // milliseconds.
        if (!(why = KeyAttest.check(x, ROOTS, challenge(c, name, value),
                c.getPackageName(), created.getTime())).isEmpty()) {
            Log.w(TAG, name + " 的认证链验不过：" + why);
            return null;
        }
        // The leaf is the key's own certificate; verify() checks the stored signature with its
        // public key.
        return x[0];
    }

    static String get(Context c, String name) {
        // 本进程点过开关，直接信
        String v = MEM.get(name);
        // A value granted in this process is returned without touching storage or the keystore.
        if (v != null) return v;

        SharedPreferences prefs = sp(c);
        String pageRecord = prefs.getString("page." + name, null);
        // A page record already found tampered is skipped without calling PageConsent again while
        // the stored record stays the same.
        if (pageRecord != null && !pageRecord.equals(BAD_SIG.get(name))) {
            // One-element array used as an out flag: only when restore() returns null and sets it
            // is the record remembered as bad; a plain null falls through to the signature path.
            boolean[] tamper = new boolean[1];
            String saved = PageConsent.restore(c, name, pageRecord, tamper);
            if (saved != null) {
                // Under LOCK a value granted meanwhile wins, and the restored value is cached only
                // if the stored record is still the one that was checked, since a grant() or
                // revoke() during restore would have replaced or removed it.
                synchronized (LOCK) {
                    String live = MEM.get(name);
                    if (live != null) return live;
                    if (pageRecord.equals(prefs.getString("page." + name, null))) {
                        MEM.put(name, saved);
                        return saved;
                    }
                }
            } else if (tamper[0]) {
                synchronized (LOCK) {
                    if (pageRecord.equals(prefs.getString("page." + name, null))) BAD_SIG.put(name, pageRecord);
                }
            }
        }

        // The signature path needs both a stored value and its Base64 signature; if either is
        // missing the consent is off.
        v = prefs.getString("" + name, null);
        String s = prefs.getString("" + name, null);
        if (v == null || s == null) return null;

        // 验不过的那一对记下来，同一对再来直接拒
        String pair = v + "" + s;
        // A value/signature pair that already failed is refused here without loading the keystore.
        if (pair.equals(BAD_SIG.get(name))) return null;

        Boolean ok = verify(c, name, v, s);
        if (ok != Boolean.TRUE) {
            // Only a definite failure is cached; a null result means the keystore could not answer
            // now, so the next call tries again.
            if (ok == Boolean.FALSE) BAD_SIG.put(name, pair);
            // ok == null：这次核不了，当没同意，但不记成坏签名
            Log.w(TAG, name + (ok == Boolean.FALSE ? " 的签名验不过，当作没同意" : " 的签名这次核不了，当作没同意"));
            return null;
        }
        // Same re-check as the page path: the pair is cached only if MEM is still empty and the
        // stored value and signature did not change during verification.
        synchronized (LOCK) {
            String live = MEM.get(name);
            if (live != null) return live;
            prefs = sp(c);
            if (!v.equals(prefs.getString("" + name, null))
                    || !s.equals(prefs.getString("" + name, null))) {
                return null;
            }
            MEM.put(name, v);
        }
        return v;
    }

    /**
     * On means get() found any value at all, whether from memory, a page record or a verified
     * signature.
     */
    static boolean on(Context c, String name) {
        return get(c, name) != null;
    }

    // 验不过的存档内容；内容不变就不再重验
    private static final Map<String, String> BAD_SIG = new ConcurrentHashMap<>();

    /**
     * No raw link, so a persisted grant takes the per-key signature path.
     */
    static void grant(Context c, String name, String value) {
        grant(c, name, value, null);
    }

    static void grant(Context c, String name, String value, String rawLink) {
        synchronized (LOCK) {
            // Any older page request or renewal for this name is retired first, so its callbacks
            // will not save a stale value.
            PAGE_REQUESTS.remove(name);
            if (verifiedGrant != null && verifiedGrant.name.equals(name)) verifiedGrant = null;
            // The consent takes effect at once in memory, before any lock screen check.
            MEM.put(name, value);
            // 先抹掉旧存档；没设锁屏就只在内存里当次有效
            dropSaved(c, name);
            // Without a secure lock screen nothing is queued and no activity opens; the grant
            // lasts for this process only.
            if (!persistable(c)) return;

            // An older queued entry for the name is replaced, so quick toggles leave only the
            // latest value waiting.
            PENDING.removeIf(e -> e[0].equals(name));
            String[] req = {name, value, rawLink};
            if (rawLink != null) PAGE_REQUESTS.put(name, req);
            PENDING.add(req);
        }
        // 弹出锁屏验证页
        try {
            // Started outside LOCK; NEW_TASK lets c be a non-Activity context.
            c.startActivity(MainActivity.internal(c, "cc.cyvinor.CONSENT")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            // If the activity cannot open, the request stays queued and runs the next time
            // runNext() is called.
            Log.w(TAG, "弹不出锁屏验证", e);
        }
    }

    // 关掉不用验证：内存、队列、存档和密钥一起删
    static void revoke(Context c, String name) {
        // Everything happens under LOCK, so a flow checking MEM, PENDING or PAGE_REQUESTS
        // afterwards sees the switch as gone.
        synchronized (LOCK) {
            PAGE_REQUESTS.remove(name);
            if (verifiedGrant != null && verifiedGrant.name.equals(name)) verifiedGrant = null;
            MEM.remove(name);
            PENDING.removeIf(e -> e[0].equals(name));
            dropSaved(c, name);
        }
    }

    private static void dropSaved(Context c, String name) {
        // The page marker and the remembered bad record go first, so a later save starts from a
        // clean state.
        PageConsent.removeMarker(name);
        BAD_SIG.remove(name);
        SharedPreferences prefs = sp(c);
        boolean legacy = prefs.contains("" + name)
                || prefs.contains("" + name);
        boolean page = prefs.contains("page." + name);
        if (legacy || page) {
            // Both the page record and the signature pair are removed in one synchronous commit,
            // whichever of them existed.
            prefs.edit().remove("page." + name)
                    .remove("" + name).remove("" + name).commit();
        }
        // Unused PageConsent roots are pruned in the background only when a page record was
        // removed.
        if (page) PageConsent.pruneUnusedRootsAsync(c);
        // The keystore key exists only on the signature path, so it is deleted only when that pair
        // was stored; a failure is logged and the prefs stay cleared.
        if (!legacy) return;
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(ALIAS + name);
        } catch (Exception e) {
            Log.w(TAG, "" + name, e);
        }
    }

    /** 清掉老版本明文存的同意项，返回作废的项数。 */
    static int dropLegacy(Context c) {
        // Counts only entries that were switched on: with NOASK true and KEEPALIVE false, priv
        // adds 1, and both keys are removed either way.
        SharedPreferences priv = c.getSharedPreferences("priv", Context.MODE_PRIVATE);
        SharedPreferences dt = c.getSharedPreferences("devtools", Context.MODE_PRIVATE);
        int saved = 0;
        if (priv.contains(NOASK) || priv.contains(KEEPALIVE)) {
            saved += (priv.getBoolean(NOASK, false) ? 1 : 0)
                    + (priv.getBoolean(KEEPALIVE, false) ? 1 : 0);
            priv.edit().remove(NOASK).remove(KEEPALIVE).commit();
        }
        // The devtools file is handled the same way: a boolean counts when true, a string when it
        // is anything but "off".
        if (dt.contains("") || dt.contains("") || dt.contains("")) {
            saved += (dt.getBoolean("", false) ? 1 : 0)
                    + (dt.getString("", "off").equals("off") ? 0 : 1);
            dt.edit().remove("").remove("").remove("").commit();
        }
        if (saved > 0) Log.w(TAG, "老版本明文存的 " + saved + " 项同意已作废，要重新打开");
        return saved;
    }

    /**
     * Maps a consent name to the translated prompt subtitle; an unknown name is shown as it
     * stands.
     */
    private static String label(String name, String value) {
        switch (name) {
            case DEV_ON: return Tr.t("");
            case DEV_A11Y:
                // For DEV_A11Y the subtitle depends on which value is being granted.
                return Tr.t("".equals(value) ? "读屏和点按：常开" : "读屏和点按：用时自动开");
            case SHZ_AUTO: return Tr.t("");
            case SHZ_TCP: return Tr.t("");
            case KEEPALIVE: return Tr.t("后台保活增强");
            case WEBDEBUG: return Tr.t("");
            case NOASK: return Tr.t("");
            default: return name;
        }
    }

    /** 经锁屏验证后直接保存这项同意；结果交给 done。 */
    static void grantAfterVerification(Activity a, String name, String value,
                                       BooleanSupplier current, Consumer<Boolean> done) {
        final VerifiedGrant request = new VerifiedGrant(name, value, current, done);
        synchronized (LOCK) {
            // 同意流程同时只有一项
            if (running || !PENDING.isEmpty() || !persistable(a) || !current.getAsBoolean()
                    || MEM.containsKey(name)) {
                done.accept(false);
                return;
            }
            // Claiming running here keeps runNext() from starting a queued item until
            // finishVerifiedGrant() releases it.
            verifiedGrant = request;
            running = true;
        }
        new Thread(() -> {
            try {
                // 已经有有效的同意就不再验证
                if (get(a, name) != null) {
                    a.runOnUiThread(() -> finishVerifiedGrant(a, request, false));
                    return;
                }
                // Key generation and attestation run on this thread; signing() returns null when
                // attestation fails, and verifyGrant() treats that as failure.
                Signature sig = signing(a, name, value);
                a.runOnUiThread(() -> verifyGrant(a, request, sig));
            } catch (Exception e) {
                Log.w(TAG, "无法准备续期验证", e);
                a.runOnUiThread(() -> finishVerifiedGrant(a, request, false));
            }
        }, "consent-renewal").start();
    }

    private static void verifyGrant(Activity a, VerifiedGrant request, Signature sig) {
        synchronized (LOCK) {
            // Re-checked on the UI thread, since a grant(), revoke() or closing Activity may have
            // happened while the key was made.
            if (sig == null || verifiedGrant != request || !request.current.getAsBoolean()
                    || a.isFinishing() || a.isDestroyed()) {
                finishVerifiedGrant(a, request, false);
                return;
            }
        }
        try {
            BiometricPrompt bp = new BiometricPrompt.Builder(a)
                    .setTitle(Tr.t("用锁屏验证保存这项设置"))
                    .setSubtitle(label(request.name, request.value))
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                            | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .build();
            // The key needs user authentication for every use, so the Signature only becomes
            // usable after this prompt succeeds.
            bp.authenticate(new BiometricPrompt.CryptoObject(sig), new CancellationSignal(),
                    a.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                    boolean ok = false;
                    try {
                        Signature s = r.getCryptoObject().getSignature();
                        s.update(msg(a, request.name, request.value));
                        String out = Base64.encodeToString(s.sign(), Base64.NO_WRAP);
                        synchronized (LOCK) {
                            // 请求已失效或页面已关闭时不写入存储
                            if (verifiedGrant == request && request.current.getAsBoolean()
                                    && !a.isFinishing() && !a.isDestroyed()) {
                                // Moving to the signature path drops the page marker and page
                                // record in the same commit that stores value and signature.
                                PageConsent.removeMarker(request.name);
                                ok = sp(a).edit().remove("page." + request.name)
                                        .putString("" + request.name, request.value)
                                        .putString("" + request.name, out).commit();
                                // On success the bad-record entry is cleared and MEM is filled; if
                                // the commit fails the partial pair is removed again.
                                if (ok) {
                                    BAD_SIG.remove(request.name);
                                    MEM.put(request.name, request.value);
                                } else sp(a).edit()
                                        .remove("" + request.name)
                                        .remove("" + request.name).commit();
                            }
                        }
                    } catch (Exception e) { Log.w(TAG, "", e); }
                    finishVerifiedGrant(a, request, ok);
                }

                @Override public void onAuthenticationError(int code, CharSequence msg) {
                    // Cancellation also lands here; nothing is written and the result is false.
                    finishVerifiedGrant(a, request, false);
                }
            });
        } catch (RuntimeException e) {
            Log.w(TAG, "无法显示续期验证", e);
            finishVerifiedGrant(a, request, false);
        }
    }

    private static void finishVerifiedGrant(Activity a, VerifiedGrant request, boolean result) {
        synchronized (LOCK) {
            // Finishing twice is ignored, so error and success paths cannot both report.
            if (request.finished) return;
            request.finished = true;
            verifiedGrant = null;
            running = false;
        }
        // The callback runs outside LOCK, then runNext() resumes the queue that running held back.
        request.complete.accept(result);
        runNext(a);
    }

    private static Signature signing(Context c, String name, String value) throws Exception {
        // Generates a pair under ALIAS + name; AndroidKeyStore replaces any earlier key under the
        // same alias.
        KeyPairGenerator kg = KeyPairGenerator.getInstance(
                "", "AndroidKeyStore");
        kg.initialize(new KeyGenParameterSpec.Builder(ALIAS + name,
                        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG
                        | KeyProperties.AUTH_DEVICE_CREDENTIAL)
                // 以后录入新指纹，密钥不失效
                .setInvalidatedByBiometricEnrollment(false)
                // 同一串也进证书链
                .setAttestationChallenge(challenge(c, name, value))
                .build());
        PrivateKey k = kg.generateKeyPair().getPrivate();
        // 认证链验不过就删掉这把密钥
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The chain is checked right after creation; if it fails, the new key is deleted and null
        // tells callers to keep the grant in memory only.
        if (attested(c, ks, name, value) == null) {
            try {
                ks.deleteEntry(ALIAS + name);
            } catch (Exception ignore) {}
            return null;
        }
        Signature s = Signature.getInstance("");
        // initSign succeeds before authentication; sign() works only after the CryptoObject
        // prompt.
        s.initSign(k);
        return s;
    }

    /**
     * Catches Throwable because a failure escaping runNext0 would otherwise leave running stuck
     * true and block the queue.
     */
    static void runNext(Activity a) {
        try {
            runNext0(a);
        } catch (Throwable e) {
            // 连 Error 一起兜住，别让 running 卡死
            Log.w(TAG, "锁屏签名出错", e);
            synchronized (LOCK) {
                running = false;
            }
        }
    }

    private static void runNext0(Activity a) {
        final String[] req;
        synchronized (LOCK) {
            // Only one flow at a time; the finishing flow calls runNext() again.
            if (running) return;
            if (a.isDestroyed() || a.isFinishing()) return;
            req = PENDING.poll();
            if (req == null) return;
            // The queued value no longer matches MEM, so the entry is dropped and the next one is
            // tried through a fresh UI-thread call instead of looping under LOCK.
            if (!req[1].equals(MEM.get(req[0]))) {
                // 排队期间值已经变了，跳过这条
                a.runOnUiThread(() -> runNext(a));
                return;
            }
            running = true;
        }
        final String name = req[0], value = req[1];
        // Requests with a raw link go through PageConsent instead of a per-item key.
        if (req[2] != null) { runPage(a, req); return; }
        // 生成密钥放后台线程
        new Thread(() -> {
            final Signature start;
            try {
                start = signing(a, name, value);
                // Attestation failed; done() shows the message and releases running, while the
                // in-memory consent stays in force.
                if (start == null) {
                    // 密钥认证不过，只在本次有效
                    a.runOnUiThread(() -> done(a, Tr.f(
                            "这台设备做不了硬件密钥认证，「{0}」只在这次运行有效",
                            label(name, value))));
                    return;
                }
            } catch (Exception e) {
                Log.w(TAG, "生成签名钥匙失败", e);
                a.runOnUiThread(() -> done(a, Tr.f(
                        "没能保存「{0}」，只在这次运行有效：", label(name, value)) + e.getMessage()));
                return;
            }
            a.runOnUiThread(() -> {
                // Activity 已销毁就不弹验证框，放行下一条
                if (a.isDestroyed() || a.isFinishing()) {
                    synchronized (LOCK) {
                        running = false;
                    }
                    return;
                }
                BiometricPrompt bp = new BiometricPrompt.Builder(a)
                        .setTitle(Tr.t("用锁屏验证保存这项设置"))
                        .setSubtitle(label(name, value))
                        .setDescription(Tr.t("验证后，重启 cccodroid 也会保持打开。不验证的话只在这次运行有效。这样别的程序就改不了这项设置。"))
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                                | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                        .build();
                try {
                    bp.authenticate(new BiometricPrompt.CryptoObject(start), new CancellationSignal(),
                            a.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            try {
                                Signature s = r.getCryptoObject().getSignature();
                                s.update(msg(a, name, value));
                                String out = Base64.encodeToString(s.sign(), Base64.NO_WRAP);
                                // 值没变才保存签名
                                synchronized (LOCK) {
                                    // The signature is stored only if MEM still holds this value;
                                    // a revoke or new value during the prompt leaves storage as it
                                    // was.
                                    if (value.equals(MEM.get(name))) {
                                        BAD_SIG.remove(name);
                                        sp(a).edit().putString("" + name, value)
                                                .putString("" + name, out).commit();
                                    }
                                }
                                done(a, Tr.f("", label(name, value)));
                            } catch (Exception e) {
                                Log.w(TAG, "", e);
                                done(a, Tr.f(
                                        "签名失败，「{0}」只在这次运行有效", label(name, value)));
                            }
                        }
                        @Override public void onAuthenticationError(int code, CharSequence msg) {
                            // 含取消；内存里的同意当次仍有效
                            Log.i(TAG, "锁屏验证取消/出错 " + code + ": " + msg);
                            // The in-memory grant stays in force after cancel or error; only
                            // persistence is skipped.
                            done(a, Tr.f(
                                    "没有保存，「{0}」只在这次运行有效", label(name, value)));
                        }
                    });
                } catch (Exception e) {
                    // 弹不出来就收不到回调，这里自己收尾
                    Log.w(TAG, "", e);
                    done(a, Tr.f(
                            "没能弹出锁屏验证，「{0}」只在这次运行有效", label(name, value)));
                }
            });
        }, "consent-keygen").start();
    }

    private static void runPage(Activity activity, String[] req) {
        new Thread(() -> {
            try {
                // An existing page authority for this link saves straight away, with no new
                // enrollment or prompt.
                if (PageConsent.authority(activity, req[2]) != null) {
                    savePage(activity, req);
                    return;
                }
                // A request that is no longer current ends with no toast.
                if (!currentPageRequest(activity, req)) {
                    finishPage(activity, req, null);
                    return;
                }
                // Enrollment creates key material, so it runs off the UI thread; its rootId must
                // be discarded on every path that does not activate it.
                PageConsent.Enrollment enrollment = PageConsent.enroll(activity);
                activity.runOnUiThread(() -> promptPage(activity, req, enrollment));
            } catch (Exception e) {
                Log.w(TAG, "无法开始页面验证", e);
                finishPage(activity, req, Tr.f(
                        "没有保存，「{0}」只在这次运行有效", label(req[0], req[1])));
            }
        }, "consent-page-keygen").start();
    }

    private static boolean currentPageRequest(Activity activity, String[] req) {
        synchronized (LOCK) {
            // Current means the stored request is this exact array and PageConsent still sees the
            // link as current.
            return PAGE_REQUESTS.get(req[0]) == req && PageConsent.current(activity, req[2]);
        }
    }

    private static void promptPage(Activity activity, String[] req, PageConsent.Enrollment enrollment) {
        // A stale request or closed Activity throws away the unused enrollment root and ends with
        // no toast.
        if (activity.isFinishing() || activity.isDestroyed() || !currentPageRequest(activity, req)) {
            PageConsent.discard(enrollment.rootId);
            finishPage(activity, req, null);
            return;
        }
        try {
            BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                    .setTitle(Tr.t("用锁屏验证保存这项设置"))
                    .setSubtitle(label(req[0], req[1]))
                    .setDescription(Tr.t("验证后可在本次访问「设备与权限」期间保存该页上的其他更改。"))
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                            | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .build();
            // Every exit below calls finishPrompt, so the prompting flag is cleared on success,
            // error and exception.
            PageConsent.setPrompting(activity, req[2], true);
            prompt.authenticate(new BiometricPrompt.CryptoObject(enrollment.signing),
                    new CancellationSignal(), activity.getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    // 签名和保存放后台线程
                    new Thread(() -> {
                        try {
                            PageConsent.Authority authority = enrollment.complete(activity,
                                    result.getCryptoObject().getSignature());
                            synchronized (LOCK) {
                                // Under LOCK the request must still be current and activate() must
                                // accept the authority; otherwise the root is discarded and
                                // nothing is saved.
                                if (!currentPageRequest(activity, req)
                                        || !PageConsent.activate(activity, req[2], authority)) {
                                    PageConsent.finishPrompt(activity, req[2], false);
                                    PageConsent.discard(enrollment.rootId);
                                    finishPage(activity, req, null);
                                    return;
                                }
                                PageConsent.finishPrompt(activity, req[2], true);
                            }
                            // Saved outside this lock block; savePage() takes LOCK itself and
                            // checks the request again.
                            savePage(activity, req);
                        } catch (Exception error) {
                            PageConsent.finishPrompt(activity, req[2], false);
                            PageConsent.discard(enrollment.rootId);
                            Log.w(TAG, "页面授权签名失败", error);
                            finishPage(activity, req, Tr.f(
                                    "没有保存，「{0}」只在这次运行有效", label(req[0], req[1])));
                        }
                    }, "consent-page-save").start();
                }

                @Override public void onAuthenticationError(int errorCode, CharSequence message) {
                    PageConsent.finishPrompt(activity, req[2], false);
                    PageConsent.discard(enrollment.rootId);
                    finishPage(activity, req, Tr.f(
                            "没有保存，「{0}」只在这次运行有效", label(req[0], req[1])));
                }
            });
        } catch (Exception e) {
            PageConsent.finishPrompt(activity, req[2], false);
            PageConsent.discard(enrollment.rootId);
            finishPage(activity, req, Tr.f(
                    "没有保存，「{0}」只在这次运行有效", label(req[0], req[1])));
        }
    }

    private static void savePage(Activity activity, String[] req) {
        boolean ok = false;
        try {
            synchronized (LOCK) {
                // The request is checked again inside LOCK, since a revoke or new grant could
                // arrive at any point before this.
                if (currentPageRequest(activity, req)) ok = PageConsent.save(activity, req[2], req[0], req[1]);
            }
        } catch (Exception e) {
            Log.w(TAG, "页面授权保存失败", e);
        }
        finishPage(activity, req, ok ? Tr.f("", label(req[0], req[1]))
                : Tr.f("没有保存，「{0}」只在这次运行有效", label(req[0], req[1])));
    }

    private static void finishPage(Activity activity, String[] req, String toast) {
        synchronized (LOCK) {
            // A superseded request loses its toast, but done() still runs so running is released
            // and the queue moves on.
            if (PAGE_REQUESTS.get(req[0]) != req) {
                toast = null;
            } else {
                PAGE_REQUESTS.remove(req[0]);
            }
        }
        done(activity, toast);
    }

    private static void done(Activity a, String toast) {
        synchronized (LOCK) {
            // Released before the UI hop, so runNext() on the UI thread can start the next item.
            running = false;
        }
        a.runOnUiThread(() -> {
            // Activity 没了就不弹提示，也不接着处理
            if (a.isDestroyed()) return;
            if (toast != null) {
                try {
                    Toast.makeText(a, toast, Toast.LENGTH_LONG).show();
                } catch (Exception ignore) {
                }
            }
            // 接着处理队列里的下一条
            runNext(a);
        });
    }

    // true=验过了  false=密钥在但签名不是这一份  null=这次核不了(TEE/密钥库此刻出不来)
    private static Boolean verify(Context c, String name, String value, String b64) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            KeyStore.Entry e = ks.getEntry(ALIAS + name, null);
            // A missing entry, or one that is not a private key, is a definite failure and is
            // remembered in BAD_SIG.
            if (!(e instanceof KeyStore.PrivateKeyEntry)) return false;
            KeyStore.PrivateKeyEntry pe = (KeyStore.PrivateKeyEntry) e;
            KeyInfo ki = KeyFactory.getInstance(pe.getPrivateKey().getAlgorithm(), "AndroidKeyStore")
                    .getKeySpec(pe.getPrivateKey(), KeyInfo.class);
            // The key's origin and authentication settings must satisfy PrivRules before its chain
            // or signature are trusted.
            if (!keyOk(ki.getOrigin(), ki.isUserAuthenticationRequired(),
                    ki.getUserAuthenticationValidityDurationSeconds())) return false;

            X509Certificate a = attested(c, ks, name, value);
            if (a == null) return false;

            // The stored signature must verify with the attested leaf's public key over the same
            // bytes signing used.
            Signature s = Signature.getInstance("");
            s.initVerify(a.getPublicKey());
            s.update(msg(c, name, value));
            return s.verify(Base64.decode(b64, Base64.NO_WRAP));
        } catch (Exception e) {
            // Any exception, such as the keystore not answering, gives null, so get() refuses this
            // time without marking the pair bad.
            Log.w(TAG, "" + name, e);
            return null;
        }
    }

    /**
     * signing() makes keys with user authentication required and a zero-second validity; those
     * KeyInfo values arrive here as reqUser and timeout.
     */
    static boolean keyOk(int origin, boolean reqUser, int timeout) {
        return PrivRules.consentKeyOk(origin, reqUser, timeout);
    }
}
