package com.qualavik.appframework.pattern;

import android.os.Handler;
import android.os.Message;

/**
 * Command Pattern의 구현체.
 * - 처리를 마치고 난 후 OnCommandCompleted 이벤트를 호출함
 */

public abstract class SimpleCommand implements Command {

	/**
	 * 실제 처리를 수행하는 핸들러.
	 * - 메시지의 obj로 전달된 command의 handleCommandMessage() 메소드 호출
	 */
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// obj is always the command passed in by obtainCommandMessage, so each message goes
			// back to the command that posted it.
			SimpleCommand command = (SimpleCommand) msg.obj;		
			command.handleCommandMessage(msg);
		}
	};
	static int commandIdSerial = 0;
	protected DelayedCommand delayedFireCommand;
	
	
	/**
	 * 결과를 전달받을 리스너
	 */	
	protected Command.OnCommandCompletedListener onCommandCompletedListener;
	
	/**
	 * 기본값
	 */
	protected Object data = null;
	protected int tag = 0;
	protected int errorCode = 0;
	
	
	/**
	 * command 핸들러 등록
	 * - 이벤트 핸들러 등록
	 */
	public void setOnCommandResult(Command.OnCommandCompletedListener onCommandCompletedListener) {
		this.onCommandCompletedListener = onCommandCompletedListener;
	}
	
	/**
	 * 에러 코드 반환.
	 * @return	commnad 처리중 발생한 에러 코드
	 */
	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * 처리성공 여부를 반환한다. 실제 구현은 errorCode가 0인 경우로 한다.
	 * @return	Success==true, Fail==false
	 */
	public boolean isSucceeded() {
		// Any nonzero errorCode, such as -1 or 2001, counts as failure.
		return errorCode == 0;
	}

	
	/**
	 * command 결과(성공, 실패)를 리스너에 전송한다.
	 */
	public void Fire() {
		// The listener is called before any pending delayed fire is cancelled. A direct Fire()
		// therefore stops a queued delayedFire() from notifying the listener a second time.
		if (onCommandCompletedListener != null) {
			onCommandCompletedListener.onCommandCompleted(this);
		}
				
		// 대기중인 delayed fire가 있으면 취소하고 해제한다.
		if (delayedFireCommand != null) {
			delayedFireCommand.cancel();
			delayedFireCommand = null;
		}
	}
	
	/**
	 * command에 태그를 설정. 아무런 처리를 하지 않음.
	 */
	public int getTag() {
		return tag;
	}
	public void setTag(int tag) {
		this.tag = tag;
	}

	/**
	 * command에 데이터를 설정. 아무런 처리를 하지 않음.
	 */
	public Object getData() {
		return data;
	}
	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * handler의 메서드를 캡슐화하는 메소드
	 */
	protected Message obtainCommandMessage(int what, int arg1, int arg2) {
		return handler.obtainMessage(what, arg1, arg2, this);
	}
	
	protected void sendMessage(Message msg, long delay) {
		if (delay > 0) {
			handler.sendMessageDelayed(msg, delay);
		}
		else {
			handler.sendMessage(msg);
		}
	}
	protected void removeCommandMessage(int what) {
		handler.removeMessages(what);
	}
	/**
	 * Synchronized so that ids stay unique when commands are built on different threads. The first
	 * id is 1.
	 */
	protected static synchronized int getCommandId() {
		return ++commandIdSerial; 
	}
	
	
	/**
	 * handler를 통해 전달된 command 메시지를 처리한다.
	 * subclass에서 자신이 처리할 메시지 id를 정해서 해당 메시지가 왔다면
	 * 최종 핸들러를 호출하면 된다. 기본 구현은 아무런 작업도 하지 않는다.
	 */
	protected void handleCommandMessage(Message msg) {
		
	}
	
	/**
	 * Fire()를 다음 메시지 처리 시점에 수행한다.
	 * 이미 대기중인 delayed fire가 있으면 취소하고 새로 등록한다.
	 */
	protected void delayedFire() {
		if (delayedFireCommand != null) {
			delayedFireCommand.cancel();
		}
		// With a delay of 0, Fire() runs on a later handler pass, never inside the caller of
		// delayedFire().
		delayedFireCommand = new DelayedCommand(0);
		delayedFireCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command command) {
				// Cleared first, so Fire() finds no pending delayed fire to cancel.
				delayedFireCommand = null;
				Fire();
			}
		});
		delayedFireCommand.execute();
	}
	
	/**
	 * Command cancel 처리
	 */
	public void cancel() {		
		if (delayedFireCommand != null) {
			delayedFireCommand.cancel();
			delayedFireCommand = null;
		}
	}
}
