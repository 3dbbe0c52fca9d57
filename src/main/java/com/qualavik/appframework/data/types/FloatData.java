package com.qualavik.appframework.data.types;

/**
 * Float 형을 notifyChange 적용한 클래스
 */
public class FloatData extends NumberData<Float> {

    /**
     * The value may be null; toString then yields "null".
     */
    public FloatData(Float value) {
        super(value);
    }
}
