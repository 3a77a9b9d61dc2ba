/*
 * Validates a key attestation certificate chain in process: check verifies each signature link
 * with the JCA, matches the root's SPKI SHA-256 fingerprint against the given set, and checks CA
 * flags, key usage and the absence of the extension above the leaf. It then parses the leaf's
 * extension with a small DER reader. rd, kids, inner, num and auth all work on offsets into one
 * extension byte array, so each Tlv is a tag plus an [s,e) slice of that array. Failure yields a
 * reason string, success the empty string, and parse errors are caught and turned into a reason.
 */
package cc.cyvinor;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 本机密钥认证证书链的校验，在进程内完成。要过的关：链不断；根的 SPKI 指纹在认可名单里；
 * 中间各级是 CA、能签证书、不带认证扩展；叶不是 CA，叶的认证扩展里写明
 * 「硬件做的认证 + 钥匙在硬件里 + challenge 对 + 要求用户验证 + EC + 本机生成 + 用途含签名 + 创建时间对 + 本应用的包」。
 *
 * 安卓侧没有标准 DER 库，这里手写一个最小的——只够读这份扩展：读标签、解长度、比字节，别的不碰。
 */
final class KeyAttest {

    /** 叶证书里 KeyDescription 扩展的 OID。 */
    static final String OID = "1.3.6.1.4.1.11129.2.1.17";
    /** 钥匙创建时间与传入时间允许相差的毫秒数。 */
    static final long SKEW_MS = 5000L;

    private KeyAttest() {}

    /**
     * 根的指纹：SPKI → SHA-256 → 小写 hex，用来和认可名单比。
     */
    static String spki(X509Certificate root) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte is masked to 0..255 and printed as two lowercase hex digits, so the
        // 32-byte digest gives 64 characters; byte -1 becomes "ff".
        for (byte b : MessageDigest.getInstance("SHA-256").digest(root.getPublicKey().getEncoded()))
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * 通过返回空串，不通过返回原因。任何解析错都算不通过。
     */
    static String check(X509Certificate[] chain, Set<String> roots,
                        byte[] challenge, String app, long createdMs) {
        try {
            // Any Exception or StackOverflowError from parsing becomes a non-empty reason, so a
            // malformed extension can never return the empty pass value.
            return check0(chain, roots, challenge, app, createdMs);
        } catch (Exception | StackOverflowError bad) {
            // 一切出错都变成一行原因，不能因异常放行。
            return "解析出错：" + bad;
        }
    }

    private static String check0(X509Certificate[] chain, Set<String> roots,
                                 byte[] challenge, String app, long createdMs) throws Exception {
        // A single certificate is rejected; the code below treats index 0 as the leaf and the last
        // index as the root.
        if (chain == null || chain.length < 2 || chain.length > 10) return "链长度不对";
        for (X509Certificate c : chain) if (c == null) return "链里有空证书";
        // 每张证由下一张签——链不断这一关。签名用 JCA 验，别自己解 ECDSA。
        // 下标卡在 length-1：最后一张（根）用自己的公钥验。
        for (int i = 0; i < chain.length; i++) {
            // For a 3-certificate chain this pairs 0 with 1, 1 with 2, and 2 with itself.
            X509Certificate above = chain[Math.min(i + 1, chain.length - 1)];
            try { chain[i].verify(above.getPublicKey()); }
            catch (Exception badSig) { return "第 " + i + " 级签名验不过"; }
        }
        if (!roots.contains(spki(chain[chain.length - 1]))) return "根不是认可的认证根";
        for (int i = 1; i < chain.length; i++) {
            // getBasicConstraints returns -1 for a non-CA certificate, so any negative value
            // fails.
            if (chain[i].getBasicConstraints() < 0) return "第 " + i + " 级不是 CA";
            boolean[] ku = chain[i].getKeyUsage();
            // Bit 5 of X.509 key usage is keyCertSign; a certificate without the key usage
            // extension (null) passes this test.
            if (ku != null && (ku.length <= 5 || !ku[5])) return "第 " + i + " 级不能签证书";
            if (chain[i].getExtensionValue(OID) != null) return "第 " + i + " 级带认证扩展";
        }

        // 叶
        if (chain[0].getBasicConstraints() >= 0) return "叶子是 CA";
        // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING, which
        // is why two layers are peeled below.
        byte[] ext = chain[0].getExtensionValue(OID);
        if (ext == null) return "叶子没有认证扩展";
        Tlv t = rd(ext, 0, ext.length);
        // The outer element must end exactly at ext.length, so trailing bytes after it are
        // rejected.
        if (t.tag != 4 || t.cls != 0 || t.e != ext.length) return "扩展外层不是 OCTET STRING";
        t = rd(ext, t.s, t.e);   // 剥掉外层 OCTET STRING，里面是 KeyDescription
        if (t.tag != 16 || !t.cons) return "KeyDescription 不是 SEQUENCE";
        Tlv[] f = kids(ext, t);
        // Fields 1, 3, 4, 6 and 7 are read below, so fewer than eight fields fails; extra fields
        // are allowed.
        if (f.length < 8) return "KeyDescription 字段不够";
        // num accepts INTEGER or ENUMERATED with up to 11 content bytes here; only levels 1 and 2
        // pass, so 0 is rejected.
        long attLevel = num(ext, f[1], 10), keyLevel = num(ext, f[3], 10);
        if (attLevel != 1 && attLevel != 2) return "认证不是硬件做的（" + attLevel + "）";
        if (keyLevel != 1 && keyLevel != 2) return "钥匙不在硬件里（" + keyLevel + "）";
        if (f[4].tag != 4 || f[4].cls != 0) return "challenge 类型不对";
        // Compared byte for byte with the value bytes; a null challenge never equals the copied
        // array.
        if (!Arrays.equals(Arrays.copyOfRange(ext, f[4].s, f[4].e), challenge))
            return "challenge 对不上";

        // Field 6 becomes soft and field 7 becomes tee, each a map from context tag number to its
        // element; a malformed list or a duplicate tag yields null.
        Map<Long, Tlv> soft = auth(ext, f[6]), tee = auth(ext, f[7]);
        if (soft == null || tee == null) return "授权列表不对";
        // The presence of tag 503, 505 or 600 in either list rejects the key, whatever its value.
        for (long bad : new long[]{503, 505, 600}) {
            if (soft.containsKey(bad) || tee.containsKey(bad)) return "授权列表里有 [" + bad + "]";
        }
        // TEE 这组是硬件签的：EC 密钥、本机生成的、要用户验证、用途里有签名。没有软件层兜底。
        if (num(ext, inner(ext, tee.get(2L)), 8) != 3) return "不是 EC 钥匙";
        // A missing tag makes inner throw, which check turns into a parse-error reason rather than
        // a pass.
        if (num(ext, inner(ext, tee.get(702L)), 8) != 0) return "不是本机生成的";
        if (num(ext, inner(ext, tee.get(504L)), 8) == 0) return "没有要求用户验证";
        Tlv purposes = inner(ext, tee.get(1L));
        // Purposes must be a constructed SET (universal tag 17).
        if (purposes.tag != 17 || !purposes.cons) return "用途不是 SET";
        boolean sign = false;
        // Any member equal to 2 is enough; other purposes may appear alongside it.
        for (Tlv p : kids(ext, purposes)) if (num(ext, p, 8) == 2) sign = true;
        if (!sign) return "用途里没有签名";

        // Creation time is taken from the software list first, then the TEE list. It must be
        // within SKEW_MS of createdMs in either direction, for example 5000 ms.
        Tlv created = soft.containsKey(701L) ? soft.get(701L) : tee.get(701L);
        // Missing from both lists fails here with its own reason rather than through inner.
        if (created == null) return "没有创建时间";
        long when = num(ext, inner(ext, created), 8);
        // When createdMs is 6000, when values from 1000 to 11000 pass and 999 fails.
        if (Math.abs(when - createdMs) > SKEW_MS)
            return "创建时间对不上（" + when + " / " + createdMs + "）";

        // Application info is read only from the software list; its value is an OCTET STRING whose
        // bytes are themselves a DER SEQUENCE, parsed again with rd bounded to that slice.
        Tlv aid = soft.get(709L);
        if (aid == null) return "没有应用信息";
        Tlv wrapped = inner(ext, aid);
        if (wrapped.tag != 4) return "应用信息类型不对";
        Tlv aidSeq = rd(ext, wrapped.s, wrapped.e);
        if (aidSeq.tag != 16) return "应用信息不是 SEQUENCE";
        Tlv[] g = kids(ext, aidSeq);
        if (g.length < 1 || g[0].tag != 17) return "应用信息里没有包列表";
        byte[] pkg = app.getBytes("UTF-8");
        boolean own = false;
        // Each entry must be constructed, or kids throws; one entry whose first element is an
        // OCTET STRING equal to the UTF-8 bytes of app is enough, and other packages in the set do
        // not fail the check.
        for (Tlv pi : kids(ext, g[0])) {
            Tlv[] pg = kids(ext, pi);
            if (pg.length >= 1 && pg[0].tag == 4
                    && Arrays.equals(Arrays.copyOfRange(ext, pg[0].s, pg[0].e), pkg)) own = true;
        }
        if (!own) return "不是本应用的钥匙";
        return "";
    }

    // —— 最小 DER —— 只够读——

    static final class Tlv {
        /**
         * Top two bits of the first tag byte: 0 is universal, 2 is context-specific.
         */
        final int cls;
        final boolean cons;
        final long tag;
        /**
         * Half-open range [s,e) of the value bytes in the array given to rd; e is also where the
         * next sibling starts.
         */
        final int s, e;

        Tlv(int cls, boolean cons, long tag, int s, int e) {
            this.cls = cls;
            this.cons = cons;
            this.tag = tag;
            this.s = s;
            this.e = e;
        }
    }

    /**
     * 读 b[at,end) 这段里的第一个 TLV，值的范围不许超出 end。
     */
    static Tlv rd(byte[] b, int at, int end) {
        if (at >= end) throw new IllegalArgumentException("越界");
        int tag = b[at++] & 0xff;
        boolean cons = (tag & 0x20) != 0;
        int ct = (tag & 0xc0) >> 6;
        // All five low bits set means the tag number continues in the following bytes.
        boolean multi = (tag & 0x1f) == 0x1f;
        long num = tag & 0x1f;
        if (multi) {
            // 高位标签号按 7 位一组连续读，最多 4 字节。
            num = 0;
            int n = 0;
            do {
                // At most four 7-bit groups, so num stays below 2^28; running out of input also
                // throws.
                if (at >= end || ++n > 4) throw new IllegalArgumentException("标签太长");
                num = num * 128 + (b[at] & 0x7f);
            } while ((b[at++] & 0x80) != 0);
        }
        if (at >= end) throw new IllegalArgumentException("越界");
        int lens = b[at++] & 0xff, len;
        if (lens == 0x80) throw new IllegalArgumentException("不定长");        // DER 不允许不定长
        if ((lens & 0x80) != 0) {
            int n = lens & 0x7f;                                              // 长度最多 3 字节
            // Three length bytes keep len below 2^24, so the int cannot overflow; 0x82 0x01 0x00
            // gives 256.
            if (n > 3) throw new IllegalArgumentException("长度太长");
            len = 0;
            while (n-- > 0) {
                if (at >= end) throw new IllegalArgumentException("越界");
                len = len * 256 + (b[at++] & 0xff);
            }
        } else len = lens;
        // Keeping the value inside end means a child read through kids can never extend past its
        // parent.
        if (len < 0 || len > end - at) throw new IllegalArgumentException("越界");
        return new Tlv(ct, cons, num, at, at + len);
    }

    /**
     * 构造值（SEQUENCE/SET）里的子项。不是构造类型就报错。
     */
    static Tlv[] kids(byte[] b, Tlv parent) {
        if (!parent.cons) throw new IllegalArgumentException("不是构造类型");
        List<Tlv> out = new ArrayList<>();
        // Each read is bounded by parent.e and starts at the previous element's e; an empty value
        // gives an empty array.
        for (int at = parent.s; at < parent.e; ) {
            Tlv t = rd(b, at, parent.e);
            out.add(t);
            at = t.e;
        }
        return out.toArray(new Tlv[0]);
    }

    /**
     * EXPLICIT [n] 的内层值——只剥一层，必须正好一项。
     */
    static Tlv inner(byte[] b, Tlv wrapper) {
        // A tag absent from an auth map arrives here as null and becomes an exception.
        if (wrapper == null) throw new IllegalArgumentException("缺项");
        Tlv[] ks = kids(b, wrapper);
        if (ks.length != 1) throw new IllegalArgumentException("显式标签里不止一项");
        return ks[0];
    }

    /**
     * INTEGER/ENUMERATED 转非负 long；内容最多 size+1 字节，负数或超出 63 位即报错。
     */
    static long num(byte[] b, Tlv t, int size) {
        // size + 1 allows a leading zero byte on a positive value whose top bit is set, so size 8
        // allows 9 bytes; empty content is rejected.
        if (t.cls != 0 || (t.tag != 2 && t.tag != 10) || t.e == t.s || t.e - t.s > size + 1)
            throw new IllegalArgumentException("不是整数");
        // BigInteger reads big-endian two's complement: bytes 00 ff give 255, a lone ff gives -1
        // and fails below.
        BigInteger v = new BigInteger(Arrays.copyOfRange(b, t.s, t.e));
        if (v.signum() < 0 || v.bitLength() > 63) throw new IllegalArgumentException("整数超范围");
        return v.longValue();
    }

    /**
     * AuthorizationList → 标签号到元素的表。子项不是上下文构造类型或标签重复即畸形，返回 null。
     */
    static Map<Long, Tlv> auth(byte[] b, Tlv t) {
        if (t.tag != 16 || !t.cons) return null;
        Map<Long, Tlv> m = new HashMap<>();
        for (Tlv s : kids(b, t)) {
            // Each entry must be context-specific (class 2) and constructed, the EXPLICIT form
            // that inner later unwraps.
            if (s.cls != 2 || !s.cons) return null;
            if (m.put(s.tag, s) != null) return null;   // 重复就是畸形
        }
        return m;
    }
}
