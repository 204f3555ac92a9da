/*
 * Shared helpers for tests against the local stub server. await polls a condition and turns the
 * main looper between polls. http sends one request and returns the response body as text.
 */
package net.vallara;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/** Waiting while the SDK's threads work, and talking to the services of stubs/server. */
public final class SdkTestSupport {
    /**
     * Every path given to http is appended to this base address.
     */
    static final String SERVER = "http://localhost:1337";

    /** Idles the main looper until the condition holds, for at most 20 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time. The condition is checked first, so one that already
        // holds returns without idling.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs the tasks posted to the main thread, and the sleep lets background
            // threads move on before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * With a null body nothing is written and no content type is set, as for GET. An error status
     * makes getInputStream throw, so a failed service call fails the calling test.
     */
    public static String http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                result.write(buffer, 0, n);
            }
        }
        // The whole body is decoded as UTF-8 once it has been fully read.
        return result.toString("UTF-8");
    }

    private SdkTestSupport() {
    }
}
