/*
 * Generic observable holder of one value; its setter notifies listeners when the value changes.
 */
package com.qualavik.appframework.data.types;

import com.qualavik.appframework.data.ObservableData;

/**
 * Number class + notifyChange
 */
public class NumberData<T> extends ObservableData {

    T value;

    public NumberData(T value)
    {
        this.value = value;
    }

    public T getValue()
    {
        return value;
    }

    public void setValue(T value)
    {
        // Compares references, so only the identical object is skipped; an equal but separate
        // boxed value still notifies.
        if(this.value == value) return;
        this.value = value;
        notifyChange();
    }

    @Override
    public String toString()
    {
        return "" + value;
    }

    public Class getValueType()
    {
        if(value == null)
            return null;
        return value.getClass();
    }
}
