/*
 * Tests RawDataBase loading, saving and refresh using Runes, a subclass whose data is one list of
 * strings. Setup swaps two private static fields of JSONCommand by reflection: the protocol
 * handler, built with the mock server address and the Runes instance, and the secure client, which
 * is sent through the mock server acting as an HTTP proxy; tearDown restores both. When a
 * command's response carries a newer data version than the local one, a second request fetches raw
 * data, which is parsed and saved to RawData_en2.dat before the command's result fires. Other
 * tests cover the asset fallback, migration of the old Parcel-based file and parsing of version
 * strings.
 */
package com.qualavik.appframework.base;

// Raw data.

import static com.qualavik.appframework.TestUtil.formValue;
import static com.qualavik.appframework.TestUtil.json;
import static com.qualavik.appframework.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.qualavik.appframework.network.JSONCommand;
import com.qualavik.appframework.persistent.PersistentBundle;
import com.qualavik.appframework.persistent.PersistentMngr;
import com.qualavik.appframework.persistent.PersistentStringArrayList;
import com.qualavik.appframework.util.PrefUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class RawDataBaseTest {

    /**
     * Keeps its data as a JSON array of strings under "runes"; the same key is used in the new and
     * the old bundle forms.
     */
    static class Runes extends RawDataBase {
        String asset;
        List<String> runes = new ArrayList<>();

        @Override
        public String getAssetFilename() { return asset; }

        /**
         * Fixed at 3, which is what getCurrentDataVersion reports after loading the asset and what
         * is stored under raw.data.assets.version.
         */
        @Override
        public int getAssetResVersion() { return 3; }

        @Override
        protected void parseRawData(JSONObject json) throws JSONException {
            // getJSONArray throws JSONException when runes is missing or not an array, and this
            // happens before the list is replaced, so the old list is kept on failure.
            JSONArray list = json.getJSONArray("runes");
            runes = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) runes.add(list.getString(i));
        }

        @Override
        protected void loadRawDataFromBundle(PersistentBundle bundle) {
            runes = ((PersistentStringArrayList) bundle.getPersistent("runes")).getList();
        }

        @Override
        protected void loadOldRawDataFromBundle(Bundle bundle) {
            runes = bundle.getStringArrayList("runes");
        }

        @Override
        protected void saveRawDataToBundle(PersistentBundle bundle) {
            // Saves a copy of the list, so later changes to runes do not alter the stored bundle.
            bundle.putPersistent("runes", new PersistentStringArrayList(new ArrayList<>(runes)));
        }
    }

    MockWebServer server = new MockWebServer();
    Context app;
    Runes runes = new Runes();
    /**
     * Original static values of JSONCommand, held so tearDown can put them back for later tests.
     */
    Object savedHandler, savedClient;

    /**
     * Looks up a declared field of JSONCommand and makes it accessible; the fields used here are
     * static, so get and set take null as the instance.
     */
    static Field field(String name) throws Exception {
        Field f = JSONCommand.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Removes the stored asset version so every test begins as a first run.
        PrefUtil.removeConfigValue(app, "raw.data.assets.version");
        server.start();
        // The raw data lives on a fixed CDN host: the test's client reaches it through the mock server as a proxy.
        savedHandler = field("protocolHandler").get(null);
        savedClient = field("secureHttpClient").get(null);
        field("protocolHandler").set(null, new ApplepieProtocolHandler("3.5.5", "127.0.0.1:" + server.getPort(), runes));
        // Built from getClient(0) plus a proxy, so every request, whatever its host, reaches the
        // mock server, which records the full URL in the request line.
        field("secureHttpClient").set(null, JSONCommand.getClient(0).newBuilder()
                .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort()))).build());
    }

    @After
    public void tearDown() throws Exception {
        field("protocolHandler").set(null, savedHandler);
        field("secureHttpClient").set(null, savedClient);
        server.shutdown();
    }

    /**
     * Runs one JSONCommand against the mock server and blocks until its result listener fires; the
     * listener copies runes at that moment, so a test can check the data was already updated
     * before the result came. The one-slot array lets the lambda set the flag.
     */
    JSONCommand call(List<String> seenAtFire) {
        JSONCommand command = new JSONCommand(app, server.url("/api/Play").toString());
        boolean[] done = new boolean[1];
        command.setOnCommandResult(c -> {
            seenAtFire.addAll(runes.runes);
            done[0] = true;
        });
        command.execute();
        waitUntil(() -> done[0]);
        return command;
    }

    @Test
    public void aNewerServerDataVersionFetchesUpdatesAndSavesBeforeTheCommandFires() throws Exception {
        // The first response answers the command with version 3.1520; the second is the raw data
        // body the framework then fetches.
        server.enqueue(json("{\"errorCode\":0,\"errorMsg\":\"\",\"version\":\"3.1520\",\"body\":{}}"));
        server.enqueue(json("{\"errorCode\":0,\"errorMsg\":\"\",\"version\":\"3.1520\",\"body\":{\"runes\":[\"wind\"]}}"));
        List<String> seen = new ArrayList<>();

        JSONCommand command = call(seen);

        assertTrue(command.isSucceeded());
        assertEquals(List.of("wind"), seen);
        // Discards the command's own request so the next one taken is the raw data fetch.
        server.takeRequest(5, TimeUnit.SECONDS);
        RecordedRequest rawData = server.takeRequest(5, TimeUnit.SECONDS);
        // Through a proxy the request line carries the absolute URL, so the fixed host and path
        // can be checked.
        assertTrue(rawData.getRequestLine(), rawData.getRequestLine().startsWith("POST http://cdn.example/resource/_en/data/rawData "));
        assertEquals("bg,cookie", formValue(rawData, "type"));
        // The data version is the part after the dot: 3.1520 gives 1520.
        assertEquals(1520, runes.getCurrentDataVersion());
        PersistentBundle saved = PersistentMngr.getInstance().readFromFile(app.getFilesDir() + "/RawData_en2.dat");
        assertEquals(1520, saved.getInt("dataVersion"));

        // The local data is now as new as the server's: no second fetch.
        server.enqueue(json("{\"errorCode\":0,\"errorMsg\":\"\",\"version\":\"3.1520\",\"body\":{}}"));
        call(new ArrayList<>());
        // Three requests in all: two from the first call and only the command itself from the
        // second.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void aFailedFetchFailsTheHeldCommand() throws Exception {
        server.enqueue(json("{\"errorCode\":0,\"errorMsg\":\"\",\"version\":\"3.1600\",\"body\":{}}"));
        // A body that is not JSON, answering the raw data fetch.
        server.enqueue(new MockResponse().setBody("<html>gone</html>"));

        JSONCommand command = call(new ArrayList<>());

        // The command's own request succeeded, yet the failed fetch is reported on it as
        // RawDataError with the invalid-format code, and the local version stays 0.
        assertEquals(JSONCommand.RequestErrorType.RawDataError, command.getRequestErrorType());
        assertEquals(JSONCommand.ERR_JSON_INVALID_FORMAT, command.getErrorCode());
        assertEquals(0, runes.getCurrentDataVersion());
    }

    @Test
    public void loadsFromTheAssetThenFromTheSavedFile() {
        runes.asset = "rawdata.json";
        // init finishes its load asynchronously, so the test waits until the version reaches the
        // asset's 3.
        runes.init(app);
        waitUntil(() -> runes.getCurrentDataVersion() == 3);
        assertEquals(List.of("fire", "ice"), runes.runes);
        assertEquals(3, PrefUtil.getConfigLong(app, "raw.data.assets.version", 0));

        Runes again = new Runes();
        again.asset = "rawdata.json";
        // initRawData returns with the data already loaded, this time from the file saved by the
        // first load, giving the same list and version.
        again.initRawData(app);
        assertEquals(List.of("fire", "ice"), again.runes);
        assertEquals(3, again.getCurrentDataVersion());
    }

    @Test
    public void withNeitherAssetNorFileItEndsEmptyAtVersionZero() {
        // The asset name is null and no file exists, so nothing is loaded.
        runes.initRawData(app);

        assertEquals(0, runes.getCurrentDataVersion());
        assertTrue(runes.runes.isEmpty());
    }

    @Test
    public void dataThatFailsToParseLeavesTheVersion() throws Exception {
        // runes is a number here, so parseRawData throws JSONException.
        HelloPetProtocolResult result = new HelloPetProtocolResult(0, "", null, new JSONObject("{\"runes\":7}"));
        result.parseDataVersion(new JSONObject("{\"version\":\"3.1700\"}"));
        try {
            runes.updateRawData(result);
            throw new AssertionError("parsed");
        } catch (JSONException expected) {
        }
        // The exception leaves updateRawData and the version is still 0, so a failed parse never
        // advances the version.
        assertEquals(0, runes.getCurrentDataVersion());
    }

    @Test
    public void theOldFileIsReadOnceAndRewrittenInTheNewForm() throws Exception {
        // Builds the old format: a Bundle written through a Parcel into RawData_en.dat at version
        // 5.
        Bundle old = new Bundle();
        old.putInt("dataVersion", 5);
        old.putStringArrayList("runes", new ArrayList<>(List.of("stone")));
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(old);
        File oldFile = new File(app.getFilesDir(), "RawData_en.dat");
        try (FileOutputStream out = new FileOutputStream(oldFile)) {
            out.write(parcel.marshall());
        }
        parcel.recycle();

        // The old file is read through loadOldRawDataFromBundle, then deleted and its data saved
        // as RawData_en2.dat, so the conversion happens only once.
        runes.initRawData(app);

        assertEquals(5, runes.getCurrentDataVersion());
        assertEquals(List.of("stone"), runes.runes);
        assertFalse(oldFile.exists());
        assertEquals(5, PersistentMngr.getInstance().readFromFile(app.getFilesDir() + "/RawData_en2.dat").getInt("dataVersion"));
    }

    @Test
    public void theResultReadsDataAndMarketVersions() throws Exception {
        PrefUtil.removeConfigValue(app, "latestAppVersion2");
        // The static currentVersion is cleared so a value parsed in an earlier test cannot carry
        // over.
        HelloPetProtocolResult.currentVersion = null;
        HelloPetProtocolResult result = new HelloPetProtocolResult(0, "", null, null);

        result.parseDataVersion(new JSONObject("{\"version\":\"3.15\",\"marketVersion\":\"3607\"}"));
        // A two-digit suffix such as 15 does not yield 15 but 3520, while a four-digit suffix such
        // as 1520 is taken as it is.
        assertEquals(15 + 3505, result.getDataVersion());
        // marketVersion 3607 is stored in dotted form, 3.6.7, under latestAppVersion2.
        assertEquals("3.6.7", PrefUtil.getConfigString(app, "latestAppVersion2", null));

        result.parseDataVersion(new JSONObject("{\"version\":\"3.1520\",\"marketVersion\":\"36\"}"));
        assertEquals(1520, result.getDataVersion());
        // A later marketVersion of 36 leaves the stored 3.6.7 unchanged.
        assertEquals("3.6.7", PrefUtil.getConfigString(app, "latestAppVersion2", null));

        HelloPetProtocolResult none = new HelloPetProtocolResult(0, "", null, null);
        none.parseDataVersion(new JSONObject("{}"));
        // No version key gives 0, while a version with no dot or a non-numeric suffix throws
        // JSONException.
        assertEquals(0, none.getDataVersion());
        for (String bad : new String[] {"{\"version\":\"3\"}", "{\"version\":\"3.x\"}"}) {
            try {
                none.parseDataVersion(new JSONObject(bad));
                throw new AssertionError(bad);
            } catch (JSONException expected) {
            }
        }
    }
}
