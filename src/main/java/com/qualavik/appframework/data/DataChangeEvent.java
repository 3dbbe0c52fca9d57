package com.qualavik.appframework.data;

/**
 * 데이터 변경 시 감지하기 위한 이벤트
 */
public interface DataChangeEvent
{
    /**
     * ObservableData가 변경되었음을 통지함
     * 값이 변경되거나 배열 instance가 바뀔 경우에만 통지함
     */
    void onDataChanged(ObservableData data);
}
