/*
 * Runs JSONCommand against a local MockWebServer and checks both sides of each call. On the way
 * out it checks the method, headers, default form fields, multipart parts and JSON body. On the
 * way in it checks how the answer becomes body, array body, result object, or an error code, type
 * and message. setUp waits until AppInstance has a device id, because every request carries it as
 * deviceId. Other tests cover a server that is gone, a slow answer on a reused connection, test
 * data that skips the network, and cancel.
 */
package com.qualavik.appframework.network;

// JSON API calls.

import static com.qualavik.appframework.TestUtil.execute;
import static com.qualavik.appframework.TestUtil.formValue;
import static com.qualavik.appframework.TestUtil.idle;
import static com.qualavik.appframework.TestUtil.json;
import static com.qualavik.appframework.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.ValteVik.RMSingle.R;
import com.qualavik.appframework.annotation.Data;
import com.qualavik.appframework.base.AppInstance;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class JSONCommandTest {

    public static class Rune {
        @Data public String title;
        @Data("count") public int amount;
        @Data(value = "seconds", scale = 1000) public long millis;
        @Data(defValue = "5") public int level;
        @Data public boolean rare;
        public String notBound;
    }

    MockWebServer server = new MockWebServer();
    Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server.start();
        // The device id appears some time after startup. Waiting for it keeps the deviceId
        // assertion from comparing against null.
        waitUntil(() -> AppInstance.getInstance().getUdId() != null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Each multipart part by name: its headers' text and its bytes. */
    static Map<String, String[]> parts(RecordedRequest request) throws Exception {
        String type = request.getHeader("Content-Type");
        Map<String, String[]> parts = new HashMap<>();
        // The body is cloned so reading the parts leaves the recorded buffer intact for later
        // reads. The boundary is the text after "boundary=", which is nine characters long.
        try (MultipartReader reader = new MultipartReader(request.getBody().clone(), type.substring(type.indexOf("boundary=") + 9))) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                // Keeps only the quoted name of a form-data disposition. A header of any other
                // shape is used whole as the key.
                String name = disposition.replaceAll("^form-data; name=\"([^\"]*)\".*", "$1");
                // ISO-8859-1 maps each byte to exactly one char, so binary parts such as the gzip
                // log survive the trip through String and back.
                parts.put(name, new String[] {part.headers().toString(), new String(part.body().readByteArray(), "ISO-8859-1")});
            }
        }
        return parts;
    }

    @Test
    public void aFormPostCarriesDefaultsAndPartsAndParsesTheResultObject() throws Exception {
        // In the answer envelope, errorCode 0 marks success and body holds the object bound into
        // Rune.
        server.enqueue(json("{\"errorCode\":0,\"errorMsg\":\"\",\"body\":{\"title\":\"Fire\",\"count\":3,\"seconds\":2,\"rare\":\"Y\"}}"));
        JSONCommand command = new JSONCommand(app, server.url("/api/Rune").toString(), Rune.class);
        command.addPostBodyVariable("name", "rune");
        // A null value is sent as an empty form field.
        command.addPostBodyVariable("empty", null);
        // The file name is form-encoded, so the space becomes +. The type image/png comes from the
        // upper-case .PNG extension.
        command.addPostBodyFileVariable("file", "My Pic.PNG", new byte[] {1, 2, 3});
        // The text is gzip-compressed into its part, which is typed application/octet-stream.
        command.addPostBodyGZipVariable("log", "log.gz", "hello gzip");
        // The bitmap is sent as a JPEG part named image.jpg.
        command.addBitmapVariable("photo", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        execute(command);

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("Hellopet", request.getHeader("User-Agent"));
        // Every form post carries os, the device id and langType, which is en here, besides the
        // caller's own fields.
        assertEquals("A", formValue(request, "os"));
        assertEquals(AppInstance.getInstance().getUdId(), formValue(request, "deviceId"));
        assertEquals("en", formValue(request, "langType"));
        assertEquals("rune", formValue(request, "name"));
        assertEquals("", formValue(request, "empty"));
        Map<String, String[]> parts = parts(request);
        assertTrue(parts.get("file")[0].contains("filename=\"My+Pic.PNG\""));
        assertTrue(parts.get("file")[0].contains("image/png"));
        // Inflating the part's bytes proves the compressed payload holds the original text.
        assertEquals("hello gzip", new String(new GZIPInputStream(new java.io.ByteArrayInputStream(parts.get("log")[1].getBytes("ISO-8859-1"))).readAllBytes(), "UTF-8"));
        assertTrue(parts.get("log")[0].contains("application/octet-stream"));
        assertTrue(parts.get("photo")[0].contains("filename=\"image.jpg\""));
        assertTrue(parts.get("photo")[0].contains("image/jpeg"));

        assertTrue(command.isSucceeded());
        assertEquals("Fire", command.getBody().getString("title"));
        Rune rune = (Rune) command.getResultObj();
        assertEquals("Fire", rune.title);
        assertEquals(3, rune.amount);
        assertEquals(2000, rune.millis);
        assertEquals(5, rune.level);
        // rare arrived as the string "Y" and still binds to true.
        assertTrue(rune.rare);
    }

    @Test
    public void aJsonBodyCallAndAGzipAnswer() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write("{\"errorCode\":0,\"errorMsg\":\"\",\"body\":[1,2]}".getBytes("UTF-8"));
        }
        // The answer is gzip-encoded. The array length check below shows the command inflates it
        // before parsing.
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(new Buffer().write(zipped.toByteArray())));

        // A JSONObject argument makes the call send a JSON body instead of a form, with the
        // default fields such as os merged into it.
        JSONCommand command = execute(new JSONCommand(app, server.url("/api/List").toString(), new JSONObject().put("page", 2)));

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("gzip", request.getHeader("Accept-Encoding"));
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        JSONObject sent = new JSONObject(request.getBody().readUtf8());
        assertEquals(2, sent.getInt("page"));
        assertEquals("A", sent.getString("os"));
        assertTrue(command.isSucceeded());
        assertEquals(2, command.getArrayBody().length());
    }

    @Test
    public void errorsCarryTheirCodesTypesAndTheAppsMessages() throws Exception {
        // The two answers are served in order: first text that is not JSON, then a well-formed
        // refusal with its own code.
        server.enqueue(new MockResponse().setBody("<html>not json</html>"));
        server.enqueue(json("{\"errorCode\":17,\"errorMsg\":\"no such rune\"}"));

        JSONCommand invalid = execute(new JSONCommand(app, server.url("/api/a").toString()));
        // An unparseable answer gives ERR_JSON_INVALID_FORMAT, type PacketError and the app's own
        // string as the message.
        assertEquals(JSONCommand.ERR_JSON_INVALID_FORMAT, invalid.getErrorCode());
        assertEquals(JSONCommand.RequestErrorType.PacketError, invalid.getRequestErrorType());
        assertEquals(app.getString(R.string.json_err_invalid_format), invalid.getErrorMsg());

        JSONCommand refused = execute(new JSONCommand(app, server.url("/api/a").toString()));
        // A refusal from the server keeps the server's code and message as they were sent.
        assertEquals(17, refused.getErrorCode());
        assertEquals("no such rune", refused.getErrorMsg());

        String url = server.url("/api/a").toString();
        // With the server gone the connection fails, giving ERR_JSON_SERVER_NO_RESPNSE, type Etc
        // and the app's server-error string.
        server.shutdown();
        JSONCommand down = execute(new JSONCommand(app, url));
        assertEquals(JSONCommand.ERR_JSON_SERVER_NO_RESPNSE, down.getErrorCode());
        assertEquals(JSONCommand.RequestErrorType.Etc, down.getRequestErrorType());
        assertEquals(app.getString(R.string.json_err_server_error), down.getErrorMsg());

        // A call that never connects is not kept.
        MockWebServer closed = new MockWebServer();
        closed.start();
        url = closed.url("/api/a").toString();
        closed.shutdown();
        assertFalse(JSONCommand.timerMap.containsValue(execute(new JSONCommand(app, url))));
    }

    @Test
    public void aSlowAnswerOnAReusedConnectionOutlastsTheConnectGuard() throws Exception {
        server.enqueue(json("{\"errorCode\":0,\"errorMsg\":\"\"}"));
        // The second answer's headers are held back 300 ms, so that answer is still pending while
        // the connect guard's time passes.
        server.enqueue(json("{\"errorCode\":0,\"errorMsg\":\"\"}").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        execute(new JSONCommand(app, server.url("/api/a").toString()));

        boolean[] done = new boolean[1];
        JSONCommand slow = new JSONCommand(app, server.url("/api/a").toString());
        slow.setOnCommandResult(c -> done[0] = true);
        slow.execute();
        server.takeRequest(5, TimeUnit.SECONDS);
        // The second request came on the first one's connection.
        assertEquals(1, server.takeRequest(5, TimeUnit.SECONDS).getSequenceNumber());
        // The clock moves by the full INTERNAL_TIMEOUT while the answer is outstanding. The
        // command still succeeds, so the guard did not fail the reused connection.
        idle(JSONCommand.INTERNAL_TIMEOUT);
        waitUntil(() -> done[0]);
        assertTrue(slow.isSucceeded());
    }

    @Test
    public void testResultsSkipTheNetworkAndCancelSilencesACommand() throws Exception {
        JSONCommand command = new JSONCommand(app, server.url("/api/t").toString());
        // With test result data set, execute parses this object and sends nothing, as the request
        // count of 0 shows.
        command.setTestResultData(new JSONObject("{\"errorCode\":0,\"errorMsg\":\"\",\"body\":{\"ok\":1}}"));
        execute(command);
        assertEquals(1, command.getBody().getInt("ok"));
        assertEquals(0, server.getRequestCount());

        boolean[] fired = new boolean[1];
        JSONCommand cancelled = new JSONCommand(app, server.url("/api/t").toString());
        cancelled.setTestResultData(new JSONObject("{\"errorCode\":0,\"errorMsg\":\"\"}"));
        cancelled.setOnCommandResult(c -> fired[0] = true);
        cancelled.execute();
        // Cancelled right after execute and before idling lets the result through, so the listener
        // never runs.
        cancelled.cancel();
        idle(100);
        assertFalse(fired[0]);
    }
}
