/*
 * Asynchronous unit of work: execute starts it, and the completion listener receives the command
 * itself to read isSucceeded, getErrorCode and getData. The tag lets one listener tell commands
 * apart.
 */
package com.qualavik.appframework.pattern;

/**
 * Command 패턴의 인터페이스.
 * - execute()로 처리를 시작하고, 처리가 끝나면 OnCommandCompletedListener로 결과를 전달한다.
 */
public interface Command {

	void execute();

	void cancel();

	int getTag();

	void setTag(int tag);

	Object getData();

	void setData(Object data);

	boolean isSucceeded();

	int getErrorCode();

	void setOnCommandResult(OnCommandCompletedListener listener);

	/**
	 * command 처리 완료를 전달받을 리스너
	 */
	interface OnCommandCompletedListener {
		void onCommandCompleted(Command command);
	}
}
