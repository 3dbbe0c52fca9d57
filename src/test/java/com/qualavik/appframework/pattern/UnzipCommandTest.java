/*
 * Exercises UnzipCommand against zip archives built on the fly in a temporary folder. zip() writes
 * the entries, and run() gives a command its source, target, extension flag and a listener that
 * records each entry's base name and counter, then executes it through TestUtil.execute. The first
 * test checks the extracted contents, the order and numbering of progress callbacks, and the
 * renamed extensions. The second test checks the error codes for three cases: an entry whose path
 * climbs out of the target, a file that is not a zip, and a target that is an existing file.
 */
package com.qualavik.appframework.pattern;

// Unzip.

import static com.qualavik.appframework.TestUtil.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnzipCommandTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Takes alternating name and text arguments, so an odd count would index past the end at i +
     * 1. Each text is stored as UTF-8 under its name, and names containing slashes or '..' go into
     * the archive unchanged.
     */
    File zip(String... namesAndTexts) throws Exception {
        File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return file;
    }

    UnzipCommand run(File zip, File target, boolean changeExt, List<String> progress) {
        UnzipCommand command = new UnzipCommand();
        command.setZipFilename(zip.getPath());
        command.setTargetPath(target.getPath());
        command.setChangeExt(changeExt);
        // Reduces each reported path to its last component, so 'sub/tune.dam' is recorded as
        // 'tune.dam 1/3'. current is zero-based and total is the entry count.
        command.setOnUnzipFileListener((name, total, current) -> progress.add(new File(name).getName() + " " + current + "/" + total));
        return execute(command);
    }

    @Test
    public void unpacksEachEntryWithProgressAndChangedExtensions() throws Exception {
        File target = new File(tmp.getRoot(), "out");
        List<String> progress = new ArrayList<>();

        UnzipCommand command = run(zip("pic.jpg", "J", "sub/tune.mp3", "M", "notes.txt", "hello"), target, true, progress);

        assertTrue(command.isSucceeded());
        // With changeExt on, the expected names show .jpg becoming .daj and .mp3 becoming .dam
        // while .txt is kept, and the listener already sees the renamed names.
        assertEquals(List.of("pic.daj 0/3", "tune.dam 1/3", "notes.txt 2/3"), progress);
        assertEquals("J", Files.readString(new File(target, "pic.daj").toPath()));
        assertEquals("M", Files.readString(new File(target, "sub/tune.dam").toPath()));
        assertEquals("hello", Files.readString(new File(target, "notes.txt").toPath()));
    }

    @Test
    public void refusesEntriesThatLeaveTheTargetAndReportsErrors() throws Exception {
        File target = new File(tmp.getRoot(), "out");

        // ok.txt comes before the escaping entry, so the assertions below show that earlier
        // entries stay extracted and the escaping one is never written beside the target.
        UnzipCommand escaping = run(zip("ok.txt", "fine", "../evil.txt", "bad"), target, false, new ArrayList<>());
        assertEquals(escaping.ERR_UNZIP_INVALID_FORMAT, escaping.getErrorCode());
        assertTrue(new File(target, "ok.txt").exists());
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());

        // newFile gives an empty file, which the command is expected to reject as an invalid
        // format.
        UnzipCommand notAZip = run(tmp.newFile("plain.zip"), target, false, new ArrayList<>());
        assertEquals(notAZip.ERR_UNZIP_INVALID_FORMAT, notAZip.getErrorCode());

        // The target is an existing regular file rather than a directory, and the expected result
        // is a path error.
        UnzipCommand badTarget = run(zip("a.txt", "a"), tmp.newFile("a-file"), false, new ArrayList<>());
        assertEquals(badTarget.ERR_UNZIP_PATH_ERROR, badTarget.getErrorCode());
    }
}
