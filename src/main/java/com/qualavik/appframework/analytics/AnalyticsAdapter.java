/*
 * Contract for one analytics service: init once, then report screens and named events.
 */
package com.qualavik.appframework.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * AnalyticsManager 가 화면과 이벤트를 보고하는 분석 서비스
 */
public interface AnalyticsAdapter {
	boolean init(Context context);

	void reportScreen(String screenName);

	void reportEvent(String name, Bundle params);
}
