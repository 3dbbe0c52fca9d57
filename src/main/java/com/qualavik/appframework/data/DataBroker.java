package com.qualavik.appframework.data;

import java.util.ArrayList;

/**
 * 데이터 제공자에게 데이터를 요청함
 * 현재는 아무 기능도 제공하지 않고, DataProvider들을 관리한다.
 */
public class DataBroker {

    /** singleton object instance */
    static DataBroker instance;

    /** get singleton objects */
    static public DataBroker getInstance()
    {
        // Created lazily on the first call, and the same instance is returned afterwards.
        if(instance == null)
            instance = new DataBroker();
        return instance;
    }

    /** DataProvider collection */
    ArrayList<DataProvider> dataProviders = new ArrayList<>();

    /** 데이터 제공자 추가 */
    public void addDataProvider(DataProvider dp)
    {
        dataProviders.add(dp);
    }

    /** 데이터 제공자 삭제 */
    public void removeDataProvider(DataProvider dp)
    {
        dataProviders.remove(dp);
    }

    /** 키에 대한 ObservableData 요청함 */
    public ObservableData getData(String key)
    {
        int i;
        ObservableData value;

        // Searches from the most recently added provider back to the first, so a later provider
        // overrides earlier ones for the same key. Returns null if none has it.
        for(i = dataProviders.size()-1; i >= 0; i--)
        {
            value = dataProviders.get(i).getData(key);
            if(value != null) return value;
        }
        return null;
    }
}
