/*
 * Drives Notify against a local HTTP server on Env.PORT whose /api/events handler serves a
 * server-sent event stream fed from a queue. Each queued frame is written with a blank-line
 * terminator and flushed at once. The token CLOSE ends the response, so Notify reconnects, and the
 * handler records each connection's Last-Event-ID header. The test checks that hello and state
 * snapshots post and withdraw permission-ask notifications, that an aborted run gets no completion
 * notice, that a run ends only once, and that notices still post after stop and start.
 */
package cc.cyvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Notification;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notify against a scripted event stream: snapshots post and withdraw asks, runs end once. */
@RunWith(RobolectricTestRunner.class)
public class NotifyEventsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void reset() throws Exception { TestHost.resetSingletons(); }

    @Test public void snapshotsDriveTheAsksAndEachRunEndsOnce() throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        // Synchronized because the server's handler threads add to it while the test thread reads
        // it.
        List<String> lastIds = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Env.PORT), 0);
        server.createContext("/api/events", x -> {
            // String.valueOf turns a missing header into the text "null", so the first connection
            // records "null" and only a reconnect records a real id.
            lastIds.add(String.valueOf(x.getRequestHeaders().getFirst("Last-Event-ID")));
            x.sendResponseHeaders(200, 0);
            try (OutputStream o = x.getResponseBody()) {
                // take blocks until the test queues a frame; each frame is followed by a blank
                // line, which ends an SSE event, and the flush makes Notify see it right away.
                for (String f; !(f = frames.take()).equals("CLOSE"); o.flush())
                    o.write((f + "\n\n").getBytes(StandardCharsets.UTF_8));
            } catch (InterruptedException ignored) {
            }
        });
        // A cached pool lets a reconnect be served while an earlier handler may still be blocked
        // in take.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        try {
            Notify.get(app).start();
            // The hello snapshot holds run r1 with two asks; only the one with an id, p1, should
            // become a notification, with its text taken from input.file_path.
            frames.add("data: {\"type\":\"hello\",\"run\":{\"id\":\"r1\",\"text\":\"写测试\",\"perms\":"
                    + "[{\"id\":\"p1\",\"tool\":\"Edit\",\"input\":{\"file_path\":\"/a.java\"}},{\"tool\":\"Bash\"}]}}");
            TestHost.until(() -> TestHost.posted(app, "需要确认：Edit") != null);
            assertEquals("/a.java", String.valueOf(TestHost.posted(app, "需要确认：Edit").extras
                    .getCharSequence(Notification.EXTRA_TEXT)));
            assertNull("an ask without an id is skipped", TestHost.posted(app, "需要确认：Bash"));

            // One event split over two data lines plus an id field: Notify must join the data
            // lines and keep 7 as the last event id, and the empty perms list withdraws the Edit
            // ask.
            frames.add("id: 7\ndata: {\"type\":\"state\",\ndata: \"run\":{\"id\":\"r1\",\"text\":\"写测试\",\"perms\":[]}}");
            TestHost.until(() -> TestHost.posted(app, "需要确认：Edit") == null);

            // r2 ends aborted, so no done notice may appear; the next state for r1 adds ask p3.
            frames.add("data: {\"type\":\"run_end\",\"runId\":\"r2\",\"aborted\":true}");
            frames.add("data: {\"type\":\"state\",\"run\":{\"id\":\"r1\",\"text\":\"写测试\",\"perms\":[{\"id\":\"p3\",\"tool\":\"Read\"}]}}");
            TestHost.until(() -> TestHost.posted(app, "需要确认：Read") != null);
            assertNull("a run stopped by hand is not 'done'", TestHost.posted(app, "已完成"));

            // A null error counts as success, so the done notice shows r1's text and r1's
            // remaining asks are removed.
            frames.add("data: {\"type\":\"run_end\",\"runId\":\"r1\",\"sessionId\":\"s1\",\"error\":null}");
            TestHost.until(() -> TestHost.posted(app, "已完成") != null);
            assertEquals("写测试", String.valueOf(TestHost.posted(app, "已完成").extras
                    .getCharSequence(Notification.EXTRA_TEXT)));
            assertNull("the run's asks go with it", TestHost.posted(app, "需要确认：Read"));

            // A second run_end for r1 must be ignored; CLOSE then ends the stream so Notify
            // reconnects.
            frames.add("data: {\"type\":\"run_end\",\"runId\":\"r1\",\"error\":\"again\"}");
            frames.add("CLOSE");
            // Two recorded connections mean the reconnect has happened.
            TestHost.until(() -> lastIds.size() == 2);
            assertEquals("resumes after the last id", "7", lastIds.get(1));
            assertNull("the same run ends once", TestHost.posted(app, "出错了"));

            Notify.get(app).stop();
            Notify.get(app).start();
            // After stop and start, a run_end for a new run still posts the error notice.
            frames.add("data: {\"type\":\"run_end\",\"runId\":\"r3\",\"error\":\"boom\"}");
            TestHost.until(() -> TestHost.posted(app, "出错了") != null);
        } finally {
            Notify.get(app).stop();
            // Unblocks any handler still waiting in take so server.stop can finish.
            frames.add("CLOSE");
            server.stop(0);
        }
    }
}
