/*
 * Runs SimpleHttpCommand through NumberCommand, a subclass whose parseResponseData turns the
 * answer text into an int. A MockWebServer is started and shut down around each test. The tests
 * cover GET with extra headers, form POST from setPostParams, raw POST from setPostString, and
 * downloads to the path given by setFilename. They also cover the error codes for an unparseable
 * answer, an unwritable file, an HTTP error status and a server that is down. A download writes
 * the answer to the file without parsing it and leaves getResult null.
 */
package com.qualavik.appframework.network;

// Plain HTTP.

import static com.qualavik.appframework.TestUtil.formValue;
import static com.qualavik.appframework.TestUtil.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ValteVik.RMSingle.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SimpleHttpCommandTest {

    /**
     * The rule gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * parseResponseData gets the answer text. trim tolerates surrounding whitespace. A non-number
     * throws NumberFormatException, which the command reports as error 3002.
     */
    static class NumberCommand extends SimpleHttpCommand {
        int number;

        NumberCommand(String url) {
            super(url);
        }

        @Override
        protected void parseResponseData(String data) {
            number = Integer.parseInt(data.trim());
        }
    }

    @Test
    public void getsAndPostsWithHeaders() throws Exception {
        // The three answers are queued in the order the three commands run.
        server.enqueue(new MockResponse().setBody("12"));
        server.enqueue(new MockResponse().setBody("13"));
        server.enqueue(new MockResponse().setBody("14"));

        // With no post params or post string set, the command sends a GET.
        NumberCommand get = new NumberCommand(server.url("/n").toString());
        get.addHeader("X-Rune", "fire");
        assertEquals(12, execute(get).number);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET", request.getMethod());
        assertEquals("fire", request.getHeader("X-Rune"));

        NumberCommand form = new NumberCommand(server.url("/n").toString());
        HashMap<String, String> params = new HashMap<>();
        params.put("level", "3");
        // Setting post params turns the request into a form POST.
        form.setPostParams(params);
        assertEquals(13, execute(form).number);
        assertEquals("3", formValue(server.takeRequest(5, TimeUnit.SECONDS), "level"));

        NumberCommand text = new NumberCommand(server.url("/n").toString());
        // The raw string is sent as given, with the supplied content type.
        text.setPostString("{\"a\":1}", "application/json");
        assertEquals(14, execute(text).number);
        request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("{\"a\":1}", request.getBody().readUtf8());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        // getResult keeps the raw answer text as well as the parsed number.
        assertEquals("14", text.getResult());
    }

    @Test
    public void downloadsToAFile() throws Exception {
        server.enqueue(new MockResponse().setBody("file body"));
        File target = new File(tmp.getRoot(), "down.txt");
        NumberCommand download = new NumberCommand(server.url("/f").toString());
        // With a file name set, the answer goes to that path. "file body" is no number, yet the
        // command succeeds, so parsing is skipped.
        download.setFilename(target.getPath());

        assertTrue(execute(download).isSucceeded());
        assertEquals("file body", Files.readString(target.toPath()));
        assertNull(download.getResult());
    }

    @Test
    public void failuresGiveTheirCodesAndTheAppsMessages() throws Exception {
        server.enqueue(new MockResponse().setBody("not a number"));
        NumberCommand unreadable = execute(new NumberCommand(server.url("/n").toString()));
        // A parse failure gives 3002 with the app's invalid-format message.
        assertEquals(3002, unreadable.getErrorCode());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.json_err_invalid_format), unreadable.getErrorMsg());

        NumberCommand badFile = new NumberCommand(server.url("/f").toString());
        server.enqueue(new MockResponse().setBody("x"));
        // The parent directories do not exist, so writing the download fails with 3001.
        badFile.setFilename(tmp.getRoot() + "/no/such/dir/file");
        assertEquals(3001, execute(badFile).getErrorCode());

        // An error page is a failure, and is not saved as the download.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        File missing = new File(tmp.getRoot(), "missing.txt");
        NumberCommand notFound = new NumberCommand(server.url("/gone").toString());
        notFound.setFilename(missing.getPath());
        // A 404 status gives 3001, and the target file is never created.
        assertEquals(3001, execute(notFound).getErrorCode());
        assertFalse(missing.exists());

        String url = server.url("/n").toString();
        server.shutdown();
        NumberCommand down = execute(new NumberCommand(url));
        // A failed connection also gives 3001, but with the app's server-error message instead.
        assertEquals(3001, down.getErrorCode());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.json_err_server_error), down.getErrorMsg());
    }
}
