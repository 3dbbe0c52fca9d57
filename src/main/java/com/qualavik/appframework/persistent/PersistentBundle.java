/*
 * Holds a string-keyed map of boxed primitives, strings, nested Persistent objects and arrays or
 * lists of them, and serializes itself as a Persistent. serialize writes the entry count, then for
 * each entry the key string, a one-byte type tag and the value in that tag's encoding. deserialize
 * reads the same triples and dispatches on the tag. The tags are 0 null, 1 Persistent, 2 int, 3
 * short, 4 long, 5 float, 6 double, 7 boolean, 8 byte, 9 String, 126 ArrayList and 127 Persistent
 * array, so both methods must change together.
 */
package com.qualavik.appframework.persistent;

import com.qualavik.appframework.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PersistentBundle implements  Persistent {
    /**
     * Values are the objects passed to the put methods; null values are allowed and serialize as
     * tag 0.
     */
    private HashMap<String, Object> map;

    public PersistentBundle() { map = new HashMap<String, Object>(); }
    public PersistentBundle(PersistentBundle other) {
        if(other != null) {
            // The HashMap copy constructor copies entries only, so both bundles share the same
            // value objects, such as nested bundles or arrays.
            map = new HashMap<String, Object>(other.map);
        } else {
            map = new HashMap<String, Object>();
        }
    }

    /**
     * The returned set is a view backed by the map, so removing from it removes entries.
     */
    public Set<String> keySet() { return map.keySet(); }

    /**
     * The put methods box the value, and the boxed type decides both the serialize tag and which
     * getter can read it back; e.g. putShort followed by getInt throws ClassCastException.
     */
    public void putInt(String key, int value) { map.put(key, value); }
    public void putShort(String key, short value) { map.put(key, value); }
    public void putLong(String key, long value) { map.put(key, value); }
    public void putFloat(String key, float value) { map.put(key, value); }
    public void putDouble(String key, double value) { map.put(key, value); }
    public void putByte(String key, byte value) { map.put(key, value); }
    public void putBoolean(String key, boolean value) { map.put(key, value); }
    public void putString(String key, String value) { map.put(key, value); }
    public void putPersistent(String key, Persistent persistent) { map.put(key, persistent); }
    public void putPersistentArray(String key, Persistent[] array) { map.put(key, array); }
    public void putPersistentArrayList(String key, ArrayList array) { map.put(key, array); }

    /**
     * A missing key yields null, and unboxing it throws NullPointerException; a value stored under
     * another type throws ClassCastException.
     */
    public int getInt(String key) { return (Integer)map.get(key); }
    /**
     * The default is used only when the key is absent; a key that is present with a null value
     * still fails to unbox.
     */
    public int getInt(String key, int defaultValue) { return (map.containsKey(key) ? (Integer)map.get(key) : defaultValue); }
    public short getShort(String key) { return (Short)map.get(key); }
    public short getShort(String key, short defaultValue) { return (map.containsKey(key) ? (Short)map.get(key) : defaultValue); }
    public long getLong(String key) { return (Long)map.get(key); }
    public long getLong(String key, long defaultValue) { return (map.containsKey(key) ? (Long)map.get(key) : defaultValue); }
    public float getFloat(String key) { return (Float)map.get(key); }
    public float getFloat(String key, float defaultValue) { return (map.containsKey(key) ? (Float)map.get(key) : defaultValue); }
    public double getDouble(String key) { return (Double)map.get(key); }
    public double getDouble(String key, double defaultValue) { return (map.containsKey(key) ? (Double)map.get(key) : defaultValue); }
    public byte getByte(String key) { return (Byte)map.get(key); }
    public byte getByte(String key, byte defaultValue) { return (map.containsKey(key) ? (Byte)map.get(key) : defaultValue); }
    public boolean getBoolean(String key) { return (Boolean)map.get(key); }
    public boolean getBoolean(String key, boolean defaultValue) { return (map.containsKey(key) ? (Boolean)map.get(key) : defaultValue); }
    public String getString(String key) { return (String)map.get(key); }
    public String getString(String key, String defaultValue) { return (map.containsKey(key) ? (String)map.get(key) : defaultValue); }
    /**
     * These reference getters return null for a missing key.
     */
    public Persistent getPersistent(String key) { return (Persistent)map.get(key); }
    public Persistent[] getPersistentArray(String key) { return (Persistent[])map.get(key); }
    public Persistent[] getPersistentArray(String key, Class cls) { return (Persistent[])map.get(key); }
    public ArrayList getPersistentArrayList(String key) { return (ArrayList)map.get(key); }

    public Object remove(String key) { return map.remove(key); }
    public void clear() { map.clear(); }

    public Boolean containsKey(String key) { return map.containsKey(key); }

    @Override
    public void deserialize(DataReader reader) throws Exception {
        // Entries are added to the existing map without clearing it, so keys already present but
        // absent from the data are kept.
        int count = reader.readInt();
        for(int i = 0; i < count; i++) {
            String key = reader.readString();

            byte objType = reader.readByte();
            switch (objType) {
                case (byte)0:
                    // A null value has no payload after its tag, so the key is restored mapping to
                    // null.
                    map.put(key, null);
                    break;

                case (byte)1:
                    // A nested object whose class is unregistered or fails to deserialize comes
                    // back as null here.
                    map.put(key, reader.readPersistent());
                    break;

                case (byte)2:
                    map.put(key, reader.readInt());
                    break;

                case (byte)3:
                    map.put(key, reader.readShort());
                    break;

                case (byte)4:
                    map.put(key, reader.readLong());
                    break;

                case (byte)5:
                    map.put(key, reader.readFloat());
                    break;

                case (byte)6:
                    map.put(key, reader.readDouble());
                    break;

                case (byte)7:
                    map.put(key, reader.readBool());
                    break;

                case (byte)8:
                    map.put(key, reader.readByte());
                    break;

                case (byte)9:
                    map.put(key, reader.readString());
                    break;

                case (byte)126:
                    map.put(key, reader.readPersistentArrayList());
                    break;

                case (byte)127:
                    map.put(key, reader.readPersistentArray());
                    break;

                // An unknown tag aborts the whole read, because its payload length is unknown and
                // later entries cannot be located.
                default:
                    if(Logger.canLog) Logger.writeLog(Logger.TAG_PERSISTENT, "deserialize : Invalid Value Type(" + Integer.toString(objType) + ")");
                    throw (new Exception("Deserialize Exception : Invalid Value Type("  + Integer.toString(objType) + ")"));
            }
        }
    }

    @Override
    public void serialize(DataWriter writer) throws Exception {
        writer.writeInt(map.size());
        // Entries are written in HashMap iteration order; deserialize does not depend on entry
        // order.
        for (String key : map.keySet()) {
            writer.writeString(key);

            Object value = map.get(key);
            if (value == null) {
                writer.writeByte((byte) 0);
                continue;
            }

            if (value instanceof Persistent[]) {
                writer.writeByte((byte) 127);
                writer.writePersistentArray((Persistent[])value);
                continue;
            }

            // ArrayList is checked before Persistent, so a value implementing both is written as
            // tag 126 and read back as a plain ArrayList.
            if (value instanceof java.util.ArrayList) {
                writer.writeByte((byte) 126);
                // Any ArrayList is accepted here, but every element must be a Persistent or null;
                // otherwise the cast inside writePersistentArrayList throws.
                if(!writer.writePersistentArrayList((ArrayList) value)) {
                    throw (new Exception("Serialize Exception : writePersistentArrayList(" + value.getClass() + ")"));
                }
                continue;
            }

            if (value instanceof Persistent) {
                writer.writeByte((byte) 1);
                if(!writer.writePersistent((Persistent) value)) {
                    throw (new Exception("Serialize Exception : writePersistent(" + value.getClass() + ")"));
                }
                continue;
            }

            if (value instanceof Integer) {
                writer.writeByte((byte) 2);
                writer.writeInt((Integer) value);
                continue;
            }

            if (value instanceof Short) {
                writer.writeByte((byte) 3);
                writer.writeShort((Short) value);
                continue;
            }

            if (value instanceof Long) {
                writer.writeByte((byte) 4);
                writer.writeLong((Long) value);
                continue;
            }

            if (value instanceof Float) {
                writer.writeByte((byte) 5);
                writer.writeFloat((Float) value);
                continue;
            }

            if (value instanceof Double) {
                writer.writeByte((byte) 6);
                writer.writeDouble((Double) value);
                continue;
            }

            if (value instanceof Boolean) {
                writer.writeByte((byte) 7);
                writer.writeBool((Boolean) value);
                continue;
            }

            if (value instanceof Byte) {
                writer.writeByte((byte) 8);
                writer.writeByte((Byte) value);
                continue;
            }

            if (value instanceof String) {
                writer.writeByte((byte) 9);
                writer.writeString((String) value);
                continue;
            }

            // Any other value type stops serialization with an exception, after the key has
            // already been written to the writer.
            if (Logger.canLog) Logger.writeLog(Logger.TAG_PERSISTENT, "serialize : Invalid Value Type(" + value.getClass() + ")");
            throw (new Exception("Serialize Exception : Invalid Value Type("  + value.getClass() + ")"));
        }
    }
}
