/*
 * Fans analytics calls out to every registered AnalyticsAdapter through a lazily created,
 * unsynchronized singleton. Adapters must be registered before init so they receive the Context,
 * and reports reach them in registration order.
 */
package com.qualavik.appframework.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class AnalyticsManager {
	static AnalyticsManager instance;
	
	ArrayList<AnalyticsAdapter> adapters;
	
	public static AnalyticsManager getInstance() {
		if (instance == null) {
			instance = new AnalyticsManager();
		}
		
		return instance;
	}
	
	private AnalyticsManager() {
		adapters = new ArrayList<AnalyticsAdapter>();
	}
	
	public void registerAnalyticsAdapter(AnalyticsAdapter adapter) {
		adapters.add(adapter);
	}

	public void init(Context context) {
		for (AnalyticsAdapter adapter : adapters) {
			adapter.init(context);
		}
	}
	
	public void reportScreen(String screenName) {
		for (AnalyticsAdapter adapter : adapters) {
			// A Throwable from one adapter is swallowed so later adapters still get the report;
			// init has no such guard.
			try {
				adapter.reportScreen(screenName);
			} catch (Throwable e) {};
		}
	}
	
	public void reportEvent(String name, Bundle params) {
		for (AnalyticsAdapter adapter : adapters) {
			try {
				adapter.reportEvent(name, params);
			} catch (Throwable e) {};
		}
	}
}
