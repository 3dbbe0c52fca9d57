/*
 * Sends analytics to Facebook App Events using the context from AppInstance, creating a new logger
 * on each call. Screens are logged as a content-view event, with the screen name as the content id
 * and "screen" as the type. Other events pass through with their own name and bundle. init does no
 * setup and reports success.
 */
package com.qualavik.appframework.facebookoauthadapter;

import android.content.Context;
import android.os.Bundle;

import com.qualavik.appframework.analytics.AnalyticsAdapter;
import com.qualavik.appframework.base.AppInstance;
import com.facebook.appevents.AppEventsLogger;

public class FacebookAnalyticsAdapter implements AnalyticsAdapter {
    @Override
    public void reportScreen(String screen) {
        Context context = AppInstance.getInstance().getContext();
        Bundle params = new Bundle();
        params.putString("fb_content_id", screen);
        params.putString("fb_content_type", "screen");
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent("fb_mobile_content_view", params);
    }

    @Override
    public void reportEvent(String eventName, Bundle params) {
        AppEventsLogger logger = AppEventsLogger.newLogger(AppInstance.getInstance().getContext());
        logger.logEvent(eventName, params);
    }

    @Override
    public boolean init(Context appContext) {
        return true;
    }
}
