package com.qualavik.appframework.data;

/**
 * 키에 대한 ObservableData 를 제공한다
 */
public interface DataProvider
{
    /** 키에 대한 데이터, 없으면 null */
    ObservableData getData(String key);
}
