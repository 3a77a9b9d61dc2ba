/*
 * Tests pairing-code parsing in ShizukuSetup and Priv's answers when no Shizuku server can be
 * reached. A code needs six digits, and six digits alone are refused with a message whose example
 * gives both a code and a port; with both given, pairing is tried and ends in the error phase.
 * Priv reports nothing running or granted, and a package under Shizuku's name with another
 * signature counts as installed but not verified.
 */
package cc.cyvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShizukuSetupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void reset() throws Exception { TestHost.resetSingletons(); }

    @Test public void pairingCodeNeedsSixDigitsAndThePort() throws Exception {
        ShizukuSetup shz = ShizukuSetup.get(app);
        shz.onCode("配对码 12345");
        assertEquals("配对码是 6 位数字", shz.message);

        // Each onCode call ends by running the callback, so counting calls shows when a step has
        // finished and its message is final.
        AtomicInteger over = new AtomicInteger(); // onDone runs after the step's idle()
        shz.onCode("123456", over::incrementAndGet);
        TestHost.until(() -> over.get() == 1);
        assertTrue(shz.message, shz.message.startsWith("为防别的应用冒充配对服务") && shz.message.endsWith("如 123456 37285"));

        shz.onCode("码 123456，端口 37285", over::incrementAndGet);
        TestHost.until(() -> over.get() == 2);
        assertTrue(shz.message, "error".equals(shz.phase) && shz.message.startsWith("配对出错："));
    }

    @Test public void privWithNoShizukuServer() {
        Priv.start(app);
        assertFalse(Priv.running() || Priv.granted() || Priv.sui() || Priv.installed());
        assertEquals("Shizuku 没有运行", Priv.run("id"));

        // A package under Shizuku's name whose signature does not match: installed() must be true
        // while verified() stays false.
        PackageInfo other = new PackageInfo();
        other.packageName = Priv.SHIZUKU_PKG;
        other.signatures = new Signature[]{new Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(other);
        assertTrue(Priv.installed());
        assertFalse(Priv.verified());
    }
}
