/*
 * Completion listener that carries one object from its creator into the callback.
 */
package com.qualavik.appframework.pattern;

/**
 * 생성할 때 받은 데이터를 가지고 있는 완료 리스너
 */
public abstract class SimpleOnCommandCompletedListener implements Command.OnCommandCompletedListener {

	protected Object data;

	public SimpleOnCommandCompletedListener(Object data) {
		this.data = data;
	}
}
