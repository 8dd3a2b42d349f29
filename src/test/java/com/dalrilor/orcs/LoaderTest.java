/*
 * Tests OrcsActivity's internal HTTP loader against a local HttpServer that has one path per case.
 * Each load returns an id, runs in the background, and ends with a didComplete or didReceiveError
 * message to the Unity object singletons, read back through Launch.unity. The cases cover saving
 * to a file, gzip answers, request body and headers, failures, and cancelling a download midway.
 */
package com.dalrilor.orcs;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private HttpServer server;
    private String base;
    private OrcsActivity activity;
    private String received;
    /**
     * Holds back the second half of /slow's body until a test or stop counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a /slow handler blocked on release does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/file", e -> answer(e, 200, "level data".getBytes()));
        server.createContext("/missing", e -> answer(e, 404, "no such level".getBytes()));
        server.createContext("/empty", e -> {
            // Status 204 with length -1 sends no body at all.
            e.sendResponseHeaders(204, -1);
            e.close();
        });
        server.createContext("/gzip", e -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write("unzipped level".getBytes());
            }
            e.getResponseHeaders().set("Content-Encoding", "gzip");
            answer(e, 200, zipped.toByteArray());
        });
        server.createContext("/echo", e -> {
            received = e.getRequestMethod() + " " + e.getRequestHeaders().getFirst("X-Session") + " "
                    + new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer(e, 200, "ok".getBytes());
        });
        server.createContext("/slow", e -> {
            // Length 0 means the body length is not known in advance, so the handler streams it:
            // 100 bytes go out at once and the rest only after release.
            e.sendResponseHeaders(200, 0);
            OutputStream out = e.getResponseBody();
            out.write(new byte[100]);
            out.flush();
            try {
                release.await();
                out.write(new byte[100]);
            } catch (InterruptedException ignored) {
            }
            e.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Launch.launch().get();
    }

    @After
    public void stop() {
        // Releases any /slow handler still waiting before the server stops.
        release.countDown();
        server.stop(0);
    }

    private int load(String url, byte[] body, String[] keys, String[] values, String method, File saveTo) {
        // A null File becomes a null path.
        return activity.createInternalLoader(url, body, keys, values, 5, method, saveTo == null ? null : saveTo.getPath());
    }

    private JSONObject reply(String method) throws Exception {
        return new JSONObject(Launch.unity("singletons." + method, 1).get(0));
    }

    @Test
    public void downloadIsSavedAndReported() throws Exception {
        File saved = new File(dir.getRoot(), "level.bin");
        int id = load(base + "/file", null, null, null, "GET", saved);

        JSONObject done = reply("didComplete");
        assertEquals(id, done.getInt("id"));
        assertEquals("true", done.getString("complete"));
        // size is the byte count of "level data", which is 10.
        assertEquals(10, done.getInt("size"));
        assertEquals("level data", Files.readString(saved.toPath()));
    }

    @Test
    public void gzipAnswerIsSavedUnzipped() throws Exception {
        File saved = new File(dir.getRoot(), "level.txt");
        load(base + "/gzip", null, null, null, "GET", saved);

        reply("didComplete");
        // The file holds the decoded text, not the gzip bytes the server sent.
        assertEquals("unzipped level", Files.readString(saved.toPath()));
    }

    @Test
    public void bodyAndHeadersReachTheServer() throws Exception {
        load(base + "/echo", "score=12".getBytes(), new String[] {"X-Session"}, new String[] {"abc"}, "POST", null);

        reply("didComplete");
        assertEquals("POST abc score=12", received);
    }

    @Test
    public void failuresReachTheGame() throws Exception {
        int id = load(base + "/missing", null, null, null, "GET", null);
        JSONObject error = reply("didReceiveError");
        assertEquals(id, error.getInt("id"));
        // The body of the 404 answer becomes the error text.
        assertEquals("no such level", error.getString("error"));

        int closedPort;
        // Opening and then closing a socket on port 0 yields a port nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        load("http://127.0.0.1:" + closedPort + "/file", null, null, null, "GET", null);
        load("not a url", null, null, null, "GET", null);
        load(base + "/empty", null, null, null, "GET", null);
        // Four errors in all: the 404, the refused connection, the malformed URL and the 204 with
        // no body.
        assertEquals(4, Launch.unity("singletons.didReceiveError", 4).size());
    }

    @Test
    public void destroyCancelsARunningDownloadOnly() throws Exception {
        int running = load(base + "/slow", null, null, null, "GET", null);
        // Gives the first 100 bytes time to arrive, so the download is under way when it is
        // destroyed.
        Thread.sleep(300);
        assertTrue(activity.destroyInternalLoader(running));
        release.countDown();
        Thread.sleep(300);
        assertEquals(0, Launch.unity("singletons.didComplete", 0).size());
        // A cancelled loader sends no didComplete and cannot be destroyed twice.
        assertFalse(activity.destroyInternalLoader(running));

        int finished = load(base + "/file", null, null, null, "GET", null);
        reply("didComplete");
        // Only a running loader can be destroyed: a finished one and an unknown id both give
        // false.
        assertFalse(activity.destroyInternalLoader(finished));
        assertFalse(activity.destroyInternalLoader(-1));
    }
}
