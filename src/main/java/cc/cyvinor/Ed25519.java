/*
 * Verifies Ed25519 signatures with plain BigInteger arithmetic. verifyIndex decodes a Base64
 * signature and checks it against the built-in public key, and verify does the actual check.
 * verify decodes the key A and the signature's R half into curve points through decode and
 * recoverX, hashes R, A and the message with SHA-512, and compares the encodings of [s]B and R +
 * [k]A. Points are four-element arrays in extended coordinates: add and mul work on them, and
 * encode turns them back into 32 bytes only at the end. The static fields are derived in textual
 * order, so BASE can use D and SQRT_M1.
 */
package cc.cyvinor;

import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * 纯 Java 的 Ed25519 校验器：用编进 APK 的公钥校验 .ccapp 索引的签名。
 */
final class Ed25519 {
    static final String INDEX_PUBKEY_B64 =
            "4u1V3UuRVZgXwqXXQaQIBaefPf2PCGqKqvsna9Pgzzs=";

    /**
     * P = 2^255 - 19 is the field prime, and every coordinate operation is reduced mod P.
     */
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    /**
     * L is the prime order of the base point's subgroup. The scalar s must be below it, and the
     * hash value k is reduced mod it.
     */
    private static final BigInteger L = BigInteger.ONE.shiftLeft(252)
            .add(new BigInteger("27742317777372353535851937790883648493"));
    /**
     * D is the curve constant d = -121665/121666 mod P, with modInverse doing the division.
     */
    private static final BigInteger D = BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    /**
     * D2 = 2d mod P is precomputed because add multiplies T1·T2 by 2d on every call.
     */
    private static final BigInteger D2 = D.shiftLeft(1).mod(P);
    /**
     * 2^((P-1)/4) mod P is a square root of -1. recoverX uses it when the first root candidate
     * squares to -x² instead of x².
     */
    private static final BigInteger SQRT_M1 = BigInteger.valueOf(2)
            .modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
    // 点用 [X,Y,Z,T] 扩展坐标：运算不求逆，编码时才一次性 modInverse
    private static final BigInteger[] BASE;
    static {
        // The base point has y = 4/5 mod P, and sign false makes recoverX pick the even x.
        BigInteger by = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P);
        BASE = point(recoverX(by, false), by);
    }

    private Ed25519() {}

    /** 校验 .ccapp 索引：字节必须与签名时的那份一模一样 */
    static boolean verifyIndex(byte[] indexJson, String sigB64) {
        // Null or malformed Base64 and any other exception all end in the catch, so callers only
        // ever get accept or reject.
        try {
            byte[] sig = Base64.decode(sigB64.trim(), Base64.DEFAULT);
            return verify(Base64.decode(INDEX_PUBKEY_B64, Base64.DEFAULT), indexJson, sig);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean verify(byte[] pub, byte[] msg, byte[] sig) throws Exception {
        if (pub.length != 32 || sig.length != 64) return false;
        // decode returns null for a y ≥ P or for a y with no matching x, and either one makes the
        // signature invalid.
        BigInteger[] a = decode(pub), r = decode(Arrays.copyOfRange(sig, 0, 32));
        if (a == null || r == null) return false;
        BigInteger s = le(Arrays.copyOfRange(sig, 32, 64));
        if (s.compareTo(L) >= 0) return false;               // 拒绝可延展签名
        MessageDigest sha = MessageDigest.getInstance("SHA-512");
        sha.update(Arrays.copyOfRange(sig, 0, 32));          // R
        sha.update(pub);
        sha.update(msg);
        // k = SHA-512(R ‖ A ‖ M) read little-endian and reduced mod L, and R's bytes are hashed
        // exactly as received.
        BigInteger k = le(sha.digest()).mod(L);
        BigInteger[] lhs = mul(s, BASE);
        BigInteger[] rhs = add(r, mul(k, a));
        // Comparing encodings instead of raw arrays matters because equal points can have
        // different X, Y, Z; encode divides by Z first.
        return Arrays.equals(encode(lhs), encode(rhs));
    }

    // ---- 扩展坐标 twisted Edwards（-x²+y²=1+dx²y²，a=-1）----

    private static BigInteger[] point(BigInteger x, BigInteger y) {
        return new BigInteger[]{x, y, BigInteger.ONE, x.multiply(y).mod(P)};
    }

    private static BigInteger[] add(BigInteger[] p1, BigInteger[] p2) {
        // Unified extended-coordinate addition for a = -1. It also holds when p1 and p2 are the
        // same point, which mul relies on for doubling, and it returns a new array.
        BigInteger A = p1[1].subtract(p1[0]).multiply(p2[1].subtract(p2[0])).mod(P);
        BigInteger B = p1[1].add(p1[0]).multiply(p2[1].add(p2[0])).mod(P);
        BigInteger C = p1[3].multiply(D2).multiply(p2[3]).mod(P);
        BigInteger Dd = p1[2].shiftLeft(1).multiply(p2[2]).mod(P);
        BigInteger E = B.subtract(A), F = Dd.subtract(C), G = Dd.add(C), H = B.add(A);
        return new BigInteger[]{
                E.multiply(F).mod(P), G.multiply(H).mod(P), F.multiply(G).mod(P), E.multiply(H).mod(P)};
    }

    /** 恒等元是 [0,1,1,0]；加法公式对它同样成立，省了 add 的特判 */
    private static BigInteger[] mul(BigInteger e, BigInteger[] p) {
        BigInteger[] q = {BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO};
        // Left-to-right double-and-add. For e = 5 (binary 101), q goes 0 → B → 2B → 4B → 5B, and e
        // = 0 returns the identity unchanged.
        for (int i = e.bitLength() - 1; i >= 0; i--) {
            q = add(q, q);
            if (e.testBit(i)) q = add(q, p);
        }
        return q;
    }

    /** 编码只用 X/Z、Y/Z：小端的 y，最高位放 x 的奇偶 */
    private static byte[] encode(BigInteger[] p) {
        BigInteger zi = p[2].modInverse(P);
        BigInteger x = p[0].multiply(zi).mod(P);
        BigInteger y = p[1].multiply(zi).mod(P);
        byte[] out = new byte[32];
        byte[] yb = y.toByteArray();                          // 大端，最多 33 字节（最高位补零）
        // The bytes are reversed into little-endian order, and a shorter yb leaves the high bytes
        // of out at zero.
        for (int i = 0; i < yb.length && i < 32; i++) out[i] = yb[yb.length - 1 - i];
        if (x.testBit(0)) out[31] |= (byte) 0x80;             // x 的最低位放进最高位
        return out;
    }

    private static BigInteger[] decode(byte[] enc) {
        byte[] b = enc.clone();
        boolean sign = (b[31] & 0x80) != 0;
        // The sign bit is cleared before the remaining 255 bits are read as y.
        b[31] &= 0x7f;
        BigInteger y = le(b);
        // A y at or above P is rejected so that each point has only one accepted encoding.
        if (y.compareTo(P) >= 0) return null;
        BigInteger x = recoverX(y, sign);
        return x == null ? null : point(x, y);
    }

    private static BigInteger recoverX(BigInteger y, boolean sign) {
        // From the curve equation, x² = (y² - 1)/(d·y² + 1). The root candidate uses the exponent
        // (P+3)/8, which works because P ≡ 5 mod 8.
        BigInteger yy = y.multiply(y).mod(P);
        BigInteger u = yy.subtract(BigInteger.ONE);
        BigInteger v = D.multiply(yy).add(BigInteger.ONE).modInverse(P);
        BigInteger x = u.multiply(v).mod(P);
        // x = 0 has no odd root, so a set sign bit with x² = 0 has no valid point.
        if (x.signum() == 0) return sign ? null : BigInteger.ZERO;
        BigInteger r = x.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (!r.multiply(r).subtract(x).mod(P).equals(BigInteger.ZERO)) {
            r = r.multiply(SQRT_M1).mod(P);
        }
        // If neither candidate squares to x², then x² is not a square and no point has this y.
        if (!r.multiply(r).subtract(x).mod(P).equals(BigInteger.ZERO)) return null;
        // Because P is odd, P - r has the opposite parity, so this makes the low bit of x match
        // the sign bit.
        if (r.testBit(0) != sign) r = P.subtract(r);
        return r;
    }

    /** 小端字节序 → 非负 BigInteger */
    private static BigInteger le(byte[] b) {
        byte[] be = new byte[b.length];
        for (int i = 0; i < b.length; i++) be[i] = b[b.length - 1 - i];
        // Signum 1 keeps a set top bit from being read as negative.
        return new BigInteger(1, be);
    }
}
