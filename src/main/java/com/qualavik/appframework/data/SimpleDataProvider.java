package com.qualavik.appframework.data;

import com.qualavik.appframework.util.Logger;

import java.util.HashMap;

/**
 * 데이터 관리자. 문자열 키에 대한 데이터를 포함한다
 */
public class SimpleDataProvider implements DataProvider {

    /** name-data map */
    protected HashMap<String, ObservableData> dataMap = new HashMap<>();


    /**
     * Returns null when the key was never added or has been removed.
     */
    @Override
    public ObservableData getData(String key)
    {
        return dataMap.get(key);
    }

    /** 데이터 추가 */
    public void addData(String key, ObservableData data)
    {
        // Adding an existing key replaces its previous data.
        dataMap.put(key, data);
        // The log line is written only when Logger.canLog is set.
        if(Logger.canLog)
            Logger.writeLog(Logger.TAG_DATABIND, "Added to DataProvider : "+key);
    }

    /** 데이터 삭제 */
    public void removeData(String key)
    {
        dataMap.remove(key);
    }

    /** 데이터 전체 삭제 */
    public void clearAll()
    {
        dataMap.clear();
    }
}
