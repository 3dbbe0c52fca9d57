/*
 * Tests JSONUtil's reflection parser and its helpers. parseDataObject fills fields marked @Data
 * from a JSON object, following inherited fields, nested objects, arrays, enums, scaled numbers
 * and the '-' key that reads the same object into a field; regulate runs after the fields are set.
 * The getters return the default on a missing, null or unparsable value. insertJSONObject returns
 * a new array, while insertJSONObjectToArray edits in place. parseJSONStringFromZipFile reads one
 * named entry of a zip.
 */
package com.qualavik.appframework.util;

// JSON utilities.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.qualavik.appframework.annotation.Data;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class JSONUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public enum Element { FIRE, ICE }

    public static class Stone {
        @Data public String name;
        @Data public double weight;
    }

    public static class Base {
        @Data public long id;
    }

    public static class Rune extends Base {
        @Data public Element element;
        @Data public Stone stone;
        /**
         * '-' reads name and weight from the top-level object itself, so self gets 'top' and 1.5.
         */
        @Data("-") public Stone self;
        @Data public Stone[] stones;
        /**
         * Reads key 'ratio' and multiplies it by scale: 0.25 * 100 = 25.
         */
        @Data(value = "ratio", scale = 100) public float percent;
        @Data public boolean active;
        /**
         * Not annotated, so the parser leaves it alone; regulate sets it from stones.length, which
         * is 2 in the test.
         */
        public int regulated;

        public void regulate() {
            regulated = stones.length;
        }
    }

    @Test
    public void parseDataObjectFillsAnnotatedFieldsDeeply() throws Exception {
        // 'stones' holds an object and a bare number, and the number slot becomes null. 'active'
        // as the string "1" reads as true, and id exceeds the int range, so it needs the long
        // field.
        JSONObject json = new JSONObject("{\"id\":9000000000,\"element\":\"ICE\",\"name\":\"top\",\"weight\":1.5,"
                + "\"stone\":{\"name\":\"inner\"},\"stones\":[{\"name\":\"a\"},3],\"ratio\":0.25,\"active\":\"1\"}");

        Rune rune = (Rune) JSONUtil.parseDataObject(Rune.class, json);

        assertEquals(9000000000L, rune.id);
        assertEquals(Element.ICE, rune.element);
        assertEquals("inner", rune.stone.name);
        assertEquals("top", rune.self.name);
        assertEquals(1.5, rune.self.weight, 0);
        assertEquals("a", rune.stones[0].name);
        assertNull(rune.stones[1]);
        assertEquals(25f, rune.percent, 0.001);
        assertTrue(rune.active);
        assertEquals(2, rune.regulated);
        // A value that is not a JSON object is returned unchanged.
        assertEquals("plain", JSONUtil.parseDataObject(Rune.class, "plain"));
    }

    @Test
    public void gettersFallBackAndArraysEdit() throws Exception {
        // "12" as a string still parses as an int, "x" and null fall back to the default, and
        // "3,4" splits into a Point.
        JSONObject json = new JSONObject("{\"n\":\"12\",\"bad\":\"x\",\"nil\":null,\"pt\":\"3,4\",\"o\":{\"k\":1}}");
        assertEquals(12, JSONUtil.getJsonInt(json, "n", 0));
        assertEquals(7, JSONUtil.getJsonInt(json, "bad", 7));
        assertEquals(5L, JSONUtil.getJsonLong(json, "nil", 5));
        assertEquals("d", JSONUtil.getJsonString(json, "missing", "d"));
        assertEquals(new Point(3, 4), JSONUtil.getJsonPoint(json, "pt", null));
        assertEquals(new Point(0, 0), JSONUtil.getJsonPoint(json, "bad", new Point(0, 0)));
        assertEquals(1, JSONUtil.getJsonObject(json, "o").getInt("k"));
        // getJsonArray on an object value gives null rather than throwing.
        assertNull(JSONUtil.getJsonArray(json, "o"));
        assertNull(JSONUtil.parseJSONString("{broken"));

        JSONArray objects = new JSONArray("[{\"id\":\"a\"},{\"id\":\"b\"}]");
        assertEquals(1, JSONUtil.findJSONObjectIndex(objects, "id", "b"));
        assertNull(JSONUtil.findJSONObject(objects, "id", "z"));
        // The new array has m at index 1, while objects keeps its two elements, which is why the
        // in-place insert below leaves it with 3.
        JSONArray inserted = JSONUtil.insertJSONObject(objects, 1, new JSONObject("{\"id\":\"m\"}"));
        assertEquals("[{\"id\":\"a\"},{\"id\":\"m\"},{\"id\":\"b\"}]", inserted.toString());
        assertEquals("[{\"id\":\"a\"},{\"id\":\"b\"}]", JSONUtil.removeJSONObject(inserted, 1).toString());
        JSONUtil.insertJSONObjectToArray(objects, new JSONObject("{\"id\":\"0\"}"), 0);
        assertEquals("0", objects.getJSONObject(0).getString("id"));
        assertEquals(3, objects.length());

        JSONArray strings = JSONUtil.insertJSONString(new JSONArray("[\"x\",\"z\"]"), 1, "y");
        assertEquals(1, JSONUtil.findString(strings, "y"));
        assertEquals("[\"x\",\"z\"]", JSONUtil.removeString(strings, 1).toString());
        // strings still reads x,y,z after removeString, so removeString also returns a new array;
        // index 3 equals the length, so 'end' is appended.
        assertEquals("[\"x\",\"y\",\"z\",\"end\"]", JSONUtil.insertJSONString(strings, 3, "end").toString());
        assertEquals("[{\"id\":\"m\"}]", JSONUtil.insertJSONObject(new JSONArray(), 0, new JSONObject("{\"id\":\"m\"}")).toString());
    }

    @Test
    public void readsJsonFromAZipEntry() throws Exception {
        File zip = tmp.newFile("data.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("data/rune.json"));
            out.write("{\"name\":\"룬\"}".getBytes("UTF-8"));
            out.closeEntry();
        }
        // The entry is read as UTF-8, so the Hangul name comes back intact, and a missing entry
        // gives null.
        assertEquals("룬", JSONUtil.parseJSONStringFromZipFile(zip.getPath(), "data/rune.json").getString("name"));
        assertNull(JSONUtil.parseJSONStringFromZipFile(zip.getPath(), "missing.json"));
    }
}
