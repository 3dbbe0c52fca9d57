/*
 * Marks a static adapter method that AppInstance.callExtModuleHandler invokes when its value
 * equals the requested init name.
 */
package com.qualavik.appframework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 모듈 초기화 메쏘드에서 사용되는 어노테이션
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface InitModule {
	String value() default "init";
}
