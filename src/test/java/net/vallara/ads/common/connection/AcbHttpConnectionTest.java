/*
 * Runs a throwaway HttpServer on a free loopback port and drives AcbHttpConnection against it with
 * startSync. The /upload handler stores the raw query, the Content-Type header and the UTF-8 body
 * in fields before it replies 201, so the test can read them once startSync returns. /missing
 * answers 404 with a short body. One test checks how request params are URL-encoded and how the
 * multipart body is framed; the other checks that an error status still hands back its body
 * without calling onConnectionFailed.
 */
package net.vallara.ads.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import net.vallara.ads.common.connection.httplib.HttpRequest;
import net.vallara.ads.common.utils.AcbError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcbHttpConnectionTest {

    private HttpServer server;
    private String base;
    /**
     * Set on the server's handler thread by record, which runs before reply, so they are filled in
     * before the client can see the response.
     */
    private String query;
    private String contentType;
    private String body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, and a backlog of 0 asks for the system default, so
        // parallel runs do not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            record(exchange);
            reply(exchange, 201, "stored");
        });
        server.createContext("/missing", exchange -> reply(exchange, 404, "no such thing"));
        server.start();
        // Built from the port actually bound, because the requested port was 0.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void record(HttpExchange exchange) throws IOException {
        // The raw query keeps its percent-encoding, so the assertion compares the encoded form
        // exactly as it was sent.
        query = exchange.getRequestURI().getRawQuery();
        contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[1024];
        // read returns -1 only at the end of the request body, so the loop copies every chunk of
        // up to 1024 bytes.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        body = bytes.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        // Giving the exact byte length sends a fixed-length body, and it must come before the body
        // is written; closing the stream ends the exchange.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void postsEncodedQueryAndMultipartBody() {
        // Form encoding turns "a b&c" into "a+b%26c": the space becomes '+' and '&' becomes %26,
        // so the value cannot split the query.
        AcbHttpConnection connection = new AcbHttpConnection(base + "/upload", HttpRequest.Method.POST)
                .putRequestParam("name", "a b&c")
                .setMultiParts(Arrays.asList(new AcbHttpMultiPart("title", "soup"),
                        new AcbHttpMultiPart("photo", "p.jpg", "image/jpeg", new ByteArrayInputStream("JPEGDATA".getBytes()))));
        connection.startSync();

        assertTrue(connection.isSucceeded());
        assertEquals(201, connection.getResponseCode());
        assertEquals("stored", connection.getBodyString());
        assertEquals("name=a+b%26c", query);
        // "boundary=" is 9 characters, so this takes everything after it, which assumes the
        // boundary is the header's last parameter.
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        assertTrue(contentType.startsWith("multipart/form-data"));
        // Each part's content is followed by CRLF and the next delimiter line.
        assertTrue(body.contains("Content-Disposition: form-data; name=\"title\"\r\n\r\nsoup\r\n--" + boundary + "\r\n"));
        assertTrue(body.contains("name=\"photo\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEGDATA"));
        // The closing delimiter carries a trailing "--", then a CRLF.
        assertTrue(body.endsWith("\r\n--" + boundary + "--\r\n"));
    }

    @Test
    public void errorStatusFinishesWithItsBodyNotAFailure() {
        // A one-element array, because the anonymous listener can only capture an effectively
        // final local but may still change its element.
        final boolean[] failed = {false};
        AcbHttpConnection connection = new AcbHttpConnection(base + "/missing");
        connection.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(AcbHttpConnection finished) {
            }

            @Override
            public void onConnectionFailed(AcbHttpConnection failedConnection, AcbError error) {
                failed[0] = true;
            }
        });
        connection.startSync();

        assertFalse(failed[0]);
        // The 404 leaves isSucceeded false, yet onConnectionFailed was not called: the connection
        // finished and kept the body.
        assertFalse(connection.isSucceeded());
        assertEquals(404, connection.getResponseCode());
        assertEquals("no such thing", connection.getBodyString());
    }
}
