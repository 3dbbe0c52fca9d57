/*
 * Wraps a list of strings as a Persistent, written as an item count followed by each
 * length-prefixed string; null items round-trip as -1 lengths.
 */
package com.qualavik.appframework.persistent;

import java.util.ArrayList;

public class PersistentStringArrayList implements Persistent {
    private ArrayList<String> items;

    public PersistentStringArrayList() { items = new ArrayList<String>(); }
    /**
     * Keeps the caller's list itself, so changes made through either reference show in both.
     */
    public PersistentStringArrayList(ArrayList<String> list) { items = list; }
    public PersistentStringArrayList(String[] list) {
        items = new ArrayList<String>();
        if(list != null) {
            for (String str : list) {
                items.add(str);
            }
        }
    }
    public ArrayList<String> getList() { return items; }

    @Override
    public void deserialize(DataReader reader) throws Exception {
        // Items are appended to the current list rather than replacing it.
        int count = reader.readInt();
        for(int i = 0; i < count; i++) {
            String item = reader.readString();
            items.add(item);
        }
    }

    @Override
    public void serialize(DataWriter writer) throws Exception {
        writer.writeInt(items.size());
        for(String item : items) {
            writer.writeString(item);
        }
    }
}
