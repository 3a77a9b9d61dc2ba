/*
 * Checks Consent's grant, on and revoke cycle for SHZ_AUTO in two device states. Without a secure
 * lock screen, a grant takes effect at once and starts no activity. With one, grant starts a
 * CONSENT intent that MainActivity must handle. keyOk's acceptance rule is tested separately with
 * plain arguments.
 */
package cc.cyvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void reset() throws Exception { TestHost.resetSingletons(); }

    @Test public void grantOnRevokeAndTheLockScreenFlow() throws Exception {
        Consent.grant(app, Consent.SHZ_AUTO, "1");
        assertTrue(Consent.on(app, Consent.SHZ_AUTO));
        // Nothing is started for confirmation here, yet on reads true right after the grant.
        assertNull("no lock screen: kept for this run only", shadowOf(app).getNextStartedActivity());
        Consent.revoke(app, Consent.SHZ_AUTO);
        assertFalse(Consent.on(app, Consent.SHZ_AUTO));

        // Once the device reports a secure lock screen, granting goes through a confirmation
        // activity started with the custom CONSENT action.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        Consent.grant(app, Consent.SHZ_AUTO, "1");
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertEquals("cc.cyvinor.CONSENT", consent.getAction());
        // In this environment the save fails and a toast says so, yet the setting still reads as
        // on afterwards.
        Robolectric.buildActivity(MainActivity.class, consent).setup();
        TestHost.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("没能保存"));
        assertTrue(Consent.on(app, Consent.SHZ_AUTO));
    }

    @Test public void onlyAGeneratedKeyThatAsksTheUserEveryTimeCounts() {
        // Only the combination (1, true, 0) passes, and changing any one of the three arguments is
        // refused.
        assertTrue(Consent.keyOk(1, true, 0));
        assertFalse(Consent.keyOk(2, true, 0));
        assertFalse(Consent.keyOk(1, false, 0));
        assertFalse(Consent.keyOk(1, true, 30));
    }
}
