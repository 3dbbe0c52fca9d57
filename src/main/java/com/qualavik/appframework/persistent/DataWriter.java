/*
 * Encodes values into a growable big-endian byte buffer in the layout DataReader decodes.
 * Primitives are fixed-width and strings carry a length prefix, with -1 marking a null string or
 * collection. A Persistent is written as its registry id followed by its own serialize output.
 * Each write calls checkBuffer first, then stores at currentPos and advances it. getBytes returns
 * the whole backing array, which is usually longer than the data, so getSize tells how many bytes
 * are valid.
 */
package com.qualavik.appframework.persistent;

import com.qualavik.appframework.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class DataWriter {
    private byte[] bytes = null;

    private int bufferSize;
    private int extraSize;
    private int currentPos = 0;

    public DataWriter(int initSize, int extSize) {
        bufferSize = initSize;
        extraSize = extSize;
        bytes = new byte[bufferSize];
    }

    public byte[] getBytes() { return bytes; }
    public int getSize() { return currentPos; }

    /**
     * Ensures room for len more bytes; e.g. with bufferSize 10, extraSize 5, currentPos 8 and len
     * 10, the buffer grows to max(15, 18) = 18 and the bytes written so far are copied over.
     */
    private void checkBuffer(int len) {
        if(currentPos + len <= bufferSize) {
            return;
        }

        // grow by extraSize, or more if the pending write needs it
        bufferSize = Math.max(bufferSize + extraSize, currentPos + len);
        byte[] newB = new byte[bufferSize];
        System.arraycopy(bytes, 0, newB, 0, currentPos);
        bytes = newB;
    }

    public void writeBool(boolean v) { checkBuffer(1); bytes[currentPos++] = (v ? (byte)1 : (byte)0); }
    public void writeByte(byte v) { checkBuffer(1); bytes[currentPos++] = v; }
    public void writeShort(short v) { checkBuffer(2); toBytes(v, bytes, currentPos); currentPos += 2; }
    public void writeInt(int v) { checkBuffer(4); toBytes(v, bytes, currentPos); currentPos += 4; }
    public void writeFloat(float v) { writeInt(Float.floatToIntBits(v)); }
    public void writeDouble(double v) { writeLong(Double.doubleToLongBits(v)); }
    public void writeLong(long v) { checkBuffer(8); toBytes(v, bytes, currentPos); currentPos += 8; }

    public boolean writePersistent(Persistent obj) {
        // DataReader.readPersistent turns PERSIST_ID_NULL back into null.
        if(obj == null) {
            writeInt(PersistentMngr.PERSIST_ID_NULL);
            return true;
        }

        // A class missing from the registry gets PERSIST_ID_INVALID written as its id.
        int persistId = PersistentMngr.getInstance().getPersistentId(obj.getClass());

        writeInt(persistId);
        try {
            obj.serialize(this);
            return true;
        } catch (Exception e) {
            // On failure, the id and any bytes serialize wrote before throwing stay in the buffer.
            if(Logger.canLog) Logger.writeLog(Logger.TAG_PERSISTENT, "writePersistent : " + e);
        }
        return false;
    }

    public boolean writePersistentArray(Persistent[] objs) {
        if(objs == null) {
            writeInt(-1);
            return true;
        }

        writeInt(objs.length);
        Persistent obj;
        for(Persistent persistent : objs) {
            obj = persistent;
            if(!writePersistent(obj)) {
                // Stops at the first element that fails, leaving the later elements unwritten.
                return false;
            }
        }
        return true;
    }

    public boolean writePersistentArrayList(ArrayList objs) {
        if(objs == null) {
            writeInt(-1);
            return true;
        }

        writeInt(objs.size());
        for(Object obj : objs) {
            // Each element is cast to Persistent, so an element of another type throws
            // ClassCastException out of this method.
            if(!writePersistent((Persistent)obj)) {
                return false;
            }
        }
        return true;
    }

    public void writeString(String str) {
        if(str == null) {
            writeInt(-1);
            return;
        }

        try {
            byte[]arr = str.getBytes("UTF-8");
            int len = arr.length;
            // The prefix counts UTF-8 bytes, not characters; "é" is written as length 2 followed
            // by its two bytes.
            writeInt(len);

            checkBuffer(len);
            System.arraycopy(arr, 0, bytes, currentPos, len);
            currentPos += len;
        } catch (UnsupportedEncodingException e) {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_PERSISTENT, "writeString : " + e);
            e.printStackTrace();
        }
    }

    /**
     * Most significant byte first; e.g. the int 0x01020304 ends up as 01 02 03 04 through these
     * short and int overloads.
     */
    void toBytes(short v, byte[]arr, int pos) {
        arr[pos] = (byte) (v >>> 8);
        arr[pos+1] = (byte)v;
    }

    void toBytes(int v, byte[]arr, int pos) {
        toBytes((short) (v >>> 16), arr, pos);
        toBytes((short) v, arr, pos+2);
    }

    void toBytes(long v, byte[]arr, int pos) {
        toBytes((int) (v >>> 32), arr, pos);
        toBytes((int) v, arr, pos+4);
    }
}
