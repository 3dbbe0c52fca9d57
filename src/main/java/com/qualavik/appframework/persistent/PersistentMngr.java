/*
 * Keeps a singleton registry between numeric ids and Persistent classes, which DataWriter and
 * DataReader use to tag and rebuild objects. It also saves and loads a PersistentBundle as a file.
 * A file holds a 4-byte magic header, a CRC that the readers expect in bytes 4 to 7, then the
 * DataWriter payload. Loading rejects a file whose header or CRC does not match before decoding
 * it. The AtomicFile methods replace the file only on a complete write, while the NoBackup pair
 * uses plain streams.
 */
package com.qualavik.appframework.persistent;

import android.util.AtomicFile;

import com.qualavik.appframework.pattern.ThreadCommand;
import com.qualavik.appframework.util.FileUtil;
import com.qualavik.appframework.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class PersistentMngr {
    /**
     * Maps each filename to the String used as its lock, so every background write for the same
     * name synchronizes on one object.
     */
    private static HashMap<String, String> lockMap = new HashMap<String, String>();

    /**
     * Ids 0 and -1 are markers, and -2 and -3 hold the built-in types registered in the
     * constructor; an application id equal to one of these would collide with a marker or replace
     * a built-in class.
     */
    static final int PERSIST_ID_INVALID = -1;
    static final int PERSIST_ID_NULL = 0;
    static final int PERSIST_ID_BUNDLE = -2;
    static final int PERSIST_ID_STRING_LIST = -3;

    private static PersistentMngr instance = null;
    public static PersistentMngr getInstance() {
        if(instance == null) {
            instance = new PersistentMngr();
        }
        return instance;
    }

    private byte[] magic = {(byte)'S', (byte)6, (byte)22, (byte)51};
    private HashMap<Integer, Class> map;
    private HashMap<Class, Integer> reverseMap;

    private PersistentMngr() {
        map = new HashMap<Integer, Class>();
        reverseMap = new HashMap<Class, Integer>();

        registerPersistent(PERSIST_ID_BUNDLE, PersistentBundle.class);
        registerPersistent(PERSIST_ID_STRING_LIST, PersistentStringArrayList.class);
    }

    /**
     * Registering an id or class again overwrites its entry in the corresponding map; both maps
     * are updated so lookups work in each direction.
     */
    public void registerPersistent(int id, Class cls) {
        map.put(id, cls);
        reverseMap.put(cls, id);
    }

    public Class getPersistentClass(int persistId) {
        return map.get(persistId);
    }

    public int getPersistentId(Class cls) {
        Integer reverted = reverseMap.get(cls);
        if(reverted == null) {
            return PERSIST_ID_INVALID;
        } else {
            return reverted;
        }
    }

    public boolean writeToStream(DataWriter writer, OutputStream stream) {
        try {
            byte[] data = writer.getBytes();
            int len = writer.getSize();
            // The CRC covers only the payload bytes, matching the readers' check, which skips the
            // 8 header bytes.
            byte[] crc = FileUtil.getCRC(data, 0, len);

            stream.write(magic);
            stream.write(crc);
            stream.write(data, 0, len);
            return true;
        } catch (Throwable th) {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_PERSISTENT, "writeToStream : " + th);
        }
        return false;
    }

    public boolean writeToFileOnThread(final String filename, PersistentBundle data) {
        final DataWriter writer = new DataWriter(200000, 200000);
        // The bundle is serialized here, before the command runs, so changes made to it after this
        // call are not part of the written data.
        writer.writePersistent(data);

        new ThreadCommand() {
            @Override
            public void handleCommand() {
                String fileLock;

                synchronized (PersistentMngr.lockMap) {
                    fileLock = PersistentMngr.lockMap.get(filename);
                    if(fileLock == null) {
                        fileLock = filename;
                        PersistentMngr.lockMap.put(filename, filename);
                    }
                }

                synchronized (fileLock) {
                    PersistentMngr.this.writeToFile(filename, writer);
                }
            }
        }.execute();

        // true means the command was handed to execute; the result of writeToFile is not passed
        // back.
        return true;
    }

    public boolean writeToFile(String filename, PersistentBundle data) {
        DataWriter writer = new DataWriter(200000, 200000);
        writer.writePersistent(data);

        return writeToFile(filename, writer);
    }

    public boolean writeToFile(String filename, DataWriter writer) {
        // AtomicFile writes beside the target file and commits on finishWrite only when every
        // byte was written. failWrite leaves the previous contents in place.
        AtomicFile file = new AtomicFile(new File(filename));
        FileOutputStream stream = null;
        boolean result = false;
        try {
            stream = file.startWrite();
            result = writeToStream(writer, stream);
            if (result)
                file.finishWrite(stream);
            else
                file.failWrite(stream);
        } catch (Throwable th) {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_PERSISTENT, "writeToFile : " + th);
            // stream is null when startWrite itself threw, and then there is nothing to roll back.
            if(stream != null) {
                file.failWrite(stream);
            }
        }
        return result;
    }

    public PersistentBundle readFromFile(String filename) {
        AtomicFile file = new AtomicFile(new File(filename));
        byte[] data = null;
        try {
            data = file.readFully();
            if(data == null) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        int len = data.length;
        if(len < 8) {
            return null;
        }

        if((data[0] != magic[0]) || (data[1] != magic[1]) || (data[2] != magic[2]) || (data[3] != magic[3])) {
            return null;
        }

        // E.g. a 108-byte file gives a CRC over its last 100 bytes, which is compared with bytes 4
        // to 7.
        byte[] crc = FileUtil.getCRC(data, 8, len - 8);
        if((data[4] != crc[0]) || (data[5] != crc[1]) || (data[6] != crc[2]) || (data[7] != crc[3])) {
            return null;
        }

        DataReader reader = new DataReader(data, 8);
        // The cast throws ClassCastException if the top-level object is another registered type,
        // while a decoding failure inside readPersistent yields null instead.
        return (PersistentBundle)reader.readPersistent();
    }



    public boolean writeToFileNoBackup(String filename, PersistentBundle data) {
        DataWriter writer = new DataWriter(100000, 200000);
        writer.writePersistent(data);

        FileOutputStream stream = null;
        boolean result = false;
        try {
            // FileOutputStream truncates any existing file on open, so unlike writeToFile the old
            // contents are gone before the new bytes are written.
            stream = new FileOutputStream(filename);
            result = writeToStream(writer, stream);
        } catch (Throwable th) {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_PERSISTENT, "writeToFile : " + th);
        }

        FileUtil.safeCloseOutputStream(stream);

        return result;
    }

    public PersistentBundle readFromFileNoBackup(String filename) {
        // Applies the same header and CRC checks as readFromFile, but the bytes come straight from
        // the named file.
        byte[] data = FileUtil.readFromFile(filename);
        if(data == null) {
            return null;
        }

        int len = data.length;
        if(len < 8) {
            return null;
        }

        if((data[0] != magic[0]) || (data[1] != magic[1]) || (data[2] != magic[2]) || (data[3] != magic[3])) {
            return null;
        }

        byte[] crc = FileUtil.getCRC(data, 8, len - 8);
        if((data[4] != crc[0]) || (data[5] != crc[1]) || (data[6] != crc[2]) || (data[7] != crc[3])) {
            return null;
        }

        DataReader reader = new DataReader(data, 8);
        return (PersistentBundle)reader.readPersistent();
    }
}
