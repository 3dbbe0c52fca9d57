/*
 * Keeps a list of observers and calls each one's onDataChanged with this object whenever
 * notifyChange runs.
 */
package com.qualavik.appframework.data;

import java.util.ArrayList;

/**
 * 관찰자(DataChangeEvent)에게 값의 변경을 알려주는 데이터
 */
public abstract class ObservableData
{
    /**
     * A list, not a set: an observer registered twice fires twice, and one unregister removes only
     * one entry.
     */
    protected ArrayList<DataChangeEvent> observers = new ArrayList<>();

    public void registerObserver(DataChangeEvent observer)
    {
        observers.add(observer);
    }

    public void unregisterObserver(DataChangeEvent observer)
    {
        observers.remove(observer);
    }

    /**
     * Observers are called from a copy, so one may unregister itself while being notified.
     */
    public void notifyChange()
    {
        for(DataChangeEvent observer : new ArrayList<>(observers))
            observer.onDataChanged(this);
    }
}
