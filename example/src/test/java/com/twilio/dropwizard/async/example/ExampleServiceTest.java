/*
 * startService boots one nonblocking server whose async request log goes to a temp file; the tests
 * call it over HTTP with call and read answers with body. start writes a YAML config on a free
 * port and runs the service in-process. It records each started Jetty Server in SERVERS, so that
 * stopServices also stops the extra servers two tests start. Timer counts are read from the admin
 * port's /metrics JSON.
 */
package com.twilio.dropwizard.async.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.yammer.dropwizard.config.Environment;
import com.yammer.dropwizard.lifecycle.ServerLifecycleListener;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Starts the example service on 127.0.0.1, as its README command does, and sends it real requests.
 */
public class ExampleServiceTest {
    /**
     * Static because JUnit makes a new instance for each test method, while the servers live for
     * the whole class.
     */
    private static final List<Server> SERVERS = new ArrayList<>();
    private static File requestLog;
    private static int port;
    private static int adminPort;

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose a free port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the service with the given connector and async request log settings; returns its port. */
    private static int start(String connectorType, int adminPort, String asyncRequestLog) throws Exception {
        final int servicePort = freePort();
        final File config = File.createTempFile("example", ".yml");
        config.deleteOnExit();
        // The regular request log's console output is off, so only the async log writes request
        // lines. Level WARN keeps test output quiet.
        Files.write("http:\n  bindHost: 127.0.0.1\n  port: " + servicePort + "\n  adminPort: " + adminPort
                + "\n  connectorType: " + connectorType + "\n  requestLog:\n    console:\n      enabled: false\n"
                + "logging:\n  level: WARN\n" + asyncRequestLog, config, Charsets.UTF_8);
        // Subclassed to capture the started Jetty Server through a lifecycle listener, for
        // stopServices.
        new ExampleService() {
            @Override
            public void run(ExampleConfiguration configuration, Environment environment) {
                super.run(configuration, environment);
                environment.addServerLifecycleListener(new ServerLifecycleListener() {
                    @Override
                    public void serverStarted(Server server) {
                        SERVERS.add(server);
                    }
                });
            }
        }.run(new String[]{"server", config.getPath()});
        return servicePort;
    }

    private static String fileLog(boolean enabled, File file) {
        // The file output does not roll over (archive false). With enabled false and console off,
        // no output of the section is enabled.
        return "asyncRequestLog:\n  console:\n    enabled: false\n  file:\n    enabled: " + enabled + "\n    archive: false\n"
                + "    currentLogFilename: " + file.getPath() + "\n";
    }

    @BeforeClass
    public static void startService() throws Exception {
        requestLog = File.createTempFile("requests", ".log");
        requestLog.deleteOnExit();
        adminPort = freePort();
        // The service and admin ports that most tests use.
        port = start("nonblocking", adminPort, fileLog(true, requestLog));
    }

    @AfterClass
    public static void stopServices() throws Exception {
        for (Server server : SERVERS) {
            server.stop();
        }
    }

    private static HttpURLConnection call(int port, String method, String path) throws IOException {
        final HttpURLConnection connection =
                (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        // Asking for the code sends the request and waits for the response status.
        connection.getResponseCode();
        return connection;
    }

    private static HttpURLConnection call(String method, String path) throws IOException {
        return call(port, method, path);
    }

    private static String body(HttpURLConnection connection) throws IOException {
        // HttpURLConnection throws from getInputStream for status 400 and above, so error bodies
        // come from getErrorStream.
        final InputStream stream = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream();
        return new String(ByteStreams.toByteArray(stream), Charsets.UTF_8);
    }

    @Test
    public void startsOnlyWithNonblockingConnector() throws Exception {
        assertEquals("plain", body(call("GET", "/async/plain")));

        // A second start with a blocking connector has to be refused with exactly this message.
        final IllegalArgumentException refused =
                assertThrows(IllegalArgumentException.class, () -> start("blocking", freePort(), ""));
        assertEquals("AsyncBundle needs to be configured with a server with nonblocking or nonblocking-ssl"
                + " connector types", refused.getMessage());
    }

    @Test
    public void pendingFutureIsAnsweredWithItsValueAndFirstPassHeaders() throws Exception {
        // With delayMs=200 the future is still pending on the first pass, so the answer comes from
        // the resumed pass, and the header shows that first-pass headers survive.
        final HttpURLConnection hello = call("GET", "/async/hello?delayMs=200");
        assertEquals(200, hello.getResponseCode());
        assertEquals("hello", body(hello));
        assertEquals("kept", hello.getHeaderField("X-First-Pass"));

        // A future whose value is a Response: its own status and header reach the client.
        final HttpURLConnection created = call("POST", "/async/created?delayMs=200");
        assertEquals(201, created.getResponseCode());
        assertEquals("created", body(created));
        assertEquals("yes", created.getHeaderField("X-Created"));
    }

    @Test
    public void failedFutureKeepsItsWebApplicationStatusOrAnswers500() throws Exception {
        // Each case runs once with a future that has already failed (0) and once with one that
        // fails later (200), covering the inline and resumed paths.
        for (String delayMs : new String[]{"0", "200"}) {
            final HttpURLConnection conflict = call("GET", "/async/fail?status=409&delayMs=" + delayMs);
            assertEquals(409, conflict.getResponseCode());
            assertEquals("failed 409", body(conflict));
            // Without status the failure is an IllegalStateException, answered 500.
            assertEquals(500, call("GET", "/async/fail?delayMs=" + delayMs).getResponseCode());
        }
    }

    @Test
    public void futurePendingPastItsTimeoutIsAnswered503() throws Exception {
        // The 100 ms timeout of quick runs out long before its 1000 ms future completes.
        final HttpURLConnection expired = call("GET", "/async/quick?delayMs=1000");
        assertEquals(503, expired.getResponseCode());
        assertEquals("Continuation Expired", body(expired));
    }

    private static long helloCount() throws IOException {
        // Follows the timer's JSON by class name, method name and then rate count; a missing path
        // reads as 0.
        return new ObjectMapper().readTree(body(call(adminPort, "GET", "/metrics")))
                .path("com.twilio.dropwizard.async.example.ExampleResource")
                .path("hello").path("rate").path("count").asLong();
    }

    @Test
    public void asyncTimedCountsEachRequestOnce() throws Exception {
        final long before = helloCount();
        call("GET", "/async/hello?delayMs=0");
        call("GET", "/async/hello?delayMs=100");
        // 3000 ms is past the class timeout of 2000, so this request expires; it still has to
        // count once, like the inline and suspended ones.
        call("GET", "/async/hello?delayMs=3000");
        assertEquals(before + 3, helloCount());
    }

    private static List<String> linesWith(File log, String marker) throws Exception {
        final List<String> lines = new ArrayList<>();
        for (String line : Files.readLines(log, Charsets.UTF_8)) {
            if (line.contains(marker)) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void asyncRequestLogWritesOneLineWithTheRealStatus() throws Exception {
        // The extra log parameter is a marker that makes these two lines easy to find in the log
        // file.
        call("POST", "/async/created?delayMs=100&log=marker");
        call("GET", "/async/plain?log=marker");
        // Lines are written on the log's own thread, so the test polls up to 50 times, 100 ms
        // apart, for both lines, then waits 200 ms more to catch a duplicate.
        for (int i = 0; i < 50 && linesWith(requestLog, "log=marker").size() < 2; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        final List<String> lines = linesWith(requestLog, "log=marker");
        assertEquals(lines.toString(), 2, lines.size());
        // Expects the resumed status 201, 7 bytes for "created", and a trailing elapsed time.
        assertTrue(lines.get(0), lines.get(0).matches(
                "127\\.0\\.0\\.1 - - \\[.+\\] \"POST /async/created\\?delayMs=100&log=marker HTTP/1\\.1\" 201 7 \\d+"));
        assertTrue(lines.get(1), lines.get(1).contains("\"GET /async/plain?log=marker HTTP/1.1\" 200 5 "));

        final File unused = File.createTempFile("unused", ".log");
        unused.deleteOnExit();
        // A second server whose file output is disabled: answering a request must leave the file
        // empty.
        final int quiet = start("nonblocking", freePort(), fileLog(false, unused));
        assertEquals("plain", body(call(quiet, "GET", "/async/plain")));
        Thread.sleep(200);
        assertEquals(0, unused.length());
    }
}
