package com.qualavik.appframework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JSON 값이나 바인딩 데이터와 연결되는 필드에 사용되는 어노테이션
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Data {
	/** 데이터 이름, 비어 있으면 필드 이름을 사용한다 */
	String value() default "";
	/** 값이 없을 때의 기본값, "null" 은 기본값 없음 */
	String defValue() default "null";
	/** 값에 곱할 배율, 1 은 그대로 */
	double scale() default 1;
}
