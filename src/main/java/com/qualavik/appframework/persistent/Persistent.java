/*
 * Objects that write themselves to DataWriter and read back from DataReader.
 */
package com.qualavik.appframework.persistent;

public interface Persistent {
    void deserialize(DataReader reader) throws Exception;
    void serialize(DataWriter writer) throws Exception;
}
