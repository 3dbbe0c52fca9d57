/*
 * Gathers the rules that depend on the server: how API, photo, page and resource URLs are built,
 * which default parameters every JSON command gets, how a reply or failure becomes a
 * ProtocolResult, and when a command must wait or reauthenticate.
 */
package com.qualavik.appframework.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서버 프로토콜에 맞춰 URL, 기본 파라미터, 응답 해석을 제공한다
 */
public interface ProtocolHandler {

	String getUserAgent();

	String formatAPIUrl(String api);

	String formatPhotoUrl(String photoUrl);

	String formatWebPageUrl(String resource);

	String formatResUrl(String url);

	void initDefaultJSONCommandParams(JSONCommand command);

	void initDefaultJSONCommandParams(JSONObject params);

	ProtocolResult getErrorResult(int errorCode, String errorMsg);

	ProtocolResult parseProtocol(JSONObject json) throws JSONException;

	/**
	 * True holds the command back; the handler fires it later itself.
	 */
	boolean needPending(JSONCommand command);

	String getSessionToken();

	boolean needReauth(JSONCommand command);
}
