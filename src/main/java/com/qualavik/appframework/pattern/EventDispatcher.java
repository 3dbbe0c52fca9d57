package com.qualavik.appframework.pattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 이벤트 처리를 위한 EventDispatcher.
 * - 특정한 객체 ID에 대한 이벤트 발생을 등록한다.
 * - dispatchEvent()를 통해 이벤트를 전달하게 되면 observer들은 onEventDispatched() 메소드를 통해 이벤트를 받을 수 있다.
 */
public class EventDispatcher {
	protected Map<Integer, ArrayList<OnEventDispatchedListener>> eventMap = new HashMap<Integer, ArrayList<OnEventDispatchedListener>>();
	
	/**
	 * 생성자. 외부에서는 생성자를 호출할 수 없음.
	 */
	protected EventDispatcher() {
		super();
	}
	
	/**
	 * 싱글톤 인스턴스. 
	 */
	protected static EventDispatcher instance;
	
	/**
	 * 싱글톤 인스턴스를 가져온다. 
	 * @return	EventDispatcher instance
	 */
	public static EventDispatcher getInstance() {
		// The instance is created on first use. After free(), the next call builds a fresh
		// dispatcher with no observers.
		if (instance == null) {
			instance = new EventDispatcher();
		}

		return instance;
	}

	/**
	 * 싱글톤 인스턴스를 삭제한다.
	 */
	public static void free() {
		instance = null;
	}
	/**
	 * dispatcher 자체를 close한다.
	 * - 등록된 이벤트를 모두 삭제시킨다.
	 */
	public void close() {
		eventMap.clear();
	}
	
	/**
	 * 리스너 정의.
	 */
	public interface OnEventDispatchedListener {
		public void onEventDispatched(int eventId, Object data);
	}
	
	/**
	 * eventID로 지정된 이벤트가 발생하면 listener를 호출하고 eventID로 listener를 등록한다 
	 * @param eventID	이벤트 식별 ID
	 * @param listener	핸들러 인스턴스
	 */
	public void registerObserver(int eventID, OnEventDispatchedListener listener) {		
		ArrayList<OnEventDispatchedListener> listenerList = eventMap.get(eventID);
		if (listenerList == null) {
			listenerList = new ArrayList<OnEventDispatchedListener>();
			eventMap.put(eventID, listenerList);
		}
		// There is no duplicate check. The same listener registered twice is called twice and
		// needs two unregister calls.
		listenerList.add(listener);
	}
	
	/**
	 * eventID로 등록된 listener 등록을 해제한다. 
	 * @param eventID	이벤트 식별 ID
	 * @param listener	등록할때 사용했던 핸들러 인스턴스
	 */
	public void unregisterObserver(int eventID, OnEventDispatchedListener listener) {		
		ArrayList<OnEventDispatchedListener> listenerList = eventMap.get(eventID);
		if (listenerList != null) {
			listenerList.remove(listener);
			if (listenerList.size() == 0) {
				// Empty lists are dropped, so eventMap holds only ids that have at least one
				// listener.
				eventMap.remove(eventID);
			}
		}
	}

	/**
	 * eventID로 등록된 listener들을 호출한다.
	 * @param eventID	이벤트 식별 ID
	 * @param data		이벤트와 관련된 데이터
	 */
	public void dispatchEvent(int eventID, Object data) {
		ArrayList<OnEventDispatchedListener> listenerList = eventMap.get(eventID);
		if (listenerList != null) {  
			// The listeners are copied before any is called, so a listener may register or
			// unregister during dispatch without breaking the loop. Such changes take effect from
			// the next dispatch.
			Object[] listenerArray = listenerList.toArray(new OnEventDispatchedListener[0]);
			for (int i = 0; i < listenerArray.length; i++) {
				((OnEventDispatchedListener) listenerArray[i]).onEventDispatched(eventID, data);
			}
		}
	}
}
