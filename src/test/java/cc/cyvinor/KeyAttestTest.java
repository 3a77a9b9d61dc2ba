/*
 * Generates real EC certificates once per class with the JDK's keytool in a temporary PKCS12
 * keystore. KeyAttest.check is then fed chains that each pass the earlier checks and fail one
 * specific later check, shown by the returned message. The DER reader is tested apart on
 * hand-written byte arrays, which rd must reject with IllegalArgumentException. Duplicate tags in
 * an authorization list make auth return null.
 */
package cc.cyvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** KeyAttest refuses whatever is not a hardware-attested chain to an accepted root. */
public class KeyAttestTest {
    /**
     * A class rule, so all tests share the single keystore made in certs.
     */
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    private static X509Certificate plain, other, ca, leaf;
    private static final byte[] CHALLENGE = {1, 2, 3};

    /**
     * The command array holds keytool's path, then args, then four keystore options, hence
     * args.length + 5. A non-zero exit throws with keytool's combined output.
     */
    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 5];
        cmd[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        System.arraycopy(new String[]{"-keystore", new File(tmp.getRoot(), "ks.p12").getPath(), "-storepass", "secret1"},
                0, cmd, args.length + 1, 4);
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new AssertionError(out);
    }

    @BeforeClass public static void certs() throws Exception {
        for (String a : new String[]{"plain", "other", "leaf"})
            keytool("-genkeypair", "-alias", a, "-keyalg", "EC", "-dname", "CN=" + a, "-validity", "2");
        keytool("-genkeypair", "-alias", "ca", "-keyalg", "EC", "-dname", "CN=ca", "-validity", "2", "-ext", "bc:c");
        // The leaf's request is signed by ca, and the issued leaf is read from leaf.cer because
        // the keystore alias still holds the self-signed one.
        keytool("-certreq", "-alias", "leaf", "-file", "leaf.csr");
        keytool("-gencert", "-alias", "ca", "-infile", "leaf.csr", "-outfile", "leaf.cer");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(new File(tmp.getRoot(), "ks.p12")), "secret1".toCharArray());
        plain = (X509Certificate) ks.getCertificate("plain");
        other = (X509Certificate) ks.getCertificate("other");
        ca = (X509Certificate) ks.getCertificate("ca");
        leaf = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream(new File(tmp.getRoot(), "leaf.cer")));
    }

    private static String check(Set<String> roots, X509Certificate... chain) {
        // Every call uses the same challenge and package name, with 0 as the last argument.
        return KeyAttest.check(chain, roots, CHALLENGE, "cc.cyvinor", 0);
    }

    @Test public void chainsThatAreNotAttestedToAnAcceptedRootAreRefused() throws Exception {
        Set<String> none = Collections.emptySet();
        // A null chain and a single certificate both fail the length check.
        assertEquals("链长度不对", KeyAttest.check(null, none, CHALLENGE, "cc.cyvinor", 0));
        assertEquals("链长度不对", check(none, plain));
        assertEquals("链里有空证书", check(none, plain, null));
        // other did not sign plain, so verification fails at level 0.
        assertEquals("第 0 级签名验不过", check(none, plain, other));
        // plain signed by itself passes verification but fails on the root, since the accepted set
        // is empty.
        assertEquals("根不是认可的认证根", check(none, plain, plain));
        // Accepting plain's key gets past the root check, and the chain then fails because plain
        // is not a CA.
        assertEquals("第 1 级不是 CA", check(Collections.singleton(KeyAttest.spki(plain)), plain, plain));
        assertEquals("叶子是 CA", check(Collections.singleton(KeyAttest.spki(ca)), ca, ca));
        // A leaf signed by an accepted CA passes every chain check and fails only for lacking the
        // attestation extension.
        assertEquals("叶子没有认证扩展", check(Collections.singleton(KeyAttest.spki(ca)), leaf, ca));
    }

    @Test public void derReaderRefusesWhatDerDoesNotAllow() {
        // Each array breaks a DER encoding rule, so reading it must throw rather than return.
        for (byte[] bad : new byte[][]{{0x30, (byte) 0x80, 0, 0}, {0x04, 0x05, 1}, {0x1f, (byte) 0x81, (byte) 0x81,
                (byte) 0x81, (byte) 0x81, 0x01, 0x00}, {0x04, (byte) 0x84, 0, 0, 0, 1, 0}}) {
            try {
                KeyAttest.rd(bad, 0, bad.length);
                fail("read " + bad.length + " bytes");
            } catch (IllegalArgumentException expected) {
            }
        }
        // num must refuse an integer whose value is negative.
        byte[] negative = {0x02, 0x01, (byte) 0xff};
        try {
            KeyAttest.num(negative, KeyAttest.rd(negative, 0, 3), 8);
            fail("negative integer read");
        } catch (IllegalArgumentException expected) {
        }
        // The same tag twice in one list makes auth return null instead of picking one.
        byte[] twice = {0x30, 0x08, (byte) 0xa1, 0x02, 0x02, 0x00, (byte) 0xa1, 0x02, 0x02, 0x00};
        assertNull("a tag twice in one list", KeyAttest.auth(twice, KeyAttest.rd(twice, 0, twice.length)));
        // A single tag-1 entry maps under key 1, and the integer inside it reads as 5.
        byte[] once = {0x30, 0x05, (byte) 0xa1, 0x03, 0x02, 0x01, 0x05};
        assertEquals(5, KeyAttest.num(once, KeyAttest.inner(once, KeyAttest.auth(once, KeyAttest.rd(once, 0, 7)).get(1L)), 8));
    }
}
