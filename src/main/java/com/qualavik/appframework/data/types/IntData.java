package com.qualavik.appframework.data.types;

/**
 * int형을 notifyChange를 적용한 클래스
 */
public class IntData extends NumberData<Integer> {

    /**
     * The value may be null; toString then yields "null".
     */
    public IntData(Integer value) {
        super(value);
    }
}
