package com.qualavik.appframework.pattern;

import android.os.Message;

/**
 * DelayedCommand
 * - 지연시간 동안 기다렸다가 OnCommandCompleted 이벤트 핸들러를 호출하는 커맨드.
 * - 딜레이를 만들어야 할 경우, 혼동을 줄이기 위해 OnCommandCompleted 패턴을 써서 DelayedCommand를 사용하는 것이 좋다. 
 */
public class DelayedCommand extends SimpleCommand {

	/**
	 * Each instance takes its own id from the shared serial, so cancel() removes only this
	 * command's fire message from the shared handler.
	 */
	protected int fireCommandId = getCommandId();
	protected long delayTime;
	
	/**
	 * 생성자
	 * @param delayTime	딜레이 시간 (milisecond 단위)
	 */
	public DelayedCommand(long delayTime) {
		super();
		
		this.delayTime = delayTime;
	}

	@Override
	protected void handleCommandMessage(Message msg) {
		// 1. 딜레이가 완료됨. 이벤트를 넣는다.
		if (msg.what == fireCommandId) {
			Fire();
		}
	}

	@Override
	public void cancel() {
		removeCommandMessage(fireCommandId);
	}
	
	/**
	 * A delayTime of zero or less posts the message at once, but Fire() still runs only on a later
	 * handler pass.
	 */
	@Override
	public void execute() {
		// 1. fire 이벤트를 delayTime 이후에 보내도록 한다.
		sendMessage(obtainCommandMessage(fireCommandId, 0, 0), delayTime);
	}
}
