/*
 * Tests GatewayService's static decision helpers with fixed millisecond timestamps and counters,
 * without a Robolectric runner. Each helper takes the current time or counters as arguments, so
 * every boundary can be hit exactly. The pid record test round-trips through a temporary folder
 * and then overwrites the file with malformed contents.
 */
package cc.cyvinor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GatewayService's decisions: when to keep, arm or kill an unproven gateway, install heartbeats,
 *  the pid record, and when a stop or spawn still stands. */
public class GatewayRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Traced with spawned = 1,000,000. A proven gateway is kept whatever the time. An unproven one
     * is kept until 20,000 ms after spawn and armed at exactly that point, with since recording
     * when. It is then kept for another 14,999 ms and killed at 15,000, so the earliest kill is 35
     * s after spawn.
     */
    @Test public void anUnprovenGatewayIsKilledOnlyAfterBothGraces() {
        long spawned = 1_000_000;
        assertEquals(GatewayService.ALIVE_KEEP, GatewayService.aliveDecision(true, spawned + 999_999, spawned, 1));
        assertEquals(GatewayService.ALIVE_KEEP, GatewayService.aliveDecision(false, spawned + 19_999, spawned, 0));
        assertEquals(GatewayService.ALIVE_ARM, GatewayService.aliveDecision(false, spawned + 20_000, spawned, 0));
        long since = spawned + 20_000;
        assertEquals(GatewayService.ALIVE_KEEP, GatewayService.aliveDecision(false, since + 14_999, spawned, since));
        assertEquals(GatewayService.ALIVE_KILL, GatewayService.aliveDecision(false, since + 15_000, spawned, since));
    }

    @Test public void onlyFreshInstallPhaseHeartbeatsCount() {
        long now = 10_000_000;
        // A heartbeat counts as fresh only if it is strictly less than 120,000 ms old and not
        // later than now.
        assertTrue(GatewayService.installingFresh(now, now - 119_999));
        assertFalse(GatewayService.installingFresh(now, now - 120_000));
        assertFalse("from the future", GatewayService.installingFresh(now, now + 1));
        // For "switch" the newer beat (now - 5) wins, for "download" the older one is kept, and a
        // beat from the future is never chosen.
        assertEquals(now - 5, GatewayService.beatBetter(now, now - 10, now - 5, "switch"));
        assertEquals(now - 10, GatewayService.beatBetter(now, now - 10, now - 5, "download"));
        assertEquals(now - 10, GatewayService.beatBetter(now, now - 10, now + 5, "move"));
    }

    @Test public void pidRecordRoundTripsAndBadOnesCountAsNone() throws Exception {
        File files = tmp.getRoot();
        // The record holds two numbers and reads back as the same pair.
        GatewayService.writeGatewayPid(files, 4321, 98765);
        assertArrayEquals(new long[]{4321, 98765}, GatewayService.readGatewayPid(files));
        // A missing separator, an empty or zero field, or a non-number each make the whole record
        // read as null.
        for (String bad : new String[]{"4321", ":5", "0:5", "12:0", "x:5"}) {
            Files.write(new File(files, ".gateway.pid").toPath(), bad.getBytes());
            assertNull(bad, GatewayService.readGatewayPid(files));
        }
        // A stat line with no closing parenthesis yields -1 rather than an exception.
        assertEquals(-1, GatewayService.parseStatStartTime("123 (no close paren"));
    }

    @Test public void stopsAndSpawnsStandOnlyIfNothingHappenedMeanwhile() {
        // A stop finishes only while both counters are equal. A spawn counts as cancelled when its
        // counters differ or the second flag is set. An idle query stays valid only while the
        // first flag is false.
        assertTrue(GatewayService.shouldFinishStop(true, 3, 3));
        assertFalse("restarted meanwhile", GatewayService.shouldFinishStop(true, 3, 4));
        assertTrue(GatewayService.spawnCancelled(false, false, 1, 2));
        assertTrue(GatewayService.spawnCancelled(false, true, 1, 1));
        assertFalse(GatewayService.spawnCancelled(false, false, 1, 1));
        assertFalse("back on screen", GatewayService.idleQueryStillValid(true, 2, 2));
        assertTrue(GatewayService.idleQueryStillValid(false, 2, 2));
    }
}
