/*
 * Tracks a single visit for the activity currently on screen, issues short-lived single-use
 * tickets for that visit, and backs page consent with a user-authenticated Android keystore root
 * key. enroll creates a software delegate key pair and a keystore root whose attestation challenge
 * hashes the delegate's public key; Enrollment.complete signs that same message with an authorized
 * Signature to make an Authority, which activate attaches to the visit. save signs a per-page
 * record with the delegate and stores it as JSON in the "consent" preferences, and restore checks
 * the attestation, proof, record signature and marker key. The static active visit and
 * PENDING_ROOTS are shared under the class lock, including with a background prune thread.
 */
package cc.cyvinor;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Page-scoped consent tied to a visible activity and delegated from a user-authenticated keystore root. */
final class PageConsent {
    /**
     * Used only to make the fresh 32-byte challenge that restore signs with the marker key.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * A root key's alias is this prefix plus a UUID root id; the prune task deletes only aliases
     * with this prefix.
     */
    private static final String ROOT = "cc_consent_page_";
    private static final String MARKER = "cc_consent_marker_";
    /**
     * One daemon thread, so prune jobs run one at a time in submission order and do not keep the
     * process alive.
     */
    private static final ExecutorService GC = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "page-consent-gc");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds root ids that are enrolled but not yet activated or discarded, so the prune task
     * treats them as in use. It is only touched under PageConsent.class, which is the same lock
     * the synchronized static methods take.
     */
    private static final Set<String> PENDING_ROOTS = new HashSet<>();
    /**
     * The one current visit, or null; lifecycle calls replace or clear it, and every read and
     * write happens under the class lock.
     */
    private static Visit active;

    private static final class GeneralPageError extends Exception {
        GeneralPageError(String message) {
            super(message);
        }
    }

    /**
     * issuedAt comes from elapsedRealtime, which is monotonic and counts deep sleep, so wall-clock
     * changes cannot stretch or shorten the 10-second limit in consume.
     */
    private static final class Ticket {
        final String operation, argument;
        final long issuedAt = SystemClock.elapsedRealtime();
        Ticket(String operation, String argument) {
            this.operation = operation;
            this.argument = argument;
        }
    }

    /**
     * proof is the root key's signature over proofMessage(rootId, delegate public key), which
     * binds the delegate to one attested root.
     */
    static final class Authority {
        final String rootId;
        final KeyPair delegate;
        final byte[] proof;
        Authority(String rootId, KeyPair delegate, byte[] proof) {
            this.rootId = rootId;
            this.delegate = delegate;
            this.proof = proof;
        }
    }

    static final class Enrollment {
        final String rootId;
        final KeyPair delegate;
        final Signature signing;
        Enrollment(String rootId, KeyPair delegate, Signature signing) {
            this.rootId = rootId;
            this.delegate = delegate;
            this.signing = signing;
        }
        /**
         * Signs the same proof message whose hash was the attestation challenge, so restore can
         * later verify this proof against the attested leaf certificate.
         */
        Authority complete(Context context, Signature keystoreSignature) throws Exception {
            byte[] key = delegate.getPublic().getEncoded();
            keystoreSignature.update(proofMessage(context, rootId, key));
            return new Authority(rootId, delegate, keystoreSignature.sign());
        }
    }

    /**
     * A fresh UUID per visit lets callers detect that the visit has changed. The tickets map keeps
     * insertion order so the oldest ticket can be evicted, and the two flags let a visit outlive
     * onStop while an authentication prompt covers the activity.
     */
    private static final class Visit {
        final Activity owner;
        final String id = UUID.randomUUID().toString();
        final Map<String, Ticket> tickets = new LinkedHashMap<>();
        Authority authority;
        boolean prompting;
        boolean stoppedDuringPrompt;

        Visit(Activity owner) {
            this.owner = owner;
        }
    }

    /**
     * Showing a different activity starts a new visit and drops the old tickets and authority,
     * while showing the same activity again keeps its visit. Hiding clears the visit only when
     * that activity owns it.
     */
    static synchronized void visible(Activity activity, boolean value) {
        if (value) {
            if (active == null || active.owner != activity) active = new Visit(activity);
        } else if (active != null && active.owner == activity) {
            active = null;
        }
    }

    static synchronized void onActivityResume(Activity activity) {
        if (active != null && active.owner == activity) active.stoppedDuringPrompt = false;
    }

    /**
     * Ends the visit unless a prompt is showing, the activity is not finishing or destroyed, and
     * the device is unlocked. In that case it only records the stop so that finishPrompt can
     * decide.
     */
    static synchronized void onLeaveOrStop(Activity activity) {
        if (active == null || active.owner != activity) return;
        if (!active.prompting || activity.isFinishing() || activity.isDestroyed() || !usable(activity)) {
            active = null;
            return;
        }
        active.stoppedDuringPrompt = true;
    }

    /**
     * The visit-id check stops a prompt that belongs to an earlier visit from changing the current
     * one.
     */
    static synchronized void setPrompting(Activity activity, String id, boolean value) {
        if (active == null || active.owner != activity || !active.id.equals(id)) return;
        active.prompting = value;
        if (value) active.stoppedDuringPrompt = false;
    }

    static synchronized void finishPrompt(Activity activity, String id, boolean authorized) {
        if (active == null || active.owner != activity || !active.id.equals(id)) return;
        active.prompting = false;
        // A prompt that failed or was cancelled after the activity stopped ends the visit; an
        // authorized prompt keeps it even if the activity stopped.
        if (!authorized && active.stoppedDuringPrompt) active = null;
    }

    /**
     * Returns "" when the activity has no visit or the device is locked.
     */
    static synchronized String ticket(Activity activity, String operation, String argument) {
        if (active == null || active.owner != activity || !usable(activity)) return "";
        // Caps a visit at 8 tickets. Issuing a ninth evicts the first one issued, because
        // LinkedHashMap iterates keys in insertion order.
        if (active.tickets.size() >= 8) {
            String oldest = active.tickets.keySet().iterator().next();
            active.tickets.remove(oldest);
        }
        String value = UUID.randomUUID().toString();
        active.tickets.put(value, new Ticket(operation, argument));
        return value;
    }

    static synchronized String consume(Context context, String ticket, String operation, String argument) {
        if (active == null || !usable(context)) return null;
        // The ticket is removed before any check, so each one is single-use even when a later
        // check rejects it.
        Ticket value = active.tickets.remove(ticket);
        // A ticket issued at elapsed 1000 ms and consumed at 11001 ms gives 10001 > 10000 and is
        // rejected, while one consumed at exactly 11000 ms is accepted; operation and argument
        // must also match exactly.
        if (value == null || SystemClock.elapsedRealtime() - value.issuedAt > 10_000
                || !value.operation.equals(operation) || !value.argument.equals(argument)) return null;
        return active.id;
    }

    static synchronized boolean current(Context context, String visitId) {
        return active != null && active.id.equals(visitId) && usable(context);
    }

    /**
     * A missing KeyguardManager counts as not usable.
     */
    private static boolean usable(Context context) {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        return keyguard != null && !keyguard.isDeviceLocked();
    }

    /**
     * The returned Enrollment holds a Signature initialized with the root private key, and the
     * caller completes it after user authentication.
     */
    static Enrollment enroll(Context context) throws Exception {
        pruneUnusedRootsAsync(context);
        String rootId = UUID.randomUUID().toString();
        synchronized (PageConsent.class) {
            // The id is marked pending before its keystore alias exists, so any prune that finds
            // the alias also finds the id pending.
            PENDING_ROOTS.add(rootId);
        }
        KeyPairGenerator delegate = KeyPairGenerator.getInstance("");
        delegate.initialize(new ECGenParameterSpec(""));
        KeyPair pair = delegate.generateKeyPair();
        // The challenge is the SHA-256 of the proof message, so the attestation certificate
        // commits to this root id and this delegate key, and restore can recompute it.
        byte[] challenge = hash(proofMessage(context, rootId, pair.getPublic().getEncoded()));
        KeyPairGenerator root = KeyPairGenerator.getInstance("", "AndroidKeyStore");
        // Because the timeout is 0, each signature with the root needs fresh strong-biometric or
        // device-credential authentication; enrolling a new biometric does not invalidate the key.
        root.initialize(new KeyGenParameterSpec.Builder(ROOT + rootId, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL)
            .setInvalidatedByBiometricEnrollment(false)
            .setAttestationChallenge(challenge)
            .build());
        // Any failure after this point deletes the root entry and its pending mark, then rethrows.
        try {
            PrivateKey signing = root.generateKeyPair().getPrivate();
            KeyStore ks = keyStore();
            // A chain that fails attestation aborts the enrollment with a GeneralPageError.
            X509Certificate leaf = attested(context, ks, rootId, challenge);
            if (leaf == null) throw new GeneralPageError(Tr.t(""));
            Signature signature = Signature.getInstance("");
            signature.initSign(signing);
            return new Enrollment(rootId, pair, signature);
        } catch (Exception e) {
            discard(rootId);
            throw e;
        }
    }

    static synchronized Authority authority(Context context, String visitId) {
        return current(context, visitId) ? active.authority : null;
    }

    /**
     * The pending mark is removed even when the visit has changed, so an unattached root becomes
     * eligible for pruning unless a saved page refers to it.
     */
    static synchronized boolean activate(Context context, String visitId, Authority authority) {
        PENDING_ROOTS.remove(authority.rootId);
        if (!current(context, visitId)) return false;
        active.authority = authority;
        return true;
    }

    /**
     * Returns false when the visit is no longer current or the device became locked.
     */
    static synchronized boolean save(Context context, String visitId, String pageKey, String label) throws Exception {
        Authority authority = authority(context, visitId);
        if (authority == null) return false;
        // The marker key needs no user authentication; restore uses it to prove the page's
        // keystore entry still exists on this device.
        KeyPairGenerator marker = KeyPairGenerator.getInstance("", "AndroidKeyStore");
        marker.initialize(new KeyGenParameterSpec.Builder(MARKER + pageKey, KeyProperties.PURPOSE_SIGN)
            .setDigests(KeyProperties.DIGEST_SHA256).build());
        byte[] markerKey = marker.generateKeyPair().getPublic().getEncoded();
        // The delegate signs the package name, page key, label, root id and marker public key, so
        // changing any of them breaks the check in restore.
        byte[] signature = sign(authority.delegate.getPrivate(), recordMessage(context, pageKey, label, authority.rootId, markerKey));
        JSONObject object = new JSONObject()
            .put("root", authority.rootId)
            .put("value", label)
            .put("delegate", encode(authority.delegate.getPublic().getEncoded()))
            .put("proof", encode(authority.proof))
            .put("marker", encode(markerKey))
            .put("signature", encode(signature));
        // Usability is checked again after the key work, just before writing; commit writes
        // synchronously and returns whether the write succeeded.
        if (!usable(context)) return false;
        return context.getSharedPreferences("consent", Context.MODE_PRIVATE)
            .edit().putString("page." + pageKey, object.toString()).commit();
    }

    static String restore(Context context, String pageKey, String encoded) {
        return restore(context, pageKey, encoded, null);
    }

    /** Restore a saved page value after checking its attested root, delegate signature and marker key; permanent failures are flagged in permanent[0]. */
    static String restore(Context context, String pageKey, String encoded, boolean[] permanent) {
        // parsing stays true until both public keys are decoded, so any exception from the JSON,
        // Base64 or key decoding counts as permanent.
        boolean parsing = true;
        try {
            JSONObject object = new JSONObject(encoded);
            String label = object.getString("value");
            String rootId = object.getString("root");
            // The round trip through UUID rejects non-canonical ids: "1-1-1-1-1" parses but prints
            // zero-padded, and uppercase hex prints lowercase.
            if (!UUID.fromString(rootId).toString().equals(rootId)) {
                if (permanent != null && permanent.length > 0) permanent[0] = true;
                return null;
            }
            byte[] delegateKey = decode(object.getString("delegate"));
            byte[] markerKey = decode(object.getString("marker"));
            byte[] proof = decode(object.getString("proof"));
            byte[] delegateSignature = decode(object.getString("signature"));
            PublicKey delegatePublic = publicKey(delegateKey);
            PublicKey markerPublic = publicKey(markerKey);
            parsing = false;
            KeyStore ks = keyStore();
            // A missing root or marker alias cannot come back, so it is flagged permanent.
            if (!ks.containsAlias(ROOT + rootId) || !ks.containsAlias(MARKER + pageKey)) {
                if (permanent != null && permanent.length > 0) permanent[0] = true;
                return null;
            }
            byte[] proofMessage = proofMessage(context, rootId, delegateKey);
            // The leaf certificate is accepted only if its attestation challenge equals the hash
            // recomputed from the stored delegate key, and its key must then verify the stored
            // proof.
            X509Certificate leaf = attested(context, ks, rootId, hash(proofMessage));
            if (leaf == null || !verify(leaf.getPublicKey(), proofMessage, proof)) {
                if (permanent != null && permanent.length > 0) permanent[0] = true;
                return null;
            }
            if (!verify(delegatePublic, recordMessage(context, pageKey, label, rootId, markerKey), delegateSignature)) {
                if (permanent != null && permanent.length > 0) permanent[0] = true;
                return null;
            }
            // The marker key must still sign a fresh challenge that its stored public key verifies.
            PrivateKey key = (PrivateKey) ks.getKey(MARKER + pageKey, null);
            // A missing marker private key is flagged permanent.
            if (key == null) {
                if (permanent != null && permanent.length > 0) permanent[0] = true;
                return null;
            }
            // A new random challenge on each call means a signature saved from an earlier run
            // cannot pass this check.
            byte[] challenge = new byte[32];
            RANDOM.nextBytes(challenge);
            boolean verified = verify(markerPublic, challenge, sign(key, challenge));
            if (!verified && permanent != null && permanent.length > 0) permanent[0] = true;
            return verified ? label : null;
        } catch (Exception e) {
            // Exceptions after parsing, such as keystore errors, are flagged permanent only if
            // they are JSON or key-spec failures, so other failures can be retried.
            if (permanent != null && permanent.length > 0 && isPermanentRestoreFailure(parsing, e)) permanent[0] = true;
            Log.w("cccodroid-consent", "无法恢复页面授权 " + pageKey, e);
            return null;
        }
    }

    static boolean isPermanentRestoreFailure(boolean parsing, Throwable throwable) {
        return parsing || throwable instanceof JSONException
            || throwable instanceof InvalidKeySpecException;
    }

    /**
     * Deletes only the marker key; the saved preferences entry stays, and restore will then flag
     * it permanent.
     */
    static void removeMarker(String pageKey) {
        delete(MARKER + pageKey);
    }

    /** Forget a pending root and delete its keystore entry. */
    static void discard(String rootId) {
        synchronized (PageConsent.class) {
            PENDING_ROOTS.remove(rootId);
        }
        delete(ROOT + rootId);
    }

    /** Delete keystore roots not referenced by the active visit, pending enrollments or saved pages, on a background thread. */
    static void pruneUnusedRootsAsync(Context context) {
        // The task holds the application context, so it does not keep an activity alive.
        Context application = context.getApplicationContext();
        GC.execute(() -> {
            try {
                // This local set hides the static field of the same name, which is why the static
                // field is written as PageConsent.active inside the task.
                Set<String> active = new HashSet<>();
                synchronized (PageConsent.class) {
                    if (PageConsent.active != null && PageConsent.active.authority != null) {
                        active.add(PageConsent.active.authority.rootId);
                    }
                    active.addAll(PENDING_ROOTS);
                }
                SharedPreferences preferences = application.getSharedPreferences("consent", Context.MODE_PRIVATE);
                // Roots named by saved page records count as in use; records that fail to parse or
                // have no root are skipped.
                for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                    if (!entry.getKey().startsWith("page.") || !(entry.getValue() instanceof String)) continue;
                    try {
                        String root = new JSONObject((String) entry.getValue()).optString("root", "");
                        if (!root.isEmpty()) active.add(root);
                    } catch (Exception ignored) {}
                }
                KeyStore ks = keyStore();
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    if (!alias.startsWith(ROOT)) continue;
                    String rootId = alias.substring(ROOT.length());
                    boolean inUse;
                    // Pending roots and the active authority are checked again for each alias,
                    // because an enrollment or activation may have happened since the first
                    // snapshot.
                    synchronized (PageConsent.class) {
                        inUse = active.contains(rootId) || PENDING_ROOTS.contains(rootId)
                            || PageConsent.active != null && PageConsent.active.authority != null
                               && rootId.equals(PageConsent.active.authority.rootId);
                    }
                    if (!inUse) {
                        // A failed delete is logged and the loop moves on to the next alias.
                        try { ks.deleteEntry(alias); } catch (Exception e) {
                            Log.w("cccodroid-consent", "无法清理旧页面密钥 " + alias, e);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("cccodroid-consent", "", e);
            }
        });
    }

    /**
     * Errors are logged and swallowed, so callers such as discard never throw.
     */
    private static void delete(String alias) {
        try { keyStore().deleteEntry(alias); } catch (Exception e) {
            Log.w("cccodroid-consent", "无法移除授权密钥", e);
        }
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // A keystore must be loaded before use; load(null) opens the Android keystore.
        store.load(null);
        return store;
    }

    /**
     * Returns the leaf certificate (index 0) only when the alias has a chain and a creation date,
     * every certificate is X.509, and KeyAttest.check returns an empty result for this challenge,
     * package name and creation time.
     */
    private static X509Certificate attested(
        Context context,
        KeyStore ks,
        String rootId,
        byte[] challenge
    ) throws Exception {
        String alias = ROOT + rootId;
        Certificate[] chain = ks.getCertificateChain(alias);
        Date created = ks.getCreationDate(alias);
        if (chain == null || created == null) return null;
        X509Certificate[] certificates = new X509Certificate[chain.length];
        for (int index = 0; index < chain.length; ++index) {
            if (!(chain[index] instanceof X509Certificate)) return null;
            certificates[index] = (X509Certificate) chain[index];
        }
        return KeyAttest.check(
            certificates,
            Consent.ROOTS,
            challenge,
            context.getPackageName(),
            created.getTime()
        ).isEmpty() ? certificates[0] : null;
    }

    /**
     * Builds the message from the package name, root id and Base64 delegate key; enroll, complete
     * and restore must build it the same way for the attestation challenge and proof to match.
     */
    private static byte[] proofMessage(Context context, String rootId, byte[] delegateKey) {
        return bytes(context.getPackageName() + ""
            + rootId + "" + encode(delegateKey));
    }

    /**
     * Field order must stay the same between save and restore, or every stored signature would
     * fail to verify.
     */
    private static byte[] recordMessage(
        Context context,
        String pageKey,
        String label,
        String rootId,
        byte[] markerKey
    ) {
        return bytes(context.getPackageName() + ""
            + pageKey + "" + label + "" + rootId + "" + encode(markerKey));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] hash(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    /**
     * NO_WRAP leaves out line breaks, and decode uses the same flag.
     */
    private static String encode(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    private static byte[] decode(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }

    /**
     * Parses an X.509 SubjectPublicKeyInfo encoding; malformed bytes throw
     * InvalidKeySpecException, which restore treats as permanent.
     */
    private static PublicKey publicKey(byte[] encoded) throws Exception {
        return KeyFactory.getInstance("").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * Each call makes a new Signature, so calls on different threads share no state.
     */
    private static byte[] sign(PrivateKey key, byte[] message) throws Exception {
        Signature signature = Signature.getInstance("");
        signature.initSign(key);
        signature.update(message);
        return signature.sign();
    }

    private static boolean verify(PublicKey key, byte[] message, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("");
        verifier.initVerify(key);
        verifier.update(message);
        return verifier.verify(signature);
    }
}
