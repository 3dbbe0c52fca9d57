/*
 * Round-trips PersistentBundle data through PersistentMngr's file methods and through the raw
 * DataWriter/DataReader pair. sample() builds a bundle holding every value kind, including a null
 * string, a nested bundle, an array with a null slot and a list, and assertSample() checks every
 * one of them after reading back. The other tests check the leading magic bytes and that a failing
 * write keeps the old file readable. They also check that corrupted, truncated, foreign or missing
 * files read as null, that only registered Persistent classes are rebuilt, and the threaded and
 * no-backup variants.
 */
package com.qualavik.appframework.persistent;

// Persistence.

import static com.qualavik.appframework.TestUtil.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersistentMngrTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    PersistentMngr mngr = PersistentMngr.getInstance();

    /**
     * Covers both signs and the edges of small types. The byte is 0xF0 cast to a negative byte,
     * and the string mixes Hangul and ASCII to exercise multi-byte encoding. 'nothing' stores an
     * explicit null so that containsKey can tell it apart from an absent key.
     */
    static PersistentBundle sample() {
        PersistentBundle inner = new PersistentBundle();
        inner.putString("name", "rune");
        PersistentBundle b = new PersistentBundle();
        b.putInt("int", -7);
        b.putShort("short", (short) -2);
        b.putLong("long", -1234567890123L);
        b.putFloat("float", 1.5f);
        b.putDouble("double", -2.25);
        b.putBoolean("bool", true);
        b.putByte("byte", (byte) 0xF0);
        b.putString("text", "한글 text");
        b.putString("nothing", null);
        b.putPersistent("inner", inner);
        // The array's second slot is null and the string list has a null middle element; both must
        // come back as null rather than be dropped, which keeps index 2 pointing at "c".
        b.putPersistentArray("array", new Persistent[] {new PersistentStringArrayList(new String[] {"a", null, "c"}), null});
        ArrayList<Persistent> list = new ArrayList<>();
        list.add(inner);
        b.putPersistentArrayList("list", list);
        return b;
    }

    static void assertSample(PersistentBundle b) {
        assertEquals(-7, b.getInt("int"));
        assertEquals(-2, b.getShort("short"));
        assertEquals(-1234567890123L, b.getLong("long"));
        assertEquals(1.5f, b.getFloat("float"), 0);
        assertEquals(-2.25, b.getDouble("double"), 0);
        assertTrue(b.getBoolean("bool"));
        assertEquals((byte) 0xF0, b.getByte("byte"));
        assertEquals("한글 text", b.getString("text"));
        assertTrue(b.containsKey("nothing"));
        assertNull(b.getString("nothing"));
        assertEquals("rune", ((PersistentBundle) b.getPersistent("inner")).getString("name"));
        Persistent[] array = b.getPersistentArray("array");
        // Compares elements 0 and 2 as one list; element 1 is the null checked on the next line.
        assertEquals(List.of("a", "c"), List.of(((PersistentStringArrayList) array[0]).getList().get(0), ((PersistentStringArrayList) array[0]).getList().get(2)));
        assertNull(((PersistentStringArrayList) array[0]).getList().get(1));
        assertNull(array[1]);
        assertEquals("rune", ((PersistentBundle) b.getPersistentArrayList("list").get(0)).getString("name"));
    }

    @Test
    public void aBundleOfEveryKindSurvivesTheFileWithMagicAndCrc() throws Exception {
        String path = tmp.getRoot() + "/data.dat";
        assertTrue(mngr.writeToFile(path, sample()));

        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // The file must begin with these four bytes; a later test changes the first byte and
        // expects the read to give null.
        assertArrayEquals(new byte[] {'S', 6, 22, 51}, new byte[] {bytes[0], bytes[1], bytes[2], bytes[3]});
        assertSample(mngr.readFromFile(path));

        // A write that fails partway leaves the good file as it was.
        DataWriter failing = new DataWriter(4, 4) {
            @Override
            public int getSize() { return getBytes().length + 1; }
        };
        assertFalse(mngr.writeToFile(path, failing));
        assertSample(mngr.readFromFile(path));
    }

    @Test
    public void corruptShortOrForeignFilesAreRefused() throws Exception {
        String path = tmp.getRoot() + "/data.dat";
        mngr.writeToFile(path, sample());
        byte[] bytes = Files.readAllBytes(new File(path).toPath());

        // Flips one bit in the last byte and keeps the length, so the read has to fail on content
        // rather than on size.
        bytes[bytes.length - 1] ^= 1;
        Files.write(new File(path).toPath(), bytes);
        assertNull(mngr.readFromFile(path));

        // Three bytes are shorter than the four-byte header, so the read must fail before any data
        // is parsed.
        Files.write(new File(path).toPath(), new byte[] {'S', 6, 22});
        assertNull(mngr.readFromFile(path));

        // bytes still holds the bit-flipped copy; changing its first byte too makes the magic
        // mismatch, and this case is checked through the no-backup reader.
        bytes[0] = 'X';
        Files.write(new File(path).toPath(), bytes);
        assertNull(mngr.readFromFileNoBackup(path));
        // A path that was never written reads as null instead of throwing.
        assertNull(mngr.readFromFile(tmp.getRoot() + "/missing.dat"));
    }

    /**
     * Stores a single int; deserialize must read exactly what serialize wrote, in the same order.
     */
    public static class Score implements Persistent {
        public int points;

        public void deserialize(DataReader reader) { points = reader.readInt(); }

        public void serialize(DataWriter writer) { writer.writeInt(points); }
    }

    /**
     * Has the same layout as Score but is never registered, so the reader has no class to rebuild
     * it from.
     */
    public static class Unregistered extends Score {
    }

    @Test
    public void registeredClassesComeBackAndOthersAsNull() throws Exception {
        // Binds id 77 to Score before writing; the test expects readFromFile to build a Score
        // again for that entry.
        mngr.registerPersistent(77, Score.class);
        Score score = new Score();
        score.points = 1200;
        PersistentBundle b = new PersistentBundle();
        b.putPersistent("score", score);
        // An unregistered object's data is not skipped on reading, so it stands alone in its bundle.
        PersistentBundle strange = new PersistentBundle();
        strange.putPersistent("stranger", new Unregistered());
        String path = tmp.getRoot() + "/scores.dat";
        String strangePath = tmp.getRoot() + "/strange.dat";

        mngr.writeToFile(path, b);
        mngr.writeToFile(strangePath, strange);

        assertEquals(1200, ((Score) mngr.readFromFile(path).getPersistent("score")).points);
        // The unregistered entry reads back as null while the bundle that holds it still reads.
        assertNull(mngr.readFromFile(strangePath).getPersistent("stranger"));
    }

    @Test
    public void writesOnAThreadAndWithoutBackup() throws Exception {
        String threaded = tmp.getRoot() + "/threaded.dat";
        String plain = tmp.getRoot() + "/plain.dat";

        assertTrue(mngr.writeToFileOnThread(threaded, sample()));
        // The threaded write returns at once, so the test polls until a read succeeds before
        // checking the contents.
        waitUntil(() -> mngr.readFromFile(threaded) != null);
        assertSample(mngr.readFromFile(threaded));

        assertTrue(mngr.writeToFileNoBackup(plain, sample()));
        assertSample(mngr.readFromFileNoBackup(plain));
    }

    @Test
    public void rawValuesRoundTripThroughWriterAndReader() throws Exception {
        DataWriter writer = new DataWriter(2, 2);
        writer.writeLong(Long.MIN_VALUE + 5);
        writer.writeInt(-1);
        writer.writeString(null);
        writer.writeString("end");
        // Values are read back from offset 0 in the order they were written; a null string and a
        // long near the minimum must both survive the raw encoding.
        DataReader reader = new DataReader(writer.getBytes(), 0);

        assertEquals(Long.MIN_VALUE + 5, reader.readLong());
        assertEquals(-1, reader.readInt());
        assertNull(reader.readString());
        assertEquals("end", reader.readString());
    }
}
