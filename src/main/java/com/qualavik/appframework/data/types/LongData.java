package com.qualavik.appframework.data.types;

/**
 * Long 형을 notifyChange 적용한 클래스
 */
public class LongData extends NumberData<Long> {

    /**
     * The value may be null; toString then yields "null".
     */
    public LongData(Long value) {
        super(value);
    }
}
