/*
 * Receives commands from popups, with one object and two int arguments.
 */
package com.qualavik.appframework.pattern;

/**
 * 팝업 등의 UI에서 발생한 명령을 전달받는 인터페이스
 */
public interface UICommandIntf {
	void onUICommand(int command, Object param, int param1, int param2);
}
