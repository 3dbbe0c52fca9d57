package com.qualavik.appframework.pattern;

import android.os.Message;
import android.os.SystemClock;

import com.qualavik.appframework.util.Logger;

/**
 * ThreadCommand class
 * - Command를 별도 쓰레드에서 비동기로 동작시키는 클래스
 * - handleCommand()와 cancel()은 서로 다른 쓰레드에서 호출되므로 데이터 동기화 구현 필요
 */

public abstract class ThreadCommand extends SimpleCommand implements Runnable {
	
	protected int fireCommandId = getCommandId();	
	protected Thread thread = null;
	protected boolean cancelled = false;
	protected Integer priority = null;
	protected boolean joinOnCancel = false;
	
	/**
	 * command를 처리한다. 새 쓰레드를 만들어 실행한다.
	 */
	@Override
	public void execute() {		
		try {
			thread = new Thread(this);
			if (priority != null) {
				thread.setPriority(priority.intValue());
			}
			thread.start();
		}
		catch (OutOfMemoryError e) {
			// If thread creation runs out of memory, it is retried once after a gc.
			System.gc();
			try {
				thread = new Thread(this);
				if (priority != null) {
					thread.setPriority(priority.intValue());
				}
				thread.start();
			}
			catch (Throwable ex) {
				// 쓰레드를 시작하지 못하면 에러로 결과를 전달한다.
				errorCode = -1; 
				// If the retry also fails, the listener still gets a result, with errorCode -1, on
				// the handler thread.
				delayedFire();
			}
		}
	}
	
	/**
	 * command를 취소한다.
	 */
	@Override
	public void cancel() {
		// 취소가 이미 되었거나, 쓰레드가 실행되고 있지 않으면 아무것도 안한다.
		
		boolean shouldCanceled = (thread != null) && (!cancelled);
		
		// cancelled 변수를 설정하는 부분에서 synchronized 블럭을 통해 지정함.
		if (shouldCanceled) {
			// comandFinished 메시지가 fire되지 않도록 thread command를 취소한다.		
			synchronized(this) {
				// cancelled is set under the same lock that handleCommandMessage holds while it
				// checks the flag. A fire message handled after this point therefore never calls
				// Fire().
				cancelled = true;
			}		
			if (joinOnCancel) {
				try {
					// This blocks until handleCommand() returns. handleCommand() has to poll
					// isCancelled() to end early.
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Both thread being null and cancelled being true make any later cancel() do nothing.
			thread = null;
		}
	}
	
	/**
	 * command를 처리하는 방식. 새로운 쓰레드로 코드를 수행한다.
	 */
	@Override
	public void run() {
		long start = SystemClock.elapsedRealtime();		
		handleCommand();
		long end = SystemClock.elapsedRealtime();
		Logger.writeLog("XXXX", this.getClass().toString() + " " + (end - start) + "ms");
		
		// 결과는 핸들러를 통해 UI 쓰레드에서 처리되도록 메시지를 보낸다.
		sendMessage(obtainCommandMessage(fireCommandId, 0, 0), 0);
	}
	
	/**
	 * fire 이벤트를 처리하는 부분
	 * -- 취소되지 않았으면 Fire()를 호출한다.
	 */	
	public void handleCommandMessage(Message msg) {		
		if (msg.what == fireCommandId) { 			
			synchronized(this) {
				if (cancelled == false) {
					Fire();
				}
			}
		}
	}		
	
	// 구현 이후 command가 비동기로 수행할 내용을 정의하는 메소드
	public abstract void handleCommand();
	
	/**
	 * 쓰레드의 중단 여부를 반환한다.
	 * @return	쓰레드 중지 요 쳥 여부
	 */
	public boolean isCancelled() {
		return cancelled;
	}
	
	/**
	 * thread priority 값을 지정한다.
	 * @param priority	priority to set
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	/**
	 * cancel 함수에서 join을 호출할 지 여부를 지정
	 */
	public void setJoinOnCancel(boolean joinOnCancel) {
		this.joinOnCancel = joinOnCancel;
	}
}
