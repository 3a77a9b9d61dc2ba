/*
 * Tests Env's loopback gateway checks against real sockets on Env.PORT. portBusy reports any
 * listener on that port. proveGateway succeeds only for the gateway started by TestHost, and only
 * while Env.spawnKey matches the key it was spawned with. A raw HTTP/1.0 helper sends requests
 * with or without an Origin header to check the token rule and the CORS reply. The @After step
 * resets spawnKey so a changed key never carries into another test.
 */
package cc.cyvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gateway proves it knows the spawn key; requests need the token; the port is seen busy. */
@RunWith(RobolectricTestRunner.class)
public class EnvTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void reset() throws Exception { TestHost.resetSingletons(); }

    /**
     * Tests change spawnKey, and resetting it to empty keeps the next test starting from the same
     * key.
     */
    @After public void key() { Env.spawnKey = ""; }

    @Test public void onlyTheGatewayThatKnowsTheKeyProvesItself() throws Exception {
        new Env(app);
        assertFalse(Env.portBusy());
        assertFalse(Env.proveGateway(true));
        // Another server on the port answering 200 with a 16-character body makes the port busy
        // but still fails proof, so occupying the port is not enough.
        HttpServer squatter = HttpServer.create(new InetSocketAddress("127.0.0.1", Env.PORT), 0);
        squatter.createContext("/", x -> {
            byte[] b = "0123456789abcdef".getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        squatter.start();
        try {
            assertTrue(Env.portBusy());
            assertFalse(Env.proveGateway(true));
        } finally {
            squatter.stop(0);
        }

        Process gateway = TestHost.gateway(app);
        try {
            // The gateway spawned with the empty key proves itself. Changing the key afterwards
            // makes proof fail, so proof follows the current key.
            assertTrue("an empty key proves too", Env.proveGateway(true));
            Env.spawnKey = "another spawn's key";
            assertFalse(Env.proveGateway(true));
        } finally {
            TestHost.stop(gateway);
        }
    }

    /** A bare request (HttpURLConnection will not send Origin): the status line and headers. */
    private static String get(String path, String origin) throws Exception {
        // HTTP/1.0 makes the server close after replying, which lets readAllBytes return. The
        // reply is cut at the first blank line, so a reply with no header end would throw.
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", Env.PORT)) {
            s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n"
                    + (origin == null ? "" : "Origin: " + origin + "\r\n") + "\r\n").getBytes());
            String reply = new String(s.getInputStream().readAllBytes());
            return reply.substring(0, reply.indexOf("\r\n\r\n"));
        }
    }

    @Test public void theGatewayWantsTheTokenButLetsTheUiReadItsState() throws Exception {
        Process gateway = TestHost.gateway(app);
        try {
            // Env.gateway's request succeeds, while the same path sent bare with no Origin is
            // refused with 401.
            assertEquals(200, Env.gateway("/api/state").getResponseCode());
            assertTrue(get("/api/state", null).startsWith("HTTP/1.1 401"));
            // Only the UI host's origin may read state without the token, and it is echoed in
            // Access-Control-Allow-Origin. Another origin, or the events path even from the UI
            // origin, gets 401.
            String ui = get("/api/state", "https://" + Env.HOST);
            assertTrue(ui, ui.startsWith("HTTP/1.1 200") && ui.contains("Access-Control-Allow-Origin: https://" + Env.HOST));
            assertTrue(get("/api/state", "https://evil.example").startsWith("HTTP/1.1 401"));
            assertTrue(get("/api/events", "https://" + Env.HOST).startsWith("HTTP/1.1 401"));
        } finally {
            TestHost.stop(gateway);
        }
    }
}
