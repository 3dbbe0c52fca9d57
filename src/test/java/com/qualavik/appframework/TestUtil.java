/*
 * The looper helpers build on one another: waitUntil and execute move the main looper through idle
 * while sleeping in real time, so tasks that worker threads post back still run. serveHttps must
 * run before a test's JSON commands go out, since it swaps the static client those commands share.
 */
package com.qualavik.appframework;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualavik.appframework.network.JSONCommand;
import com.qualavik.appframework.pattern.Command;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** Test helpers: main-looper time, waiting for worker threads, reading form posts, the game server over TLS. */
public class TestUtil {

    /** Runs the main looper for ms of its own clock. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (10 ms of its clock a step) until the condition holds, giving worker threads real time. */
    public static void waitUntil(BooleanSupplier condition) {
        // A ten-second limit in real time; past it, the test fails rather than hanging.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Executes the command and runs the main looper until it answers. */
    public static <T extends Command> T execute(T command) {
        // An array lets the lambda set the flag, because a local boolean would have to be
        // effectively final.
        boolean[] done = new boolean[1];
        // The listener is set before execute, so an answer that comes back quickly is not missed.
        command.setOnCommandResult(c -> done[0] = true);
        command.execute();
        waitUntil(() -> done[0]);
        return command;
    }

    /** Serves the mock game server over TLS on a certificate of its own, the one certificate that the shared JSON client trusts from then on. */
    public static void serveHttps(MockWebServer server) throws Exception {
        HeldCertificate local = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        // The same self-made certificate is both served and trusted, so no outside authority is
        // needed.
        HandshakeCertificates certificates = new HandshakeCertificates.Builder().heldCertificate(local).addTrustedCertificate(local.certificate()).build();
        server.useHttps(certificates.sslSocketFactory(), false);
        Field client = JSONCommand.class.getDeclaredField("secureHttpClient");
        client.setAccessible(true);
        // Keeps the rest of the settings of getClient(0) and changes only the TLS trust.
        client.set(null, JSONCommand.getClient(0).newBuilder().sslSocketFactory(certificates.sslSocketFactory(), certificates.trustManager()).build());
    }

    public static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /** The value of a form field in a multipart body, or null. */
    public static String formValue(RecordedRequest request, String name) {
        // Reads a clone so that the recorded body stays unread for later calls.
        String body = request.getBody().clone().readUtf8();
        String marker = "name=\"" + name + "\"";
        int at = body.indexOf(marker);
        if (at == -1) return null;
        // The value starts after the blank line that ends the part's headers and runs to the next
        // boundary. For name="logType", then CRLF CRLF, A, CRLF and --boundary, it gives A.
        int start = body.indexOf("\r\n\r\n", at) + 4;
        return body.substring(start, body.indexOf("\r\n--", start));
    }
}
