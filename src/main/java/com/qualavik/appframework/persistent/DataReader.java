/*
 * Decodes a big-endian byte buffer written by DataWriter. It reads primitives, length-prefixed
 * UTF-8 strings and Persistent objects from a single cursor that starts at the given offset. Each
 * read advances currentPos by the bytes it consumed, so fields must be read in exactly the order
 * they were written. readPersistent looks up a leading id in the PersistentMngr registry, builds
 * that class through its no-argument constructor, and lets the object pull its own fields from
 * this reader.
 */
package com.qualavik.appframework.persistent;

import com.qualavik.appframework.util.Logger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class DataReader {
    byte[] bytes;
    /**
     * Index of the next unread byte; reads do no bounds check, so reading past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    int currentPos;

    public DataReader(byte[] bytes, int initPos) {
        this.bytes = bytes;
        currentPos = initPos;
    }

    public boolean		readBool() { return (bytes[currentPos++] != 0); }
    public byte 		readByte() { return bytes[currentPos++]; }
    public short 		readShort() { short v = toShort(bytes, currentPos); currentPos += 2; return v; }
    public int 		    readInt() { int v = toInt(bytes, currentPos); currentPos += 4; return v; }
    public float 		readFloat() { return Float.intBitsToFloat(readInt()); }
    public double 		readDouble() { return Double.longBitsToDouble(readLong()); }
    public long 		readLong() { long v = toLong(bytes, currentPos); currentPos += 8; return v; }

    public Persistent readPersistent() {
        int persistId = readInt();

        if(persistId == PersistentMngr.PERSIST_ID_NULL) {
            return null;
        }

        // An id with no registered class gives null here, and the exception that follows is caught
        // below, so the caller just receives null.
        Class persistClass = PersistentMngr.getInstance().getPersistentClass(persistId);
        try {
            Constructor<Persistent> constructor = persistClass.getConstructor();
            constructor.setAccessible(true);
            Persistent obj = constructor.newInstance();
            obj.deserialize(this);
            return obj;
        } catch (Throwable th) {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_PERSISTENT, "readPersistent : " + th);
        }

        return null;
    }

    public Persistent[] readPersistentArray() {
        int count = readInt();
        // -1 is the marker DataWriter writes for a null array; a count of 0 yields an empty array.
        if(count == -1) {
            return null;
        }

        Persistent[] array = new Persistent[count];

        for(int i = 0; i < count; i++) {
            array[i] = readPersistent();
        }
        return array;
    }

    public ArrayList readPersistentArrayList() {
        int count = readInt();
        if(count == -1) {
            return null;
        }

        ArrayList<Persistent> array = new ArrayList<Persistent>();
        for(int i = 0; i < count; i++) {
            array.add(readPersistent());
        }
        return array;
    }

    public String readString() throws Exception {
        int len = readInt();
        if(len == -1) {
            return null;
        }

        String tmpS = null;
        try {
            // A length that runs past the end of the buffer throws here, and currentPos is
            // advanced only after a successful decode.
            tmpS = new String(bytes, currentPos, len, "UTF-8");
        } catch (Throwable e) {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_PERSISTENT, e.toString());
            throw new Exception("ReadString Exception : " + e);
        }
        currentPos += len;
        return tmpS;
    }

    short toShort(byte[] arr, int pos) {
        short r = (short) (arr[pos]&0xff);
        r = (short) ((r<<8)|(arr[pos+1]&0xff));
        return r;
    }

    int toInt(byte[]arr, int pos) {
        // Masking with 0xffff stops each short's sign from spreading; e.g. bytes 00 01 FF FE give
        // 0x0001 and 0xFFFE, combined as 0x0001FFFE.
        int r = toShort(arr, pos)&0xffff;
        r = (r<<16)|(toShort(arr, pos+2)&0xffff);
        return r;
    }

    long toLong(byte[] arr, int pos) {
        long r = toInt(arr, pos);
        // The widened int is sign-extended, but the 32-bit left shift drops those high bits; the
        // last four bytes are then or-ed in from most to least significant.
        r = (r<<32)|((long)(arr[pos+4]&0xff))<<24;
        r = r |(arr[pos+5]&0xff)<<16;
        r = r |(arr[pos+6]&0xff)<<8;
        r = r |(arr[pos+7]&0xff);
        return r;
    }
}
