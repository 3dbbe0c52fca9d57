package com.qualavik.appframework.data.types;

/**
 * Double 형을 notifyChange 적용한 클래스
 */
public class DoubleData extends NumberData<Double> {

    /**
     * The value may be null; toString then yields "null".
     */
    public DoubleData(Double value) {
        super(value);
    }
}
