/*
 * Holds one server reply or transport failure: an error code and message, the reply's header JSON,
 * and a body that may be any object.
 */
package com.qualavik.appframework.network;

import org.json.JSONObject;

/**
 * 서버 응답 또는 통신 오류의 결과
 */
public class ProtocolResult {

	protected int errorCode;
	protected String errorMsg;
	protected JSONObject headerData;
	protected Object bodyData;

	public ProtocolResult(int errorCode, String errorMsg, JSONObject headerData, Object bodyData) {
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
		this.headerData = headerData;
		this.bodyData = bodyData;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public Object getBodyData() {
		return bodyData;
	}
}
