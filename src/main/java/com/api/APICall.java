package com.api;

/**
 * Runnable base holding an input parameter and a result that stays null until setAPIResult stores
 * one.
 */
public abstract class APICall implements Runnable {
	
	Object apiParam;
	Object apiResult;
	
	public APICall(Object param) {
		apiParam = param;
		apiResult = null;
	}
	
	public Object getAPIParam() {
		return apiParam;
	}
	
	public Object getAPIResult() {
		return apiResult;
	}
	
	public void setAPIResult(Object o) {
		apiResult = o;
	}
}
